/*
 * Shows the menu's dishes in a drag-sortable list for editing. The list can be narrowed by a
 * search box or by a navigation drawer of categories, departments and special tags, and action
 * modes let the user reorder or delete dishes. A search request goes through SearchUpdate and
 * SearchAsyncTask, which share the updateCount counter so that a burst of requests runs one task
 * at a time. Results come from DishManager into lSearchDishes, and setting that field to null
 * forces a full reload. Saves, deletes and the manager's dish-change callbacks run through
 * SaveAsyncTask, which reloads the list and rebuilds the drawer lists through updateDrawer. The
 * screen also handles cloud sync and lock dialogs, a cleanup scan that reports and can repair
 * broken stock and set-meal links and unused names, and page-by-page printing; the manager
 * callback is registered in onResume and removed in onPause.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.EditDishItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskImport;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.specialTag.SpecialTag;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.SetupPublicOrdering;
import com.peldetia.android.cafe.v3.menuViewByTable.MenuViewByTableActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MenuCloud;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.CategorySetInfo;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements four roles: DishManagerObserver for dish-change events, ActionMode.Callback for the
 * arrange and delete modes, OnCompleteListener for tasks that report back to the screen, and the
 * permission-checker interface.
 */
public class BrowseEditDish extends Activity implements
		DishManagerObserver, ActionMode.Callback, OnCompleteListener, PermissionsDispatcher.IPermissionChecker {

	/**
	 * Sets the final debounce value (200) that the text watcher and onResume pass to SearchUpdate,
	 * and that a follow-up SearchAsyncTask is started with.
	 */
	public BrowseEditDish() {
		delayForUpdate = 200;
	}

	final static String TAG = "BrowseEditDish";
	final static String NOTI_ID_UPGRADE_PLAN = "Upgrade Plan for item menu";
	final static String NOTI_ID_EXPAND_MENU = "Expand Browse Edit Menu";

	/**
	 * Static, so every instance of this activity shares one drawer; setupNotification
	 * re-initializes it with the current activity on each onCreate.
	 */
	static TopNotiDrawer noti;
	private PermissionsDispatcher permissionsDispatcher;

	/**
	 * Stays null when DishManager.getInstance returns nothing; onCreate then stops early and
	 * onResume finishes the activity.
	 */
	DishManager manager = null;
	DragSortListView listview;
	EditText keyword = null;
	EditDishItemAdapter adapter;
	/**
	 * Set by the save and cancel action buttons so that onDestroyActionMode does not save a second
	 * time; reset to false each time an action mode is created.
	 */
	boolean cancel = false;
	/**
	 * Holds the id of the menu item, arrange or delete, that started the current action mode;
	 * onCreateActionMode and SaveAsyncTask both branch on it, so it must be set before
	 * startActionMode.
	 */
	int menuId;

	DrawerLayout mDrawerLayout = null;
	ListView mDrawerList = null;
	ActionBarDrawerToggle mDrawerToggle = null;
	DrawerAdapter mDrawerAdapter = null;

	ActionMode mActionMode;

	/**
	 * Rows of the drawer: category names, department names and special tags. updateDrawer replaces
	 * each as a whole list on the UI thread, and DrawerAdapter reads them for its counts and row
	 * positions.
	 */
	List<String> lsCat = new ArrayList<String>();
	List<String> lsDep = new ArrayList<String>();
	List<String> lsSpecialTag = new ArrayList<String>();
	/**
	 * Search text carried in by an intent; onCreateOptionsMenu copies it into the search box and
	 * then clears it, so it is applied only once.
	 */
	String intentSearch = null;
	MenuItem menuSearchItem = null;

	/**
	 * Each edit of the search box asks for a debounced search through SearchUpdate.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			SearchUpdate(delayForUpdate);
		}
	};

	/**
	 * Moves the dragged dish inside the adapter: it is read and removed at from, then inserted at
	 * to; the new order is written by adapter.save when an arrange is saved.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Log.d("===drop", "drop");
			final Dish item = (Dish) adapter.getItem(from);
			adapter.remove(from);
			adapter.insert(item, to);
			adapter.notifyDataSetChanged();
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapter.remove(which);
		}
	};

	/**
	 * Drag scroll speed as a function of w: above 0.8 it is the item count divided by 0.001, so 50
	 * items give 50000; at or below 0.8 it grows linearly, so w = 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) adapter.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	/**
	 * Full dish list last loaded from the manager; null tells the next SearchAsyncTask to reload
	 * it. The search and save tasks write it, and onResume and syncMenu reset it to null.
	 */
	private List<Dish> lSearchDishes = null;
	/**
	 * Lowercased drawer row tag, such as "c:" followed by a category name. SearchAsyncTask
	 * replaces it only when given a non-null value, so it persists and is used whenever a drawer
	 * filter row is selected.
	 */
	private String catSearch = null;
	private final int delayForUpdate;
	/**
	 * Number of search requests not yet served. SearchUpdate starts a task only when this moves up
	 * from 0, and each task subtracts the amount it saw, running again if more requests arrived
	 * meanwhile.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The title and subtitle depend on menuId: arrange shows the save wording, and any other
		// id shows the delete wording. Both modes inflate the same save and cancel menu.
		if (menuId == R.id.action_arrage)
			mode.setSubtitle(R.string.msg_done_arrage_dish);
		else {
			mode.setSubtitle(R.string.msg_select_item_delete);
		}
		if (menuId == R.id.action_arrage)
			mode.setTitle(R.string.button_save);
		else {
			mode.setTitle(R.string.button_delete);
		}

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.action_edit_menu_arrange, menu);
		cancel = false;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the action menu is never rebuilt after creation.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			// Setting cancel before mode.finish() keeps onDestroyActionMode from saving again. On
			// cancel, select mode is switched off before the task runs, so SaveAsyncTask finds
			// getSelect() false and deletes nothing.
			cancel = true;
			onClickSave(null);
			mode.finish();
			return true;

		case R.id.action_cancel:
			cancel = true;
			adapter.setSelect(false);
			onClickCancel(null);
			mode.finish();
			return true;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// If the mode ends any other way, for example with the back key, the current arrangement
		// or deletion is still saved. mActionMode is cleared so a new mode can start.
		if (!cancel)
			onClickSave(null);
		mActionMode = null;
	}

	int printerPage;
	List<String> report;

	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes the home button before any menu item is handled.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.action_new:
			onClickCreate(null);
			return true;

		case R.id.action_arrage:

			if (checkIfEditMenuAllow()) {
				// Returns false while an action mode is already open, so a second mode is never
				// stacked on it.
				if (mActionMode != null) // has been not yet quite previously
					return false;
				// menuId is recorded before startActionMode because onCreateActionMode reads it to
				// choose the title.
				menuId = item.getItemId();
				mActionMode = this.startActionMode(this);
				onClickSort(null);
			}
			return true;

		case R.id.action_delete:

			if (checkIfEditMenuAllow()) {
				if (mActionMode != null) // has been not yet quite previously
					return false;
				menuId = item.getItemId();
				mActionMode = this.startActionMode(this);
				onClickDelete(null);
			}
			return true;

		case R.id.action_menu_import:
			if (checkIfEditMenuAllow())
				onClickImportJSON(null);

			return true;

		case R.id.action_backup:
			onClickBackup(null);
			return true;

		case R.id.action_clean:
			// Cleanup also needs a super-admin password; cleanupMenu runs only on success and
			// checks edit permission again.
			if (checkIfEditMenuAllow())
				manager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						cleanupMenu();
					}

					@Override
					public void notifyFailure() {
					}
				});

			return true;

		case R.id.action_menu_export:
			onClickExportJSON(null);
			return true;

		case R.id.action_publish:
			onClickPublish(null);
			return true;

		case R.id.action_menu_upload:
			onClickSyncMenu(null);
			return true;

		case R.id.action_edit_category:
			onClickEditCategory(null);
			return true;

		case R.id.action_edit_department:
			onClickEditDepartment(null);
			return true;

		case R.id.action_edit_price:
			onClickEditPriceList(null);
			return true;

		case R.id.action_edit_special_tag:
			editSpecialTag();
			return true;

		case R.id.action_inventory:
			onClickInventory(null);
			return true;

		case R.id.action_view_by_table_view:
			if (checkIfEditMenuAllow()) {
				onClickViewByTableView(null);
			}
			return true;

		case R.id.action_printer_1:
			onClickPrintViaBillingPrinter(null);
			return true;

		case R.id.action_printer_2:
			onClickPrintViaReportPrinter(null);
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClickViewByTableView(View view) {
		Intent intent = new Intent(this, MenuViewByTableActivity.class);
		startActivity(intent);
	}

	/**
	 * Refuses editing, with a message, in three cases checked in order: cloud sync mode 2 or
	 * higher, a client device, or a locked menu. The locked case opens the unlock dialog instead
	 * of a toast.
	 */
	boolean checkIfEditMenuAllow() {
		if (PrefManager.getMasterColudSyncMode(this) >= 2) {
			showToast(getString(R.string.msg_cloud_sync_has_been_locked));
			return false;
		}

		if (PrefManager.isClient()) {
			showToast(getString(R.string.msg_only_available_on_controller));
			return false;
		}

		if (PrefManager.isMenuLock(this)) {
			showHasBeenLockMenuDialog();
			return false;
		}

		return true;
	}

	/**
	 * Price, category and department editing all open AddCategoryDepartment; the intent action
	 * selects which list is edited, and result is passed as false.
	 */
	public void onClickEditPriceList(View view) {
		if (checkIfEditMenuAllow()) {
			Intent intent = new Intent(this, AddCategoryDepartment.class);

			intent.setAction("price");
			intent.putExtra("result", false);
			startActivity(intent);
		}
	}

	public void onClickEditCategory(View view) {
		if (checkIfEditMenuAllow()) {
			Intent intent = new Intent(this, AddCategoryDepartment.class);

			intent.setAction("category");
			intent.putExtra("result", false);
			startActivity(intent);
		}
	}

	public void onClickEditDepartment(View view) {
		if (checkIfEditMenuAllow()) {
			Intent intent = new Intent(this, AddCategoryDepartment.class);

			intent.setAction("department");
			intent.putExtra("result", false);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);

		// setTheme is called before setContentView so that the layout inflates with the dark
		// theme.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.browse_edit_dish_drawer);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle();

		manager = DishManager.getInstance();
		// Returning here leaves listview, adapter and the drawer unset; onResume then sees the
		// null manager and finishes the activity. No dishes are loaded in onCreate; onResume
		// starts the first search.
		if (manager == null)
			return;
		manager.resumeCustomerDisplay(this);

		listview = (DragSortListView) findViewById(R.id.listview);
		adapter = new EditDishItemAdapter(this.getApplicationContext());
		listview.setAdapter(adapter);

		listview.setDropListener(onDrop);
		listview.setRemoveListener(onRemove);
		listview.setDragScrollProfile(ssProfile);

		setupDrawer();
		setupNotification();
	}

	private PermissionsDispatcher createPermissionDispatcher() {
		// Creates the dispatcher lazily and reuses it after that.
		if (permissionsDispatcher == null) {
			permissionsDispatcher = new PermissionsDispatcher(this);
		}

		return permissionsDispatcher;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void askPermissions() {

	}

	@Override
	public Activity getActivity() {
		return this;
	}

	private void setTitle() {
		// Chooses the title by sync mode. Mode 1 gets the master title; modes 0, 2 and 3 get the
		// client title; any other value gets the lock title with the cloud menu version when the
		// menu is locked, and the plain title otherwise.
		switch (PrefManager.getMasterColudSyncMode(this)) {
			case 1:
				setTitle(R.string.title_edit_dish_master);
				break;

			case 0:
			case 2:
			case 3:
				setTitle(R.string.title_edit_dish_client);
				break;

			default:

				if (PrefManager.isMenuLock(this)) {
					setTitle(getString(R.string.title_edit_dish_lock, Integer.toString(PrefManager.getMenuCloudVer(this))));
				} else
					setTitle(R.string.title_edit_dish);
				break;
		}
	}

	private void updateDrawerContent() {
		if (mDrawerAdapter != null)
			mDrawerAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Runs on the search and save tasks' background threads: it fills new lists and hands them to
	 * the drawer on the UI thread, where its adapter reads them.
	 */
	void updateDrawer(List<Dish> list) {

		final List<String> cats = new ArrayList<String>();
		final List<String> deps = new ArrayList<String>();
		final List<String> specialTags = new ArrayList<String>();

		// The maps act as sets of the category and department ids that at least one dish uses.
		// Names are then taken in the order of the manager's name lists, keeping only used ids.
		// For example, dishes in categories 3 and 5, against names for 3, 4 and 5, list only the
		// names for 3 and 5.
		Map<Long, Long> mC = new HashMap<Long, Long>();
		Map<Long, Long> mD = new HashMap<Long, Long>();

		for (Dish d : list) {
			List<Category> c = d.getListCategories();
			if (c != null)
				for (Category mm : c) {
					long id = mm.getId();
					if (!mC.containsKey(id))
						mC.put(id, id);
				}

			List<Department> mmm = d.getListDepartments();
			if (mmm != null) {
				for (Department mmd : mmm) {
					long id = mmd.getId();
					if (!mD.containsKey(id))
						mD.put(id, id);
				}
			}
		}

		for (Name mmd : manager.departmentName.get()) {
			if (mD.containsKey(mmd.getId()))
				deps.add(mmd.getName());
		}

		for (Name mmd : manager.categoryName.get()) {
			if (mC.containsKey(mmd.getId()))
				cats.add(mmd.getName());
		}

		// Special tags come as one comma-separated string; an empty string gives no tag rows.
		String specialTag = SpecialTag.getAllTag(this);

		if (!TextUtils.isEmpty(specialTag)) {

			String tags[] = specialTag.split("\\,");

			for (String tag : tags) {
				specialTags.add(tag);
			}
		}

		// The new lists are swapped in on the UI thread, so DrawerAdapter only ever reads complete
		// lists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lsCat = cats;
				lsDep = deps;
				lsSpecialTag = specialTags;
				updateDrawerContent();
			}
		});
	}

	private void cleanupMenu() {

		// Starts a report-only scan with all three repair flags false. Nothing is changed until a
		// button in the result dialog starts a repair run.
		if (checkIfEditMenuAllow())
			TaskHelper.execute(this, new CleanupAsyncTask(false, false, false), 0);
	}

	/**
	 * Scans the loaded dishes for stock usages that point at missing inventory, for set-meal
	 * entries that point at missing dishes or prices or carry outdated sub-usages, and for names
	 * nothing refers to. Each constructor flag turns one kind of finding into a repair, and the
	 * counters decide which follow-up buttons the result dialog offers.
	 */
	class CleanupAsyncTask extends AsyncTask<Integer, String, String> {

		private ProgressDialog dialog;
		boolean cleanUpInventory = true, cleanUpMeal = true, cleanUpName = true;
		int inventoryCount = 0, subCount = 0, unusedLabelCount = 0;
		/**
		 * Distinct ids of every name found in use: price names, set-meal labels, categories,
		 * departments, printer locations and category masters. The count of unused names is worked
		 * out against this set.
		 */
		HashSet<Long> lName = new HashSet<Long>();
		boolean masterUpdate = false;

		CleanupAsyncTask(boolean cleanUpName, boolean cleanUpInventory, boolean cleanUpMeal) {
			this.cleanUpName = cleanUpName;
			this.cleanUpInventory = cleanUpInventory;
			this.cleanUpMeal = cleanUpMeal;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BrowseEditDish.this, null,
					getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		boolean saveDish(Dish d) {
			// Any save marks the run, so finalizeDish raises the menu version once at the end
			// instead of once per dish.
			masterUpdate = true;
			return manager.saveDish(d, false, false, false);
		}

		void finalizeDish() {
			if (masterUpdate)
				PrefManager.setMenuVer(BrowseEditDish.this);
		}

		void addNameId(long nId) {
			if (nId > 0 && !lName.contains(nId))
				lName.add(nId);
		}

		@Override
		protected String doInBackground(Integer... params) {
			StringBuilder sb = new StringBuilder();
			// Scans lSearchDishes as it was last loaded; an empty or unloaded list returns a
			// message instead of a report.
			List<Dish> mList = lSearchDishes;
			if (mList == null || mList.size() <= 0)
				return getString(R.string.msg_at_least_one_item_in_the_menu);

			int count = 1;
			InventoryDataSource mInventoryDataSource = manager
					.getInventoryDataSource();

			for (Dish d : mList) {
				publishProgress(getString(R.string.msg_checking_item_inventory)
						+ d.getName());
				StringBuilder sbS = new StringBuilder();
				boolean isUpdated = false;
				// inventory ---->

				for (Price p : d.getListPrices()) {
					// First pass: each price name id is recorded as used. Each stock usage whose
					// id the inventory source cannot find is reported, and with cleanUpInventory
					// it is dropped from the rebuilt list.
					addNameId(p.getNameId());
					List<Usage> u = p.getUsages(1, false);
					List<Usage> newU = new ArrayList<Usage>();
					if (u != null && u.size() > 0) {
						for (Usage mUse : u) {
							if (mUse.getType() == Usage.TYPE_INVENTORY) {
								if (mInventoryDataSource.get(mUse.getId()) == null) {
									sbS.append(getString(R.string.msg_missing_stock_id)
											+ mUse.getId() + "\n");
									inventoryCount++;
									if (cleanUpInventory) {
										sbS.append("  --- DELETED ---\n");
										mUse = null;
										isUpdated = true;
									}
								}
							}

							// In report-only runs newU is not filled and the price's usages are
							// left alone. Once isUpdated is set it stays true for the rest of that
							// dish's prices.
							if ((cleanUpInventory || isUpdated) && mUse != null)
								newU.add(mUse);
						}
					}

					if (isUpdated || cleanUpInventory)
						p.setUsagesInventory(newU);
				}

				// Findings are stored on the dish with setTag1 and added to the report as a
				// numbered section; the dish is saved only when a usage was actually changed.
				if (sbS.length() > 0) {
					d.setTag1((sbS.toString()).trim());
					sb.append(Integer.toString(count++)
							+ ": Check Item's Inventory - " + d.getName()
							+ "\n" + sbS.toString());
					if (isUpdated)
						saveDish(d);
				}

			}

			for (Dish d : mList) {
				publishProgress(getString(R.string.msg_checking_set_meal)
						+ d.getName());
				StringBuilder sbS = new StringBuilder();
				boolean isUpdated = false;

				for (Price p : d.getListPrices()) {
					List<Usage> u = p.getUsages(2, false);
					List<Usage> newU = new ArrayList<Usage>();
					if (u != null && u.size() > 0) {
						for (Usage mUse : u) {
							// Stock usages were handled in the first pass; here only entries that
							// refer to other dishes are checked.
							if (mUse.getType() != Usage.TYPE_INVENTORY) {
								if (mUse instanceof com.welnetia.sdk.data.UsageDish) {
									com.welnetia.sdk.data.UsageDish mUseDish = (com.welnetia.sdk.data.UsageDish) mUse;
									long mDishID = mUseDish.getDishId();
									Dish mUseDishObject = manager
											.getDish(mDishID);
									if (mUseDishObject != null) {
										// get price by name id
										List<CategorySetInfo> mCatLabels = mUseDish
												.listCategory();
										if (mCatLabels != null
												&& !mCatLabels.isEmpty()) {
											for (CategorySetInfo mCatLabel : mCatLabels)
												addNameId(mCatLabel.getId());
										}
										// A positive price name id selects one price of the
										// referenced dish, and that price's usages become the
										// expected sub-usage list. If no price matches, usage
										// stays null and the entry counts as missing.
										long nId = mUseDish.getPriceNameId();
										if (nId > 0) {
											addNameId(nId);
											List<Price> lP = mUseDishObject
													.getListPrices();
											List<Usage> usage = null;
											for (Price mPrice : lP) {
												if (mPrice.getNameId() == nId) {
													usage = mPrice.getUsages(2,
															false);
													if (usage == null)
														usage = new ArrayList<Usage>();
													break;
												}
											}

											// none matching
											if (usage == null) {
												sbS.append("  Missing "
														+ mUseDishObject
																.getName()
														+ " ("
														+ mUseDish
																.getPriceName(
																		manager,
																		true)
														+ ")\n");
												subCount++;

												// Repairs a missing price: if the referenced dish
												// has exactly one price, the entry is moved to that
												// price and its usages; with zero or several prices
												// the entry is removed.
												if (cleanUpMeal) {
													// only 1 price. replace
													if (lP != null
															&& lP.size() == 1) {

														Price tmpP = lP.get(0);
														mUseDish.updateUsage(tmpP
																.getUsages(2,
																		false));
														mUseDish.setPrice(
																mUseDish.getSetType(),
																tmpP.getValue(),
																tmpP.getNameId(),
																tmpP.getUsages(
																		2,
																		false));

														sbS.append("  --- REPLACED ---\n");
													} else {

														sbS.append("  --- DELETED ---\n");
														mUse = null;
													}

													isUpdated = true;
												}

											}

											else {
												// The referenced price exists. If the entry's stored
												// sub-usages differ from that price's current
												// usages, the entry is reported as outdated and
												// counted with the stock findings, so only a
												// cleanUpInventory run refreshes it.
												List<Usage> mUseSub = mUseDish
														.getUsage();
												if (mUseSub == null)
													mUseSub = new ArrayList<Usage>();
												if (!Usage.compare(mUseSub,
														usage)) {
													sbS.append("  Outdated "
															+ mUseDishObject
																	.getName()
															+ " ("
															+ mUseDish
																	.getPriceName(
																			manager,
																			true)
															+ ") Inventory\n");
													inventoryCount++;
													if (cleanUpInventory) {
														sbS.append("  --- UPDATED ---\n");
														mUseDish.updateUsage(usage);
														isUpdated = true;
													}
												}
											}
										} else {
											// An entry with no positive price name id is only
											// reported and never changed.
											sbS.append("  Old FormatText Item ID "
													+ mUse.getId() + "\n");
										}
									} else {
										// The referenced dish no longer exists; with cleanUpMeal
										// the entry is removed.
										sbS.append(getString(R.string.msg_missing_item_id)
												+ mUse.getId() + "\n");
										subCount++;

										if (cleanUpMeal) {
											sbS.append("  --- DELETED ---\n");
											mUse = null;
											isUpdated = true;
										}
									}
								}

								if (isUpdated)
									p.setUsagesDish(newU);
							}

							// Entries set to null are left out of newU; when all flags are false
							// and nothing changed, newU is not filled.
							if ((cleanUpInventory || cleanUpMeal || isUpdated)
									&& mUse != null)
								newU.add(mUse);
						}
					}

					if (sbS.length() > 0) {

						// Appends to any first-pass findings already stored through setTag1.
						if (d.getTag1() != null && d.getTag1() instanceof String)
							d.setTag1((String) d.getTag1() + "\n"
									+ (sbS.toString()).trim());
						sb.append(Integer.toString(count++)
								+ ": Check Set Meal - " + d.getName() + "\n"
								+ sbS.toString());
						if (isUpdated)
							saveDish(d);
					}
				}

				// Every dish's category and department ids count as used names.
				for (Category mC : d.getListCategories()) {
					addNameId(mC.getId());
				}

				for (Department md : d.getListDepartments()) {
					addNameId(md.getId());
				}
			}

			// Order printer locations also count as used names; printers are read by number,
			// starting from 1.
			int printerCount = PrefManager.getOrderPrinterCount(BrowseEditDish.this);
			for (int i = 0; i < printerCount; i++) {
				PrinterSetting mSetting = PrefManager.getOrderPrinter(
						BrowseEditDish.this, i + 1);

				for (Long mC : mSetting.getLocationList()) {
					addNameId(mC);
				}
			}

			List<CategoryMaster> cMaster = manager.getCategoryMaster();
			if (cMaster != null) {
				for (CategoryMaster mMaster : cMaster) {
					List<Category> mCat = mMaster.getlCategory();
					if (mCat != null)
						for (Category mC : mCat)
							addNameId(mC.getId());

					HashSet<Long> mPrice = mMaster.getlPrice();
					if (mPrice != null)
						for (Long mC : mPrice)
							addNameId(mC);
				}
			}

			// Unused names equal the total size of the three name lists minus the number of
			// distinct ids found. For example, 10 price names, 4 department names and 6 category
			// names with 17 ids found give 3.
			unusedLabelCount = manager.pricesName.listNameByString()
					.size()
					+ manager.departmentName.listNameByString().size()
					+ manager.categoryName.listNameByString().size() - lName
						.size();
			if (unusedLabelCount > 0)
				sb.append(Integer.toString(count++) + ": Total unused name is "
						+ unusedLabelCount + "\n");
			// Name cleanup clears each name list against lName and resets the auto-clean setting
			// to 0.
			if (cleanUpName && unusedLabelCount > 0) {
				publishCheck(" " + getString(R.string.text_price_name) + " ");
				manager.pricesName.clean(lName, false);

				publishCheck(" " + getString(R.string.text_prepare_station_name) + " ");
				manager.departmentName.clean(lName, false);

				publishProgress(" " + getString(R.string.text_category_name) + " ");
				manager.categoryName.clean(lName, false);

				publishCheck(" " + getString(R.string.text_item_image) + " ");

				PrefManager.setAutoClean(BrowseEditDish.this, 0);

				sb.append(getString(R.string.msg_price_category_prepare_station_has_been_removed));
			}

			// finalizeDish raises the menu version only if some dish was saved during the run.
			finalizeDish();
			return sb.toString();
		}

		void publishCheck(String info) {
			publishProgress(getString(R.string.progress_cleanup, info));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (values != null && values.length > 0)
				dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String sb) {

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// An empty report means nothing was found, so a success message is shown instead of
			// the findings dialog.
			if (!TextUtils.isEmpty(sb))
				showFinishDialog(BrowseEditDish.this, sb);
			else
				AlertUtils.showDialogMsg(
						BrowseEditDish.this,
						R.string.title_scan_emenu,
						getString(R.string.msg_emenu_optimize_success));

			super.onPostExecute(sb);
		}

		/**
		 * The positive slot offers the stock repair when stock findings exist and this was not a
		 * stock run; otherwise it offers the set-meal repair. The neutral slot offers name
		 * cleanup. Each button starts a new task with just one flag set, and nothing is shown if
		 * the activity is finishing.
		 */
		public void showFinishDialog(Activity act, String msg) {

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(R.string.title_scan_emenu);
			builder.setMessage(msg);

			if (!cleanUpInventory && inventoryCount > 0) {
				builder.setPositiveButton(R.string.button_update_inventory,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di,
									int whichButton) {
								TaskHelper.execute(BrowseEditDish.this,
										new CleanupAsyncTask(false, true, false),
										0);
							}
						});
			} else if (!cleanUpMeal && subCount > 0) {

				builder.setPositiveButton(R.string.button_update_sub,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di,
									int whichButton) {
								TaskHelper.execute(BrowseEditDish.this,
										new CleanupAsyncTask(false, false, true),
										0);
							}
						});

			}

			if (!cleanUpName && unusedLabelCount > 0) {
				builder.setNeutralButton(R.string.button_optimize_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di,
									int whichButton) {
								TaskHelper.execute(BrowseEditDish.this,
										new CleanupAsyncTask(true, false, false),
										0);
							}
						});

			}

			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int whichButton) {
						}
					});

			builder.setCancelable(true);
			if (act == null || act.isFinishing())
				return;
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void setupDrawer() {
		// Runs only once, guarded by mDrawerLayout.
		if (mDrawerLayout != null)
			return;
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);

		mDrawerAdapter = new DrawerAdapter();
		mDrawerList.setAdapter(mDrawerAdapter);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /*
							 * "open drawer" description for accessibility
							 */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> a, View v, int p,
							long l) {
						// A String tag filters the list by that tag through SearchAsyncTask.
						// Integer -1 (list all) reloads with no filter. Any other Integer opens
						// the search box. An open search box is collapsed first, and the drawer
						// always closes.
						if (v != null && v.getTag() != null) {
							if (v.getTag() instanceof String) {

								if (menuSearchItem != null
										&& menuSearchItem.isActionViewExpanded())
									menuSearchItem.collapseActionView();

								v.setBackgroundColor(getResources().getColor(
										R.color.blue_select_v2));

								mDrawerAdapter.setSelected(p);
								TaskHelper.execute(
										BrowseEditDish.this,
										new SearchAsyncTask((String) v
												.getTag()),
										0);
							} else if (v.getTag() instanceof Integer) {
								if ((Integer) v.getTag() == -1) {
									v.setBackgroundColor(getResources().getColor(
											R.color.blue_select_v2));

									mDrawerAdapter.setSelected(p);

									if (menuSearchItem != null
											&& menuSearchItem.isActionViewExpanded())
										menuSearchItem.collapseActionView();

									TaskHelper.execute(BrowseEditDish.this,
											new SearchAsyncTask(null), 0);
								} else {
									// Selection -1 makes later searches use the typed keyword
									// instead of catSearch.
									mDrawerAdapter.setSelected(-1);
									onClickSearch();
								}
							}
						}

						mDrawerLayout.closeDrawer(mDrawerList);
					}
				});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first and nothing else happens on that press.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}

		// On a controller whose online menu version is still 0, leaving asks about publishing.
		// Never stores -1, so this check no longer matches; Not now leaves 0, so the question
		// comes back on the next exit.
		if (!PrefManager.isClient() && PrefManager.getOnlineMenuVer(this) == 0) {
			final MessageDialogBuilder builder = new MessageDialogBuilder(this);
			builder.setMessageTitle(R.string.title_publish_online)
				.setMessageMessage2(getString(R.string.msg_publish_online_first_time))
				.setPositiveText(getString(R.string.button_yes))
				.setNeutralText(getString(R.string.button_never))
				.setNegativeText(getString(R.string.button_not_now))
				.setMessageCancelable(true)
				.addMessageDialogListener(builder.new MessageDialogListener() {

					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (MyPlan.getPlanWebsiteMenu(BrowseEditDish.this) == 0) {
							if (!manager.getUI().isUserCloudLogin(BrowseEditDish.this, true, true,
									getString(R.string.text_plan_website_menu), true)) {
								BrowseEditDish.this.finish();
							}
						}
						onClickPublish(null);
					}

					@Override
					public void onNeutralClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PrefManager.setOnlineMenuVer(BrowseEditDish.this, -1);
						BrowseEditDish.this.finish();
					}

					@Override
					public void onNegativeClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BrowseEditDish.this.finish();
					}
				});

			builder.create().show();
		} else {
			super.onBackPressed();

		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	/**
	 * Stores the search extra from an incoming intent; returns false only when the intent is null.
	 */
	private boolean load(final Intent intent) {
		if (intent != null) {
			intentSearch = intent.getStringExtra("android.intent.action.SEARCH");
			return true;
		}

		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		load(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// An unusable manager ends the activity with a restart message.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		manager.resumeCustomerDisplay(this);
		// Registering here pairs with the unregister call in onPause, so manager callbacks arrive
		// only while the screen is in the foreground.
		manager.registerCallBack(this);

		// Clearing the cached list makes the next search reload from the manager, which picks up
		// edits made in other screens.
		lSearchDishes = null;
		SearchUpdate(delayForUpdate);
	}

	private void onClickSearch() {

		if (menuSearchItem != null)
			menuSearchItem.expandActionView();
	}

	public void onClickCreateMenu(View view) {

		onClickCreate(null);
	}

	public void onClickDownload(View view) {
		TaskHelper.execute(this, new AsyncTaskImport(this, this), 0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Client devices get an empty menu, so keyword and menuSearchItem stay null on them.
		if (PrefManager.isClient())
			return true;

		// Sync modes above 1 use the locked menu variant.
		if (PrefManager.getMasterColudSyncMode(this) > 1)
			getMenuInflater().inflate(R.menu.action_edit_menu_lock, menu);
		else
			getMenuInflater().inflate(R.menu.action_edit_menu, menu);

		// The search item's action view is the keyword EditText itself; the text watcher attached
		// to it drives searches.
		keyword = (EditText) menu.findItem(R.id.action_search).getActionView();
		keyword.addTextChangedListener(textWatcher);

		menuSearchItem = menu.findItem(R.id.action_search);
		// Expanding the search hides the overflow, new and upload items and sets the drawer
		// selection to -2, so the keyword rather than catSearch drives searches. Collapsing clears
		// the text, which starts a fresh search through the text watcher, and shows those items
		// again.
		menuSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				keyword.setText("");
				if (keyword != null && keyword.getApplicationWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(keyword.getApplicationWindowToken(), 0);
				}

				if (menu.findItem(R.id.menu_overflow) != null)
					menu.findItem(R.id.menu_overflow).setVisible(true);
				if (menu.findItem(R.id.action_new) != null)
					menu.findItem(R.id.action_new).setVisible(true);
				if (menu.findItem(R.id.action_menu_upload) != null)
					menu.findItem(R.id.action_menu_upload).setVisible(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {

				if (mDrawerAdapter != null)
					mDrawerAdapter.setSelected(-2);

				if (menu.findItem(R.id.menu_overflow) != null)
					menu.findItem(R.id.menu_overflow).setVisible(false);
				if (menu.findItem(R.id.action_new) != null)
					menu.findItem(R.id.action_new).setVisible(false);
				if (menu.findItem(R.id.action_menu_upload) != null)
					menu.findItem(R.id.action_menu_upload).setVisible(false);
				keyword.requestFocus();
				keyword.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(keyword, InputMethodManager.SHOW_FORCED);
				return true;
			}
		});

		// Applies an intent-supplied search once, then clears it.
		if (!TextUtils.isEmpty(intentSearch)) {
			keyword.setText(intentSearch);
			intentSearch = null;
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When offline, shows a retry dialog that calls this method again with the same arguments.
	 * menuLock is true to lock, false not to lock, or null from the unlock path; passcode comes
	 * from the unlock dialog. Success and failure both reload immediately and refresh the title,
	 * which depends on the lock state and menu version.
	 */
	public void syncMenu(final Boolean menuLock, String passcode) {
		if (!NetworkUtils.isOnline(this)) {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {

				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					syncMenu(menuLock, passcode);
				}

				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			}, true, getString(android.R.string.cancel));
			return;
		}

		MenuCloud menuCloud = new MenuCloud(manager.getCloudManager());
		menuCloud.upload(this, new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				lSearchDishes = null;
				SearchUpdate(0);
				setTitle();
			}

			@Override
			public void notifyFailure() {
				lSearchDishes = null;
				SearchUpdate(0);
				setTitle();
			}
		}, menuLock, passcode);
	}

	public void showLockMenuDialog() {
		// Sync mode 1 or higher uploads without asking about locking. Otherwise Yes uploads with
		// locking and No uploads without it, and the message names the master controller id when
		// one is set.
		if (PrefManager.getMasterColudSyncMode(this) >= 1) {
			syncMenu(false, null);
			return;
		}

		String title = "";
		String msg = "";

		if (TextUtils.isEmpty(PrefManager.getMasterCloudSyncControllerID(this))) {
			title = getString(R.string.button_menu_upload);
			msg = getString(R.string.msg_emenu_cloud_sync_lock);
		} else {
			title = getString(R.string.button_menu_upload);
			msg = "EMenu from Master Control Station ("
					+ PrefManager.getMasterCloudSyncControllerID(this)
					+ ") will be synced.\n\nDo you wish to DISABLE editing of menu on this device?";
		}

		MessageDialogBuilder builder = new MessageDialogBuilder(this);
		builder.setMessageTitle(title)
			.setMessageMessage2(msg)
			.setPositiveText(getString(R.string.button_yes))
			.setNegativeText(getString(R.string.button_no))
			.setNeutralText(null)
			.setMessageCancelable(true)
			.addMessageDialogListener(builder.new MessageDialogListener() {

					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
						syncMenu(true, null);
					}

					@Override
					public void onNegativeClick(DialogInterface dialog, int which) {
						syncMenu(false, null);
					}
				})
			.create().show();
	}

	public void showUnLockMenuDialog() {

		// Unlocking passes null as menuLock unless sync mode is 1 or higher.
		if (PrefManager.getMasterColudSyncMode(this) >= 1) {
			syncMenu(false, null);
			return;
		}

		syncMenu(null, null);
	}

	public void showHasBeenLockMenuDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.button_menu_upload);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_cloud_sync, null);
		alert.setView(view);

		// The entered passcode is sent with menuLock false; the soft keyboard is forced visible so
		// the code can be typed at once.
		final EditText code = (EditText) view.findViewById(R.id.edit_passcode);

		alert.setCancelable(true);

		alert.setPositiveButton(R.string.button_unlock, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String passcode = code.getText().toString();
				syncMenu(false, passcode);
			}
		});

		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final Dialog dialog = alert.create();

		if (dialog != null) {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}
	}

	public void onClickSyncMenu(View view) {
		// Requires a network connection, with a retry that runs this method again.
		if (!NetworkUtils.isOnline(this)) {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {

				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					onClickSyncMenu(null);
				}

				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			}, true, getString(android.R.string.cancel));
			return;
		}

		// With online backup plan 1 the lock or unlock flow runs, depending on the current lock
		// state; otherwise the cloud login and plan prompt is shown. The analytics event records
		// which branch ran.
		if (MyPlan.getPlanOnlineBackup(this) == 1) {

			if (PrefManager.isMenuLock(this))
				showUnLockMenuDialog();
			else
				showLockMenuDialog();

			AnalyticsManager.trackEvent("Paid Features", "View", "Online Backup - Active");
		} else {
			manager.getUI().isUserCloudLogin(this, true, false,
					getString(R.string.text_plan_emenu_sync), true);
			AnalyticsManager.trackEvent("Paid Features", "View", "Online Backup - Expired");
		}
	}

	public void onClickInventory(View view) {
		// Inventory is refused on clients. With inventory plan 1 it opens behind a normal-level
		// password dialog; otherwise the plan notice is shown.
		if (PrefManager.isClient()) {
			AlertUtils.showDialogMsg(this, R.string.title_service_available,
					R.string.msg_only_available_on_controller);
		} else if (MyPlan.getPlanInventory(this) == 1) {

			Intent intent = new Intent(this, BrowseInventory.class);
			manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);

			AnalyticsManager.trackEvent("Paid Features", "View", "Inventory - Active");
		} else {
			AlertUtils.showPlanFeatureNotAvailableDialog(this,
					getString(R.string.text_plan_inventory));

			AnalyticsManager.trackEvent("Paid Features", "View", "Inventory - Expired");
		}
	}

	@Override
	protected void onPause() {

		if (manager != null && !manager.isDestory())
			manager.unRegisterCallBack(this);
		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	void initSearch() {
		// Hides the soft keyboard whenever the list's scroll state changes.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (keyword != null && keyword.getApplicationWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							keyword.getWindowToken(), 0);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void onAskToExit() {
		// Equal backup and update dates mean the menu has not changed since the last backup, so
		// the activity closes straight away. Otherwise the user is offered a backup, and No or
		// dismissing the dialog closes the activity.
		if (PrefManager.getMenuBackupDate(getApplicationContext()) == PrefManager
				.getMenuUpdateDate(getApplicationContext())) {
			finish();
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_menu_backup))
				.setMessage(getString(R.string.msg_menu_backup))
				.setCancelable(true)
				.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								onClickBackup(null);
							}
						})
				.setNegativeButton(R.string.button_no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();

	}

	public void onClickBackup(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "export");
		startActivity(intent);
	}

	public void onClickPublish(View view) {
		if (PrefManager.isClient()) {
			showToast(getString(R.string.msg_publish_the_menu));
			return;
		}

		Intent intent = new Intent(this, SetupPublicOrdering.class);
		startActivity(intent);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void onClickSearchStop(View view) {

		keyword.setText("");

		if (listview != null && listview.getApplicationWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					listview.getApplicationWindowToken(), 0);
		}
	}

	public void onClickSearch(View view) {
		keyword.requestFocus();
		keyword.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(keyword, InputMethodManager.SHOW_IMPLICIT);
	}

	public void onClickEnable(View view) {
		// Views with no tag are ignored.
		if (view.getTag() == null)
			return;

		// A Dish tag toggles the dish's enabled state, saves it and stamps the menu update date,
		// which onAskToExit compares with the backup date; then the row is redrawn.
		if (view.getTag() instanceof Dish) {

			Dish d = (Dish) view.getTag();

			Log.d("==isEnable", String.valueOf(d.isEnable()));
			d.setEnable(!d.isEnable());

			manager.saveDish(d, true, false, true);

			PrefManager.setMenuUpdateDate(getApplicationContext());
			adapter.updateDishViewImage(view, d);

		} else {
			// An Integer tag is a row position whose delete selection is toggled.
			if (view.getTag() instanceof Integer) {
				adapter.toggletSelect((Integer) view.getTag());
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onClickExportJSON(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "export_dishes_json");
		startActivity(intent);
	}

	public void onClickImportJSON(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "import_dishes_json");
		startActivity(intent);
	}

	public void onClickImport(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "import_dishes");
		startActivity(intent);
	}

	public void onClickCreate(View view) {
		if (checkIfEditMenuAllow()) {
			Intent intent = new Intent(this, AddDish.class);
			startActivity(intent);
		}
	}

	public void onClickSort(View view) {
		// Puts the adapter into arrange mode, or select mode in onClickDelete, then hides the
		// expand notice and refreshes with no delay so the rows redraw in the new mode.
		adapter.enableArrange(true);
		hideExpandAll();
		SearchUpdate(0);
	}

	public void onClickDelete(View view) {
		adapter.setSelect(true);

		hideExpandAll();
		SearchUpdate(0);
	}

	public void onClickSave(View view) {
		// Mode 1 applies the arrangement or deletion, while mode 0 in onClickCancel only reloads.
		// The expand notice is hidden when rows are not all expanded.
		TaskHelper.execute(this, new SaveAsyncTask(1), 0);
		if (!adapter.getExpandAll())
			hideExpandAll();
	}

	public void onClickCancel(View view) {
		TaskHelper.execute(this, new SaveAsyncTask(0), 0);
		if (!adapter.getExpandAll())
			hideExpandAll();
	}

	/**
	 * Ends an arrange or delete session, or simply reloads for mode 0, then refreshes the full
	 * list and the drawer. It is also used by orderUpdate when the manager reports dish changes.
	 */
	class SaveAsyncTask extends AsyncTask<Integer, Integer, List<Dish>> {

		private ProgressDialog dialog;
		private int mode;

		public SaveAsyncTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {

			// The progress text follows the mode and menuId: saving for arrange, deleting for
			// delete, loading for mode 0.
			if (mode == 1) {
				if (menuId == R.id.action_arrage)
					dialog = ProgressDialog.show(BrowseEditDish.this, null,
							getText(R.string.dialog_saving), false, false);
				else if (menuId == R.id.action_delete)
					dialog = ProgressDialog.show(BrowseEditDish.this, null,
							getText(R.string.dialog_deleting), false, false);
			} else {
				dialog = ProgressDialog.show(BrowseEditDish.this, null,
						getText(R.string.dialog_loading), false, false);
			}
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected List<Dish> doInBackground(Integer... params) {

			// Arrange mode is always switched off here, and the order is saved only in mode 1.
			// Delete removes the selected dishes whenever select mode is still on, whatever the
			// mode, which is why cancel turns select mode off first.
			if (menuId == R.id.action_arrage) {
				adapter.enableArrange(false);
				// Arrange
				if (mode == 1)
					adapter.save();
			} else if (menuId == R.id.action_delete) {
				if (adapter.getSelect()) {
					adapter.delete();
					adapter.setSelect(false);
				}
			}

			// Reloads the full dish list and rebuilds the drawer lists from it.
			List<Dish> d = manager.listDish();
			updateDrawer(d);

			return d;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Dish> result) {
			// The reloaded list becomes lSearchDishes and is shown unfiltered; if a drawer filter
			// row is selected, a new search applies that filter again.
			lSearchDishes = result;
			adapter.updateTotal(lSearchDishes.size());
			adapter.update(result);
			adapter.notifyDataSetInvalidated();
			updateDrawerContent();

			if (mDrawerAdapter.getSelected() > 0)
				SearchUpdate(0);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void notifySuccess() {
		// The activity hands itself to tasks as an OnCompleteListener, for example to
		// AsyncTaskImport in onClickDownload; success there counts as a menu update.
		menuUpdated();
	}

	@Override
	public void notifyFailure() {

	}

	void menuUpdated() {

		// Moves the setup step to complete on clients, or to complete-setup on controllers, but
		// only while the step is not past complete.
		if (PrefManager.getSetupStep(this) <= Setup.ID_COMPLETE) {

			if (PrefManager.isClient())
				PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);

			else
				PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);

		}

		AlertUtils.resetAfterMenuUpdate(this);
	}

	@Override
	public void orderUpdate(DishManagerObserver.Update update, Object data) {
		// When the manager reports dish changes, the list reloads through a mode-0 save task;
		// other update kinds are ignored.
		if (update == DishManagerObserver.Update.DISHES) {
			TaskHelper.execute(this, new SaveAsyncTask(0), 0);
		}
	}

	/**
	 * Loads the dish list if needed and filters it by the drawer tag or the typed keyword. It
	 * works with SearchUpdate through updateCount so that requests arriving during a run are
	 * served by one more run.
	 */
	class SearchAsyncTask extends AsyncTask<Integer, Integer, List<Dish>> {

		Dialog dialog = null;
		boolean load = false;
		int count;

		/**
		 * A null search keeps the current catSearch, so follow-up runs keep the drawer filter.
		 */
		public SearchAsyncTask(String search) {
			if (search != null)
				catSearch = search.toLowerCase();
		}

		@Override
		protected void onPreExecute() {
			// A progress dialog appears only for a drawer filter or for the first load; keyword
			// searches run without one.
			if (mDrawerAdapter != null && mDrawerAdapter.getSelected() > 0
					&& !TextUtils.isEmpty(catSearch))
				dialog = ProgressDialog.show(BrowseEditDish.this, null,
						getString(R.string.msg_search_progress),
						false,
						false);

			else if (lSearchDishes == null)
				dialog = ProgressDialog.show(BrowseEditDish.this, null,
						getString(R.string.msg_loading), false, false);

			if (dialog != null)
				dialog.show();
			Log.e("TIME LIST", "START SEARCH : "
					+ (System.currentTimeMillis() / 1000));
			super.onPreExecute();
		}

		@Override
		protected List<Dish> doInBackground(Integer... params) {
			try {
				// params[0] is the requested delay; sleeping before the counter is read lets
				// keystrokes made during the pause be served by this run.
				if (params[0] != 0)
					Thread.sleep(params[0]);

				// The counter is read negated; onPostExecute adds it back to remove the requests
				// this run covers.
				count = -updateCount.get();

				// The first load also sets the adapter's total and rebuilds the drawer lists.
				if (lSearchDishes == null) {
					lSearchDishes = manager.listDish();
					adapter.updateTotal(lSearchDishes.size());
					updateDrawer(lSearchDishes);
					load = true;
				}

				List<Dish> s = null;

				String mKeyword = null;
				// A selected drawer filter takes priority over the typed keyword.
				if (mDrawerAdapter != null && mDrawerAdapter.getSelected() > 0
						&& !TextUtils.isEmpty(catSearch))
					mKeyword = catSearch;

				if (mKeyword == null)
					mKeyword = getKeyword();

				// An empty keyword returns the full list itself; otherwise every dish for which
				// Dish.match accepts the keyword is collected.
				if (TextUtils.isEmpty(mKeyword)) {
					s = lSearchDishes;
				} else {
					s = new ArrayList<Dish>();
					for (Dish d : lSearchDishes)
						if (d.match(manager, mKeyword))
							s.add(d);
				}

				return s;
			} catch (Exception e) {
				Log.d(TAG,
						"SearchAsyncTask has encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Dish> result) {

			if (result != null) {
				// The first visible position is saved and restored so the scroll position survives
				// the adapter reset.
				final int index = listview.getFirstVisiblePosition();
				adapter.update(result);
				adapter.notifyDataSetInvalidated();
				listview.setSelection(index);
				updateDrawerContent();

				// The empty-menu layout is switched only outside arrange and select modes. It
				// depends on the full list, not the filtered result, so a search with no matches
				// keeps the list visible and marks the keyword with an error instead.
				if (!adapter.isArrange() && !adapter.getSelect()) {
					if (lSearchDishes != null && lSearchDishes.size() > 0) {
						findViewById(R.id.layout_create_menu).setVisibility(
								View.GONE);
						findViewById(R.id.listview).setVisibility(View.VISIBLE);

						if (adapter.getExpandAll())
							hideExpandAll();
					} else {
						findViewById(R.id.layout_create_menu).setVisibility(
								View.VISIBLE);
						findViewById(R.id.listview).setVisibility(View.GONE);

						hideExpandAll();
					}
				}
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Example: three requests counted before the read give -3, and 3 - 3 = 0 ends the
			// chain. A fourth request after the read leaves 1, so one more search runs; it reads 1
			// and brings the counter back to 0.
			count = updateCount.addAndGet(count);
			if (count > 0) {

				TaskHelper.execute(BrowseEditDish.this,
						new SearchAsyncTask(null), delayForUpdate);
			} else if (result == null || result.size() == 0) {
				if (keyword != null)
					keyword.setError(getString(R.string.msg_search_no_result));
			} else {
				if (keyword != null)
					keyword.setError(null);
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	public void onItemClick(View v) {

		// Taps are ignored during arrange and select modes and for rows without a Dish tag.
		if (adapter.isArrange() || adapter.getSelect())
			return;

		if (v.getTag() == null || !(v.getTag() instanceof Dish))
			return;

		// Only sync modes 0 and below check the local lock here; a locked menu opens the unlock
		// dialog instead of the editor.
		if (PrefManager.getMasterColudSyncMode(this) <= 0) {
			if (PrefManager.isMenuLock(this)) {
				showHasBeenLockMenuDialog();
				return;
			}
		}

		Dish d = (Dish) v.getTag();
		Intent intent = new Intent(this, AddDish.class);
		intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, d.getId());
		startActivity(intent);
	}

	/**
	 * Returns the keyword lowercased, to match the lowercased catSearch; returns null before the
	 * menu exists or on clients.
	 */
	String getKeyword() {
		if (keyword == null)
			return null;
		return keyword.getText().toString().toLowerCase();
	}

	/**
	 * Only the call that moves the counter from 0 starts a task; later calls just raise the count
	 * for the running task to notice. For example, five quick keystrokes start one task, and it
	 * reruns only if some arrive after its counter read.
	 */
	public void SearchUpdate(int delay) {

		if (updateCount.getAndAdd(1) == 0)
			TaskHelper.execute(BrowseEditDish.this, new SearchAsyncTask(null),
					delay);
	}

	public void onClickPrintViaReportPrinter(View view) {
		// The report and receipt printers share one print flow; only the setting and the name
		// shown in messages differ.
		PrinterSetting setting = PrefManager.getPaidPrinter(this);
		onClickPrint(setting, "Report Printer");
	}

	public void onClickPrintViaBillingPrinter(View view) {
		PrinterSetting setting = PrefManager.getReceiptPrinter(this);
		onClickPrint(setting, "Receipt Printer");
	}

	/**
	 * Prints the page at printerPage. On success it moves to the next page and calls itself until
	 * all pages are done, then shows a toast; a failure stops the chain. For example, 3 pages
	 * print as 0, 1 and 2, then the toast appears.
	 */
	void printReport(final PrinterSetting printerSetting, final String printerName) {

		AsyncTaskPrinter2 mPrinterTask = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				printerPage++;
				if (report != null &&
							printerPage < report.size())
					printReport(printerSetting, printerName);
				else
					showToast(getString(R.string.msg_report_printed_via_printer, printerName));
			}

			@Override
			public void notifyFailure() {
			}
		}, false, report.get(printerPage), printerSetting);

		// autoPrint receives a message built from the printer's name.
		mPrinterTask
				.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup,
						printerName));

	}

	public void onClickExpand(View view) {
		adapter.setExpandAll(true);
		adapter.notifyDataSetChanged();
		hideExpandAll();
	}

	public void onClickPrint(final PrinterSetting printerSetting,
			final String printerName) {
		// Holds the indices of the detail options that are ticked; unticking removes the boxed
		// value rather than an index.
		final List<Integer> mSelectedItems = new ArrayList<Integer>();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		builder.setTitle(R.string.title_dish_print)
				.setMultiChoiceItems(R.array.print_dish_detail, null,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									// If the user checked the item, add it to
									// the selected items
									mSelectedItems.add(which);
								} else if (mSelectedItems.contains(which)) {
									// Else, if the item is already in the array,
									// remove it
									mSelectedItems.remove(Integer
											.valueOf(which));
								}
							}

						})

				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								ReportLocal local = new ReportLocal(manager);
								// Builds the page texts from the adapter's current list and the
								// chosen options, using the printer's column count and the page
								// line limit minus 10, then prints from page 0.
								report = local.getMenuText(adapter.getList(),
										mSelectedItems, printerSetting.getCol(),
										PrinterSetting.MAX_LINE_PER_PAGE - 10);

								printerPage = 0;
								printReport(printerSetting, printerName);
							}
						})

				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void hideExpandAll() {

		// Hides the gray notice slot that holds the expand-menu prompt.
		noti.setupNoti(TopNotiDrawer.NOTI_MSG_GRAY, null, null, null, true, null);
	}

	void setupNotification() {
		// Fills the notice slots in order: the gray expand-menu prompt, slot 1 with an upgrade
		// prompt when the plan's item limit is exceeded (otherwise hidden), then hidden warning
		// and green slots, and finally the online-menu check.
		if (noti == null)
			noti = new TopNotiDrawer();

		noti.initialize(this);

		noti.setupNoti(TopNotiDrawer.NOTI_MSG_GRAY, NOTI_ID_EXPAND_MENU,
				getString(R.string.noti_button_expand_menu),
				getString(R.string.noti_text_expand_menu), false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickExpand(v);
					}
				});

		if (!MyPlan.isPlanValidMenuItem(getContext())) {
			int limit = MyPlan.getPlanMenuItem(getContext());
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN,
					getString(R.string.noti_button_upgrade),
					getString(R.string.noti_text_menu_not_enough,
							Integer.toString(limit),
							MyPlan.getPlanName(getContext())), false, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							manager.getUI().onClickRenew(BrowseEditDish.this.getActivity());
						}
					});

		} else {
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN,
					null, null, true, null);
		}

		noti.setupNoti(TopNotiDrawer.NOTI_WARNING, null, null, null, true,
				null);

		noti.setupNoti(TopNotiDrawer.NOTI_MSG_GREEN, null, null, null, true,
				null);
		noti.notiBlueCheckOnlineMenu(BrowseEditDish.this);
	}

	/**
	 * Lays out the drawer as: row 0 list all, row 1 search, row 2 the category header and then the
	 * categories, then the department header and departments, then the special tag header and
	 * tags. For example, 2 categories, 1 department and 1 tag give 9 rows, with the department
	 * header at row 5.
	 */
	class DrawerAdapter extends BaseAdapter {

		static final int LIST_ITEM_TYPE_1 = 0;
		static final int LIST_ITEM_TYPE_2 = 1;
		static final int LIST_ITEM_TYPE_3 = 2;

		/**
		 * Position of the highlighted row: -1 when none is highlighted, -2 while the search box is
		 * open, and above 0 when a filter row drives the search.
		 */
		int selected = -1;
		private LayoutInflater mInflater;

		public DrawerAdapter() {
			mInflater = (LayoutInflater) BrowseEditDish.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelected(int p) {
			selected = p;
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public int getItemViewType(int position) {
			// The category header at row 2 and the department header at lsCat.size() + 3 are type
			// 1, which isEnabled makes unclickable.
			int cPos = getCategoryPosition(), dPos = getProgressPosition();

			if (position == cPos || position == dPos)
				return LIST_ITEM_TYPE_1;

			else if (position == dPos + lsDep.size() + 2)
				return LIST_ITEM_TYPE_3;

			else
				return LIST_ITEM_TYPE_2;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			// Adds the three lists to 5 fixed rows: list all, search and three headers.
			return lsCat.size() + lsDep.size() + lsSpecialTag.size() + 5;
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != LIST_ITEM_TYPE_1);
		}

		@Override
		public Object getItem(int position) {
			try {
				// Rows 0 and 1 map to -1 and -2; the three headers map to 0, 1 and 2; every other
				// row maps to a name string. Any position outside the lists gives null.
				if (position == 0) {
					return -1;
				}

				position--;
				if (position == 0) {
					return -2;
				}

				position--;

				// header positions relative to the first two fixed entries
				int cPos = 0, dPos = lsCat.size() + 1, tPos = lsCat.size() + 1
						+ lsDep.size() + 1;

				// Positions are now relative to the category header, so the department header sits
				// one row after the last category and the tag header one row after the last
				// department.
				if (position == cPos)
					return 0;
				else if (position == dPos)
					return 1;
				else if (position == tPos)
					return 2;

				// Subtracting past the category header and then each list with its header turns
				// the relative position into an index, for example row 6 becomes index 0 of lsDep
				// when there are 2 categories.
				position--;
				if (position <= lsCat.size())
					return lsCat.get(position);

				position -= (lsCat.size() + 1);
				if (position <= lsDep.size())
					return lsDep.get(position);

				position -= (lsDep.size() + 1);
				return lsSpecialTag.get(position);

			} catch (Exception e) {
				return null;
			}

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			int mType = getItemViewType(position);
			// Rows share one layout and switch between its header and content parts.
			View v = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_edit_menu_drawer, null);
			}

			v = view;
			Object item = getItem(position);

			if (item != null) {
				LinearLayout mHeader = (LinearLayout) v
						.findViewById(R.id.layoutHeader);
				LinearLayout mContent = (LinearLayout) v
						.findViewById(R.id.layoutContent);

				// Headers (ids 0 to 2) show an icon and title; -1 and -2 are selectable content
				// rows tagged with their Integer for the click listener.
				if (item instanceof Integer) {

					Integer id = (Integer) item;
					if (id >= 0) {
						mHeader.setVisibility(View.VISIBLE);
						mContent.setVisibility(View.GONE);

						ImageView mViewImage = (ImageView) v
								.findViewById(R.id.imageViewHeaderImage);
						TextView mViewName = (TextView) v
								.findViewById(R.id.textViewHeaderName);

						if (id == 0) {
							mViewName.setText(parent.getContext().getString(
									R.string.title_category));
							mViewImage.setImageResource(R.drawable.item_icon_category);
						} else if (id == 1) {
							mViewName.setText(parent.getContext().getString(
									R.string.title_department));
							mViewImage.setImageResource(R.drawable.item_icon_progress);
						} else if (id == 2) {
							mViewName.setText("Special Tag");
							mViewImage.setImageResource(R.drawable.item_icon_barcode);
						}

					} else {
						mHeader.setVisibility(View.GONE);
						mContent.setVisibility(View.VISIBLE);
						TextView tv = (TextView) v
								.findViewById(R.id.textViewContent);

						ImageView mViewImage = (ImageView) v
								.findViewById(R.id.imageViewContentImage);
						mViewImage.setVisibility(View.VISIBLE);

						if (id == -1) {
							tv.setText(parent.getContext().getString(
									R.string.title_list_all));
							mViewImage.setImageResource(R.drawable.item_icon_list_all);
						} else if (id == -2) {
							tv.setText(parent.getContext().getString(
									R.string.title_search));
							mViewImage.setImageResource(R.drawable.item_icon_search);
						}

						v.setTag(item);
						if (position == selected)
							v.setBackgroundColor(getResources().getColor(
									R.color.blue_select_v2));
						else
							v.setBackgroundColor(Color.TRANSPARENT);
					}
				} else if (item instanceof String) {
					mHeader.setVisibility(View.GONE);
					mContent.setVisibility(View.VISIBLE);
					TextView tv = (TextView) v
							.findViewById(R.id.textViewContent);

					ImageView mViewImage = (ImageView) v
							.findViewById(R.id.imageViewContentImage);
					mViewImage.setVisibility(View.INVISIBLE);

					String s = (String) item;
					tv.setText(s);
					// String rows get a prefixed tag that becomes catSearch: "c:" for categories,
					// and "p:" for every row after the department header, including special tags.
					if (position > getProgressPosition())
						v.setTag("p:" + s);
					else if (position > getCategoryPosition())
						v.setTag("c:" + s);

					if (position == selected)
						v.setBackgroundColor(getResources().getColor(
								R.color.blue_select_v2));
					else
						v.setBackgroundColor(Color.TRANSPARENT);
				}

			}
			return v;
		}

		/**
		 * Absolute position of the department header: the two fixed rows, the category header and
		 * the categories.
		 */
		private int getProgressPosition() {
			return lsCat.size() + 3;
		}

		private int getCategoryPosition() {
			return 2;
		}

	}

	private void resetSpecialTag() {
		// Asks for confirmation before resetting all special tags, and shows a toast only when the
		// reset reports success.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Reset Special Tag");
		alertBuilder.setMessage("Are you sure you want to reset special tag ?");
		alertBuilder.setCancelable(false);

		alertBuilder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		alertBuilder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						boolean reset = SpecialTag.resetSpecialTags(BrowseEditDish.this);

						if (reset) {
							Toast.makeText(BrowseEditDish.this,
									"Successfully reset all special tags", Toast.LENGTH_SHORT).show();
						}
					}
				});

		alertBuilder.create().show();

	}

	private void editSpecialTag() {

		final AlertDialog alertDialog;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		alertBuilder.setTitle("Edit Special Tag");
		View view = inflater.inflate(R.layout.custom_special_tag_dialog_view, null);

		alertBuilder.setView(view);

		final EditText etSpecialTag = (EditText) view.findViewById(R.id.et_special_tag);

		final LinearLayout viewTagLayout = (LinearLayout) view.findViewById(R.id.list_tag);
		final LinearLayout displayTagLayout = (LinearLayout) view.findViewById(R.id.layout_view);
		final LinearLayout editTagLayout = (LinearLayout) view.findViewById(R.id.layout_edit);

		final Button addButtonList = (Button) view.findViewById(R.id.btn_add);

		addButtonList.setVisibility(View.GONE);
		editTagLayout.setVisibility(View.VISIBLE);
		displayTagLayout.setVisibility(View.GONE);
		viewTagLayout.setVisibility(View.GONE);
		etSpecialTag.setSingleLine(false);

		final String currentTags = SpecialTag.getAllTag(this);
		etSpecialTag.setText(currentTags);

		alertBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog = alertBuilder.create();
		alertDialog.show();

		// replace the default listener so the dialog only closes after saving
		Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// getButton returns the positive button only after show(), which is why the dialog is
		// shown before this listener is attached.
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The trimmed text replaces the stored special tags.
				SpecialTag tagList = new SpecialTag(etSpecialTag.getText().toString().trim());

				tagList.editSpecialTags(manager.getContext());

				alertDialog.dismiss();
			}
		});

	}
}
