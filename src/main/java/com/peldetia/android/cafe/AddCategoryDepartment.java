/*
 * Lets the user pick, reorder, add and rename department, category or price names held by the
 * shared DishManager, and can hand the checked names back to the caller. onCreate reads the intent
 * action to choose the list type. It binds a NameItemAdapter over the matching name store to a
 * drag-sort list and wires drop, remove and scroll-speed listeners. Edits go through one of three
 * dialogs that validate input and then insert into, or rename entries in, that adapter. The OK
 * button runs SaveAsyncTask, which saves the adapter and returns the checked names in the result
 * intent under a key matching the list type.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.NameItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v3.AddCategoryPriceListAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.PricesName;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class AddCategoryDepartment extends Activity {
	/**
	 * Boolean extra, default true; when false the screen only edits and saves, hides Cancel and
	 * finishes without setting a result.
	 */
	public static final String INTENT_EXTRA_RESULT = "result";
	/**
	 * Boolean extra, default true; when false the Add button is hidden and all three edit dialogs
	 * return at once.
	 */
	public static final String INTENT_EXTRA_EDITABLE = "editable";

	/**
	 * List kinds chosen from the intent action "department", "price" or "category". The same kind
	 * picks the result extra key in SaveAsyncTask and the name store the plain name dialog checks
	 * for duplicates.
	 */
	final static int TYPE_DEPARTMENT = 1;
	final static int TYPE_CATEOGORY = 2;
	final static int TYPE_PRICE = 3;

	private DragSortListView mDragDropListViewCheckBox = null;
	/**
	 * Adapter over the chosen name store, created by one of the init methods. The drag listeners,
	 * all dialogs and the save task use it, and it stays null if onCreate returned early.
	 */
	private NameItemAdapter mAdapter = null;

	/**
	 * Assigned only when the category dialog opens, so onClickCheckPrice relies on that dialog
	 * having been shown first.
	 */
	private AddCategoryPriceListAdapter addCategoryPriceListAdapter;

	DishManager manager = null;

	boolean editable = true;
	boolean returnResult = true;
	/**
	 * Stays category when the intent has no action or an unrecognised one.
	 */
	int type = TYPE_CATEOGORY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated layout uses it.
		if(PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}

		setContentView(R.layout.add_checkbox);
		manager = DishManager.getInstance();

		// Returning here skips all list setup; onResume then sees the null manager, shows the
		// restart message and finishes the activity.
		if (manager == null) { // error: app destroyed
			return;
		}
		if (getIntent()!=null && getIntent().getAction()!=null){
			Intent intent = getIntent();
			String strType = intent.getAction();
			// compareTo on the action string, so matching is exact and case-sensitive.
			if (strType.compareTo("department")==0)
				type = TYPE_DEPARTMENT;
			else if (strType.compareTo("price") == 0 )
				type = TYPE_PRICE;
			else if (strType.compareTo("category") ==0)
				type = TYPE_CATEOGORY;

			// Each extra falls back to the field's current default when absent.
			editable = intent.getBooleanExtra(INTENT_EXTRA_EDITABLE, editable);
			returnResult = intent.getBooleanExtra(INTENT_EXTRA_RESULT, returnResult);
		}
		Button ok = (Button) findViewById(R.id.buttonAdd);
		if (ok!=null){
			if (editable)
				ok.setVisibility(View.VISIBLE);
			else
				ok.setVisibility(View.GONE);
		}
		mDragDropListViewCheckBox = (DragSortListView) findViewById(R.id.listViewCheckBox);
		// Each init method builds mAdapter and attaches it before the listeners below are set,
		// since they all act on mAdapter.
		switch(type){
		case TYPE_CATEOGORY:
			initCategory();
			break;

		case TYPE_DEPARTMENT:
			initDepartment();
			break;
		case TYPE_PRICE:
			initPrice();
			break;
		}
		if (!returnResult){
			Button cancel = (Button) findViewById(R.id.buttonCancel);
			if (cancel!=null){
				cancel.setVisibility(View.GONE);
			}
		}
		mDragDropListViewCheckBox.setDropListener(onDrop);
		mDragDropListViewCheckBox.setRemoveListener(onRemove);
		mDragDropListViewCheckBox.setDragScrollProfile(ssProfile);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (manager!=null && !manager.isDestory()) {
			manager.resumeCustomerDisplay(this);
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart),Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	/**
	 * Reads the item at the old index, removes it there and inserts it again at the new index.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			Name item = (Name) mAdapter.getItem(from);
			mAdapter.notifyDataSetChanged();
			mAdapter.remove(from);
			mAdapter.insert(item, to);
		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			mAdapter.remove(which);
		}
	};
	/**
	 * Scroll speed while dragging near an edge, computed from w, the relative closeness to the
	 * edge; t is not used.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile()
	{
		@Override
		public float getSpeed(float w, long t)
		{
			// Beyond 0.8 the speed is the item count divided by 0.001, e.g. 25 items give 25000.
			// Below that it scales linearly, e.g. w = 0.5 gives 5.
			if (w > 0.8f)
			{
				// Traverse all items in shortest time possible
				return ((float) mAdapter.getCount()) / 0.001f;
			}
			else
			{
				return 10.0f * w;
			}
		}
	};
	/**
	 * Binds the department store, passing TYPE_DEPARTMENT as the selection setting when a result
	 * is expected and 0 otherwise. It then toggles every name in the "department" extra so the
	 * caller's earlier choice shows as checked.
	 */
	private void initDepartment(){
		setTitle(R.string.title_department);
		DepartmentName departmentName = manager.departmentName;
		mAdapter = new NameItemAdapter(this, departmentName);
		mAdapter.setEditable(editable);
		if (returnResult)
			mAdapter.setSelection(TYPE_DEPARTMENT);
		else
			mAdapter.setSelection(0);
		mDragDropListViewCheckBox.setAdapter(mAdapter);
		if (getIntent()!=null){
			ArrayList<CharSequence> selectedDepartment = getIntent().getCharSequenceArrayListExtra("department");
			if (selectedDepartment!=null){
				for (CharSequence name: selectedDepartment){
					mAdapter.toogle(name.toString());
				}
			}
		}
	}
	/**
	 * Same steps as initDepartment, but with the category store and the "category" extra.
	 */
	private void initCategory(){
		setTitle(R.string.title_category);
		CategoryName departmentName = manager.categoryName;
		mAdapter = new NameItemAdapter(this, departmentName);
		mAdapter.setEditable(editable);
		if (returnResult)
			mAdapter.setSelection(TYPE_CATEOGORY);
		else
			mAdapter.setSelection(0);
		mDragDropListViewCheckBox.setAdapter(mAdapter);
		if (getIntent()!=null){
			ArrayList<CharSequence> selectedItems = getIntent().getCharSequenceArrayListExtra("category");
			if (selectedItems!=null){
				for (CharSequence name: selectedItems){
					mAdapter.toogle(name.toString());
				}
			}
		}
	}



	/**
	 * Price lists always use selection 0 and take no preselected names from the intent, whatever
	 * returnResult is.
	 */
	private void initPrice(){
		setTitle(R.string.title_price);
		PricesName priceName = manager.pricesName;
		mAdapter = new NameItemAdapter(this, priceName);
		mAdapter.setEditable(editable);

		mAdapter.setSelection(0);

		mDragDropListViewCheckBox.setAdapter(mAdapter);

	}

	void showErrorMessage(String errMsg) {
		Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Toggles the tapped row's Name, held in the view tag. A radio button changes other rows too,
	 * so the whole list is redrawn, while a checkbox only needs its own row rebound. Tags that are
	 * not a Name are ignored.
	 */
	public void onClickCheck(View v, int position) {
		if (v.getTag() instanceof Name){
			Name name= (Name) v.getTag();

			mAdapter.toogle(name);
			if (v instanceof RadioButton){
				mAdapter.notifyDataSetChanged();
			}else if(v instanceof CheckBox){
				updateItemAtPosition(position);
			}
		}
	}

	/**
	 * Turns the adapter position into a child index by subtracting the first visible position,
	 * e.g. position 12 with first visible 10 gives child 2. That child view is then rebound in
	 * place without refreshing the whole list.
	 */
	public void updateItemAtPosition(int position) {
		int visiblePosition = mDragDropListViewCheckBox.getFirstVisiblePosition();
		View view = mDragDropListViewCheckBox.getChildAt(position - visiblePosition);
		mDragDropListViewCheckBox.getAdapter().getView(position, view, mDragDropListViewCheckBox);
	}

	/**
	 * Routes by the activity title text, which must equal "Price" or "Category" exactly; any other
	 * title, such as the department one, opens the plain name dialog.
	 */
	public void onClickEdit(View v) {

		if (getTitle().toString().equals("Price")) {
			onClickAddPrice(v);
		} else if (getTitle().toString().equals("Category")) {
			onClickCategoryName(v);
		} else {
			onClickAddCustom(v);
		}
	}


	/**
	 * Opens a dialog to create or rename a category and set its filters. A view tagged with a Name
	 * edits that entry through a Category built from it. Otherwise a blank Category is used and a
	 * new Name is added on OK.
	 */
	public void onClickCategoryName(View v) {
		if (!editable) return;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialoglayout = inflater.inflate(R.layout.dialog_name_category, null);
		alertDialog.setView(dialoglayout);
		final TextView textViewError = (TextView)dialoglayout.findViewById(R.id.text_view_error);
		textViewError.setVisibility(View.GONE);

		final EditText editTextName = (EditText)dialoglayout.findViewById(R.id.editTextName);
		ListView lv_category_name = (ListView) dialoglayout.findViewById(R.id.lv_category_name);
		final Switch switchAll = (Switch) dialoglayout.findViewById(R.id.switch_all);

		final Name name;
		Category category;
		if (v.getTag() == null ||
				!(v.getTag() instanceof Name)) {
			name = null;
			category = new Category();

		} else {
			name = (Name) v.getTag();
			category = new Category(name);
			editTextName.setText(category.getDisplayName(false));
		}
		// The All switch starts on only when the category has no filter.
		if (category.hasFilter()) {
			switchAll.setChecked(false);
		} else {
			switchAll.setChecked(true);
		}

		addCategoryPriceListAdapter = new AddCategoryPriceListAdapter(this, manager);
		addCategoryPriceListAdapter.setControl(category,switchAll);
		lv_category_name.setAdapter(addCategoryPriceListAdapter);

		// Turning All on clears the adapter's tags, and turning it off creates them all.
		switchAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					addCategoryPriceListAdapter.clearAllTag(true);
				} else {
					addCategoryPriceListAdapter.createAllTag();
				}
			}
		});

		// No listener is given here; the real handler is attached in onShow so that a failed check
		// can return while the dialog stays open.
		alertDialog.setPositiveButton(R.string.button_ok, null);
		alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog alertDialog1 = alertDialog.create();
		alertDialog1.setTitle(getResources().getString(R.string.title_edit));

		final Category curCategory = category;
		final Name curName = name;
		alertDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Button b = alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							String newName = editTextName.getText().toString();
							// Both an empty name and one containing the "[filter:" marker are
							// rejected with the inline error.
							if (TextUtils.isEmpty(newName) || newName.contains("[filter:")) {
								textViewError.setText(getString(R.string.add_category_custom_name_existed_msg));
								textViewError.setVisibility(View.VISIBLE);
								return;
							}
							// Compares case-insensitively against every stored category except the
							// one being edited. Entries with negative ids are matched on their raw
							// name, and the rest on the display name of a Category built from
							// their id.
							List<Name> list = manager.categoryName.get();
							if (list != null) {
								for (Name name : list) {
									if (curCategory != null && name.getId() == curCategory.getId()) {
										continue;
									} else {
										if (name != null && name.getId() < 0) {
											if (name.getName().toLowerCase().equals(editTextName.getText().toString().toLowerCase())) {
												textViewError.setText(getString(R.string.add_dish_custom_name_existed_msg, editTextName.getText().toString()));
												textViewError.setVisibility(View.VISIBLE);
												return;
											}
										} else {
											Category category2 = new Category(name.getId());
											if (category2.getDisplayName(false).toLowerCase().equals(editTextName.getText().toString().toLowerCase())) {
												textViewError.setText(getString(R.string.add_dish_custom_name_existed_msg, editTextName.getText().toString()));
												textViewError.setVisibility(View.VISIBLE);
												return;
											}
										}
									}
								}
							}

							// The typed text becomes the category's display name, and the Name
							// stores the category's formatted name, not the raw text.
							String strNewName = editTextName.getText().toString();
							curCategory.setDiplayName(strNewName);
							curCategory.getId();
							if (curName == null) {
								Name name = new Name();
								name.setName(curCategory.getFormattedName());
								// New entries get the negated current time in milliseconds as id,
								// which puts them on the raw-name branch of the duplicate check
								// above.
								name.setId(-System.currentTimeMillis());
								mAdapter.insert(name);
							} else
								curName.setName(curCategory.getFormattedName());
						} catch (Exception e) {
							// Any failure is reported as a warning event and as crash details; the
							// list is still refreshed and the dialog closed afterwards.
							DishManager
									.eventWarning("ProgressManager",
											"Save Category has encountered "
													+ e.getClass()
													.getSimpleName() + ":"
													+ e.getMessage());
							PrefManager
									.setCrashReportDetails(
											getApplicationContext(),
											Thread.currentThread(), e);
						}
						mAdapter.notifyDataSetInvalidated();

						alertDialog1.dismiss();
					}
				});
			}
		});
		alertDialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		alertDialog1.show();
	}

	/**
	 * Toggles the tapped Name in the category filter adapter by its name string.
	 */
	public void onClickCheckPrice(View v) {
		if (v.getTag() instanceof Name){
			Name name= (Name) v.getTag();

			addCategoryPriceListAdapter.toggle(name.getName());
		}
	}
	/**
	 * Views of the price dialog that is currently open. They are reassigned on every
	 * onClickAddPrice call and read by setInitialText, getPriceName and the validators.
	 */
	private EditText editTextNameValue;
	private EditText editTextpromotioncode, editTextItemsequence;
	private EditText editTextPriceName,editTextDiscountName;
	private Spinner spinner_type;
	private ToggleButton togglePromotion;
	private ArrayAdapter<String> percentageArrayAdapter;
	private TextView spinetrTextView;
	/**
	 * Opens a dialog to add or edit a price. A promoted price is encoded into its name by
	 * getPriceName, while a plain one keeps just the typed name. The promotion toggle enables or
	 * disables the extra fields; the spinner starts disabled.
	 */
	public void onClickAddPrice(View v) {
		if (!editable) return;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialoglayout = inflater.inflate(R.layout.dialog_edit_menu_price_list, null);
		alertDialog.setView(dialoglayout);

		RelativeLayout rr_checkbox_promotion = (RelativeLayout) dialoglayout.findViewById(R.id.rr_checkbox_promotion);
		togglePromotion = (ToggleButton)dialoglayout.findViewById(R.id.iv_promotion);
		editTextpromotioncode = (EditText)dialoglayout.findViewById(R.id.etPromotionCode);
		editTextItemsequence = (EditText)dialoglayout.findViewById(R.id.etItemSequnce);
		editTextNameValue = (EditText)dialoglayout.findViewById(R.id.etValue);
		editTextDiscountName = (EditText)dialoglayout.findViewById(R.id.etDiscountName);
		editTextPriceName = (EditText)dialoglayout.findViewById(R.id.editTextpriceName);
		spinner_type = (Spinner)dialoglayout.findViewById(R.id.spinnerType);
		spinetrTextView = (TextView)dialoglayout.findViewById(R.id.textViewType);

		spinner_type.setEnabled(false);
		List<String> typemodedata = new ArrayList<String>();
		// P and A are the two type codes written into the encoded name and looked up again by
		// setInitialText.
		typemodedata.add("P");
		typemodedata.add("A");
		percentageArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, typemodedata);
		percentageArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		spinner_type.setAdapter(percentageArrayAdapter);

		togglePromotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editTextpromotioncode.setEnabled(true);
					editTextItemsequence.setEnabled(true);
					editTextNameValue.setEnabled(true);
					spinner_type.setEnabled(true);
					editTextDiscountName.setEnabled(true);
					spinetrTextView.setEnabled(true);
				} else {
					editTextpromotioncode.setEnabled(false);
					editTextItemsequence.setEnabled(false);
					editTextNameValue.setEnabled(false);
					spinner_type.setEnabled(false);
					spinetrTextView.setEnabled(false);
					editTextDiscountName.setEnabled(false);
				}
			}
		});

		final Name name;
		if (v.getTag() == null ||
				!(v.getTag() instanceof Name)) {
			name = null;
		} else {
			name = (Name) v.getTag();
			editTextPriceName.setText(name.getName());
		}
		// Runs after the spinner adapter is set, because it finds the saved type code's position
		// through percentageArrayAdapter.
		setInitialText(name);
		alertDialog.setPositiveButton(R.string.button_ok, null);
		alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog alertDialog1 = alertDialog.create();
		alertDialog1.setTitle(getResources().getString(R.string.title_edit));
		alertDialog1.show();
		// The positive button can only be fetched once the dialog is shown, so its listener is
		// replaced after show(); returning early from it keeps the dialog open.
		alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPromoted = togglePromotion.isChecked();
				String newlyFormattedPriceName = "";
				boolean readyToExecute = true;
				// A promoted price needs every field valid; a plain one needs only a name.
				if (isPromoted) {
					if (checkvalidate()) {
						newlyFormattedPriceName = getPriceName();
					} else {
						readyToExecute = false;
					}
				} else {
					if (checkPriceNameValidate()) {
						newlyFormattedPriceName = editTextPriceName.getText().toString();
					} else {
						readyToExecute = false;
					}
				}
				if (readyToExecute) {
					// Rejects a name equal, ignoring case, to any stored price other than the one
					// being edited, which is matched by id.
					List<Name> list = manager.pricesName.get();
					if (list != null) {
						for (Name name1 : list) {
							if (name != null && name.getId() == name1.getId()) {
								continue;
							} else {
								if (name1.getName().toLowerCase().equals(newlyFormattedPriceName.toLowerCase())) {
									AlertUtils.showToast(getApplicationContext(), "Same Price name already exits");
									return;
								}
							}
						}
					}
					if (!TextUtils.isEmpty(newlyFormattedPriceName)) {
							if (name == null) { //Adding a new price, whose name is newlyFormattedPriceName
								Name name = new Name();
								name.setName(newlyFormattedPriceName);
								mAdapter.insert(name);
							} else { //Editing an existing price
								name.setName(newlyFormattedPriceName);
							}
							mAdapter.notifyDataSetInvalidated();
					}
					// the dialog stays open while the input is invalid
					alertDialog1.dismiss();
				}
			}
		});
	}

	/**
	 * Reverses getPriceName: it splits the stored name at " [", splits the bracket part on colons
	 * and fills the six fields only when there are at least six values. E.g. "P1
	 * [Std:P1:2:P:10:Off]" gives Std, P1, 2, P, 10 and "Off", with the closing bracket
	 * removed.
	 */
	private void setInitialText(Name name) {
		if (name != null) {
			String dbName = name.getName();
			if (dbName.contains(" [")) {
				String[] elements = dbName.split(" \\[");
				String params = elements[1];
				if (params.contains(":")) {
					String[] values = params.split(":");
					if (values.length > 5) {
						togglePromotion.setChecked(true);
						editTextPriceName.setText(values[0]);
						editTextpromotioncode.setText(values[1]);
						editTextItemsequence.setText(values[2]);
						spinner_type.setSelection(percentageArrayAdapter.getPosition(values[3]));
						editTextNameValue.setText(values[4]);
						editTextDiscountName.setText(values[5].replace("]",""));
					}
				}
			}
		}
	}

	/**
	 * Builds "promo [name:promo:sequence:type:value:discount]". Each field is followed by a colon,
	 * and after the last field that colon is removed and a closing bracket added. E.g. Std, P1, 2,
	 * P, 10 and Off give "P1 [Std:P1:2:P:10:Off]".
	 */
	private String getPriceName() {
		List<String> itemList = new ArrayList<>();
		itemList.add(editTextPriceName.getText().toString());
		itemList.add(editTextpromotioncode.getText().toString());
		itemList.add(editTextItemsequence.getText().toString());
		itemList.add(getPercentageTypeFromSpinner(spinner_type));
		itemList.add(editTextNameValue.getText().toString());
		itemList.add(editTextDiscountName.getText().toString());
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(editTextpromotioncode.getText().toString() + " ");
		stringBuilder.append("[");
		for (int i = 0; i < itemList.size(); i++) {
			stringBuilder.append(itemList.get(i));
			stringBuilder.append(":");
			if (i == itemList.size() - 1) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				stringBuilder.append("]");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Returns the selected type code as text, or null when the spinner is null.
	 */
	private String getPercentageTypeFromSpinner(Spinner LoacationSerialHandler) {
		String pecentageType = null;
		if (LoacationSerialHandler != null) {
			pecentageType = LoacationSerialHandler.getItemAtPosition(LoacationSerialHandler.getSelectedItemPosition()).toString();
		}
		return pecentageType;
	}

	/**
	 * Shows a toast and returns false when the price name is empty.
	 */
	private boolean checkPriceNameValidate() {
		if (TextUtils.isEmpty(editTextPriceName.getText().toString())) {
			showErrorMessage(getString(R.string.dialog_missing_name_msg));
			return false;
		}
		return true;
	}

	/**
	 * Checks the fields in order and stops at the first failure, each failure with its own toast.
	 */
	private boolean checkvalidate() {
		if (!checkPriceNameValidate()) {
			return false;
		}

		if (TextUtils.isEmpty(editTextpromotioncode.getText().toString())) {
			AlertUtils.showToast(getApplicationContext(), getString(R.string.err_enter_promo_code));
			return false;
		}else{
			// Colons and closing brackets are refused because they delimit the encoded name that
			// setInitialText splits.
			if (editTextpromotioncode.getText().toString().contains(":") || editTextpromotioncode.getText().toString().contains("]")) {
				AlertUtils.showToast(getApplicationContext(), getString(R.string.err_must_be_uniq_for_promotion));
				return false;
			}
		}
		if (TextUtils.isEmpty(editTextItemsequence.getText().toString())) {
			AlertUtils.showToast(getApplicationContext(), getString(R.string.err_item_seq));
			return false;
		}
		// The sequence must be above 1, so 1 is refused and 2 accepted.
		try {
			if (Integer.parseInt(editTextItemsequence.getText().toString()) <= 1) {
				AlertUtils.showToast(getApplicationContext(), getString(R.string.err_item_seq_must_greather));
				return false;
			}
		} catch (NumberFormatException e) {
			AlertUtils.showToast(getApplicationContext(), getString(R.string.err_item_seq));
			return false;
		}
		if (TextUtils.isEmpty(editTextNameValue.getText().toString())) {
			AlertUtils.showToast(getApplicationContext(), getString(R.string.err_enter_value));
			return false;
		}
		if (TextUtils.isEmpty(editTextDiscountName.getText().toString())) {
			AlertUtils.showToast(getApplicationContext(), getString(R.string.err_enter_item_dis_text));
			return false;
		}
		return true;
	}
	/**
	 * Dialog for adding or renaming a plain department, price or category name. OK handling is
	 * attached in onShow so a duplicate keeps the dialog open with an inline error.
	 */
	public void onClickAddCustom(View v) {
		if (!editable) return;
		AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
		LayoutInflater inflater1 = getLayoutInflater();
		final View dialoglayout = inflater1.inflate(R.layout.dialog_name, null);
		alertDialog1.setView(dialoglayout);
		final TextView textViewError = (TextView)dialoglayout.findViewById(R.id.text_view_error);
		textViewError.setVisibility(View.GONE);

		final EditText editTextName = (EditText)dialoglayout.findViewById(R.id.editTextName);
		Name name;
		if (v.getTag() == null ||
				!(v.getTag() instanceof Name)) {
			name = null;
		} else {
			name = (Name) v.getTag();
			editTextName.setText(name.getName());
		}
		alertDialog1.setPositiveButton(R.string.button_ok, null);
		alertDialog1.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog alertDialog = alertDialog1.create();
		alertDialog.setTitle(getResources().getString(R.string.title_edit));
		final Name myname=name;
		//Show the dialog
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// --- validate with actual list
						List<String> list = null;
						// Duplicates are checked case-insensitively against the stored names of
						// the current list type; unlike the other dialogs, no entry is skipped.
						switch (type) {
							case TYPE_DEPARTMENT:
								list = manager.departmentName.listNameByString();
								break;
							case TYPE_PRICE:
								list = manager.pricesName.listNameByString();
								break;
							default:
								list = manager.categoryName.listNameByString();
								break;
						}
						if (list != null) {
							for (String name : list) {
								if (name.toLowerCase().equals(editTextName.getText().toString().toLowerCase())) {
									textViewError.setText(getString(R.string.add_dish_custom_name_existed_msg,editTextName.getText().toString()));
									textViewError.setVisibility(View.VISIBLE);
									return;
								}
							}
						}


						String strNewName = editTextName.getText().toString();
						// An empty name only shows a toast, and the dialog still closes below.
						if (!TextUtils.isEmpty(strNewName)){
							if (myname == null) {
								Name name = new Name();
								name.setName( strNewName);
								mAdapter.insert(name);
							} else
								myname.setName(strNewName);

							mAdapter.notifyDataSetInvalidated();

						}else{

							showErrorMessage(getString(R.string.dialog_missing_name_msg));
						}


						alertDialog.dismiss();
					}
				});
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		alertDialog.show();
	}

	/**
	 * Leaves with an empty cancel result and no call to the adapter's save.
	 */
	public void onClickButtonCancel(View v){

		setResult(RESULT_CANCELED,new Intent());
		finish();
	}
	/**
	 * Saving runs off the UI thread through TaskHelper; the Integer argument is not read.
	 */
	public void onClickButtonOK(View v){

		TaskHelper.execute(this, new SaveAsyncTask(), new Integer[]{0});

	}
	void showMessage(int msg){
		Toast.makeText(getApplicationContext(), getString(msg), Toast.LENGTH_LONG).show();
	}
	/**
	 * Shows a non-cancelable progress dialog, saves the adapter in the background, then returns
	 * the checked names or just finishes.
	 */
	class SaveAsyncTask extends AsyncTask<Integer, Integer, ArrayList<CharSequence>> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(AddCategoryDepartment.this, null, getText(R.string.dialog_saving), false,false);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<CharSequence> doInBackground(Integer... params) {
			// When a result is expected and nothing is checked, returns null without saving, so
			// the screen stays open with an error toast; otherwise the adapter is saved.
			ArrayList<CharSequence> list =  mAdapter.getCheckedName();
			if (returnResult && (list==null|| list.size()==0)){
				return null;
			}else{
				mAdapter.save();
			}

			return list;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<CharSequence> result) {

			dismissDialog();
			// In edit-only mode the activity closes with no result set.
			if (!returnResult){
				finish();
				return;
			}else{
				if (result==null) {
					showMessage(R.string.toast_error_select_category);
					return;
				}
				Intent intent = new Intent();
				// The result key matches the list type, mirroring the extras read by
				// initDepartment and initCategory.
				switch(type){
				case TYPE_DEPARTMENT:
					intent.putExtra("department", result);
					break;
				case TYPE_CATEOGORY:
					intent.putExtra("category", result);
					break;
				case TYPE_PRICE:
					intent.putExtra("price", result);
					break;
				}
				setResult(RESULT_OK,intent);
				finish();
			}
			super.onPostExecute(result);

		}

		/**
		 * An IllegalArgumentException from dismiss is swallowed so that handling of the result
		 * still goes on.
		 */
		private void dismissDialog() {
			try{
				if (dialog !=null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch(IllegalArgumentException iae){
				// ignore exception
			}
		}

	}
}
