/*
 * Lets the user build, edit and reorder the price formulas of a bundle discount, then returns them
 * as one string. onCreate builds a CategoryMaster from the "bundlediscount" and "name" extras,
 * shows its formulas in a drag-sort list, and settles the match type (price name or category) from
 * that text or by asking the user. Formulas are added in a dialog backed by a PriceFormulaAdapter,
 * and saving there refreshes the DiscountFormulaAdapter. While the list is empty, a help page is
 * shown in a web view in its place. OK saves the order and returns the promotion string under
 * "discountbundle".
 */
package com.peldetia.android.cafe.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v3.advance_promotion.adapter.DiscountFormulaAdapter;
import com.peldetia.android.cafe.v3.advance_promotion.adapter.PriceFormulaAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Promotion;
import com.welnetia.sdk.data.PromotionFormula;
import com.welnetia.sdk.setting.PrefManager;
import com.mobeta.android.dslv.DragSortListView;

public class DiscountBundleActivity extends Activity {
	
	DishManager         manager;
	CategoryMaster      curCategoryMaster;
	private ListView     listview_promotion;
	WebView webView;

	private DragSortListView discountFormula_listview = null;

	/**
	 * Drop listener called for the DragController to complete a drag/drop
	 * sequence.
	 * Moves the item within the adapter.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The item is read before it is removed, because removing shifts the later positions.
			// Example: in [A,B,C], dragging 0 to 2 removes A to give [B,C], then inserts it at 2
			// to give [B,C,A].
			PromotionFormula item = discountFormulaAdapter.getItem(from);
			discountFormulaAdapter.remove(from);
			discountFormulaAdapter.insert(item, to);
			discountFormulaAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Remove listener called for the DragController to complete a
	 * drag/drop sequence.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			discountFormulaAdapter.remove(which);
		}
	};

	/**
	 * Scroll speed profile used while dragging.
	 */
	private DragSortListView.DragScrollProfile ssProfile =
			new DragSortListView.DragScrollProfile() {
				@Override
				public float getSpeed(float w, long t) {
					// Past 80% into the scroll zone the speed jumps to item count divided by
					// 0.001, so 5 items give 5000. Below that it grows linearly, so w = 0.5 gives
					// 5.
					if (w > 0.8f) {
						// Traverse all views in a millisecond
						return ((float) discountFormulaAdapter.getCount()) / 0.001f;
					} else {
						return  10.0f * w;
					}
				}
			};

