/*
 * Provides a self-order menu search screen. onAttach keeps the activity, and onCreateView inflates
 * the layout once and calls init, which wires the adapter, the text watcher and the clear button
 * and starts an initial search. Every search goes through requestData, which tags the task with a
 * sequence number so that only the newest task's result reaches onSearchResultAlready. Results
 * arrive as a list of four lists: entry 3 sets the count label and entry 0 fills the adapter.
 * Adding from the list either puts an order detail straight into SelfOrderHelper.mOrder or opens
 * the item detail view.
 */
package com.peldetia.android.cafe.selfOrder;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.adapter.SOMenuListAdapter;
import com.peldetia.android.cafe.selfOrder.task.TaskSearchMenu;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;

/**
 * Lists dishes matching the search box; each text change starts a new TaskSearchMenu and the
 * adapter shows the result of the most recent one.
 */
public class SOSearchFragment extends Fragment implements TaskSearchMenu.TaskSearchMenuListener, View.OnClickListener, SOMenuListAdapter.SOMenuListAdapterListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so init can rely on
     * it for the adapter, tasks and strings.
     */
    private Activity mContext;
    /**
     * Cached so that a repeated onCreateView returns the same view and init runs only once per
     * fragment instance.
     */
    private View mRootView;
    private String mParam1;
    private String mParam2;

    private TextView mTextViewResultCount;
    private EditText mEditTextSearch;
    private ImageButton mImageButtonClear;
    private SOMenuListAdapter mAdapter;
    private ListView mListViewResult;
    private ProgressBar mProgressBar;
    private OnFragmentInteractionListener mListener;

    private DishManager mDishManager;
    /**
     * Count of searches started; a result is used only if its captured number still equals this
     * value.
     */
    private int mRequestSeq;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SOSearchFragment.
     */
    public static SOSearchFragment newInstance(String param1, String param2) {
        SOSearchFragment fragment = new SOSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SOSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_sosearch, container, false);

            mEditTextSearch = (EditText)mRootView.findViewById(R.id.edit_text_search);
            mImageButtonClear = (ImageButton) mRootView.findViewById(R.id.image_button_clear);
            mTextViewResultCount = (TextView) mRootView.findViewById(R.id.text_view_result_count);

            mListViewResult = (ListView) mRootView.findViewById(R.id.list_view_dishes_list_search);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

            // Must come after the findViewById calls above, since init attaches listeners and the
            // adapter to those views.
            init();
        }
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void init() {
        mDishManager = DishManager.getInstance();
        mAdapter = new SOMenuListAdapter(mContext);
        mListViewResult.setAdapter(mAdapter);
        mAdapter.addSOMenuListAdapterListener(this);
        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Starts a new task on every text change with no delay; older tasks are not
                // stopped, but their results are dropped by the sequence check.
                requestData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mImageButtonClear.setOnClickListener(this);
        // Initial load passes a null keyword to TaskSearchMenu.
        requestData(null);
    }

    private void requestData(String keyword) {
        if(mProgressBar != null) {
            // Hidden again only when a four-entry result is accepted; a dropped or malformed
            // result leaves it visible.
            mProgressBar.setVisibility(View.VISIBLE);
        }
        TaskSearchMenu task = new TaskSearchMenu(mContext, keyword);
        // Example: the initial load gets 1, then typing two characters gets 2 and 3; if result 2
        // arrives after 3 started, 2 no longer equals mRequestSeq and is ignored.
        final int seq = ++mRequestSeq;
        task.addTaskSearchMenuListener(new TaskSearchMenu.TaskSearchMenuListener() {
            @Override
            public void onSearchResultAlready(ArrayList<ArrayList> arrlist) {
                if (seq == mRequestSeq) {
                    SOSearchFragment.this.onSearchResultAlready(arrlist);
                }
            }
        });
        task.start();
    }

    @Override
    public void onSearchResultAlready(ArrayList<ArrayList> arrlist) {
        // Any result that is null or does not have exactly four entries is ignored, leaving the
        // label and list unchanged.
        if(arrlist != null && arrlist.size() == 4) {
            ArrayList<PriceDish> pdishes = arrlist.get(3);
            // Starts at the zero count, used when entry 3 is null or empty; one dish gives the
            // singular string with 1, and five give the plural string with 5.
            String result = mContext.getString(R.string.self_order_search_item_found, 0);
            if(pdishes != null) {
                if(pdishes.size() == 1) {
                    result = mContext.getString(R.string.self_order_search_item_found, 1);
                } else if (pdishes.size() > 1){
                    result = mContext.getString(R.string.self_order_search_items_found, pdishes.size());
                }
            }
            if(mTextViewResultCount != null) {
                mTextViewResultCount.setText(result);
            }
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // The list comes from entry 0, while the count above comes from entry 3.
            mAdapter.setData(arrlist.get(0));
        }
    }

    @Override
    public void onClick(View v) {
        if(mEditTextSearch != null) {
            // setText on an EditText notifies the text watcher, so clearing also starts a new
            // search with an empty keyword.
            mEditTextSearch.setText("");
        }
    }

    @Override
    public void onListAddPressed(PriceDish pdish, int qty) {
        // Any exception raised while building or adding the detail is printed and shown as a toast
        // with its message.
        try {
            // Only dishes without options that are not set meals are added directly; the others
            // open the detail view so that choices can be made.
            if(!SelfOrderHelper.hasOptions(pdish) && !SelfOrderHelper.isSetMeal(pdish)) {
                // The detail takes its name from DishManager's printable price name and its value
                // from the indicated price.
                OrderDetail detail = SelfOrderHelper.newOrderDetail(pdish.getDish(),
                        mDishManager.pricesName.getPrintableName(pdish.getIndicatedPrice().getNameId()),
                        pdish.getIndicatedPrice().getValue(), -1L, pdish.getIndicatedPrice().getUsages(1, false));
                detail.setQuantity(qty);
                detail.setModifiedTime(System.currentTimeMillis());
                SelfOrderHelper.mOrder.addDetail(detail, true, false);
                // Called after the detail is added, so the refreshed count includes it.
                SelfOrderHelper.refreshOrderCount(mContext);
            } else {
                onItemPressed(pdish);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SelfOrderHelper.showToast(mContext, e.getMessage());
        }
    }

    @Override
    public void onItemPressed(PriceDish pdish) {
        // Does nothing when the host activity is not SelfOrderNew.
        if(mContext instanceof SelfOrderNew) {
            SelfOrderNew ctx = (SelfOrderNew)mContext;
            ctx.viewItemDetails(pdish);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
