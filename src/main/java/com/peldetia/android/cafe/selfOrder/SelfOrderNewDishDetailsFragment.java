/*
 * Shows one dish's details and builds an order line for it, for a self-order screen hosted by a
 * SelfOrderNew activity. The dish comes from SelfOrderHelper.mCurrentItemDetails, which must be
 * set before the fragment is created. onCreateView inflates the layout once, and init then wires
 * the clicks, sets visibility and fills the data into a fresh OrderDetail. The modifier text view
 * holds the comment: option chips, the special-request dialog and the adapter callbacks all edit
 * it. Add to order copies the count and that text into the OrderDetail, adds it to
 * SelfOrderHelper.mOrder, then adds one detail for each chosen set-meal component.
 */
package com.peldetia.android.cafe.selfOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.selfOrder.adapter.SODetailsModifierAdapter;
import com.peldetia.android.cafe.selfOrder.adapter.SODetailsSetMealAdapter;
import com.peldetia.android.cafe.selfOrder.adapter.SODetailsSetMealReviewAdapter;
import com.peldetia.android.cafe.selfOrder.model.SetMealData;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelfOrderNewDishDetailsFragment extends Fragment implements View.OnClickListener,
		SODetailsModifierAdapter.SODetailsModifierAdapterListener,
		SODetailsSetMealAdapter.SODetailsSetMealAdapterListener {

	public static final String TAG = SelfOrderNewDishDetailsFragment.class
			.getSimpleName();
	
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";


	/**
	 * Read from the arguments in onCreate, but not used anywhere else in this class.
	 */
	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;


	private DishManager mDishManager;

	private Activity mContext;

	private View mContentView;

	private ImageButton mImageButtonClose;
	private ImageButton mImageButtonShowOrder;

	private TextView mTextViewName;
	private TextView mTextViewDes;
	private ImageView mImageViewChef;
	private ImageView mImageViewDish;
	private TextView mTextViewPrice;
	private ImageButton mImageButtonCartMinus;
	private TextView mTextViewOrderCount;
	private ImageButton mImageButtonCartPlus;
	private Button mButtonAddToOrder;
	private Button mButtonAddMoreRequest;
	private View mRightPanel;

	private SODetailsModifierAdapter mModifierAdapter;
	private GridLayout mModifierContainer;

	private SODetailsSetMealAdapter mSetMealAdapter;
	private LinearLayout mSetMealContainer;
	private TextView mTextViewModifier;

	private SODetailsSetMealReviewAdapter mSetMealReviewAdapter;
	private LinearLayout mSetMealReviewContainer;


	/**
	 * The priced dish being shown, copied from SelfOrderHelper.mCurrentItemDetails in onCreate.
	 */
	private PriceDish mData;
	/**
	 * Created in initData and filled in by confirmOrder, which sets the quantity, comment and time
	 * before adding it to the shared order.
	 */
	private OrderDetail mOrderDetail;

	private ScrollView mScrollViewBoxReview;
	private TextView mTextViewFootNote;

	/**
	 * Kept across calls to onCreateView, so a detached and re-attached fragment reuses the same
	 * views and state instead of inflating again.
	 */
	private View mRootView;

	public static SelfOrderNewDishDetailsFragment newInstance(String param1, String param2) {
		SelfOrderNewDishDetailsFragment fragment = new SelfOrderNewDishDetailsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public SelfOrderNewDishDetailsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		mData = SelfOrderHelper.mCurrentItemDetails;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up and init runs only on the first call; later calls return the cached
		// root unchanged.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_self_order_new_dish_details,
					container, false);

			mImageButtonShowOrder = (ImageButton) mRootView.findViewById(R.id.image_button_show_order);
			mImageButtonClose = (ImageButton) mRootView.findViewById(R.id.image_button_close);
			mImageViewDish = (ImageView) mRootView.findViewById(R.id.image_view_dish);
			mTextViewName = (TextView) mRootView.findViewById(R.id.text_view_name);
			mTextViewDes = (TextView) mRootView.findViewById(R.id.text_view_des);
			mImageViewChef = (ImageView) mRootView.findViewById(R.id.image_view_chef);
			mTextViewPrice = (TextView) mRootView.findViewById(R.id.text_view_price);
			mImageButtonCartMinus = (ImageButton) mRootView.findViewById(R.id.image_button_cart_minus);
			mImageButtonCartPlus = (ImageButton) mRootView.findViewById(R.id.image_button_cart_add);
			mTextViewOrderCount = (TextView) mRootView.findViewById(R.id.text_view_order_count);
			mButtonAddToOrder = (Button) mRootView.findViewById(R.id.button_add_to_order);
			mButtonAddMoreRequest = (Button) mRootView.findViewById(R.id.button_add_more_request);

			mModifierContainer = (GridLayout) mRootView.findViewById(R.id.modifier_container);
			mSetMealContainer = (LinearLayout) mRootView.findViewById(R.id.set_meal_container);

			mTextViewModifier = (TextView) mRootView.findViewById(R.id.text_view_modifiers);

			mSetMealReviewContainer = (LinearLayout) mRootView.findViewById(R.id.set_meal_review_container);

			mScrollViewBoxReview = (ScrollView) mRootView.findViewById(R.id.scroll_view_box_review);

			mTextViewFootNote = (TextView) mRootView.findViewById(R.id.text_view_footnote);

			mRightPanel = mRootView.findViewById(R.id.right_panel);
			mContentView = mRootView.findViewById(R.id.content_container);

			init();
		}
		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Steps run in a fixed order: listeners first, then visibility, then data. They share one try
	 * block, so an exception in an early step skips the later ones and is only printed.
	 */
	private void init() {
		try {
			mDishManager = DishManager.getInstance();

			initBehavior();
			initView();
			initData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds mOrderDetail from the indicated price. It passes -1 where saveSet passes the main
	 * detail's initial create time, and seeds the count, the modifier text and both adapters from
	 * it.
	 */
	private void initData() {
		Bitmap bitmap = createBitmap();
		if (bitmap != null && mImageViewDish != null) {
			mImageViewDish.setImageBitmap(bitmap);
			mImageViewDish.setTag(bitmap);
		}

		Dish dish = mData.getDish();
		if (dish != null) {
			if (mTextViewName != null) {
				mTextViewName.setText(SelfOrderHelper.getDishName(dish.getName(), mDishManager));
			}

			if (mTextViewDes != null) {
				if (!TextUtils.isEmpty(dish.getDescriptionOnly())) {
					mTextViewDes.setText(dish.getDescriptionOnly());
					mTextViewDes.setVisibility(View.VISIBLE);
				}else {
					mTextViewDes.setVisibility(View.GONE);
				}
			}

			if (mTextViewPrice != null) {
				mTextViewPrice.setText(SelfOrderHelper.getPrice(mContext, mData.getIndicatedPrice().getValue()));
			}

			if (mImageViewChef != null) {
				if (dish.isChefRecommeded()) {
					mImageViewChef.setVisibility(View.VISIBLE);
				}else {
					mImageViewChef.setVisibility(View.INVISIBLE);
				}
			}

		}

		mOrderDetail = SelfOrderHelper.newOrderDetail(
                mData.getDish(),
                mDishManager.pricesName.getPrintableName(mData.getIndicatedPrice().getNameId()),
                mData.getIndicatedPrice().getValue(),
                -1,
                mData.getIndicatedPrice().getUsages(1, false)
        );

		if (mTextViewOrderCount != null) {
			// A quantity of 0 is shown as 1, so the screen always opens with a count the Add
			// button will accept.
			mTextViewOrderCount.setText(Integer.toString((mOrderDetail.getQuantity() == 0 ? 1 : mOrderDetail.getQuantity())));
		}

		setTextModifier(mOrderDetail.getComment(true, false));

		//Init modifier
		mModifierAdapter = new SODetailsModifierAdapter(mContext);
		mModifierAdapter.addSODetailsModifierAdapterListener(this);
		mModifierAdapter.setLayout(mModifierContainer);
		// The modifier adapter takes the dish's option list together with the new detail, so its
		// chip state starts out matching the detail.
		mModifierAdapter.setData(SelfOrderHelper.mCurrentItemDetails.getDish().getOptions(), mOrderDetail);


		//Set set meal
		mSetMealReviewAdapter = new SODetailsSetMealReviewAdapter(mContext);
		mSetMealReviewAdapter.setLayout(mSetMealReviewContainer);

		mSetMealAdapter = new SODetailsSetMealAdapter(mContext);
		mSetMealAdapter.addSODetailsSetMealAdapterListener(this);
		mSetMealAdapter.setLayout(mSetMealContainer);
		// The set-meal adapter reports changes through onSetMealChanged, which refills the review
		// adapter that confirmOrder later reads.
		mSetMealAdapter.setData(SelfOrderHelper.mCurrentItemDetails);
	}

	private void initBehavior() {
		mImageButtonShowOrder.setOnClickListener(this);
		mImageButtonClose.setOnClickListener(this);
		mImageButtonCartMinus.setOnClickListener(this);
		mImageButtonCartPlus.setOnClickListener(this);
		mButtonAddToOrder.setOnClickListener(this);
		mButtonAddMoreRequest.setOnClickListener(this);

		// Tapping the dimmed area around the content dismisses the fragment.
		mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Setting any click listener, even null, makes the view clickable, so taps inside the
		// content are consumed and never reach the root's dismiss listener.
		mContentView.setOnClickListener(null);
	}

	private void initView() {
		if (mImageButtonShowOrder != null) {
			// The show-order button is visible only when the side bar is collapsed, because that
			// is when the order list is otherwise hidden.
			if (SelfOrderHelper.isCollapseSideBar(mContext)) {
				mImageButtonShowOrder.setVisibility(View.VISIBLE);
			}else {
				mImageButtonShowOrder.setVisibility(View.GONE);
			}
		}

		// For a set meal the plus and minus buttons are disabled, which keeps the count at its
		// initial value.
		if (SelfOrderHelper.isSetMeal(mData)) {
			if (mImageButtonCartMinus != null) {
				mImageButtonCartMinus.setEnabled(false);
			}

			if (mImageButtonCartPlus != null) {
				mImageButtonCartPlus.setEnabled(false);
			}
		}

		//Check and configure footnote
		String footnote = PrefManagerSO.getFootnote(mContext);
		if (mTextViewFootNote != null) {
			if (!TextUtils.isEmpty(footnote)) {
				mTextViewFootNote.setText(footnote);
				mTextViewFootNote.setVisibility(View.VISIBLE);
			}else {
				mTextViewFootNote.setVisibility(View.GONE);
			}
		}

		// A dish that is neither a set meal nor has options has no content for the right panel, so
		// the panel is hidden.
		if (!SelfOrderHelper.isSetMeal(mData) && !SelfOrderHelper.hasOptions(mData)) {
			if (mRightPanel != null) {
				mRightPanel.setVisibility(View.GONE);
			}else {
				mRightPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds; the second decodes with a
	 * sample size sized for a 471 by 313 target, keeping memory low for large photos. A file that
	 * gives no height shows a toast and returns null.
	 */
	private Bitmap createBitmap() {
		Picture pic = mData.getDish().getPicture(0);
		if (pic != null) {
			Uri pictureFile = pic.getImage(mContext);
			File imgFile = new File(pictureFile.getPath());

			try {
				BitmapFactory.Options options=new BitmapFactory.Options(); 
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

				// An outHeight of 0 means the bounds pass could not read the file as an image.
				if (options.outHeight > 0) {
					options.inSampleSize = DishManager.calculateInSampleSize(options, 471, 313);
					options.inJustDecodeBounds = false;

					return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
				}

				Toast.makeText(mContext.getApplicationContext(), "No image is found!", Toast.LENGTH_SHORT).show();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				DishManager.eventError(TAG, "OutOfMemoryError for Gion show cache");
				Toast.makeText(mContext.getApplicationContext(), "Sorry! Out Of Memory to load the image", Toast.LENGTH_SHORT).show();
			}
		}

		return null;
	}

	/**
	 * Does nothing unless the shown count is positive. The main detail is added before the set
	 * components because saveSet links each component to it and scales the component by its
	 * quantity.
	 */
	private void confirmOrder() {
		if (Integer.parseInt(mTextViewOrderCount.getText().toString()) > 0) {
			mOrderDetail.setQuantity(Integer.parseInt(mTextViewOrderCount.getText().toString()));
			mOrderDetail.setComment(mTextViewModifier.getText().toString());
			mOrderDetail.setModifiedTime(System.currentTimeMillis());
			SelfOrderHelper.mOrder.addDetail(mOrderDetail, true, false);

			if (mSetMealReviewAdapter != null) {
				// Only entries with a positive count reach the review adapter (see
				// getOrderedSetMeal), so each item here is a chosen component.
				for (int i = 0; i < mSetMealReviewAdapter.getCount(); i++) {
					SetMealData setMeal = mSetMealReviewAdapter.getItem(i);
					if (setMeal != null) {
						saveSet(mOrderDetail, setMeal);
					}
				}
			}

			SelfOrderHelper.refreshOrderCount(mContext);
		}


	}

	/**
	 * Asks the host activity to show the same dish's details again.
	 */
	private void resetUI() {
		if (mContext instanceof SelfOrderNew) {
			((SelfOrderNew)mContext).viewItemDetails(mData);
		}
	}


	/**
	 * Turns one chosen set-meal component into its own OrderDetail priced at the component's
	 * price. Its stock usages come from the chosen dish price, and it is linked to the main detail
	 * as part of its set.
	 */
	private void saveSet(OrderDetail odMain, SetMealData setMeal) {
		if (setMeal == null || setMeal.getUsageDish() == null) {
			return;
		}
		UsageDish ud = setMeal.getUsageDish();
		Dish d = mDishManager.getDish(ud.getDishId());


		OrderDetail od = null;
		if (setMeal.getCount() > 0) {
			List<Usage> listStock = null;
			Price p = null;
			// With a single price, or price property 1, the first price supplies the stock usages;
			// otherwise the price named by the component's price name id is used, or, without one,
			// the price whose value equals the component's original price.
			if (d.getPriceProperty() == 1 || d.getListPrices().size() == 1) {
				p = d.getListPrices().get(0);
				listStock = p.getUsages(1, false);
			}else {
                for (Price price : d.getListPrices()) {
                    if (ud.getPriceNameId() > 0) {
                        if (price.getNameId() == ud.getPriceNameId()) {
                            listStock = price.getUsages(1, false);
                            break;
                        }
                    }else {
                        if (price.getValue().compareTo(ud.getOriginalPrice()) == 0) {
                            listStock = price.getUsages(1, false);
                            break;
                        }
                    }
                }

			}

			// Logs a warning when the component records usages but no matching price supplied
			// stock usages; the detail is still created, with a null stock list.
			if (ud.getUsage() != null && !ud.getUsage().isEmpty() && listStock == null) {
				DishManager.eventWarning("Inventory", "The inventory listStock is not found for set meal(" + odMain.getDishName() + ") - item " + d.getName());
			}
			
			// The price name is the component price as text: a price of 2.5 gives the name "2.5".
			od = SelfOrderHelper.newOrderDetail(d, Double.toString(ud.getPrice()), ud.getPrice(), odMain.getInitialCreateTime(), listStock);
		}



		if (od != null) {
			od.setAsSetmeal(d, odMain, -1, null);
			od.setComment((new StringBuilder()).toString().trim());
			// With 2 of this component per set and 3 sets ordered, the detail gets a quantity of
			// 6.
			od.setQuantity(setMeal.getCount()*odMain.getQuantity()); //user may order many sets at once
			od.setModifiedTime(System.currentTimeMillis());
			od.setDirty(true);

			SelfOrderHelper.mOrder.addDetail(od, false, false);
			// The component is added with different flags from the main detail in confirmOrder,
			// and the whole order is then marked dirty.
			SelfOrderHelper.mOrder.setDirty(true);
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Plus and minus change only the displayed count; nothing touches mOrderDetail until Add to
	 * order runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_button_close:
			if (mContext instanceof SelfOrderNew) {
				((SelfOrderNew)mContext).viewMenuList();
			}
			dismiss();
			break;

		case R.id.image_button_show_order:
			if (mContext instanceof SelfOrderNew) {
				((SelfOrderNew)mContext).viewOrderList();
			}
			break;

		case R.id.image_button_cart_add:
			int countAdd = Integer.parseInt(mTextViewOrderCount.getText().toString());
			mTextViewOrderCount.setText(Integer.toString((countAdd + 1)));
			mImageButtonCartMinus.setEnabled(true);
			break;

		case R.id.image_button_cart_minus:
			// From 1, minus gives 0 and disables itself. Plus enables it again, so the count
			// cannot go below 0 through the buttons.
			int countMinus = Integer.parseInt(mTextViewOrderCount.getText().toString()) - 1;
			mTextViewOrderCount.setText(Integer.toString(countMinus));
			if (countMinus == 0) {
				mImageButtonCartMinus.setEnabled(false);
			}
			break;

		case R.id.button_add_to_order:
			// A count of 0 makes Add to order do nothing, and the fragment stays open.
			if (Integer.parseInt(mTextViewOrderCount.getText().toString()) > 0) {
				confirmOrder();

				if (mContext instanceof SelfOrderNew) {
					((SelfOrderNew)mContext).viewMenuList();
				}
				dismiss();
			}
			break;

		case R.id.button_add_more_request:
			showDialogSpecialRequest();
			break;

		default:
			break;
		}
	}

	/**
	 * Opens an editable copy of the modifier text. Done checks it, writes it back to the modifier
	 * view and re-syncs the option chips with it. Clear empties only the dialog's field.
	 */
	private void showDialogSpecialRequest() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.self_order_new_special_request, null, false);

		final EditText editTextModifier = (EditText) view.findViewById(R.id.edit_text);

		Button buttonClear = (Button) view.findViewById(R.id.button_clear);
		Button buttonDone = (Button) view.findViewById(R.id.button_done);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(view)
		.setCancelable(true);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// Clearing and then appending puts the cursor at the end of the existing text.
		editTextModifier.setText("");
		editTextModifier.append(mTextViewModifier.getText().toString());

		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editTextModifier != null) {
					editTextModifier.setText("");
				}
			}
		});

		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check runs only in single-select mode: the typed text may match at most one
				// of the dish's options.
				if (mModifierAdapter != null && !mModifierAdapter.isMultipleSelect() && SelfOrderHelper.mCurrentItemDetails.getDish().getOptions() != null) {
					String[] arrayOfItems = SelfOrderHelper.mCurrentItemDetails.getDish().getOptions().getOptions();
					int count = 0;
					if (arrayOfItems != null) {
						if (!TextUtils.isEmpty(editTextModifier.getText().toString())) {
							//count occurrence of any item in options list
							String[] modifiers = editTextModifier.getText().toString().trim().split(",");
							for (String modifier : modifiers) {
								if (!TextUtils.isEmpty(modifier)) {
									for (int i = 0; i < arrayOfItems.length; i++) {
										if (modifier.trim().equalsIgnoreCase(arrayOfItems[i])) {
											count++;
											break;
										}
									}
								}
							}
						}
						if (count > 1) {
							editTextModifier.setError(mContext.getString(R.string.self_order_dish_details_special_request_error));
							return;
						}else {
							editTextModifier.setError(null);
						}
					}

				}

				setTextModifier(editTextModifier.getText().toString());
				// Passing the edited text back lets the adapter reselect the chips that match what
				// was typed.
				mModifierAdapter.setData(SelfOrderHelper.mCurrentItemDetails.getDish().getOptions(), editTextModifier.getText().toString());
				ActivityHelper.dismissDialog(dialog);
			}
		});

		ActivityHelper.showDialog(mContext, dialog);
	}
	@Override
	public void onMultipleItemSelected(String option) {
		if (mTextViewModifier != null) {
			String text = mTextViewModifier.getText().toString();

			if (TextUtils.isEmpty(text)) {
				text += option;
			}else {
				text += ",";
				text += option;
			}

			setTextModifier(text);
		}
	}

	@Override
	public synchronized void onMultipleItemUnSelected(String option) {
		if (mTextViewModifier != null) {
			String text = mTextViewModifier.getText().toString();
			boolean bFirst = false;

			StringBuilder sb = new StringBuilder();
			String[] list = text.split(",");

			if (list != null && list.length > 0) {
				for (String string : list) {
					if (!string.equals(option)) {
						if (!TextUtils.isEmpty(sb.toString())) {
							sb.append(",");
						}
						sb.append(string);
					}else {
						if (bFirst) {
							if (!TextUtils.isEmpty(sb.toString())) {
								sb.append(",");
							}
							sb.append(string);
						}
						bFirst = true;
					}
				}
			}

			setTextModifier(sb.toString());
		}
	}

	@Override
	public void onSingleItemSelected(String option) {
		setTextModifier(option);
		if (mModifierAdapter != null) {
			mModifierAdapter.setData(SelfOrderHelper.mCurrentItemDetails.getDish().getOptions(), mTextViewModifier.getText().toString());
		}
	}

	@Override
	public void onSetMealChanged(ArrayList<SetMealData> data) {
		if (mSetMealReviewAdapter != null) {
			mSetMealReviewAdapter.setData(getOrderedSetMeal(data));
		}

		if (mScrollViewBoxReview != null) {
			// The scroll is posted so it runs after the review container has laid out its new
			// children.
			mScrollViewBoxReview.post(new Runnable() {
				@Override
				public void run() {
					mScrollViewBoxReview.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Keeps the input order and skips null entries and entries with a count of 0 or less; a null
	 * list gives an empty result.
	 */
	private ArrayList<SetMealData> getOrderedSetMeal(ArrayList<SetMealData> data) {
		ArrayList<SetMealData> result = new ArrayList<>();

		if (data != null) {
			for (SetMealData setMealData : data) {
				if (setMealData != null) {
					if (setMealData.getCount() > 0) {
						result.add(setMealData);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Empty or null text both blank and hide the view, so confirmOrder then stores an empty
	 * comment.
	 */
	private void setTextModifier(String text) {
		if (mTextViewModifier != null) {
			if (!TextUtils.isEmpty(text)) {
				mTextViewModifier.setText(text);
				mTextViewModifier.setVisibility(View.VISIBLE);
			}else {
				mTextViewModifier.setText("");
				mTextViewModifier.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Detaching instead of removing keeps the fragment instance and its cached root view, so a
	 * later attach shows the same state.
	 */
	public void dismiss() {
		getFragmentManager().beginTransaction().detach(this).commit();
	}

}