	private DiscountFormulaAdapter discountFormulaAdapter = null;
	private PriceFormulaAdapter advancePromoSectionAdapter = null;
    /**
     * Each PriceFormulaAdapter a dialog creates receives this value, so it must be settled before
     * a formula dialog opens.
     */
    int type = -1; // 0 for pricename, 1 for category

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated views use it.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.activity_discount_bundle);
		manager = DishManager.getInstance();
		// With no manager the screen is left without its views; onResume then shows the restart
		// message and finishes.
		if (manager == null) {
			return;
		}
		webView = (WebView) findViewById(R.id.webView_promotion);
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		String cats = intent.getStringExtra("bundlediscount");
		String ct = intent.getStringExtra("name");

		// A missing name becomes empty so that the concatenations below never insert "null". The
		// title is set only when a name was given.
		if (ct == null) {
			ct = "";
		}else{
			setTitle(ct);
		}
		if (cats == null) {
			cats = "";
		}
		if(!TextUtils.isEmpty(cats)){
            // The match type comes from the text: a "[PROMOV2" marker anywhere means category
            // matching, and any other non-empty text means price-name matching. The matching
            // suffix is appended to the name in the title.
            if(cats.contains("[PROMOV2")){
				type = 1;
                setTitle(ct+DiscountBundleActivity.this.getString(R.string.title_match_by_category));
            }else{
				type = 0;
                setTitle(ct+DiscountBundleActivity.this.getString(R.string.title_match_by_pricename));
            }
		}

		// The master is built from the name followed directly by the bundle text, for example
		// "Lunch" and "X" give "LunchX".
		curCategoryMaster = new CategoryMaster(ct + cats);

		discountFormulaAdapter = new DiscountFormulaAdapter(DiscountBundleActivity.this, curCategoryMaster,
                new DiscountFormulaAdapter.DiscountFormulaAdapterListener() {
					@Override
					public void onClickDelete() {
						// Deleting a formula may leave the list empty, so the list/help-page
						// switch is checked again.
						initWebViews();
					}
				});

		discountFormula_listview = (DragSortListView)findViewById(R.id.listViewCheckBox);
		discountFormula_listview.setAdapter(discountFormulaAdapter);
		discountFormula_listview.setDropListener(onDrop);
		discountFormula_listview.setRemoveListener(onRemove);

		discountFormula_listview.setDragScrollProfile(ssProfile);
		discountFormula_listview.setDragEnabled(true);


		// This runs only when no bundle text was supplied. type is first set to 0 so that it stays
		// price name if the dialog is dismissed without a choice. The chosen index maps directly
		// to type, and any index other than 1 falls back to 0.
		if (type == -1) {
			type = 0; //default
			AlertDialog.Builder matchTypeDialog = new AlertDialog.Builder(DiscountBundleActivity.this);
			matchTypeDialog.setTitle(getString(R.string.title_choose_match_type));
			String[] options = {"Price Name (default)", "Category"};

			matchTypeDialog.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					type = which;
					if(type == 1){
						setTitle(getTitle()+ DiscountBundleActivity.this.getString(R.string.title_match_by_category));
					}else{
						type = 0; //default to pricename
						setTitle(getTitle()+ DiscountBundleActivity.this.getString(R.string.title_match_by_pricename));
					}
				}
			});
			AlertDialog dialog = matchTypeDialog.create();
			dialog.show();
		}


		initWebViews();

	}

	private void initWebViews() {
		// An empty list shows the help page and hides the list. Otherwise the views are swapped
		// back only if the list is currently hidden, so a visible list is left alone. The page
		// loads again each time the list becomes empty.
		if (discountFormulaAdapter.getCount() == 0) {
			webView.setVisibility(View.VISIBLE);
			discountFormula_listview.setVisibility(View.GONE);
			setupWebView();
		} else if (discountFormula_listview.getVisibility() == View.GONE) {
			webView.setVisibility(View.GONE);
			discountFormula_listview.setVisibility(View.VISIBLE);
		}
	}

	private void setupWebView() {
		webView.setWebViewClient(new MyBrowser());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl("http://support.helpdesk.example/a/solutions/articles/12000066220");
	}

	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps followed links inside this web view
			// instead of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing or destroyed manager cannot serve this screen, so the user is told to restart
		// and the activity closes.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			manager.resumeCustomerDisplay(this);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	public void onClickButtonCancel(View v) {
		finish();
	}
	
	public void onClickAdd(View v) {
		// A null formula and index -1 open the dialog for a new formula instead of an existing
		// one.
		openAdvancePromoDialog(discountFormulaAdapter.getPromotion(), null, -1);
	}

	public void onClickButtonOK(View v) {
		Intent intent = new Intent();
		// The adapter saves its current order before the promotion string is read into the result
		// extra.
		discountFormulaAdapter.saveSequence();
		intent.putExtra("discountbundle", curCategoryMaster.getPromotionString());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void openAdvancePromoDialogOLD(Promotion promo, final PromotionFormula promotion, int indexForEdit) {
		try {
			final android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(DiscountBundleActivity.this);
			alertDialog.setTitle("Price Formula");
			final View v1 = getLayoutInflater().inflate(R.layout.dialog_advance_promo_selction_old, null);
			alertDialog.setView(v1);
			listview_promotion = (ListView) v1.findViewById(R.id.listview_promotion);
			final EditText etPromoName = (EditText) v1.findViewById(R.id.et_promo_name);
			Button btnAddNewSelection = (Button) v1.findViewById(R.id.btn_add_new_selection);

			advancePromoSectionAdapter = new PriceFormulaAdapter(DiscountBundleActivity.this, promo, promotion, type,
                    new PriceFormulaAdapter.PriceFormulaListener() {
                @Override
                public void onClickDeleteGroup() {
                }
            });

			listview_promotion.setAdapter(advancePromoSectionAdapter);

			setListViewHeightBasedOnItems22(listview_promotion);
			// When a row scrolls off, its focus is cleared, and if it is an EditText the soft
			// keyboard is hidden, so the keyboard does not stay tied to a recycled field.
			listview_promotion.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
					if (view.hasFocus()) {
						view.clearFocus();
						if (view instanceof EditText) {
							if (view!=null && view.getWindowToken() != null) {
								InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
						}
					}

				}
			});

			alertDialog.setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							advancePromoSectionAdapter.save(null);
							discountFormulaAdapter.notifyDataSetChanged();
						}
					});
			final android.app.AlertDialog alert = alertDialog.create();

			listview_promotion.post(new Runnable() {
				@Override
				public void run() {
					// Let the dialog take focus and show the soft keyboard
					alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			});
			if (promotion != null)
				etPromoName.setText(promotion.getName());

			btnAddNewSelection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					advancePromoSectionAdapter.addNewSection();
					discountFormulaAdapter.refresh();
					DiscountBundleActivity.this.setListViewHeightBasedOnItems22(listview_promotion);
				}
			});
			alert.show();
	        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					// A dialog with no sections is reset and closed without checking the name.
					if ((advancePromoSectionAdapter.isEmpty())) {
						advancePromoSectionAdapter.reset();
						alert.dismiss();
						return;
					}

					// Nothing is saved and the dialog stays open until the name passes validation.
					// After saving, the order is stored, the list refreshed, the dialog closed,
					// and the help-page switch checked again.
					if (checkvalidation(etPromoName)) {
					    if(promotion!=null)
					        promotion.getName();
					    advancePromoSectionAdapter.save(etPromoName.getText().toString());
						discountFormulaAdapter.saveSequence();
						discountFormulaAdapter.refresh();
						alert.dismiss();

						initWebViews();

					}
				
				}
			});
		}
		catch(Exception e) {
			showErrorMessage("Edit Formula has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	public void openAdvancePromoDialog(Promotion promo, final PromotionFormula promotion, int indexForEdit) {
		try {
			final android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(DiscountBundleActivity.this);
			alertDialog.setTitle("Price Formula");
			final View v1 = getLayoutInflater().inflate(R.layout.dialog_advance_promo_selction, null);
			alertDialog.setView(v1);
			final EditText etPromoName = (EditText) v1.findViewById(R.id.et_promo_name);
			Button btnAddNewSelection = (Button) v1.findViewById(R.id.btn_add_new_selection);

			advancePromoSectionAdapter = new PriceFormulaAdapter(DiscountBundleActivity.this, promo, promotion, type,
                    new PriceFormulaAdapter.PriceFormulaListener() {
						@Override
						public void onClickDeleteGroup() {
							// Deleting a group rebuilds the dialog's rows so that the removed
							// group disappears from the layout.
							addDeleteNewGroup(v1);
						}
					});

			// The rows are built once before the dialog shows, and rebuilt after each add or
			// delete.
			addDeleteNewGroup(v1);

			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					advancePromoSectionAdapter.save(null);
					discountFormulaAdapter.notifyDataSetChanged();
				}
			});

			final android.app.AlertDialog alert = alertDialog.create();

			if (promotion != null)
				etPromoName.setText(promotion.getName());

			btnAddNewSelection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The new section is added to the adapter, and the rows are then rebuilt,
					// since the layout does not follow the adapter on its own.
					advancePromoSectionAdapter.addNewSection();
					discountFormulaAdapter.refresh();
					addDeleteNewGroup(v1);
				}
			});

			alert.show();
			// Replacing the positive button's listener after show stops Android from dismissing
			// the dialog automatically. A failed validation therefore keeps the dialog open, and
			// the builder's listener above is never called.
			alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((advancePromoSectionAdapter.isEmpty())) {
						advancePromoSectionAdapter.reset();
						alert.dismiss();
						return;
					}

					if (checkvalidation(etPromoName)) {
                        if(promotion!=null)
                            promotion.getName();
					    advancePromoSectionAdapter.save(etPromoName.getText().toString());
						discountFormulaAdapter.saveSequence();
						discountFormulaAdapter.refresh();
						alert.dismiss();
						initWebViews();
					}

				}
			});
		}
		catch(Exception e) {
			showErrorMessage("Edit Formula has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

    // Rebuilds the group rows of the dialog from the price formula adapter
    private void addDeleteNewGroup(View v1) {

        LinearLayout linearpromotionlist = (LinearLayout) v1.findViewById(R.id.linearpromotionlist);
        // Existing rows are removed first so that rebuilding does not duplicate them. Each row
        // comes from getView with no recycled view.
        linearpromotionlist.removeAllViews();
	    if(advancePromoSectionAdapter!=null) {
		                    for (int i = 0; i < advancePromoSectionAdapter.getCount(); i++) {
				                        View listItem = advancePromoSectionAdapter.getView(i, null, linearpromotionlist);
				                        linearpromotionlist.addView(listItem);
				                    }
		                }

    }

    public void refreshDiscountFormula() {
		setListViewHeightBasedOnItems22(listview_promotion);

	}
	
	private boolean checkvalidation(EditText etPromoName) {
	    boolean validate = true;

		// Validation stops at the first failure, shows its toast and returns false. An empty name
		// fails first.
		if (TextUtils.isEmpty(etPromoName.getText().toString())) {
	        
	        showErrorMessage(getString(R.string.title_enter_promo_name));
	        validate = false;

	        return validate;
	    }

	    // Names containing any of , : # [ ] are refused, for example "Buy 2: get 1" fails on the
	    // colon.
	    if(etPromoName.getText().toString().contains(",")||etPromoName.getText().toString().contains(":")||etPromoName.getText().toString().contains("#")||etPromoName.getText().toString().contains("[")||etPromoName.getText().toString().contains("]")){
	        showErrorMessage(getString(R.string.promo_validation_not_allow_char));
	        validate = false;
	        return validate;
	    }
	    
	    return validate;      
	}

	 void showErrorMessage(String message) {
	    // Errors use a long toast, so validation messages stay up longer than a short one would.
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	private boolean setListViewHeightBasedOnItems22(ListView lv) {

        return true;

    }

}
