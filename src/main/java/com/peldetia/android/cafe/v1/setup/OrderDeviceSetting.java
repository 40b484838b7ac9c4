/*
 * Builds a tabbed settings screen that loads device preferences from PrefManager and PrefManagerSO
 * into switches, spinners, seek bars and text fields, and writes them back on save. onCreate sets
 * up the tabs and starts UpdateAsyncTask, whose onPostExecute calls load() on the UI thread to
 * bind every widget and attach its listeners. check() and save() read those bound widgets, so they
 * only work once load has run. Most widgets are enabled only when DishManager reports an admin
 * user. Save and back both validate the voice configuration first, then persist every field and,
 * when the screen was opened with the quick action, start BrowseQuick before finishing.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.DialogTableExcludeList;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.v1.browsequick.BrowseQuickLastItemView;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings activity for one device, split over six tabs. It implements View.OnClickListener only
 * so that the quick order customize button can be routed through onClick.
 */
public class OrderDeviceSetting extends SetupActivityAbstract implements
		View.OnClickListener {

	/**
	 * Intent action values that onCreate compares with getIntent().getAction() to pick the opening
	 * tab. The quick action also makes cancel and save start BrowseQuick before the activity
	 * finishes.
	 */
	public static final String INTENT_ACTION_EWAITER = "ewaiter";
	public static final String INTENT_ACTION_PROGRESS = "progress";
	// Intents to check when finished this activity
	public static final String INTENT_ACTION_QUICK_ORDER = "quick";
	public static final String REQUEST_CODE = "request_code";
	static String TAG = "OrderDeviceSetting";
	/**
	 * Intent action captured in onCreate. When it is null or empty, no tab is preselected and save
	 * or cancel just finish.
	 */
	String action;
	/**
	 * Screen height in pixels, filled in onCreate together with actualWidth by a method that
	 * depends on the API level.
	 */
	int actualHeight;

	// for display type
	int actualWidth;
	/**
	 * Category tile of the quick order preview, resized by setDisplayTypeSize. Each time the
	 * display type spinner changes, it is pointed at the tile inside the newly inflated preview,
	 * so it always refers to the preview on screen.
	 */
	View catView;

	/**
	 * Department lookup taken from manager.departmentName in load. The prepare station dialog and
	 * updateDepartmentName both use it to turn department ids into names.
	 */
	DepartmentName departmentNameManager;


	/**
	 * Dish tile of the quick order preview. It is swapped and resized together with catView.
	 */
	View dishView;
	/**
	 * Minimum quick button width in pixels, read from resources in load. The size seek bar stores
	 * an offset above this value, so the saved item size is gridWidthMin plus the progress.
	 */
	int gridWidthMin;
	private LinearLayout layoutCustomizeView;
	/**
	 * Booking copy count as stored in preferences. The spinner position is this value plus one,
	 * and the selection listener subtracts one again (see load).
	 */
	private int mCopies;
	private EditText mEditTextBookingColumns;
	private EditText mEditTextBookingPrinter;
	private EditText mEditTextBookingQueueTemplate;
	private EditText mEditTextBookingRows;
	private EditText mEditTextBookingTableTemplate;
	private EditText mEditTextBookingWelcome;
	private EditText mEditTextLockNetwork;
	EditText mEditTextNotiOrderLongTemplate1;
	EditText mEditTextNotiOrderLongTemplate2;
	/**
	 * The tag of this field holds a Map<Long, Long> of selected prepare station ids, each mapped
	 * to itself. The visible text is only a label that updateDepartmentName builds from that map,
	 * and save reads the tag, not the text.
	 */
	EditText mEditTextNotiOrderPrepareStation;
	EditText mEditTextNotiOrderShortTemplate1;
	EditText mEditTextNotiOrderShortTemplate2;
	EditText mEditTextNotiOrderTable;
	/**
	 * Holds the voice configuration string that check() validates before any save is allowed.
	 */
	EditText mEditTextNotiOrderVoiceConfiguration;
	EditText mEditTextNotiOrderVoiceTemplate1;
	EditText mEditTextNotiOrderVoiceTemplate2;
	EditText mEditTextNotiOrderVoiceTemplate3;
	private EditText mEditTextPogressTemplateOrder;
	private EditText mEditTextPogressTemplateTable;
	/**
	 * The table exclude list is edited only through DialogTableExcludeList. The keyboard is
	 * suppressed for this field and a click opens the dialog.
	 */
	private EditText mEditTextTableExcludeList;
	private FrameLayout mLayoutProgressStation;
	private FrameLayout mLayoutQuickOrder;
	/**
	 * Double-click interval seek bar. Its progress is saved directly as the interval value.
	 */
	private SeekBar mSeekBarDoubleClick;
	private SeekBar mSeekBarProgressStationNo;
	private SeekBar mSeekBarProgressStationSize;
	private SeekBar mSeekBarQuickOrderNo;
	private SeekBar mSeekBarQuickOrderSize;
	private Spinner mSpinCopy;
	private Spinner mSpinnerAutoStartWelnetiaType;
	private Spinner mSpinnerLogoutMin;
	Spinner mSpinnerNotiOrderLauncher;
	Spinner mSpinnerNotiOrderType;
	private Spinner mSpinnerQuickDisplayType;
	private Spinner mSpinnerQuickOrderCustomize;
	private Spinner mSpinnerSelectUser;
	private Spinner mSpinnerSetMealViewType;
	private Switch mSwitchAskTable;
	private Switch mSwitchAutoAdd;
	private Switch mSwitchBuildInClient;
	private Switch mSwitchCashierOpen;
	private Switch mSwitchCheckoutAddMemberships;
	private Switch mSwitchCollapseSetMeal;
	private Switch mSwitchContrastColour;
	private Switch mSwitchDarkMode;
	private Switch mSwitchDiscountType1;
	private Switch mSwitchDiscountType2;

	private Switch mSwitchFilterDateTime;
	private Switch mSwitchForceExitWhenChange;
	private Switch mSwitchGroupOrderTable;
	private Switch mSwitchLockNetwork;
	private Switch mSwitchNewHomeScreen;
	private Switch mSwitchOrderConfirmationPaid;
	private Switch mSwitchOrderPreviewPaid;
	private Switch mSwitchPaidView;
	private Switch mSwitchPayment;
	private Switch mSwitchPendingView;
	private Switch mSwitchProgressShowStatus;
	private Switch mSwitchProgressStationDisplay;
	private Switch mSwitchQuickBack;
	private Switch mSwitchQuickBarcode;

	private Switch mSwitchQuickCheckout;
	private Switch mSwitchQuickFilter;

	private Switch mSwitchQuickFloatingButton;

	private Switch mSwitchQuickItemAcess;

	private Switch mSwitchQuickMember;
	private Switch mSwitchQuickMobile;
	private Switch mSwitchQuickOrder;
	private Switch mSwitchQuickOrderAutoSave;
	private Switch mSwitchQuickOrderConfirmationPaid;
	private Switch mSwitchQuickOrderDisplay;
	private Switch mSwitchQuickSave;
	private Switch mSwitchQuickSearch;

	private Switch mSwitchQuickShowPrice;

	private Switch mSwitchQuickShowPriceName;

	private Switch mSwitchQuickTakeAway;
	private Switch mSwitchQuickView;
	private Switch mSwitchReportJavascript;
	private Switch mSwitchShowBarCode;
	private Switch mSwitchShowBarCodePrinter;
	private Switch mSwitchShowCategoryGroupingOrderOnly;
	private Switch mSwitchShowCategoryGroupingQuickOnly;
	private Switch mSwitchShowFullscreen;
	private Switch mSwitchShowNotification;
	private Switch mSwitchShowPrinter;
	private Switch mSwitchShowTableView;
	/**
	 * Auto-start switch. load never sets it from preferences. checkUserLoginAutoLaunch derives its
	 * state from the user and auto-start type spinners.
	 */
	private Switch mSwitchStartAutoWelneTia;
	private Switch mSwitchTableView;

	private Switch mSwitchdiffPriceToOne;



	private TextView mTextViewNoItemOrderSlip;
	private TextView mTextViewNoItemProgressStation;
	private TextView mTextViewNoItemQuickOrder;

	private TextView mTextViewNoItemReceipt;


	private SeekBar seek_bar_order_slip_column_no;
	private SeekBar seek_bar_receipt_no;


	/**
	 * False on client devices, otherwise the result of manager.isUserAdmin() at creation. Exposed
	 * through isAdmin(), while the widgets themselves query manager.isUserAdmin() directly.
	 */
	public boolean admin = true;
	/**
	 * DishManager singleton fetched in onCreate. If it is null, load is never scheduled, and if it
	 * is null or destroyed when the activity resumes, onResume finishes the activity.
	 */
	private DishManager manager = null;


	/**
	 * Created at the very end of load. save calls saveQuickItemOptions on it, which is one more
	 * reason save must run only after load.
	 */
	BrowseQuickLastItemView browseQuickLastItemView=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the window, theme, screen size and tabs, then hands widget binding to
		// UpdateAsyncTask. It returns before any preference has been read into the UI.
		super.onCreate(savedInstanceState);

		// Orientation is locked before the layout is inflated, so the dimensions measured below
		// match the orientation the screen will keep.
		DishManager.lockScreenOrientation(this);

		// The Holo theme has to be applied before setContentView, so that the inflated layout and
		// its widgets pick up the dark styling.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.setup_order_device_setting_v2);

		manager = DishManager.getInstance();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		// Display.getSize exists only from API 13, so newer devices use it. Older ones fall back
		// to getWidth and getHeight.
		if (Build.VERSION.SDK_INT > 12) {
			Point point = new Point();
			display.getSize(point);
			actualWidth = point.x;
			actualHeight = point.y;
		} else {
			actualWidth = display.getWidth();
			actualHeight = display.getHeight();
		}
		// setup tab
		TabHost tab = (TabHost) findViewById(R.id.tabHost);
		// A TabHost found with findViewById must have setup() called before any tab is added, or
		// addTab throws.
		tab.setup();

		TabHost.TabSpec spec;

		// The tab tags here are the strings that setCurrentTabByTag uses below, so renaming a tag
		// means changing both places.
		spec = tab.newTabSpec("System");
		spec.setContent(R.id.layout1);
		spec.setIndicator(getString(R.string.title_general));
		tab.addTab(spec);

		spec = tab.newTabSpec("Notification");
		spec.setContent(R.id.layout7);
		spec.setIndicator(getString(R.string.title_notification));
		tab.addTab(spec);

		spec = tab.newTabSpec("Quick Order");
		spec.setContent(R.id.layout5);
		spec.setIndicator(getString(R.string.title_quick_order));
		tab.addTab(spec);

		spec = tab.newTabSpec("Order Station");
		spec.setContent(R.id.layout4);
		spec.setIndicator(getString(R.string.title_order_station));
		tab.addTab(spec);

		spec = tab.newTabSpec("Progress Station");
		spec.setContent(R.id.layout3);
		spec.setIndicator(getString(R.string.title_progress_station));
		tab.addTab(spec);

		spec = tab.newTabSpec("Booking Station");
		spec.setContent(R.id.layout6);
		spec.setIndicator(getString(R.string.title_booking));
		tab.addTab(spec);

		// Binding widgets depends on the manager. Without it the screen shows the layout defaults
		// and onResume closes the activity.
		if (manager != null) {
			// Client devices are never admin here, whatever the user's role. Other devices ask the
			// manager.
			if (PrefManager.isClient()) {
				admin = false;
			} else {
				admin = manager.isUserAdmin();
			}
			// The task does no background work. It shows a blocking progress dialog and calls
			// load() from onPostExecute, so widgets are bound after onCreate has returned.
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(),
					new Integer[] { 0 });

		}

		Intent intent = getIntent();

		if (intent != null) {
			action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				// compareTo returning 0 means the strings are equal. Only exact action strings
				// select a tab.
				if (action.compareTo(INTENT_ACTION_QUICK_ORDER) == 0) {
					tab.setCurrentTabByTag("Quick Order");
				} else if (action.compareTo(INTENT_ACTION_EWAITER) == 0) {
					tab.setCurrentTabByTag("EWaiter");
				} else if (action.compareTo(INTENT_ACTION_PROGRESS) == 0) {
					tab.setCurrentTabByTag("Progress Station");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (manager != null && manager.isUserAdmin()) {
			getMenuInflater().inflate(R.menu.action_setup_order_setting, menu);
		} else {
			// Hidden save menu
			View mSaveView = findViewById(R.id.buttonSave);
			if (mSaveView != null) {
				mSaveView.setVisibility(View.GONE);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_save:
			// The menu save validates and saves but keeps the screen open, unlike onClickSave.
			onClickSaveOnly(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		DishManager.logEvent(TAG); // for logging

		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing or destroyed manager means the app state was lost, so the user is told to
		// restart and the activity closes. Otherwise the customer display is resumed for this
		// activity.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		} else {
			manager.resumeCustomerDisplay(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	/**
	 * Leaves without saving. When the screen was opened with the quick action, it first starts
	 * BrowseQuick with CURRENT_ORDER set to false.
	 */
	public void onClickCancel(View view) {
		if (!TextUtils.isEmpty(action)) {
			if (action.compareTo(INTENT_ACTION_QUICK_ORDER) == 0) {
				Intent intent = new Intent(this, BrowseQuick.class);
				intent.putExtra("CURRENT_ORDER", false);
				startActivity(intent);
			}
		}
		finish();
	}

	/**
	 * Runs check() and shows all its messages in one toast. Nothing is saved while any message
	 * exists, and the screen stays open in both cases.
	 */
	public void onClickSaveOnly(View view) {
		StringBuilder sb = check(new StringBuilder());
		if (sb.length() > 0) {
			showToast(sb.toString());
		} else {
			save();
		}
	}

	/**
	 * Like onClickSaveOnly, but after a successful save it leaves the screen, starting BrowseQuick
	 * first when the action was quick. With a validation error it stays open, so the user can
	 * correct the field.
	 */
	public void onClickSave(View view) {
		StringBuilder sb = check(new StringBuilder());
		if (sb.length() > 0) {
			showToast(sb.toString());
		} else {
			save();
			if (!TextUtils.isEmpty(action)) {
				if (action.compareTo(INTENT_ACTION_QUICK_ORDER) == 0) {
					Intent intent = new Intent(this, BrowseQuick.class);
					intent.putExtra("CURRENT_ORDER", false);
					startActivity(intent);
				}
			}
			finish();
		}
	}

	/**
	 * Writes every bound widget back to preferences, mostly one preference per widget. Spinners
	 * are stored as positions and seek bars as converted numbers. It requires load to have
	 * assigned every field.
	 */
	private void save() {
		// Defaults used when parsing fails. The two parses share one try, so a failure keeps
		// whatever was parsed before it. For example, columns "4" and rows "" save 4 columns and 5
		// rows, while an empty columns field keeps both defaults.
		int columns = 3;
		int rows = 5;
		try {
			columns = Integer.parseInt(mEditTextBookingColumns.getText()
					.toString());
			rows = Integer.parseInt(mEditTextBookingRows.getText().toString());
		} catch (Exception e) {
			DishManager.eventError(TAG,
					"save has encountered " + e.getClass().getSimpleName()
							+ ": " + e.getMessage());
		}

		// mCopies is already the spinner position minus one, set by the listener installed in
		// load.
		PrefManager.setBookingPrintingCopy(this, mCopies);
		PrefManager.setBookingColumns(this, columns);
		PrefManager.setBookingRows(this, rows);
		PrefManager.setBookingPrinter(this,
				mEditTextBookingPrinter.getText().toString());
		PrefManager.setBookingTableTemplate(this, mEditTextBookingTableTemplate
				.getText().toString());
		PrefManager.setBookingQueueTemplate(this,
				mEditTextBookingQueueTemplate.getText().toString());
		PrefManager.setBookingWelcome(this, mEditTextBookingWelcome.getText()
				.toString());

		// The logout time is stored as the selected spinner index, not as a number of minutes.
		// load feeds the same index back into setSelection.
		PrefManager.setAutoLogoutTime(this,
				getselectedTimePosition(mSpinnerLogoutMin));
		// getQuickDisplayType is a plain position reader, so the set meal view is stored as its
		// spinner index.
		PrefManager.setQuickSetMealView(this,
				getQuickDisplayType(mSpinnerSetMealViewType));
		PrefManager.setEnableDarkMode(this, mSwitchDarkMode.isChecked());
		PrefManager.setGroupItemDifferentPrice(this,mSwitchdiffPriceToOne.isChecked());
		PrefManager.setNewHomeScreenMode(this, mSwitchNewHomeScreen.isChecked());

		PrefManager.setAutoStartWelnetiaSwitch(this,
				mSwitchStartAutoWelneTia.isChecked());
		PrefManager.setReportJavascript(this,
				mSwitchReportJavascript.isChecked());

		PrefManager.setCashierOpen(this, mSwitchCashierOpen.isChecked());
		PrefManager.setAskTable(this, mSwitchAskTable.isChecked());
		PrefManager.setQuickAdd(this, mSwitchAutoAdd.isChecked());
		PrefManager.setCheckoutAddMemberships(this,
				mSwitchCheckoutAddMemberships.isChecked());

		PrefManager.setForceExitWhenChange(this,
				mSwitchForceExitWhenChange.isChecked());

		PrefManager.setShowNotification(this,
				mSwitchShowNotification.isChecked());

		PrefManager.setShowQuickOrder(this, mSwitchQuickOrder.isChecked());

		PrefManager.setShowQuickMobile(this, mSwitchQuickMobile.isChecked());

		PrefManager.setQuickFloatingButton(this,
				mSwitchQuickFloatingButton.isChecked());

		PrefManager.setQuickOrderAutoSave(this,
				mSwitchQuickOrderAutoSave.isChecked());
		PrefManager.setQuickItemAcessButtons(this,
				mSwitchQuickItemAcess.isChecked());

		PrefManager.setProgressContrastColor(this,
				mSwitchContrastColour.isChecked());

		PrefManager.setProgressStationstatus(this,
				mSwitchProgressShowStatus.isChecked());

		PrefManager
				.setGroupOrderTable(this, mSwitchGroupOrderTable.isChecked());
		PrefManager.setProgressFilterByDateTime(this,
				mSwitchFilterDateTime.isChecked());

		PrefManager.setLockNetwork(this, mSwitchLockNetwork.isChecked());
		PrefManager.setBuildInClient(this, mSwitchBuildInClient.isChecked());
		// The lock network field shows the fourth '#' field masked by the placeholder. Replacing
		// the placeholder with phasephrase restores the stored value, so an unedited field saves
		// the same config it loaded. If the user typed a new value in place of the placeholder,
		// that value is saved as typed.
		PrefManager.setLockNetworkConfig(this, mEditTextLockNetwork.getText()
				.toString().replace("XXXXXXXX", phasephrase));

		PrefManager.setShowFullscreen(this, mSwitchShowFullscreen.isChecked());
		PrefManager.setCheckDoubleClickInterval(this,
				mSeekBarDoubleClick.getProgress());

		PrefManager.setShowCategoryGroupingOnly(this, "_quick",
				mSwitchShowCategoryGroupingQuickOnly.isChecked());
		PrefManager.setShowCategoryGroupingOnly(this, "_order",
				mSwitchShowCategoryGroupingOrderOnly.isChecked());

		PrefManager.setQuickShowTableView(this, mSwitchShowTableView.isChecked());
		PrefManager.setCollapseSetMeal(this, mSwitchCollapseSetMeal.isChecked());

		PrefManager.setOrderStationShowConfirmationPaid(this,
				mSwitchOrderConfirmationPaid.isChecked());
		PrefManager.setCheckoutPreviewBillBeforeExit(this,
				mSwitchOrderPreviewPaid.isChecked());
		PrefManager.setQuickOrderShowConfirmationPaid(this,
				mSwitchQuickOrderConfirmationPaid.isChecked());

		// The stored item size is in pixels: the minimum width plus the seek offset. For example,
		// a minimum of 80 and progress 40 saves 120.
		PrefManager.setQuickOrderItemSize(this,
				gridWidthMin + mSeekBarQuickOrderSize.getProgress());
		PrefManagerSO.setQuickOrderShowImageType(this,
				getQuickDisplayType(mSpinnerQuickDisplayType));

		// Seek bars are zero-based while the stored counts start at one. Progress 0 saves 1, and
		// load subtracts one when restoring.
		PrefManagerSO.setNoItemRowQuickOrder(this,
				mSeekBarQuickOrderNo.getProgress() + 1);
		PrefManagerSO.setNoItemRowProgressStation(this,
				mSeekBarProgressStationNo.getProgress() + 1);

		PrefManagerSO.setReceiptNoOfColumn(this,seek_bar_receipt_no.getProgress() + 1);
		PrefManagerSO.setOrderSlipNoOfColumn(this,seek_bar_order_slip_column_no.getProgress() + 1);

		PrefManagerSO.setQuickOrderDisplayNo(this,
				mSwitchQuickOrderDisplay.isChecked());
		PrefManagerSO.setProgressStationDisplayNo(this,
				mSwitchProgressStationDisplay.isChecked());

		// The exclude list text is the comma-joined table list produced by the dialog callback in
		// load.
		PrefManager.setTableExcludeList(this, mEditTextTableExcludeList
				.getText().toString());
		PrefManager.setProgressTitleOrder(this, mEditTextPogressTemplateOrder
				.getText().toString());
		PrefManager.setProgressTitleTable(this, mEditTextPogressTemplateTable
				.getText().toString());

		// These quick options are stored as the strings "1" and "0" produced by getSwitchQuick,
		// matching what setSwitchQuick reads back.
		PrefManager.setQuickMember(this, getSwitchQuick(mSwitchQuickMember));
		PrefManager.setQuickSave(this, getSwitchQuick(mSwitchQuickSave));
		PrefManager.setQuickBack(this, getSwitchQuick(mSwitchQuickBack));
		PrefManager.setQuickCheckout(this,
				getSwitchQuick(mSwitchQuickCheckout));
		PrefManager
				.setQuickTakeAway(this, getSwitchQuick(mSwitchQuickTakeAway));
		PrefManager.setQuickSearch(this, getSwitchQuick(mSwitchQuickSearch));
		PrefManager.setQuickFilter(this, getSwitchQuick(mSwitchQuickFilter));
		PrefManager
				.setQuickBarcode(this, getSwitchQuick(mSwitchQuickBarcode));
		PrefManager.setQuickShowPrice(this,
				getSwitchQuick(mSwitchQuickShowPrice));

		PrefManager.setQuickShowPriceName(this,
				getSwitchQuick(mSwitchQuickShowPriceName));

		PrefManager.setQuickTableViewSwitch(this,
				getSwitchQuick(mSwitchTableView));
		PrefManager.setQuickPendingViewSwitch(this,
				getSwitchQuick(mSwitchPendingView));
		PrefManager.setQuickPaidViewSwitch(this,
				getSwitchQuick(mSwitchPaidView));
		PrefManager.setQuickPaymentSwitch(this, getSwitchQuick(mSwitchPayment));
		PrefManager.setQuickViewLayout(this, getSwitchQuick(mSwitchQuickView));
		PrefManager.setQuickDiscountType1(this,
				getSwitchQuick(mSwitchDiscountType1));
		PrefManager.setQuickDiscountType2(this,
				getSwitchQuick(mSwitchDiscountType2));
		PrefManager.setQuickShowBarcodePrinter(this,
				getSwitchQuick(mSwitchShowBarCodePrinter));
		PrefManager.setQuickPrinterSwitch(this,
				getSwitchQuick(mSwitchShowPrinter));

		// Stores the auto-start type position and the text of the selected user entry. With no
		// user chosen, that text is the user_none label at position 0.
		PrefManagerSO.setAutostartWelnetiaTypePosition(this,
				getQuickDisplayType(mSpinnerAutoStartWelnetiaType));
		PrefManagerSO.setAutoLoginUserName(getApplicationContext(),
				getSelectedUsernameByposition(mSpinnerSelectUser));

		PrefManager.setNotiOrderTable(this, mEditTextNotiOrderTable.getText()
				.toString());
		// Both notification spinners are stored as positions. The launcher spinner shares the
		// auto-start type item array (see load).
		PrefManager.setNotiOrderLauncher(this,
				mSpinnerNotiOrderLauncher.getSelectedItemPosition());
		PrefManager.setNotiOrderType(this,
				mSpinnerNotiOrderType.getSelectedItemPosition());

		// The tag map is set in load from preferences and replaced whenever the prepare station
		// dialog is confirmed. Only its values are saved, as a list of station ids.
		@SuppressWarnings("unchecked")
		Map<Long, Long> tag = (Map<Long, Long>) mEditTextNotiOrderPrepareStation
				.getTag();
		PrefManager.setNotiOrderPrepareStation(this,
				new ArrayList<Long>(tag.values()));

		PrefManager.setNotiOrderShortTemplate1(this,
				mEditTextNotiOrderShortTemplate1.getText().toString());
		PrefManager.setNotiOrderLongTemplate1(this,
				mEditTextNotiOrderLongTemplate1.getText().toString());
		PrefManager.setNotiOrderShortTemplate2(this,
				mEditTextNotiOrderShortTemplate2.getText().toString());
		PrefManager.setNotiOrderLongTemplate2(this,
				mEditTextNotiOrderLongTemplate2.getText().toString());

		PrefManager.setNotiOrderVoiceTemplate3(this,
				mEditTextNotiOrderVoiceTemplate3.getText().toString());
		PrefManager.setNotiOrderVoiceTemplate2(this,
				mEditTextNotiOrderVoiceTemplate2.getText().toString());
		PrefManager.setNotiOrderVoiceTemplate1(this,
				mEditTextNotiOrderVoiceTemplate1.getText().toString());
		PrefManager
				.setNotiOrderVoiceConfiguration(this,
						mEditTextNotiOrderVoiceConfiguration.getText()
								.toString());

		// Quick item options are saved by the view created in initQuickItemButtons, after all
		// preference writes.
		browseQuickLastItemView.saveQuickItemOptions();

		showToast(getString(R.string.msg_has_been_saved));

	}

	/**
	 * Validates fields that cannot be saved as free text and appends one line per problem to sb.
	 * An empty builder on return means save may proceed. Only the voice configuration is checked.
	 */
	private StringBuilder check(StringBuilder sb) {

		String strConfigVoice = mEditTextNotiOrderVoiceConfiguration.getText()
				.toString();
		try {
			// An empty voice configuration is accepted without any parsing.
			if (!TextUtils.isEmpty(strConfigVoice)) {

				// The limit of 4 means only the first three fields are checked. Field 0 and field
				// 1 must be floats and field 2 an int, while anything after the third separator
				// stays unparsed. For example, "1.0;0.9;2;a;b" passes, and "fast;1" fails on field
				// 0.
				String[] temp = strConfigVoice.split(";", 4);

				if (temp.length > 1)
					Float.parseFloat(temp[1]);

				if (temp.length > 0)
					Float.parseFloat(temp[0]);

				if (temp.length > 2)
					Integer.parseInt(temp[2]);

			}
		} catch (Exception e) {
			sb.append("\nError Voice Configuration (" + strConfigVoice + ") "
					+ e.getClass().getSimpleName() + ": " + e.getMessage());
		}

		return sb;
	}

	/**
	 * Maps a stored quick option string to a switch. "0" unchecks it and any other string checks
	 * it. The switch is editable only for admin users.
	 */
	private void setSwitchQuick(Switch value, String key) {
		if (key.compareTo("0") == 0) {
			value.setChecked(false);
		} else
			value.setChecked(true);

		value.setEnabled(manager.isUserAdmin());

	}
	/**
	 * Inverse of setSwitchQuick: a checked switch yields "1" and an unchecked one yields "0".
	 */
	private String getSwitchQuick(Switch value) {
		if (value.isChecked()) {
			return "1";
		} else
			return "0";
	}

	/**
	 * Fourth '#' field of the stored lock network config. load hides it from the edit text and
	 * save puts it back in place of the placeholder.
	 */
	String phasephrase = "";

	/**
	 * Binds every widget from preferences, enables it only for admin users and attaches listeners.
	 * It runs once, from UpdateAsyncTask.onPostExecute. Several steps depend on order: listeners
	 * come before the values that trigger them, and dependent fields are assigned before helpers
	 * that read them.
	 */
	private void load() {

		mSwitchdiffPriceToOne = (Switch) findViewById(R.id.switchQuickdiifPriceToOne);
		mSwitchdiffPriceToOne.setChecked(PrefManager.getGroupItemDifferentPrice(this));
		mSwitchdiffPriceToOne.setEnabled(manager.isUserAdmin());

		// The customize button is routed through this activity's onClick, which opens
		// QuickOrderCustomizationActivity.
		btnQuickOrderCustomize = (Button) findViewById(R.id.btn_customize);
		btnQuickOrderCustomize.setOnClickListener(this);

		// Builds the logout spinner and selects the stored index.
		setLogoutMinSpinner(PrefManager.getAutoLogoutTime(this));

		mSwitchNewHomeScreen = (Switch) findViewById(R.id.switchNewHomeScreen);
		mSwitchNewHomeScreen.setChecked(PrefManager.getNewHomeScreenMode(this));
		mSwitchNewHomeScreen.setEnabled(manager.isUserAdmin());

		mSwitchDarkMode = (Switch) findViewById(R.id.swithEnableNightMode);
		mSwitchDarkMode.setChecked(PrefManager.getEnableDarkMode(this));
		mSwitchDarkMode.setEnabled(manager.isUserAdmin());



		// This switch is not loaded from preferences. Its state comes from
		// checkUserLoginAutoLaunch, which selectUser calls further down once both spinners exist.
		mSwitchStartAutoWelneTia = (Switch) findViewById(R.id.switchAutoStartWelneTia);

		mSwitchStartAutoWelneTia.setEnabled(manager.isUserAdmin());
		mSwitchStartAutoWelneTia
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton arg0,
							final boolean arg1) {

						// Switching auto-start off resets the type spinner and the user spinner to
						// their first entries. Both are then at position 0, so
						// checkUserLoginAutoLaunch keeps the switch off.
						if (!arg1) {
							updateAutoStartFoodZpasType(
									mSpinnerAutoStartWelnetiaType, 0);
							selectUser(mSpinnerSelectUser,
									getString(R.string.user_none));
						}

					}
				});
		mSwitchReportJavascript = (Switch) findViewById(R.id.switchReportJavascript);
		mSwitchReportJavascript.setChecked(PrefManager
				.getReportJavascript(this));
		mSwitchReportJavascript.setEnabled(manager.isUserAdmin());

		mSwitchCashierOpen = (Switch) findViewById(R.id.switchCashierOpen);
		mSwitchCashierOpen.setChecked(PrefManager.getCashierOpen(this));
		mSwitchCashierOpen.setEnabled(manager.isUserAdmin());

		mSwitchAskTable = (Switch) findViewById(R.id.switchAskTable);
		mSwitchAskTable.setChecked(PrefManager.getAskTable(this));
		mSwitchAskTable.setEnabled(manager.isUserAdmin());

		mSwitchLockNetwork = (Switch) findViewById(R.id.switchLockNetwork);
		mSwitchLockNetwork.setChecked(PrefManager.getLockNetwork(this));
		mSwitchLockNetwork.setEnabled(manager.isUserAdmin());

		mSwitchBuildInClient = (Switch) findViewById(R.id.switchBuildInClient);
		mSwitchBuildInClient.setChecked(PrefManager.getBuildInClient(this));
		mSwitchBuildInClient.setEnabled(manager.isUserAdmin());

		mSwitchContrastColour = (Switch) findViewById(R.id.switchContrastColour);
		mSwitchContrastColour.setChecked(PrefManager
				.getProgressContrastColor(this));
		mSwitchContrastColour.setEnabled(manager.isUserAdmin());

		mSwitchProgressShowStatus = (Switch) findViewById(R.id.switchShowtheStatus);
		mSwitchProgressShowStatus.setChecked(PrefManager
				.getProgressStationstatus(this));
		mSwitchProgressShowStatus.setEnabled(manager.isUserAdmin());

		mSwitchGroupOrderTable = (Switch) findViewById(R.id.switch_group_order);
		mSwitchGroupOrderTable.setChecked(PrefManager
				.getGroupOrderTable(this));
		mSwitchGroupOrderTable.setEnabled(manager.isUserAdmin());

		mSwitchFilterDateTime = (Switch) findViewById(R.id.switch_filter_date_time);
		mSwitchFilterDateTime.setChecked(PrefManager
				.isProgressFilterByDateTime(this));
		mSwitchFilterDateTime.setEnabled(manager.isUserAdmin());

		mEditTextLockNetwork = (EditText) findViewById(R.id.edit_text_lock_wifi);
		mEditTextLockNetwork.setEnabled(manager.isUserAdmin());

		// With the lock on, the stored config is shown with its fourth '#' field masked, but only
		// when there are at least four fields. For example, "a#b#c#d#e" is shown as
		// "a#b#c#XXXXXXXX#e", and phasephrase becomes "d". Shorter configs are shown unchanged.
		if (PrefManager.getLockNetwork(this)) {
			String network = PrefManager.getLockNetworkConfig(this);
			String[] temp = network.split("#");
			if (temp.length > 3) {
				// mask the passphrase (fourth field) in the displayed config
				for (int i = 0; i < temp.length; i++) {
					if (i == 0) {
						network = temp[i];
					} else if (i == 3) {
						phasephrase = temp[i];
						network += "#" + "XXXXXXXX";
					} else {
						network += "#" + temp[i];
					}
				}

			}

			mEditTextLockNetwork.setText(network);
		} else {
			// With the lock off, the field is prefilled from the current network as
			// "ip#wifiName#hidden". A null IP or Wi-Fi name becomes an empty string. An exception
			// sets the hidden flag to "false" but keeps any value already read.
			String ip = "";
			String ssdi = "";
			String sbssdEnable = "";
			try {
				ip = Utils.GetLocalIpAddress(true);
				if (ip == null)
					ip = "";

				ssdi = Utils.getWifiName(this);
				if (ssdi == null)
					ssdi = "";
				sbssdEnable = Utils.getWifiHidden(this) + "";
			} catch (Exception e) {
				sbssdEnable = false + "";
			}

			mEditTextLockNetwork.setText(ip + "#" + ssdi + "#" + sbssdEnable);

			// This listener is attached only when the lock was off at load. Turning the lock on
			// enables the field, refills it with a trailing '#' and sets an error hint telling the
			// user to append the pass phrase after that separator.
			mSwitchLockNetwork
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final CompoundButton arg0,
								final boolean arg1) {
							if (arg1) {
								AlertUtils
										.showToast(
												getApplicationContext(),
												getString(R.string.msg_append_phassphrase_behind));
								mEditTextLockNetwork.setEnabled(true);
								String ip = "";
								String ssdi = "";
								String sbssdEnable = "";
								try {
									ip = Utils.GetLocalIpAddress(true);
									if (ip == null)
										ip = "";

									ssdi = Utils
											.getWifiName(getApplicationContext());
									if (ssdi == null)
										ssdi = "";
									sbssdEnable = Utils
											.getWifiHidden(getApplicationContext())
											+ "";
								} catch (Exception e) {
									sbssdEnable = false + "";
								}
								mEditTextLockNetwork.setText(ip + "#" + ssdi
										+ "#" + sbssdEnable + "#");

								mEditTextLockNetwork
										.setError(getString(R.string.msg_append_phassphrase_behind));
							}
						}
					});
		}
		mSwitchAutoAdd = (Switch) findViewById(R.id.switchQuickAdd);
		mSwitchAutoAdd.setChecked(PrefManager.getQuickAdd(this));
		mSwitchAutoAdd.setEnabled(manager.isUserAdmin());

		mSwitchCheckoutAddMemberships = (Switch) findViewById(R.id.switchShowCheckoutMemberships);
		mSwitchCheckoutAddMemberships.setChecked(PrefManager
				.getCheckoutAddMemberships(this));
		mSwitchCheckoutAddMemberships.setEnabled(manager.isUserAdmin());

		mSwitchForceExitWhenChange = (Switch) findViewById(R.id.switchForceExitWhenChange);
		mSwitchForceExitWhenChange.setChecked(PrefManager
				.getForceExitWhenChange(this));
		mSwitchForceExitWhenChange.setEnabled(manager.isUserAdmin());

		mSwitchShowNotification = (Switch) findViewById(R.id.switchShowNotification);
		mSwitchShowNotification.setChecked(PrefManager
				.getShowNotification(this));
		mSwitchShowNotification.setEnabled(manager.isUserAdmin());

		mSwitchQuickOrder = (Switch) findViewById(R.id.switchQuickOrderOnly);
		mSwitchQuickOrder.setChecked(PrefManager.getShowQuickOrder(this));
		mSwitchQuickOrder.setEnabled(manager.isUserAdmin());

		mSwitchQuickFloatingButton = (Switch) findViewById(R.id.switchQuickFloatingButton);
		mSwitchQuickFloatingButton.setChecked(PrefManager
				.getQuickFloatingButton(this));
		mSwitchQuickFloatingButton.setEnabled(manager.isUserAdmin());

		mSwitchQuickMobile = (Switch) findViewById(R.id.switchQuickMobile);
		mSwitchQuickMobile.setChecked(PrefManager.getShowQuickMobile(this,
				false));
		mSwitchQuickMobile.setEnabled(manager.isUserAdmin());

		mSwitchQuickOrderAutoSave = (Switch) findViewById(R.id.switchQuickOrderAutoSave);
		mSwitchQuickOrderAutoSave
				.setChecked(PrefManager.getQuickOrderAutoSave(this));
		mSwitchQuickOrderAutoSave.setEnabled(manager.isUserAdmin());

		mSwitchQuickItemAcess = (Switch) findViewById(R.id.switchShowItemQuickAccess);
		mSwitchQuickItemAcess.setChecked(PrefManager
				.getQuickItemAcessButtons(this));
		mSwitchQuickItemAcess.setEnabled(manager.isUserAdmin());

		mSwitchShowFullscreen = (Switch) findViewById(R.id.switchShowFullscreen);
		mSwitchShowFullscreen.setChecked(PrefManager.getShowFullscreen(this));
		mSwitchShowFullscreen.setEnabled(manager.isUserAdmin());

		mSeekBarDoubleClick = (SeekBar) findViewById(R.id.seek_bar_double_click);
		// The stored interval is narrowed to int because seek bar progress is an int.
		mSeekBarDoubleClick.setProgress((int) PrefManager
				.getCheckDoubleClickInterval(this));
		mSeekBarDoubleClick.setEnabled(manager.isUserAdmin());

		mSwitchShowCategoryGroupingQuickOnly = (Switch) findViewById(R.id.switchShowOnlyCategoryGroupQuick);
		mSwitchShowCategoryGroupingQuickOnly.setChecked(PrefManager
				.getShowCategoryGroupingOnly(this, "_quick"));
		mSwitchShowCategoryGroupingQuickOnly.setEnabled(manager.isUserAdmin());

		mSwitchShowTableView = (Switch) findViewById(R.id.switchShowTableView);
		mSwitchShowTableView.setChecked(PrefManager
				.getQuickShowTableView(this));
		mSwitchShowTableView.setEnabled(manager.isUserAdmin());


		mSwitchShowCategoryGroupingOrderOnly = (Switch) findViewById(R.id.switchShowOnlyCategoryGroupOrder);
		mSwitchShowCategoryGroupingOrderOnly.setChecked(PrefManager
				.getShowCategoryGroupingOnly(this, "_order"));
		mSwitchShowCategoryGroupingOrderOnly.setEnabled(manager.isUserAdmin());

		mSwitchCollapseSetMeal = (Switch) findViewById(R.id.switchCollapseSetMeal);
		mSwitchCollapseSetMeal.setChecked(PrefManager.getCollapseSetMeal(this));
		mSwitchCollapseSetMeal.setEnabled(manager.isUserAdmin());

		mSwitchOrderConfirmationPaid = (Switch) findViewById(R.id.switchConfirmationPaid);
		mSwitchOrderConfirmationPaid.setChecked(PrefManager
				.getOrderStationShowConfirmationPaid(this));
		mSwitchOrderConfirmationPaid.setEnabled(manager.isUserAdmin());

		mSwitchOrderPreviewPaid = (Switch) findViewById(R.id.switchPreviewPaid);
		mSwitchOrderPreviewPaid.setChecked(PrefManager
				.getCheckoutPreviewBillBeforeExit(this));
		mSwitchOrderPreviewPaid.setEnabled(manager.isUserAdmin());

		mSwitchQuickOrderConfirmationPaid = (Switch) findViewById(R.id.switchQuickOrderConfirmationPaid);
		mSwitchQuickOrderConfirmationPaid.setChecked(PrefManager
				.getQuickOrderShowConfirmationPaid(this));
		mSwitchQuickOrderConfirmationPaid
				.setEnabled(manager.isUserAdmin());

		// === F O R S E L F O R D E R / Q U I C K O R D E R

		mSwitchDiscountType1 = (Switch) findViewById(R.id.switchQuickDiscount1);
		// From here, quick order switches are stored as "0" or "1" strings and go through
		// setSwitchQuick, which also applies the admin check.
		setSwitchQuick(mSwitchDiscountType1,
				PrefManager.getQuickDiscountType1(this));

		mSwitchDiscountType2 = (Switch) findViewById(R.id.switchQuickDiscount2);
		setSwitchQuick(mSwitchDiscountType2,
				PrefManager.getQuickDiscountType2(this));

		mSwitchShowPrinter = (Switch) findViewById(R.id.switchShowPrinterToggle);
		setSwitchQuick(mSwitchShowPrinter,
				PrefManager.getQuickPrinterSwitch(this));

		mSwitchShowBarCodePrinter = (Switch) findViewById(R.id.switchShowPrinterBarcode);
		setSwitchQuick(mSwitchShowBarCodePrinter,
				PrefManager.getQuickShowBarcodePrinter(this));

		mSwitchQuickSearch = (Switch) findViewById(R.id.switchQuickSearch);
		setSwitchQuick(mSwitchQuickSearch, PrefManager.getQuickSearch(this));

		mSwitchQuickFilter = (Switch) findViewById(R.id.switchQuickFilter);
		setSwitchQuick(mSwitchQuickFilter, PrefManager.getQuickFilter(this));

		mSwitchQuickMember = (Switch) findViewById(R.id.switchQuickMember);
		setSwitchQuick(mSwitchQuickMember, PrefManager.getQuickMember(this));

		mSwitchQuickCheckout = (Switch) findViewById(R.id.switchQuickCheckoutOrder);
		setSwitchQuick(mSwitchQuickCheckout,
				PrefManager.getQuickCheckout(this));

		mSwitchQuickTakeAway = (Switch) findViewById(R.id.switchQuickTakeAway);
		setSwitchQuick(mSwitchQuickTakeAway,
				PrefManager.getQuickTakeAway(this));

		mSwitchQuickSave = (Switch) findViewById(R.id.switchQuickSaveOrder);
		setSwitchQuick(mSwitchQuickSave, PrefManager.getQuickSave(this));

		mSwitchQuickBack = (Switch) findViewById(R.id.switchQuickBack);
		setSwitchQuick(mSwitchQuickBack, PrefManager.getQuickBack(this));

		mSwitchQuickBarcode = (Switch) findViewById(R.id.switchQuickBarcode);
		setSwitchQuick(mSwitchQuickBarcode,
				PrefManager.getQuickBarcode(this));

		mSwitchQuickShowPrice = (Switch) findViewById(R.id.switchQuickShowPrice);
		setSwitchQuick(mSwitchQuickShowPrice,
				PrefManager.getQuickShowPrice(this));

		mSwitchQuickShowPriceName = (Switch) findViewById(R.id.switchQuickShowPriceName);
		setSwitchQuick(mSwitchQuickShowPriceName,
				PrefManager.getQuickShowPriceName(this));

		// The ranges and initial progress of these seek bars are set only after their listeners
		// are attached further down, so the count labels are filled by those listeners.
		mSeekBarQuickOrderSize = (SeekBar) findViewById(R.id.seekBarLayoutSize);
		mSeekBarQuickOrderSize.setEnabled(manager.isUserAdmin());

		mSeekBarQuickOrderNo = (SeekBar) findViewById(R.id.seek_bar_quick_order_no);
		mSeekBarQuickOrderNo.setEnabled(manager.isUserAdmin());

		seek_bar_receipt_no = (SeekBar) findViewById(R.id.seek_bar_receipt_no);
		seek_bar_receipt_no.setEnabled(manager.isUserAdmin());

		seek_bar_order_slip_column_no = (SeekBar) findViewById(R.id.seek_bar_order_slip_column_no);
		seek_bar_order_slip_column_no.setEnabled(manager.isUserAdmin());

		mSeekBarProgressStationNo = (SeekBar) findViewById(R.id.seek_bar_progress_station_no);
		mSeekBarProgressStationNo.setEnabled(manager.isUserAdmin());

		mSeekBarProgressStationSize = (SeekBar) findViewById(R.id.seek_bar_progress_station_size);
		mSeekBarProgressStationSize.setEnabled(manager.isUserAdmin());

		mEditTextPogressTemplateOrder = (EditText) findViewById(R.id.edit_text_progress_template_order);
		mEditTextPogressTemplateOrder.setEnabled(manager.isUserAdmin());

		mEditTextPogressTemplateTable = (EditText) findViewById(R.id.edit_text_progress_template_table);
		mEditTextPogressTemplateTable.setEnabled(manager.isUserAdmin());

		// These labels show the seek bar values plus one, updated by the listeners below.
		mTextViewNoItemQuickOrder = (TextView) findViewById(R.id.text_view_quick_order_no);
		mTextViewNoItemProgressStation = (TextView) findViewById(R.id.text_view_progress_station_no);
		mTextViewNoItemReceipt = (TextView) findViewById(R.id.text_view_receipt_no);
		mTextViewNoItemOrderSlip = (TextView) findViewById(R.id.text_view_order_slip_no);

		// The display switches are checked only after their listeners are attached, further down
		// in load.
		mSwitchQuickOrderDisplay = (Switch) findViewById(R.id.switch_quick_order);
		mSwitchProgressStationDisplay = (Switch) findViewById(R.id.switch_progress_station);


		mSwitchTableView = (Switch) findViewById(R.id.switchQuicktableView);
		setSwitchQuick(mSwitchTableView, PrefManager.getQuicktableViewSwitch(this));

		mSwitchPendingView = (Switch) findViewById(R.id.switchQuickPendingView);
		setSwitchQuick(mSwitchPendingView,
				PrefManager.getQuickPendingViewSwitch(this));

		mSwitchPaidView = (Switch) findViewById(R.id.switchQuickPaidView);
		setSwitchQuick(mSwitchPaidView,
				PrefManager.getQuickPaidViewSwitch(this));

		mSwitchPayment = (Switch) findViewById(R.id.switchQuickPayment);
		setSwitchQuick(mSwitchPayment, PrefManager.getQuickPaymentSwitch(this));

		mSwitchQuickView = (Switch) findViewById(R.id.switchQuickView);
		setSwitchQuick(mSwitchQuickView,
				PrefManager.getQuickViewLayout(this));

		mSpinnerQuickDisplayType = (Spinner) findViewById(R.id.spinner_quick_order_type);
		mSpinnerQuickDisplayType.setEnabled(manager.isUserAdmin());

		mLayoutQuickOrder = (FrameLayout) findViewById(R.id.view_flipper_quick_order);
		mLayoutProgressStation = (FrameLayout) findViewById(R.id.view_flipper_progress_station);

		mEditTextTableExcludeList = (EditText) findViewById(R.id.edit_text_table_exclude_list);
		mEditTextTableExcludeList.setEnabled(manager.isUserAdmin());

		catView = findViewById(R.id.layoutCategory);
		dishView = findViewById(R.id.layoutDish);

		// Rebuilds the quick order preview for display types 0 to 3. Each type inflates its own
		// grid layout into layout_quick_type. catView and dishView are then re-pointed at the new
		// tiles and resized to the current seek value, so the preview always matches the size bar.
		mSpinnerQuickDisplayType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> arg0,
							final View arg1, final int arg2, final long arg3) {
						int quickType = arg2;
						View rootView = null;

						if (quickType == 0) {

							rootView = LayoutInflater
									.from(arg0.getContext())
									.inflate(
											R.layout.show_quick_dish_grid_small_no_graphic,
											null);
						} else if (quickType == 1) {

							rootView = LayoutInflater
									.from(arg0.getContext())
									.inflate(
											R.layout.show_quick_dish_grid_small,
											null);

						} else if (quickType == 2) {

							rootView = LayoutInflater
									.from(arg0.getContext())
									.inflate(
											R.layout.show_quick_dish_grid_small2,
											null);
						}

						else if (quickType == 3) {

							rootView = LayoutInflater
									.from(arg0.getContext())
									.inflate(
											R.layout.show_quick_dish_grid_small3,
											null);
						}

						RelativeLayout layout_quick_order_type = (RelativeLayout) findViewById(R.id.layout_quick_type);
						layout_quick_order_type.removeAllViews();
						layout_quick_order_type.addView(rootView);

						catView = rootView
								.findViewById(R.id.layoutCategory);
						dishView = rootView
								.findViewById(R.id.layoutDish);

						setDisplayTypeSize(mSeekBarQuickOrderSize
								.getProgress());

					}

					@Override
					public void onNothingSelected(final AdapterView<?> arg0) {

					}
				});

		// Dragging the size bar resizes both preview tiles live. The new size is saved only by
		// save.
		mSeekBarQuickOrderSize
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar arg0,
							final int arg1, final boolean arg2) {
						setDisplayTypeSize(arg1);
					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {

					}
				});

		// The label shows progress plus one, the same value save stores. For example, progress 0
		// shows and saves 1.
		mSeekBarQuickOrderNo
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar arg0,
							final int arg1, final boolean arg2) {

						if (mTextViewNoItemQuickOrder != null)
							mTextViewNoItemQuickOrder.setText((arg1 + 1)
									+ "");

					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {

					}
				});

		mSeekBarProgressStationNo
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar arg0,
							final int arg1, final boolean arg2) {

						if (mTextViewNoItemProgressStation != null)
							mTextViewNoItemProgressStation
									.setText((arg1 + 1) + "");

					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {

					}
				});

		seek_bar_receipt_no
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar arg0,
												  final int arg1, final boolean arg2) {

						if (mTextViewNoItemReceipt != null)
							mTextViewNoItemReceipt.setText((arg1 + 1) + "");

					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {

					}
				});

		seek_bar_order_slip_column_no
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar arg0,
												  final int arg1, final boolean arg2) {

						if (mTextViewNoItemOrderSlip != null)
							mTextViewNoItemOrderSlip.setText((arg1 + 1) + "");

					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {

					}
				});

		// The size bar's range is the gap between the minimum and maximum button widths. For
		// example, a minimum of 80 px and a maximum of 200 px give a maximum progress of 120.
		gridWidthMin = this.getResources().getDimensionPixelOffset(
				R.dimen.quickButton_width_min);

		int gridWidthMax = this.getResources().getDimensionPixelOffset(
				R.dimen.quickButton_width_max);

		mSeekBarQuickOrderSize.setMax(gridWidthMax - gridWidthMin);

		// A stored size below the minimum, for example a value never set, is replaced by the
		// exact-width dimension, so the progress computed below is not negative.
		int quickWidth = PrefManager.getQuickOrderItemSize(this);
		if (quickWidth < gridWidthMin) {
			quickWidth = this.getResources().getDimensionPixelOffset(
					R.dimen.quickLayout_exactwidth);
		}
		mSeekBarQuickOrderSize.setProgress(quickWidth - gridWidthMin);

		// The quick order count ranges over 1 to 13 items, shown as progress 0 to 12.
		mSeekBarQuickOrderNo.setMax(12);
		mSeekBarQuickOrderNo.setProgress(PrefManagerSO
				.getNoItemRowQuickOrder(this) - 1);

		// The progress station, receipt and order slip counts each range over 1 to 10, shown as
		// progress 0 to 9.
		mSeekBarProgressStationNo.setMax(9);
		mSeekBarProgressStationNo.setProgress(PrefManagerSO
				.getNoItemRowProgressStation(this) - 1);
		seek_bar_receipt_no.setMax(9);
		seek_bar_receipt_no.setProgress(PrefManagerSO
				.getReceiptNoOfColumn(this) - 1);

		seek_bar_order_slip_column_no.setMax(9);
		seek_bar_order_slip_column_no.setProgress(PrefManagerSO
				.getOrderSlipNoOfColumn(this) - 1);

		// The adapter and the stored selection are set only after the preview listener above is
		// attached, so that listener inflates the matching preview for the loaded type.
		updateQuickDisplayType(mSpinnerQuickDisplayType,
				PrefManagerSO.getQuickOrderShowImageType(this));

		mEditTextPogressTemplateTable.setText(PrefManager
				.getProgressTitleTable(this));
		mEditTextPogressTemplateOrder.setText(PrefManager
				.getProgressTitleOrder(this));

		// The FrameLayout holds two alternatives: child 1 is shown when the "display no" option is
		// on, child 0 when it is off.
		mSwitchQuickOrderDisplay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton arg0,
							final boolean arg1) {
						if (arg1) {
							mLayoutQuickOrder.getChildAt(1).setVisibility(
									View.VISIBLE);
							mLayoutQuickOrder.getChildAt(0).setVisibility(
									View.GONE);
						} else {
							mLayoutQuickOrder.getChildAt(1).setVisibility(
									View.GONE);
							mLayoutQuickOrder.getChildAt(0).setVisibility(
									View.VISIBLE);
						}

					}
				});

		mSwitchProgressStationDisplay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton arg0,
							final boolean arg1) {
						if (arg1) {
							mLayoutProgressStation.getChildAt(1)
									.setVisibility(View.VISIBLE);
							mLayoutProgressStation.getChildAt(0).setVisibility(
									View.GONE);
						} else {
							mLayoutProgressStation.getChildAt(1)
									.setVisibility(View.GONE);
							mLayoutProgressStation.getChildAt(0).setVisibility(
									View.VISIBLE);
						}

					}
				});

		// setChecked notifies the listener only when the state actually changes, so the explicit
		// visibility blocks below also cover the case where the stored value matches the current
		// state.
		mSwitchQuickOrderDisplay.setChecked(PrefManagerSO
				.isQuickOrderDisplayNo(this));
		mSwitchProgressStationDisplay.setChecked(PrefManagerSO
				.isProgressStationDisplayNo(this));

		if (PrefManagerSO.isQuickOrderDisplayNo(this)) {
			mLayoutQuickOrder.getChildAt(1).setVisibility(View.VISIBLE);
			mLayoutQuickOrder.getChildAt(0).setVisibility(View.GONE);
		} else {
			mLayoutQuickOrder.getChildAt(1).setVisibility(View.GONE);
			mLayoutQuickOrder.getChildAt(0).setVisibility(View.VISIBLE);
		}

		if (PrefManagerSO.isProgressStationDisplayNo(this)) {
			mLayoutProgressStation.getChildAt(1).setVisibility(View.VISIBLE);
			mLayoutProgressStation.getChildAt(0).setVisibility(View.GONE);
		} else {
			mLayoutProgressStation.getChildAt(1).setVisibility(View.GONE);
			mLayoutProgressStation.getChildAt(0).setVisibility(View.VISIBLE);
		}

		// The keyboard starts hidden. Input type 0 and the null key listener keep the exclude list
		// from being typed into, so it changes only through the dialog.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mEditTextTableExcludeList.setInputType(InputType.TYPE_NULL);
		mEditTextTableExcludeList
				.setText(PrefManager.getTableExcludeList(this));
		mEditTextTableExcludeList.setOnKeyListener(null);

		mEditTextTableExcludeList
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// Focus turns into a click, so the first tap on the field opens the dialog
					// even when that tap only moves focus.
					@Override
					public void onFocusChange(final View arg0, final boolean arg1) {
						if (arg1)
						mEditTextTableExcludeList.performClick();
					}
				});

		mEditTextTableExcludeList
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						DialogTableExcludeList dialog = new DialogTableExcludeList(
								OrderDeviceSetting.this);
						dialog.addTableExcludeListDialogListener(new DialogTableExcludeList.TableExcludeListDialogListener() {

							@Override
							public void onTableExcludeListAlready(
									ArrayList<String> arrTableNo) {

								// The selected tables are joined with commas and no trailing
								// separator, so ["1", "4"] becomes "1,4". A null list leaves the
								// text unchanged.
								if (arrTableNo != null) {
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < arrTableNo.size(); i++) {
										sb.append(arrTableNo.get(i));
										if (i < arrTableNo.size() - 1) {
											sb.append(",");
										}
									}
									mEditTextTableExcludeList.setText(sb
											.toString());
								}

							}
						});
						// The dialog receives the current text so it can mark the tables that are
						// already excluded before it is shown.
						dialog.setExcludedTables(mEditTextTableExcludeList
								.getText().toString());
						dialog.show();

					}
				});

		mSpinnerAutoStartWelnetiaType = (Spinner) findViewById(R.id.spinner_autostart_welnetia_type);
		mSpinnerAutoStartWelnetiaType.setEnabled(manager.isUserAdmin());
		// Restores the auto-start type. The listener attached by this helper reruns
		// checkUserLoginAutoLaunch whenever the type changes.
		updateAutoStartFoodZpasType(mSpinnerAutoStartWelnetiaType,
				PrefManagerSO.getAutostartWelnetiaTypePosition(getApplicationContext()));

		mSpinnerSelectUser = (Spinner) findViewById(R.id.spinner_autologin_select_user);
		mSpinnerSelectUser.setEnabled(manager.isUserAdmin());
		// Selects the stored user by exact name. selectUser also calls checkUserLoginAutoLaunch,
		// which sets the auto-start switch from both spinners.
		selectUser(mSpinnerSelectUser, PrefManagerSO.getAutoLoginUserName(getApplicationContext()));

		// Builds the set meal spinner and selects the stored index.
		initiSelMealSpinner(PrefManager.getQuickSetMealView(getApplicationContext()));

		// Booking
		mEditTextBookingColumns = (EditText) findViewById(R.id.edit_text_booking_columns);
		mEditTextBookingColumns.setText(Integer.toString(PrefManager
				.getBookingColumns(this)));
		mEditTextBookingColumns.setEnabled(manager.isUserAdmin());

		mEditTextBookingRows = (EditText) findViewById(R.id.edit_text_booking_rows);
		mEditTextBookingRows.setText(Integer.toString(PrefManager
				.getBookingRows(this)));
		mEditTextBookingRows.setEnabled(manager.isUserAdmin());

		mEditTextBookingPrinter = (EditText) findViewById(R.id.edit_text_booking_printer);
		mEditTextBookingPrinter
				.setText(PrefManager.getBookingPrinter(this));
		mEditTextBookingPrinter.setEnabled(manager.isUserAdmin());

		// The spinner position is the stored copy count plus one. For example, a stored 1 selects
		// position 2. A position past the end of the copies array falls back to 0.
		mCopies = PrefManager.getBookingPrintingCopy(this) + 1;
		ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter
				.createFromResource(this,
						R.array.printing_self_service_copies, getSpinnerLayout());
		if (mCopies >= dataAdapter.getCount())
			mCopies = 0;
		dataAdapter
				.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
					R.layout.spinner_dropdown_layout);
		mSpinCopy = (Spinner) findViewById(R.id.spinCopy);
		mSpinCopy.setEnabled(manager.isUserAdmin());
		mSpinCopy.setAdapter(dataAdapter);
		mSpinCopy.setSelection(mCopies);
		mSpinCopy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the position back to the stored form. Position 2 gives 1, and position
				// 0 gives -1.
				mCopies = position - 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mEditTextBookingTableTemplate = (EditText) findViewById(R.id.edit_text_booking_table_template);
		mEditTextBookingTableTemplate.setText(PrefManager
				.getBookingTableTemplate(this));
		mEditTextBookingTableTemplate.setEnabled(manager.isUserAdmin());

		mEditTextBookingQueueTemplate = (EditText) findViewById(R.id.edit_text_booking_queue_template);
		mEditTextBookingQueueTemplate.setText(PrefManager
				.getBookingQueueTemplate(this));
		mEditTextBookingQueueTemplate.setEnabled(manager.isUserAdmin());

		mEditTextBookingWelcome = (EditText) findViewById(R.id.edit_text_booking_welcome);
		mEditTextBookingWelcome
				.setText(PrefManager.getBookingWelcome(this));
		mEditTextBookingWelcome.setEnabled(manager.isUserAdmin());

		// updateDepartmentName below reads this field, so it has to be assigned first.
		departmentNameManager = manager.departmentName;

		// Noti
		mSpinnerNotiOrderLauncher = (Spinner) findViewById(R.id.spinnerNotiLauncher);
		mSpinnerNotiOrderLauncher.setEnabled(manager.isUserAdmin());
		// The launcher spinner reuses the auto-start type items. Through that helper it also gets
		// the listener that reruns checkUserLoginAutoLaunch.
		updateAutoStartFoodZpasType(
				mSpinnerNotiOrderLauncher,
				PrefManager
						.getNotiOrderLauncher(getApplicationContext()));

		mEditTextNotiOrderTable = (EditText) findViewById(R.id.edit_text_noti_order_table);
		mEditTextNotiOrderTable
				.setText(PrefManager.getNotiOrderTable(this));
		mEditTextNotiOrderTable.setEnabled(manager.isUserAdmin());

		mSpinnerNotiOrderType = (Spinner) findViewById(R.id.spinnerNotiOrder);
		mSpinnerNotiOrderType.setEnabled(manager.isUserAdmin());
		String[] notiFieldArray = getResources().getStringArray(
				R.array.noti_order_changed);

		ArrayAdapter<String> notiFieldAdapter = new ArrayAdapter<String>(this,
				PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
					R.layout.spinner_layout, notiFieldArray);
		notiFieldAdapter
				.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
					R.layout.spinner_dropdown_layout);
		mSpinnerNotiOrderType.setAdapter(notiFieldAdapter);
		mSpinnerNotiOrderType.setSelection(PrefManager
				.getNotiOrderType(getApplicationContext()));

		mEditTextNotiOrderPrepareStation = (EditText) findViewById(R.id.edit_text_noti_order_prepare_station);
		mEditTextNotiOrderPrepareStation.setEnabled(manager.isUserAdmin());
		// The stored prepare station map becomes the tag, and updateDepartmentName turns it into
		// the visible label.
		mEditTextNotiOrderPrepareStation.setTag(PrefManager
				.getNotiOrderPrepareStation(this));
		updateDepartmentName(mEditTextNotiOrderPrepareStation);
		// A click opens the multi-choice department dialog instead of editing the text.
		mEditTextNotiOrderPrepareStation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickOrderPrinterDepartment();

			}
		});

		mEditTextNotiOrderShortTemplate1 = (EditText) findViewById(R.id.edit_text_noti_order_title_template_1);
		mEditTextNotiOrderShortTemplate1.setText(PrefManager
				.getNotiOrderShortTemplate1(this));
		mEditTextNotiOrderShortTemplate1.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderLongTemplate1 = (EditText) findViewById(R.id.edit_text_noti_order_changed_msg_template_1);
		mEditTextNotiOrderLongTemplate1.setText(PrefManager
				.getNotiOrderLongTemplate1(this));
		mEditTextNotiOrderLongTemplate1.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderShortTemplate2 = (EditText) findViewById(R.id.edit_text_noti_order_title_template_2);
		mEditTextNotiOrderShortTemplate2.setText(PrefManager
				.getNotiOrderShortTemplate2(this));
		mEditTextNotiOrderShortTemplate2.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderLongTemplate2 = (EditText) findViewById(R.id.edit_text_noti_order_changed_msg_template_2);
		mEditTextNotiOrderLongTemplate2.setText(PrefManager
				.getNotiOrderLongTemplate2(this));
		mEditTextNotiOrderLongTemplate2.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderVoiceTemplate1 = (EditText) findViewById(R.id.edit_text_noti_order_changed_voice_1);
		mEditTextNotiOrderVoiceTemplate1.setText(PrefManager
				.getNotiOrderVoiceTemplate1(this));
		mEditTextNotiOrderVoiceTemplate1.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderVoiceTemplate2 = (EditText) findViewById(R.id.edit_text_noti_order_changed_voice_2);
		mEditTextNotiOrderVoiceTemplate2.setText(PrefManager
				.getNotiOrderVoiceTemplate2(this));
		mEditTextNotiOrderVoiceTemplate2.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderVoiceTemplate3 = (EditText) findViewById(R.id.edit_text_noti_order_changed_voice_3);
		mEditTextNotiOrderVoiceTemplate3.setText(PrefManager
				.getNotiOrderVoiceTemplate3(this));
		mEditTextNotiOrderVoiceTemplate3.setEnabled(manager.isUserAdmin());

		mEditTextNotiOrderVoiceConfiguration = (EditText) findViewById(R.id.edit_text_noti_order_changed_voice_configuration);
		mEditTextNotiOrderVoiceConfiguration.setText(PrefManager
				.getNotiOrderVoiceConfiguration(this));
		mEditTextNotiOrderVoiceConfiguration.setEnabled(manager.isUserAdmin());
		
		// Created last, after all preferences are bound. save relies on it being present.
		initQuickItemButtons();
	}

	/**
	 * Returns the dropdown layout for the current dark-mode setting. load builds most adapters by
	 * inlining the same choice.
	 */
	int getSpinnerDropDownViewResource() {
		if (PrefManager.getEnableDarkMode(this))
			return R.layout.spinner_dropdown_layout_darkmode;
		else
			return R.layout.spinner_dropdown_layout;
	}

	/**
	 * Returns the spinner layout for the current dark-mode setting. It is used for the booking
	 * copies adapter.
	 */
	int getSpinnerLayout() {
		if (PrefManager.getEnableDarkMode(this))
			return R.layout.spinner_layout_darkmode;
		else
			return R.layout.spinner_layout;
	}

	/**
	 * Binds the logout spinner to the selection_time_quick_order array and selects the given
	 * index, which is the stored logout time position.
	 */
	private void setLogoutMinSpinner(int position) {
		mSpinnerLogoutMin = (Spinner) findViewById(R.id.spinnerLogout);

		String[] Array = getResources().getStringArray(
				R.array.selection_time_quick_order);

		ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this,
				PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
					R.layout.spinner_layout, Array);
		Adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
			R.layout.spinner_dropdown_layout);
		mSpinnerLogoutMin.setAdapter(Adapter);
		mSpinnerLogoutMin.setEnabled(manager.isUserAdmin());
		mSpinnerLogoutMin.setSelection(position);
	}

	/**
	 * Returns the selected index, or 0 when the spinner is null.
	 */
	private int getselectedTimePosition(Spinner mSpinnet) {
		int position = 0;
		if (mSpinnet != null)
			position = mSpinnet.getSelectedItemPosition();
		return position;
	}

	private Button btnQuickOrderCustomize;

	/**
	 * Fills the customization spinner with an automatic entry followed by the saved profile names,
	 * and selects itemSelection. Choosing the automatic entry enables the quick order widgets,
	 * while choosing any profile disables them.
	 */
	private void initQuickOrderCustomization(int itemSelection) {
		layoutCustomizeView = (LinearLayout) findViewById(R.id.s);
		mSpinnerQuickOrderCustomize = (Spinner) findViewById(R.id.spinner_quick_customization);
		if (mSpinnerQuickOrderCustomize != null) {

			List<String> items = new ArrayList<String>();
			items.add(getString(R.string.quick_order_customization_spinner_auto_array1));

			List<Profile> profileList = Profile
					.getProfileListFromPreference(getApplicationContext());
			for (Profile profile : profileList) {
				items.add(profile.getProfile_name());
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
						R.layout.spinner_layout, items);
			arrayAdapter
					.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
						R.layout.spinner_dropdown_layout);
			mSpinnerQuickOrderCustomize.setAdapter(arrayAdapter);
			mSpinnerQuickOrderCustomize.setSelection(itemSelection);

			mSpinnerQuickOrderCustomize
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(final AdapterView<?> parent,
								final View view, final int position,
								final long id) {
							if (position == 0)
								setEnableDisbale(true);
							else
								setEnableDisbale(false);
						}

						@Override
						public void onNothingSelected(
								final AdapterView<?> parent) {

						}
					});

		}

	}

	/**
	 * Enables or disables, as one group, the widgets whose values a customization profile would
	 * otherwise provide. Widgets not listed here keep their admin-based state.
	 */
	private void setEnableDisbale(boolean enableDisBale) {

		mSwitchShowBarCodePrinter.setEnabled(enableDisBale);
		mSwitchPaidView.setEnabled(enableDisBale);
		mSwitchQuickMember.setEnabled(enableDisBale);
		mSpinnerSetMealViewType.setEnabled(enableDisBale);

		mSwitchDiscountType1.setEnabled(enableDisBale);
		mSwitchDiscountType2.setEnabled(enableDisBale);
		mSwitchShowCategoryGroupingQuickOnly.setEnabled(enableDisBale);
		mSwitchPendingView.setEnabled(enableDisBale);

		mSwitchPayment.setEnabled(enableDisBale);
		mSwitchQuickView.setEnabled(enableDisBale);
		mSwitchShowTableView.setEnabled(enableDisBale);
		mSwitchQuickBack.setEnabled(enableDisBale);
		mSwitchQuickBarcode.setEnabled(enableDisBale);
		mSwitchQuickSave.setEnabled(enableDisBale);
		mSwitchQuickCheckout.setEnabled(enableDisBale);
		mSwitchQuickShowPriceName.setEnabled(enableDisBale);
		mSwitchQuickFloatingButton.setEnabled(enableDisBale);
		mSpinnerQuickDisplayType.setEnabled(enableDisBale);

		mSwitchQuickFilter.setEnabled(enableDisBale);
		mSwitchQuickSearch.setEnabled(enableDisBale);
		mSeekBarProgressStationSize.setEnabled(enableDisBale);
		mSwitchQuickOrder.setEnabled(enableDisBale);

		mSwitchQuickOrderConfirmationPaid.setEnabled(enableDisBale);

		mSwitchQuickOrderAutoSave.setEnabled(enableDisBale);
		mSwitchQuickTakeAway.setEnabled(enableDisBale);
		mSwitchQuickOrderDisplay.setEnabled(enableDisBale);

		mSwitchStartAutoWelneTia.setEnabled(enableDisBale);
		mSwitchTableView.setEnabled(enableDisBale);
		mSwitchShowPrinter.setEnabled(enableDisBale);

		mSeekBarQuickOrderSize.setEnabled(enableDisBale);

		mSwitchQuickShowPrice.setEnabled(enableDisBale);

	}

	/**
	 * Builds the set meal spinner with two entries, automatic then popup, and selects the stored
	 * index.
	 */
	private void initiSelMealSpinner(int quickOrderCustomizationType) {

		mSpinnerSetMealViewType = (Spinner) findViewById(R.id.spinner_quick_set_meal_view_type);
		if (mSpinnerSetMealViewType != null) {

			List<String> items = new ArrayList<String>();
			items.add(getString(R.string.set_meal_spinner_auto_array1));
			items.add(getString(R.string.set_meal_spinner_popup_array2));
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
						R.layout.spinner_layout, items);
			arrayAdapter
					.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
						R.layout.spinner_dropdown_layout);
			mSpinnerSetMealViewType.setAdapter(arrayAdapter);
			mSpinnerSetMealViewType
					.setSelection(quickOrderCustomizationType);

		}
	}

	/**
	 * Makes both preview tiles square, with the minimum width plus the offset as each side. For
	 * example, a minimum of 80 and newSize 20 give 100 by 100.
	 */
	private void setDisplayTypeSize(int newSize) {
		ViewGroup.LayoutParams paramsCat = catView
				.getLayoutParams();
		paramsCat.width = gridWidthMin + newSize;
		paramsCat.height = gridWidthMin + newSize;
		catView.setLayoutParams(paramsCat);

		ViewGroup.LayoutParams paramsDish = dishView
				.getLayoutParams();
		paramsDish.width = gridWidthMin + newSize;
		paramsDish.height = gridWidthMin + newSize;
		dishView.setLayoutParams(paramsDish);
	}

	/**
	 * Back behaves like the save button. Valid input is saved and the screen closes, while a
	 * validation error shows a toast and keeps it open.
	 */
	@Override
	public void onBackPressed() {
		onClickSave(null);
	}

	/**
	 * Only the customize button is handled here. It opens the customization screen without saving
	 * this one.
	 */
	@Override
	public void onClick(View arg0) {

		if (arg0 == this.btnQuickOrderCustomize) {
			Intent intent = new Intent(this,
					QuickOrderCustomizationActivity.class);
			startActivity(intent);

		}

	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Fills the spinner from the quickOrderDisplay array and selects the given index. A null
	 * spinner is ignored.
	 */
	private void updateQuickDisplayType(final Spinner Spinner, int itemPosition) {
		if (Spinner != null) {

			String[] items = getResources().getStringArray(
					R.array.quickOrderDisplay);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
						R.layout.spinner_layout, items);

			arrayAdapter
					.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
						R.layout.spinner_dropdown_layout);
			Spinner.setAdapter(arrayAdapter);
			Spinner.setSelection(itemPosition);
		}
	}

	/**
	 * Fills the spinner from the autoStartWelnetiaType array, selects the given index and attaches
	 * a listener that reruns checkUserLoginAutoLaunch on every selection.
	 */
	private void updateAutoStartFoodZpasType(final Spinner Spinner,
			int itemPosition) {
		if (Spinner != null) {

			String[] items = getResources().getStringArray(
					R.array.autoStartWelnetiaType);

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
						R.layout.spinner_layout, items);

			arrayAdapter
					.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
						R.layout.spinner_dropdown_layout);
			Spinner.setAdapter(arrayAdapter);
			Spinner.setSelection(itemPosition);

			Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					checkUserLoginAutoLaunch();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * Derives the auto-start switch from the two spinners. Only when both the user and the type
	 * are at position 0 is it unchecked. For example, no user with type 2 checks it. It reads
	 * mSpinnerSelectUser and mSpinnerAutoStartWelnetiaType, so both must already be bound.
	 */
	private void checkUserLoginAutoLaunch() {
		int count = 0;
		if (mSpinnerSelectUser.getSelectedItemPosition() == 0) {
			count++;
		}

		if (mSpinnerAutoStartWelnetiaType.getSelectedItemPosition() == 0) {
			count++;
		}

		if (count == 2)
			mSwitchStartAutoWelneTia.setChecked(false);
		else
			mSwitchStartAutoWelneTia.setChecked(true);

	}

	/**
	 * Lists the user_none label first and then every stored username, and selects the entry whose
	 * text equals UserName. It then syncs the auto-start switch, and does so again on every later
	 * selection.
	 */
	private void selectUser(final Spinner Spinner,
			String UserName) {
		if (Spinner != null) {

			Users usersManager = new Users(getApplicationContext());
			List<String> listItemsName = new ArrayList<String>();

			List<User> listItems = usersManager.listAll();
			listItemsName.add(getString(R.string.user_none));
			if (listItems != null && listItems.size() > 0) {
				for (User user : listItems) {
					listItemsName.add(user.getUserName());
				}
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode :
						R.layout.spinner_layout, listItemsName);

			arrayAdapter
					.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode :
						R.layout.spinner_dropdown_layout);
			Spinner.setAdapter(arrayAdapter);
			Spinner.setSelection(listItemsName.indexOf(UserName));

			checkUserLoginAutoLaunch();

			Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					checkUserLoginAutoLaunch();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * Returns the selected index, or 0 when the spinner is null. It is used for any spinner whose
	 * position is stored.
	 */
	private int getQuickDisplayType(final Spinner Spinner) {
		int position = 0;
		if (Spinner != null) {
			position = Spinner.getSelectedItemPosition();
		}
		return position;
	}

	/**
	 * Returns the text of the selected entry. It returns an empty string when the spinner is null
	 * or reports no selection, which is position -1.
	 */
	private String getSelectedUsernameByposition(final Spinner Spinner) {
		String position = "";
		if (Spinner != null) {
			int id = Spinner.getSelectedItemPosition();
			if (id >= 0) {

				position = Spinner.getItemAtPosition(id).toString();
			}
		}
		return position;
	}

	/**
	 * Used only to defer load(). doInBackground does nothing, and the work is split between the
	 * UI-thread callbacks before and after it.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		int selection = 0;
		Dialog dialog;

		@Override
		protected String doInBackground(Integer... values) {

			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, so the screen stays blocked until
			// onPostExecute dismisses it.
			dialog = ProgressDialog.show(OrderDeviceSetting.this, null,
					getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// load runs before the dialog is dismissed, so the user never sees unbound widgets.
			// The battery optimisation check follows once the screen is ready.
			load();
			dialog.dismiss();

			// check battery optimzation
			AlertUtils.checkBatteryOptimzation(OrderDeviceSetting.this,true);

			super.onPostExecute(result);
		}

	}

	/**
	 * Returns this activity, for TaskHelper.execute in onCreate.
	 */
	Activity getActivity() {
		return this;
	}



	/**
	 * Shows a multi-choice dialog of prepare stations. Indices 0 to 2 are the three Common entries
	 * with ids -1, -2 and -3, and department i sits at index i + 3. For example, two departments
	 * give five rows. Checked rows start from the current tag map.
	 */
	private void onClickOrderPrinterDepartment() {
		List<Name> list = departmentNameManager.get();

		@SuppressWarnings("unchecked")
		Map<Long, Long> tag = (Map<Long, Long>) mEditTextNotiOrderPrepareStation
				.getTag();

		final boolean lChecked[] = new boolean[list.size() + 3];
		final long lIds[] = new long[list.size() + 3];
		CharSequence lItems[] = new CharSequence[list.size() + 3];

		for (int i = 0; i < lChecked.length; i++) {
			lChecked[i] = false;
		}

		lItems[0] = "Common";
		lIds[0] = -1;

		lItems[1] = "Common (NON NPT)";
		lIds[1] = -2;

		lItems[2] = "Common (ONLY NPT)";
		lIds[2] = -3;

		// Explicit Long objects make containsKey match the map's Long keys. An int key would box
		// to Integer and never match.
		if (tag.containsKey(new Long(-1)))
			lChecked[0] = true;
		if (tag.containsKey(new Long(-2)))
			lChecked[1] = true;
		if (tag.containsKey(new Long(-3)))
			lChecked[2] = true;

		for (int i = 0; i < list.size(); i++) {
			lItems[i + 3] = list.get(i).getName();
			lIds[i + 3] = list.get(i).getId();
			if (tag.containsKey(lIds[i + 3]))
				lChecked[i + 3] = true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				OrderDeviceSetting.this);
		builder.setTitle(getString(R.string.title_select_prepare_station));

		builder.setMultiChoiceItems(lItems, lChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Ticks change only this local array. The tag is replaced only when the
						// dialog is confirmed.
						lChecked[which] = isChecked;
					}
				});
		builder.setPositiveButton(
				R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Confirming builds a new map from the checked rows, each id mapped to
						// itself. An empty choice becomes Common (-1), with a toast. The label is
						// rebuilt from the new tag, while cancel leaves the tag unchanged.
						Map<Long, Long> tag = new HashMap<Long, Long>();

						for (int i = 0; i < lChecked.length; i++) {
							if (lChecked[i])
								tag.put(lIds[i], lIds[i]);
						}

						if (tag.size() == 0) {
							// Common
							tag.put(-1l, -1l);
							showToast("Set to default Common");
						}

						mEditTextNotiOrderPrepareStation.setTag(tag);

						updateDepartmentName(mEditTextNotiOrderPrepareStation);
					}
				});
		builder.setNegativeButton(
				getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		builder.create().show();
	}

	/**
	 * Turns the tag map into a comma-separated label. The Common entries come first in a fixed
	 * order, followed by every non-negative id looked up by name. For example, {-1, 5} with
	 * department 5 named Bar shows "Common,Bar", and an unknown 7 shows "Not found(7)". An empty
	 * map shows the not-selected message.
	 */
	void updateDepartmentName(EditText prepareStation) {
		@SuppressWarnings("unchecked")
		Map<Long, Long> tag = (Map<Long, Long>) prepareStation.getTag();
		StringBuilder sb = new StringBuilder();

		if (tag.containsKey(-1l))
			sb.append(",Common");
		if (tag.containsKey(-2l))
			sb.append(",Common (NON NPT)");
		if (tag.containsKey(-3l))
			sb.append(",Common (ONLY NPT)");

		for (Map.Entry<Long, Long> id : tag.entrySet()) {
			long departmentId=id.getValue();
			if (departmentId >= 0) {
				Name name = departmentNameManager.findName(departmentId);
				if (name == null) {
					sb.append(",Not found(" + departmentId + ")");
				} else
					sb.append("," + name.getName());
			}
		}
		if (sb.length() > 0) {
			// Each part is appended with a leading comma, so dropping the first character leaves a
			// list without a leading separator.
			prepareStation.setText(sb.substring(1));
		} else {
			prepareStation.setText(getString(R.string.order_printer_msg_not_selected));
		}
	}
	
	/**
	 * Creates the last-item view that save later asks to persist the quick item options.
	 */
	private void initQuickItemButtons(){
		browseQuickLastItemView=new BrowseQuickLastItemView(this);
		
	}


	
}
