/*
 * Shows a restaurant's dishes for self-ordering in two views, a list and a grid, that a
 * ViewFlipper switches between, plus a horizontal category strip that follows the scroll position.
 * All menu data, the category-to-row maps and the current order live in static fields of
 * SelfOrderHelper, which this fragment reads and updates. onAttach must run first to set mContext.
 * onCreateView then builds the views once and wires listeners and adapters, and a local broadcast
 * registered between onStart and onStop redraws both adapters. Adding a plain dish appends an
 * OrderDetail to SelfOrderHelper.mOrder, while a dish with options or a set meal is passed to the
 * hosting activity's detail screen instead.
 */
package com.peldetia.android.cafe.selfOrder;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.adapter.SOMenuListAdapter;
import com.peldetia.android.cafe.selfOrder.adapter.SelfOrderMenuGridAdapter;
import com.peldetia.android.cafe.selfOrder.model.CateViewData;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.peldetia.android.cafe.selfOrder.widget.DialogAllCate;
import com.peldetia.android.cafe.selfOrder.widget.HorizontalCategory;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SelfOrderNewMenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelfOrderNewMenuFragment extends Fragment implements View.OnClickListener,
        HorizontalCategory.HorizontalCategoryListener, SelfOrderMenuGridAdapter.SelfOrderMenuGridAdapterListener,
        SOMenuListAdapter.SOMenuListAdapterListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public final static String TAG = "SelfOrderNewMenuFragment";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SelfOrderNewMenuFragment.
     */
    public static SelfOrderNewMenuFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than constructor parameters so the platform can rebuild
        // the fragment with the no-argument constructor and still restore them.
        SelfOrderNewMenuFragment fragment = new SelfOrderNewMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SelfOrderNewMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created with the plain constructor rather
        // than newInstance, so the params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Cached so that onCreateView inflates and runs init() only once per fragment instance; later
     * calls return the same view with its listeners and adapters intact.
     */
    private View mRootView;

    /**
     * Set in onAttach and used as the Context for adapters, dialogs, strings and the broadcast
     * manager, so it must be set before onCreateView or onStart run.
     */
    private Activity mContext;


    private HorizontalCategory mCateList;

    private TextView mTextViewCateTitle;
    private ViewFlipper mViewFlipperDishes;
    private ListView mListViewDishes;
    private ListView mGridViewDishes;

    private ImageButton mImageButtonShowAll;
    private ImageButton mImageButtonShowList;
    private ImageButton mImageButtonShowGrid;

    private View mLayoutTableName;

    private TextView mTextViewTableName;

    private DishManager mDishManager;

    private SelfOrderMenuGridAdapter mDishGridAdapter;

    private SOMenuListAdapter mDishListAdapter;

    private FrameLayout mOverlayView;



    /**
     * Both adapters are null-checked because the grid adapter is only created in a Runnable posted
     * after layout, so the broadcast can arrive before it exists.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.peldetia.android.action.REFRESH_ORDER_COUNT")) {
                if (mDishGridAdapter != null) {
                    mDishGridAdapter.notifyDataSetChanged();
                }

                if (mDishListAdapter != null) {
                    mDishListAdapter.notifyDataSetChanged();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Skipped on a second call so the views keep their state and listeners are not added
        // twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_self_order_new_menu, container, false);

            mCateList = (HorizontalCategory) mRootView.findViewById(R.id.cate_list);

            mImageButtonShowAll = (ImageButton) mRootView.findViewById(R.id.image_button_show_all);
            mImageButtonShowList = (ImageButton) mRootView.findViewById(R.id.image_button_show_list);
            mImageButtonShowGrid = (ImageButton) mRootView.findViewById(R.id.image_button_show_grid);

            mTextViewCateTitle = (TextView) mRootView.findViewById(R.id.text_view_cate_title);

            mViewFlipperDishes = (ViewFlipper) mRootView.findViewById(R.id.view_flipper_dishes);

            mLayoutTableName = mRootView.findViewById(R.id.layout_table_name);

            mTextViewTableName = (TextView) mRootView.findViewById(R.id.text_view_table_name);

            mListViewDishes = (ListView) mRootView.findViewById(R.id.list_view_dishes_list);

            mGridViewDishes = (ListView) mRootView.findViewById(R.id.list_view_dishes_grid);

            mOverlayView = (FrameLayout) mRootView.findViewById(R.id.overlay_container);

            init();
        }
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the adapters are redrawn only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mRefreshReceiver, new IntentFilter("com.peldetia.android.action.REFRESH_ORDER_COUNT"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(mContext)
                .unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * The DishManager is fetched first because the add path reads its pricesName, and the strip
     * gets its data before the dish views and their scroll listeners are set up.
     */
    private void init() {
        mDishManager = DishManager.getInstance();

        initTouchBehavior();
        initCateList();
        initData();
    }

    private void initTouchBehavior() {
        mImageButtonShowAll.setOnClickListener(this);
        mImageButtonShowList.setOnClickListener(this);
        mImageButtonShowGrid.setOnClickListener(this);
        mLayoutTableName.setOnClickListener(this);
    }

    private void initData() {

        if (mViewFlipperDishes != null) {
            // Child 1 is the grid, which the grid button also selects, so the grid is the first
            // view shown.
            mViewFlipperDishes.setDisplayedChild(1);
        }

        /**
         * Setup Grid View
         */
        mGridViewDishes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops, the strip scrolls so the category picked during the scroll
                // is in view.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (mCateList != null) {
                        mCateList.scrollToSelected();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // mGridCateMap maps each grid row to its category, which refreshCate looks up by
                // the first visible row.
                if (SelfOrderHelper.mGridCateMap != null) {
                    refreshCate(SelfOrderHelper.mGridCateMap, firstVisibleItem);
                }
            }
        });

        // Column count and spacing depend on the measured width, so compute them after layout
        mGridViewDishes.post(new Runnable() {
            @Override
            public void run() {
                // The column width is given in dp and converted to pixels. For example, if that
                // gives 316 px and the grid is 1000 px wide, numColumns is 3 and columnPadding is
                // (1000 - 948) / 4 = 13, an equal gap on both outer edges and between columns.
                int columnWidth = 158;
                columnWidth = (int) DisplayTools.pxFromDp(mContext, columnWidth);
                int numColumns = mGridViewDishes.getWidth() / columnWidth;

                int columnPadding;
                // With one column, or none when the grid is narrower than a column, no padding is
                // spread.
                if (numColumns <= 1) {
                    columnPadding = 0;
                } else {
                    columnPadding = (mGridViewDishes.getWidth() - columnWidth * numColumns) / (numColumns + 1);
                }

                // Built here, after layout, because the column count depends on the measured grid
                // width, which is not known when initData runs.
                mDishGridAdapter = new SelfOrderMenuGridAdapter(
                        mContext,
                        SelfOrderHelper.mTypeFaceDish,
                        SelfOrderHelper.mOrder,
                        numColumns,
                        columnPadding);
                mGridViewDishes.setAdapter(mDishGridAdapter);
                mDishGridAdapter.addSelfOrderMenuGridAdapterListener(SelfOrderNewMenuFragment.this);
                mDishGridAdapter.setData(SelfOrderHelper.mDatasViewGrid);
            }
        });

        /**
         * Setup List View
         */
        mListViewDishes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (mCateList != null) {
                        mCateList.scrollToSelected();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (SelfOrderHelper.mListCateMap != null) {
                    refreshCate(SelfOrderHelper.mListCateMap, firstVisibleItem);
                }
            }
        });

        // The list adapter needs no measurement, so unlike the grid it is created at once.
        mDishListAdapter = new SOMenuListAdapter(mContext);
        mListViewDishes.setAdapter(mDishListAdapter);
        mDishListAdapter.addSOMenuListAdapterListener(this);
        mDishListAdapter.setData(SelfOrderHelper.mDatasViewList);

        /**
         * Show Table name
         */
        mTextViewTableName.setVisibility(View.GONE);
        mTextViewTableName.setText(mContext.getString(R.string.self_order_menu_table_name,
                SelfOrderHelper.mOrder.getTable().getTableNo()));
    }

    /**
     * cate is indexed by the view's first visible row, so it needs an entry for every row position
     * the view can report. Each entry's getPosition is the index that is selected in the strip,
     * and its name becomes the title.
     */
    private void refreshCate(ArrayList<CateViewData> cate, int position) {
        if (cate != null && !cate.isEmpty()) {
            CateViewData item = cate.get(position);
            if (item != null) {
                mTextViewCateTitle.setText(item.getCateName());
                if (mCateList != null) {
                    mCateList.setSelection(item.getPosition());
                }
            }
        }
    }

    /**
     * Hides the overlay container that the all-categories dialog is attached to.
     */
    public void dismissOverlay() {
        if (mOverlayView != null && mOverlayView.getVisibility() != View.GONE) {
            mOverlayView.setVisibility(View.GONE);
        }
    }

    private void initCateList() {
        // The listener is added before the data so selections from the strip reach onCateSelected.
        mCateList.addHorizontalCategoryListener(this);
        mCateList.setData(SelfOrderHelper.mCateNameList);
    }

    private void refresh() {

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.image_button_show_all:
                // The dialog lists every category inside mOverlayView, and a pick is handled the
                // same way as a tap on the strip.
                DialogAllCate dialog = new DialogAllCate(mContext);
                dialog.setData(SelfOrderHelper.mCateNameList);
                dialog.setAttachView(mOverlayView);
                dialog.addDialogAllCateListener(new DialogAllCate.DialogAllCateListener() {
                    @Override
                    public void onCateSelect(int index) {
                        onCateSelected(index);
                    }
                });
                dialog.show();
                break;

            case R.id.image_button_show_grid:
                // Re-applying the strip's current category makes the newly shown view jump to the
                // same category.
                if (mViewFlipperDishes != null) {
                    mViewFlipperDishes.setDisplayedChild(1);
                    if (mCateList != null) {
                        onCateSelected(mCateList.getSelected());
                    }
                }
                break;

            case R.id.image_button_show_list:
                if (mViewFlipperDishes != null) {
                    mViewFlipperDishes.setDisplayedChild(0);
                    if (mCateList != null) {
                        onCateSelected(mCateList.getSelected());
                    }
                }
                break;

            case R.id.layout_table_name:
                // Each click flips the table name between shown and hidden.
                if (mTextViewTableName != null) {
                    if (mTextViewTableName.getVisibility() == View.GONE) {
                        mTextViewTableName.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewTableName.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCateSelected(int index) {
        try {
            if (mGridViewDishes != null && SelfOrderHelper.mCateGridMap != null &&
                    SelfOrderHelper.mCateGridMap.size() >= index) {
                mGridViewDishes.setSelection(SelfOrderHelper.mCateGridMap.get(index));
            }

            if (mListViewDishes != null && SelfOrderHelper.mCateListMap != null &&
                    SelfOrderHelper.mCateListMap.size() >= index) {
                mListViewDishes.setSelection(SelfOrderHelper.mCateListMap.get(index));
            }

            if (mCateList != null) {
                mCateList.setSelection(index);
                mCateList.scrollToSelected();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onItemPressed(PriceDish dish) {
        // Only a SelfOrderNew host can show dish details; with any other activity the press does
        // nothing.
        if (mContext instanceof SelfOrderNew) {
            ((SelfOrderNew) mContext).viewItemDetails(dish);
        }
    }

    /**
     * The grid's add button always adds a quantity of one.
     */
    @Override
    public void onAddPressed(PriceDish dish) {
        onListAddPressed(dish, 1);
    }

    @Override
    public void onListAddPressed(PriceDish dish, int quantity) {
        try {
            // Dishes with options or set meals need choices, so they open the detail view instead
            // of being added directly.
            if (SelfOrderHelper.hasOptions(dish) || SelfOrderHelper.isSetMeal(dish)) {
                onItemPressed(dish);
            } else {
                // The detail's price name, value and usages are all taken from the dish's
                // indicated price.
                OrderDetail detail = SelfOrderHelper.newOrderDetail(dish.getDish(),
                        mDishManager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()),
                        dish.getIndicatedPrice().getValue(),
                        -1L, dish.getIndicatedPrice().getUsages(1, false));
                detail.setQuantity(quantity);
                // The modification time is stamped with the current clock before the detail is
                // added to the shared order.
                detail.setModifiedTime(System.currentTimeMillis());
                SelfOrderHelper.mOrder.addDetail(detail, true, false);

                // Called after the order changes so the displayed order count is refreshed.
                SelfOrderHelper.refreshOrderCount(mContext);
            }
        } catch (Exception e) {
            // Any failure while building or adding the detail is shown to the user as a toast with
            // the exception message.
            e.printStackTrace();
            SelfOrderHelper.showToast(mContext, e.getMessage());


        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
