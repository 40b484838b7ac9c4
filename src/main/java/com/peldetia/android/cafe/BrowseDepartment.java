/*
 * Runs a kitchen progress-station screen. It loads order lines from DishManager for the selected
 * department, progress status and sort order, groups them through ProgressItemAdapter, and shows
 * them in a grid or a horizontal strip. The lines can be narrowed by date and time chips, and the
 * screen can switch to an HTML queue display. Every refresh request goes through update,
 * orderUpdate or SearchUpdate, which share updateCount so that only one background task runs at a
 * time; the task reruns itself when more requests arrived meanwhile. Department, progress, sort
 * mode, secondary-progress flag and chip selections are stored in preferences and restored on the
 * next launch.
 */
package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.ProgressItemAdapter;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.hardware.CustomerDisplaySunmiT2;
import com.peldetia.android.cafe.hardware.QueueDisplayTerminal;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.kds_progress_station_order.OnlineOrder;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation.Mode;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnRefresh;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.KV;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Activity that wires the spinners, sort toggles, search box, chip filters and queue view to one
 * shared ProgressItemAdapter and to the OrderProgressStation singleton that handles item clicks.
 */
public class BrowseDepartment extends AbstractUpdateNetwork {

	/**
	 * Margin in milliseconds: an order line counts as new, and makes the refresh beep, only when
	 * its modified time is more than this beyond lastUpdateTime.
	 */
	static final long CHECK_BEEP_TIME = 1000L;
	ProgressBar pbBusy = null;
	static final String TAG = "ProgressManager";
	/**
	 * True while the password dialog opened by onResume is waiting, so a second onResume does not
	 * open another one and loading() is deferred until the dialog succeeds.
	 */
	boolean showLoginDialog = false;
	/**
	 * Set in onPause and compared in onResume with UserLogin.screenOffTimeStamp to decide whether
	 * to log the user out.
	 */
	long lastPauseTime = 0;

	GridView gridview = null;
	HorizontalListView hoizontalView = null;
	EditText searchKeyword = null;
	RelativeLayout layoutSearch = null;
	ImageView imageClearSearch = null;
	/*Queue*/
	QueueDisplayTerminal queueDisplay = null;
	/**
	 * True when the customer display terminal preference starts with "second"; queue content is
	 * then sent through manager.sendQueueDisplay instead of the local web view.
	 */
	boolean secondDisplay = false;
	/**
	 * Created in onCreate only when the hold-fire condition holds; otherwise it stays null and
	 * null is what the adapters and OrderProgressStation receive.
	 */
	HoldFireDialog setting = null;
	/**
	 * Set when the activity is launched with action INTENT_ACTION_QUEUE; refreshView then always
	 * shows the queue layout, and Back leaves the screen instead of returning to the grid.
	 */
	boolean displayQueue = false;
	/**
	 * Set to true for a portrait queue orientation preference and to false for a landscape one.
	 */
	boolean queueRotate = false;
	ListView listView = null;
	RelativeLayout layoutExpandItemsView;
	boolean isLandscape = false;
	boolean isFilterDateTimeUIEnable = false;
	/**
	 * Set when a terminating key reaches the search box; the next printable key then clears the
	 * old keyword before it is typed in.
	 */
	boolean resetSearch = false;
	/**
	 * Grid width measured after the first layout pass; while it is 0, updateGridViewWidth waits
	 * for a global layout callback before it sizes columns.
	 */
	int gridviewWidth = 0;
	/**
	 * Index of the group whose lines fill the side list in landscape; reset to 0 on every sort
	 * change and whenever it reaches the adapter count.
	 */
	int currentOrderPos = 0;
	ImageButton imgExpandCollapse;
	int checkedCountSpinner = 0;
	Dialog secondarydialog = null;
	WebView queueDisplayView = null;
	View queueDisplayLayout = null;
	View mainLayout = null;
	/**
	 * Departments used to build queue content; while it is null, queue() updates queueDisplay but
	 * renders nothing.
	 */
	List<Name> queueDepartmentFilter = null;
	/**
	 * Hash of the last HTML loaded into the queue web view, used to skip reloading identical
	 * content; cleared in onResume so the first content after resuming always loads.
	 */
	Integer cacheQueue = null;
	/**
	 * Queue HTML template, read once on first use; an empty string means no template, and the
	 * generated content is then loaded as it is.
	 */
	String content_queue = null;
	/**
	 * Newest modified time seen by a refresh. A line must be newer than this plus CHECK_BEEP_TIME
	 * to trigger the beep, and a busy refresh resets it to the current time when it starts.
	 */
	long lastUpdateTime = 0;
	private FlowLayoutObject flowLayoutObject;
	LinearLayout layoutProgressPrepareUi;
	RelativeLayout layoutFilterDateTimeUi;
	ImageView ivSettingPrepareProgress;
	/**
	 * For Progress Station
	 */
	Spinner spinnerDepartment;
	Spinner spinnerProgress;
	ToggleButton btTable;
	ToggleButton btDish;
	ToggleButton btOrder;

	/**
	 * Departments as loaded by initDepartment; spinner position i maps to lDepartment.get(i - 1)
	 * because position 0 is the custom multi-department entry.
	 */
	List<Name> lDepartment;
	int numCols;;
	DishManager manager = null;
	volatile ProgressItemAdapter adapter;
	/**
	 * Grouping chosen by the sort toggles (DISH, TABLE or ORDER). It is passed to the adapter, to
	 * OnlineOrder and to OrderProgressStation click handling.
	 */
	Mode mode;
	/**
	 * Order clause such as "table_no ASC, create_date ASC", built by the sort toggles and passed
	 * to the manager's list queries.
	 */
	String sorting;
	OnlineOrder online = null;
	/**
	 * Key of the highlighted group; when null, a finished refresh sets it to the first result's
	 * key.
	 */
	String lastSelectedKey;
	CheckBox checkStatusProgress;
	TextView textViewProgress;
	/**
	 * When true, lists come from getListOrderByStatusProgress and statuses are read with
	 * getStatusProgress; otherwise the department list and getStatus are used.
	 */
	boolean isStatusProgress;
	OrderProgressStation orderProgressStation;
	/**
	 * Count of refresh requests not yet served. A request that raises it from 0 starts a task;
	 * others only increment it. The task captures the count it serves, subtracts that count when
	 * it ends, and starts a follow-up task if anything is left.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);
	/**
	 * Set by SearchUpdate and cleared when a search task reads the keyword, so a search request
	 * absorbed by a refresh chain is still run when that chain ends.
	 */
	volatile boolean searchPending = false;
	/**
	 * Delay in milliseconds before a queued or follow-up task reads data, so that bursts of
	 * changes or keystrokes collapse into one reload.
	 */
	private final int delayForUpdate = 500; // 500ms

	/**
	 * Builds the screen once. The sort toggles are set up before the adapter exists and already
	 * request an update; that works because UpdateAsyncTask waits until adapter is non-null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before setContentView for the layout to use it.
		if (PrefManager.getEnableDarkMode(this))
			setTheme(android.R.style.Theme_Holo_NoActionBar);

		setContentView(R.layout.browse_department);
		DishManager.lockScreenOrientation(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		manager = DishManager.getInstance();
		orderProgressStation = OrderProgressStation.getInstance();
		showLoginDialog = false;
		// Every view setup below depends on the manager; if it is null the views stay
		// uninitialised, and onResume finishes the activity.
		if (manager != null) {

			// isLandscape decides whether a header click opens the side list in place or goes
			// through onClickItemMore, and whether column widths are recalculated.
			int rotation = getResources().getConfiguration().orientation;
			if (rotation == Configuration.ORIENTATION_PORTRAIT) {
				isLandscape = false;
			} else {
				isLandscape = true;
			}

			String uem = PrefManager.getSMSMobileNumber(getContext());
			// Hold-and-fire support is built only when the hold-fire preference is positive or the
			// stored SMS number contains one of the two listed substrings.
			if (PrefManager.getHoldFire(this) > 0 ||
					!TextUtils.isEmpty(uem) && (uem.contains("botty") || uem.contains("welnetia")) ) {

				setting = new HoldFireDialog(getActivity(), getContext(), hasAdminPermission(false));
				// Online order handling starts only when the hold-fire dialog reports a positive
				// status or the user has progress-setting permission; otherwise a toast explains
				// that it is off.
				if (setting.status > 0 || hasAdminPermission(false))
					setupOnline();
				else
					showMessage(getString(R.string.msg_hold_fire_disabled));
			}

			// Check if we need to show the queue display
			Intent intent = getIntent();
			// A launch action of "QUEUE" puts the activity in queue mode (displayQueue).
			if (intent != null) {
				if (!TextUtils.isEmpty(intent.getAction())) {
					if (intent.getAction().compareTo(INTENT_ACTION_QUEUE) == 0)
						displayQueue = true;
				}
			}

			// The comparison is done in lowercase, so the terminal preference matches "second" in
			// any letter case.
			if (PrefManager.getCustomerDisplayTerminal(this).toLowerCase()
					.startsWith("second"))
				secondDisplay = true;

			// Looks up textViewProgress, pbBusy, the grid and the side list, which later steps and
			// the checkbox listener use.
			initIDs();
			/**
			 * Restore the saved date and time filter selections
			 */
			List<String> curFilterDate = new ArrayList<>(PrefManager
					.getStringSetState(this, "state_progress_station_date_filter"));
			List<String> curFilterTime = new ArrayList<>(PrefManager
					.getStringSetState(this, "state_progress_station_time_filter"));
			// The saved chip keys become each Filter's default selection and are applied the first
			// time that Filter generates its chips.
			initFilterUI(curFilterDate, curFilterTime);

			/*Init Queue display*/
			if (!TextUtils.isEmpty(PrefManager.getQueueDisplay(this))) {
				// With a queue display preference set, the screen orientation is forced from its
				// prefix. The switch button is shown only for a local display; a second display
				// gets its department filter at once, because its content goes off-screen.
				queueDisplay = new QueueDisplayTerminal(this, manager);
				String queueFlag = PrefManager.getQueueDisplay(this).toLowerCase();
				if (!TextUtils.isEmpty(queueFlag)) {
					if (queueFlag.startsWith("landscape")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						queueRotate = false;
					} else if (queueFlag.startsWith("portrait")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
						queueRotate = true;
					}
				}

				if (!secondDisplay) {
					findViewById(R.id.buttonToogle).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.buttonToogle).setVisibility(View.GONE);
					queueDepartmentFilter = listDepartment(manager);
				}
			} else {
				// In queue mode without a queue preference, the user is told so and the normal
				// grid is used.
				if (displayQueue)
					showMessage(getString(R.string.msg_queue_not_setup));
				findViewById(R.id.buttonToogle).setVisibility(View.GONE);
			}

			/**
			 * For Progress Station
			 */
			initDepartment();
			// initProgress runs before initSorting because the sort toggles request an update, and
			// that update reads the progress spinner position.
			initProgress();
			initSorting();
			initSearch();

			// Column layout. Below 480 px width one column spans the screen less 4 px. Otherwise
			// the column count comes from a preference whose default is 4 in landscape and 2 in
			// portrait; a 1280 px landscape screen with the default gets 1280 / 4 - 4 = 316 px
			// columns.
			numCols = 1;
			// Calculate screen width
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			gridview = (GridView) findViewById(R.id.gridViewOrder);
			int itemColumnWidth;

			if (metrics.widthPixels < 480) {
				itemColumnWidth = metrics.widthPixels - 4;
				gridview.setColumnWidth(itemColumnWidth);
			} else {
				if (metrics.widthPixels > metrics.heightPixels) {
					numCols = PrefManagerSO.getNoItemRowProgressStation(this, 4);
				} else {
					numCols = PrefManagerSO.getNoItemRowProgressStation(this, 2);
				}
				itemColumnWidth = (metrics.widthPixels / numCols)
						- 4;
				gridview.setColumnWidth(itemColumnWidth);
			}

			// The number given to the adapter is 101 in secondary-progress mode and 100 in primary
			// mode; the checkbox listener switches between the same two values.
			isStatusProgress = PrefManager.getSecondaryProgress(this);
			if (isStatusProgress) {
				adapter = new ProgressItemAdapter(getApplicationContext(),
						manager.getListOrderByStatusProgress(0, -1, null), mode,
						numCols,
						101, this, setting);
				textViewProgress.setText(R.string.title_secondary_progress);
			} else {
				adapter = new ProgressItemAdapter(getApplicationContext(),
						manager.getListOrderByDepartment(0, -1, null),
						mode,
						numCols,
						100, this, setting);
				textViewProgress.setText(R.string.title_primary_progress);
			}

			/**
			 * Setup Data for Prepare Order
			 */
			orderProgressStation.setUpData(this, manager,
					OrderProgressStation.ADAPTER_TYPE.PROGRESS_STATION, adapter,
					setting);

			// The grid uses the same adapter instance that was just registered with
			// orderProgressStation, so its click handlers act on the rows shown here.
			gridview.setAdapter(adapter);
			// The horizontal strip shares the adapter with the grid; refreshView decides which of
			// the two is visible.
			initHorizontalView(itemColumnWidth);
			refreshView(true);

			checkStatusProgress = (CheckBox) findViewById(R.id.checkStatusProgress);
			// Switching between primary and secondary progress saves the choice, rebuilds the
			// progress spinner and replaces the adapter; restoreProgress then re-selects the saved
			// position and refreshView(true) rebinds the new adapter to both views.
			checkStatusProgress
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isChecked) {

							PrefManager
									.setSecondaryProgress(BrowseDepartment.this, isChecked);
							isStatusProgress = isChecked;
							adapter.updateCheckedProgress(isStatusProgress ?
									101
									: 100);
							if (orderProgressStation != null)
								orderProgressStation.updateStatusProgress(isStatusProgress);

							if (isChecked) {
								List<String> lProgress = new ArrayList<String>();
								lProgress
										.add(getString(R.string.spinner_in_progress_v3));
								lProgress
										.add(getString(R.string.spinner_in_progress));
								String[] progress = getResources()
										.getStringArray(R.array.order_progress_set);
								// The secondary list drops the last two progress names; with an
								// 8-entry progress set, the spinner has 2 + 6 = 8 rows instead of
								// 10. restoreProgress resets to position 0 if the saved one no
								// longer fits.
								for (int i = 0; i < progress.length - 2; i++) {
									lProgress.add(progress[i]);
								}
								int resource = R.layout.spinner_layout;
								if (PrefManager.getEnableDarkMode(BrowseDepartment.this))
									resource = R.layout.spinner_layout_darkmode;
								ArrayAdapter<String> adapterProgress = new ArrayAdapter<String>(BrowseDepartment.this, resource, lProgress);
								resource = R.layout.spinner_dropdown_layout;
								if (PrefManager.getEnableDarkMode(BrowseDepartment.this)) resource = R.layout.spinner_dropdown_layout_darkmode;
								adapterProgress.setDropDownViewResource(resource);
								spinnerProgress.setAdapter(adapterProgress);

								if (textViewProgress != null) {
									textViewProgress.setText(R.string.title_secondary_progress);
								}

								// A new adapter is built only while the grid exists; without one,
								// the old adapter stays bound.
								if (gridview != null)
									adapter = new ProgressItemAdapter(
											getApplicationContext(),
											manager.getListOrderByStatusProgress(
													0, -1,
													null), mode, numCols,
											101, BrowseDepartment.this, setting);
							} else {
								List<String> lProgress = new ArrayList<String>();
								lProgress
										.add(getString(R.string.spinner_in_progress_v3));
								lProgress
										.add(getString(R.string.spinner_in_progress));

								String[] progress = getResources()
										.getStringArray(R.array.order_progress_set);
								for (int i = 0; i < progress.length; i++) {
									lProgress.add(progress[i]);
								}
								int resource = R.layout.spinner_layout;
								if (PrefManager.getEnableDarkMode(BrowseDepartment.this))
									resource = R.layout.spinner_layout_darkmode;
								ArrayAdapter<String> adapterProgress = new ArrayAdapter<String>(BrowseDepartment.this, resource, lProgress);
								resource = R.layout.spinner_dropdown_layout;
								if (PrefManager.getEnableDarkMode(BrowseDepartment.this)) resource = R.layout.spinner_dropdown_layout_darkmode;
								adapterProgress.setDropDownViewResource(resource);
								spinnerProgress.setAdapter(adapterProgress);

								if (textViewProgress != null) {
									textViewProgress.setText(R.string.title_primary_progress);
								}

								if (gridview != null)
									adapter = new ProgressItemAdapter(
											getApplicationContext(),
											manager.getListOrderByDepartment(
													0, -1,
													null), mode, numCols,
											100, BrowseDepartment.this, setting);
							}

							restoreProgress();
							refreshView(true);
						}
					});
			// CompoundButton fires its listener only when the state changes, so the rebuild above
			// runs during onCreate only when the saved preference is true.
			checkStatusProgress.setChecked(PrefManager.getSecondaryProgress(this));
			// Without progress-setting permission, the department choice and the primary/secondary
			// switch are shown but locked.
			if (!hasAdminPermission(false)) {
				spinnerDepartment.setEnabled(false);
				checkStatusProgress.setEnabled(false);
			}
			setDarkMode();
		}
	}

	/**
	 * When date/time filtering is enabled, the prepare-progress bar is hidden, the chip panel and
	 * its settings icon are shown, and FlowLayoutObject is created with a callback that asks for a
	 * busy refresh whenever its refresh chip is pressed.
	 */
	private void initFilterUI(List<String> curFilterDate,
			List<String> curFilterTime) {
		layoutProgressPrepareUi = (LinearLayout) findViewById(R.id.layout_prepare_progress);
		layoutFilterDateTimeUi = (RelativeLayout) findViewById(R.id.layout_filter_date_time);
		ivSettingPrepareProgress = (ImageView) findViewById(R.id.ic_setting_prepare);
		isFilterDateTimeUIEnable = PrefManager.isProgressFilterByDateTime(this);
		if (isFilterDateTimeUIEnable) {
			layoutProgressPrepareUi.setVisibility(View.GONE);
			ivSettingPrepareProgress.setVisibility(View.VISIBLE);
			layoutFilterDateTimeUi.setVisibility(View.VISIBLE);
			flowLayoutObject = new FlowLayoutObject(this,
					(FlowLayout) findViewById(R.id.flowLayoutFilterNone),
					(FlowLayout) findViewById(R.id.flowLayoutFilterDate),
					(FlowLayout) findViewById(R.id.flowLayoutFilterTime),
					new OnRefresh() {
						@Override
						public void notifyUpdate() {
							update(true);
						}
					});
			flowLayoutObject.curFilterDate.setDefaultSelectedOptions(  curFilterDate );
			flowLayoutObject.curFilterTime.setDefaultSelectedOptions(  curFilterTime );
		}
	}

	/**
	 * Intent action that starts the activity in queue mode.
	 */
	static final String INTENT_ACTION_QUEUE = "QUEUE";

	/**
	 * Group order list of detail into TREE map.
	 */
	public void updateTree(
			TreeMap<String, List<GroupOrderDetail>> tree, String key,
			GroupOrderDetail groupOrderDetail, List<OrderDetail> data) {
		// The bucket for a key is created on first use, so callers need not pre-populate the tree.
		List<GroupOrderDetail> lOrderDetail = tree.get(key);
		if (lOrderDetail == null) {
			lOrderDetail = new ArrayList<GroupOrderDetail>();
			tree.put(key, lOrderDetail);
		}
		boolean found = false;
		for (GroupOrderDetail g : lOrderDetail) {
			found = g.equals(groupOrderDetail);
			if (found)
				break;
		}
		// A copy is stored only when no equal group is already in the bucket, and the orders are
		// then added to that copy; when one is found, addOrders is called on the passed object
		// itself.
		if (!found) {
			GroupOrderDetail copy = new GroupOrderDetail(groupOrderDetail);
			lOrderDetail.add(copy);
			groupOrderDetail = copy;
		}
		groupOrderDetail.addOrders(data);
	}

	/**
	 * Retrieve the list of order from the tree map.
	 * 
	 * @param treeMap
	 * @return List<GroupOrderDetail>
	 */
	public List<GroupOrderDetail> getTree(
			LinkedHashMap<String, List<GroupOrderDetail>> treeMap) {
		// Flattens the buckets in the map's insertion order, which is the order handleFilter first
		// met each key; null buckets are skipped and an empty map gives an empty list.
		List<GroupOrderDetail> lGroupOrderDetail = new ArrayList<GroupOrderDetail>();
		for (Entry<String, List<GroupOrderDetail>> entry : treeMap.entrySet()) {
			List<GroupOrderDetail> l = entry.getValue();
			if (l != null)
				lGroupOrderDetail.addAll(l);

		}
		return lGroupOrderDetail;
	}

	/**
	 * Toggles between the chip panel and the prepare-progress bar with a 500 ms slide.
	 */
	public void onClickFilterSetting(View view) {

		if (layoutFilterDateTimeUi.getVisibility() == View.VISIBLE) {
			TranslateAnimation curTrans = new TranslateAnimation(0, 0, 0,
					layoutFilterDateTimeUi.getHeight());
			curTrans.setAnimationListener(new TranslateAnimation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				// Hiding waits for the end of the slide so the panel stays visible while it moves
				// out.
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutFilterDateTimeUi.setVisibility(View.GONE);
					layoutProgressPrepareUi.setVisibility(View.VISIBLE);
				}
			});
			curTrans.setDuration(500);
			curTrans.setFillEnabled(true);
			layoutFilterDateTimeUi.startAnimation(curTrans);
		} else {
			// Showing sets visibility at once and slides the panel up from the prepare bar's
			// height.
			TranslateAnimation curTrans = new TranslateAnimation(0, 0,
					layoutProgressPrepareUi.getHeight(), 0);
			curTrans.setDuration(500);
			curTrans.setFillEnabled(true);
			layoutFilterDateTimeUi.startAnimation(curTrans);
			layoutFilterDateTimeUi.setVisibility(View.VISIBLE);
			layoutProgressPrepareUi.setVisibility(View.GONE);
		}
	}

	/**
	 * Dark mode only recolours the header, the department spinner background and both header
	 * labels; light mode keeps the layout colours.
	 */
	private void setDarkMode() {

		if (PrefManager.getEnableDarkMode(BrowseDepartment.this)) {
			RelativeLayout layoutHeaderTop = (RelativeLayout) findViewById(R.id.layoutHeaderTop);
			TextView textViewDepartment = (TextView) findViewById(R.id.textViewDepartment);
			layoutHeaderTop.setBackgroundResource(R.color.black);

			Drawable spinnerBackground = spinnerDepartment.getBackground();

			spinnerBackground.setColorFilter(getResources().getColor(
					R.color.white), PorterDuff.Mode.SRC_ATOP);
			textViewProgress.setTextColor(getResources().getColor(R.color.white));
			textViewDepartment.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Holds the chip filters: a refresh chip, date chips and time chips. update() recomputes chips
	 * and the filtered order list from groupOrderDetailList, and updateUI() rebuilds the chip
	 * views; both must run, in that order, before the chips match the data.
	 */
	class FlowLayoutObject {
		FlowLayout flowLayoutFilterNone;
		FlowLayout flowLayoutFilterDate;
		FlowLayout flowLayoutFilterTime;
		LabelFilter labelNone;
		Filter curFilterDate;
		Filter curFilterTime;
		List<GroupOrderDetail> groupOrderDetailList;
		Context context;
		OnRefresh callBack;
		int padding;
		/**
		 * Number of groups with label 0 found by the last update(), stored on the refresh chip.
		 */
		int none = 0;
		int margin;
		/**
		 * Result of the last update(): the groups that passed the chip and status filters.
		 */
		List<GroupOrderDetail> lEnableOrder = null;

		public FlowLayoutObject(Context context,
				FlowLayout flowLayoutFilterNone,
				FlowLayout flowLayoutFilterDate,
				FlowLayout flowLayoutFilterTime,
				OnRefresh callBack) {
			this.context = context;
			this.flowLayoutFilterNone = flowLayoutFilterNone;
			this.flowLayoutFilterDate = flowLayoutFilterDate;
			this.flowLayoutFilterTime = flowLayoutFilterTime;
			this.callBack = callBack;
			padding = context.getResources().getDimensionPixelOffset(
					R.dimen.default_padding);
			margin = this.context.getResources().getDimensionPixelOffset(
					R.dimen.default_padding_small);
			curFilterDate = new Filter(this.context,
					FILTER_TYPE.FILTER_BY_DATE, padding);
			curFilterTime = new Filter(this.context,
					FILTER_TYPE.FILTER_BY_TIME, padding);

			// Pressing the refresh chip recomputes the filters, rebuilds the chips and then asks
			// the activity for a busy refresh.
			labelNone = new LabelFilter(this.context, this.context
					.getString(R.string.button_refresh), R.color.v1_green,
					R.color.white_v2, padding,
					new OnRefresh() {
						@Override
						public void notifyUpdate() {
							refresh();
						}
					});

			// Stateless means a click never toggles this chip's enable flag, so the refresh chip
			// always stays enabled.
			labelNone.stateless = true;
		}

		synchronized void clearFilters() {
			curFilterTime.clearFilter();
			curFilterDate.clearFilter();
		}

		/**
		 * Recomputes first, rebuilds the chip views second and notifies the activity last, so the
		 * refresh it triggers sees current chips.
		 */
		void refresh() {
			this.update();
			this.updateUI();
			callBack.notifyUpdate();
		}

		/**
		 * Each LabelFilter caches its TextView, so every layout is emptied before re-adding; a
		 * view cannot be added while it still has a parent.
		 */
		synchronized void updateUI() {
			flowLayoutFilterNone.removeAllViews();
			labelNone.set(none);
			flowLayoutFilterNone.addView(labelNone.getView());
			flowLayoutFilterDate.removeAllViews();
			addView(flowLayoutFilterDate, curFilterDate);
			flowLayoutFilterTime.removeAllViews();
			addView(flowLayoutFilterTime, curFilterTime);
		}

		/**
		 * Shows the SORT chip first, then the option chips in key order from the TreeMap, reversed
		 * through descendingMap when sortAsc is false.
		 */
		void addView(FlowLayout flowLayout, Filter filter) {
			if (filter.sort != null) {
				flowLayout.addView(filter.sort.getView());
			}
			Iterator<Entry<String, LabelFilter>> iterator;
			if (filter.sortAsc) {
				iterator = filter.curFilter.entrySet().iterator();
			} else {
				iterator = filter.curFilter.descendingMap().entrySet()
						.iterator();
			}

			while (iterator.hasNext()) {
				LabelFilter textView = iterator.next().getValue();
				flowLayout.addView(textView.getView());
			}
		}

		/**
		 * Stores the fresh list so later chip clicks can refilter it without reloading, then
		 * filters it.
		 */
		synchronized List<GroupOrderDetail> update(
				List<GroupOrderDetail> groupOrderDetailList) {
			this.groupOrderDetailList = groupOrderDetailList;
			return this.update();
		}

		/**
		 * Builds the statuses a line may have to pass the filter. Spinner position p gives
		 * progress p - 2; a value of 0 or more is used alone. Positions 0 and 1 (progress -2 and
		 * -1) use the multiple-progress preference instead, with 7, 8 and 9 always appended.
		 */
		List<Integer> getAcceptedProgress() {

			List<Integer> acceptedFilter = new ArrayList<Integer>();

			int curProgress = getSelectedProgress();

			if (curProgress >= 0) {
				acceptedFilter.add(curProgress);
				return acceptedFilter;
			} else {
				// The preference holds ";i;" tokens, for example ";0;;2;". Splitting on ';' leaves
				// empty pieces, which are skipped, so this gives [0, 2]. An empty preference
				// accepts 0 to 5.
				String multiProgress = PrefManager.getProgressMultiple(context);
				// ;0;1;2;3;4;5;
				if (TextUtils.isEmpty(multiProgress)) {
					for (int i = 0; i <= 5; i++) {
						acceptedFilter.add(i);
					}
				} else {
					multiProgress.replace(";;", ";");
					String[] sProgress = multiProgress.split(";");

					for (String i : sProgress) {
						if (!TextUtils.isEmpty(i)) {
							acceptedFilter.add(Integer.parseInt(i));
						}
					}
				}
			}
			acceptedFilter.add(7);
			acceptedFilter.add(8);
			acceptedFilter.add(9);

			return acceptedFilter;
		}

		/**
		 * Maps each line's date-time key to the set of its values, counting only lines whose
		 * status is accepted. For example, lines (A,"10:00"), (A,"11:00") and (B,"10:00") give
		 * {A={10:00,11:00}, B={10:00}}. Keys become date chips and values become time chips.
		 */
		Map<String, HashSet<String>> generateDateTimeMap(List<GroupOrderDetail> groupOrderDetailList,
														 List<Integer> acceptedFilter) {

			Map<String, HashSet<String>> lDateTimeMap = new HashMap<>();

			if (groupOrderDetailList != null) {
				for (GroupOrderDetail detail : groupOrderDetailList) {
					for (OrderDetail orderDetail : detail.lOrderDetail) {
						// Virtual discount lines carry no date or time, so they never create
						// chips.
						if (orderDetail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
							continue;
						KV kvItem = orderDetail.getDateTime();
						/*Key here is the "Day", "Time"*/
						String key = kvItem.getKey();
						/*Value here is the date or the time text*/
						String value = kvItem.getValue();

						// The status is read the same way as the lists were loaded: secondary
						// progress or primary status.
						int status = (isStatusProgress) ? orderDetail.getStatusProgress()
								: orderDetail.getStatus();

						// A null accepted list lets every line through.
						if (acceptedFilter == null || acceptedFilter.contains(status)) {
							HashSet<String> lDateTime;
							if (!lDateTimeMap.containsKey(key)) {
								lDateTime = new HashSet<>();
								lDateTimeMap.put(key, lDateTime);
							} else
								lDateTime = lDateTimeMap.get(key);
							lDateTime.add(value);
						}
					}
				}
			}
			return lDateTimeMap;
		}

		/**
		 * Applies the selected date and time chips and the accepted statuses to each group in
		 * place through GroupOrderDetail.filter, then buckets the remaining groups by key in
		 * first-seen order.
		 */
		LinkedHashMap<String, List<GroupOrderDetail>> handleFilter(HashSet<String> hashDate, HashSet<String> hashTime,
																   List<GroupOrderDetail> groupOrderDetailList) {

			LinkedHashMap<String, List<GroupOrderDetail>> tree = new LinkedHashMap<>();
			if (groupOrderDetailList != null) {
				int index = 0;
				for (GroupOrderDetail o : groupOrderDetailList) {
					String key = o.getKey();
					Map<String, HashSet<String>> filters = new HashMap<>();
					filters.put("Day", hashDate);
					filters.put("Time", hashTime);
					o.filter(filters, getAcceptedProgress());
					// Groups with nothing left after filtering are dropped, so they get no bucket
					// or index.
					if (o.totalCount == 0)
						continue;
					List<GroupOrderDetail> lOrderDetail = tree.get(key);
					// index counts only the groups that were kept, and it is written only on the
					// first group of each key. For example, kept keys X, Y, X give X index 0 and Y
					// index 1, while the second X keeps its old index. onClickItemMoreHeader reads
					// it as currentOrderPos.
					if (lOrderDetail == null) {
						lOrderDetail = new ArrayList<>();
						tree.put(key, lOrderDetail);
						o.index = index;
					}
					lOrderDetail.add(o);
					index++;
				}
			}
			return tree;
		}

		/**
		 * Recomputes the filtered list from groupOrderDetailList; with a null list it returns an
		 * empty list and leaves the chips as they are.
		 */
		synchronized List<GroupOrderDetail> update() {
			none = 0;
			LinkedHashMap<String, List<GroupOrderDetail>> tree = new LinkedHashMap<>();
			TreeMap<String, List<GroupOrderDetail>> treeLabel = new TreeMap<String, List<GroupOrderDetail>>();

			if (this.groupOrderDetailList != null) {
				for (GroupOrderDetail groupOrderDetail : this.groupOrderDetailList) {

					// Groups with label 0 are counted for the refresh chip and, while that chip is
					// enabled, collected under "2"; labels 1, 10 and 20 are collected under "1";
					// other labels are only counted by the later filters.
					int label = groupOrderDetail.label;
					switch (label) {
					case 0:
						none++;
						if (labelNone.enable)
							updateTree(treeLabel, "2", groupOrderDetail,
									groupOrderDetail.lOrderDetail);
						break;
					case 1:
					case 10:
					case 20:
						updateTree(treeLabel, "1", groupOrderDetail,
								groupOrderDetail.lOrderDetail);
						break;
					}
				}
				List<Integer> acceptedFilter = getAcceptedProgress();

				Map<String, HashSet<String>> lDateTimeMap = generateDateTimeMap(
						this.groupOrderDetailList, acceptedFilter);

				// Date chips must be generated before time chips, because time chip generation
				// looks up each active date's chip to see whether it is enabled.
				curFilterDate.generateFilters(this.groupOrderDetailList, lDateTimeMap, null);
				curFilterTime.generateFilters(this.groupOrderDetailList, lDateTimeMap, curFilterDate);

				// Only enabled chips count; if no chip of a kind is enabled, an empty set goes to
				// GroupOrderDetail.filter.
				tree = handleFilter(curFilterDate.getSelectedKeys(), curFilterTime.getSelectedKeys(), this.groupOrderDetailList);
			}
			lEnableOrder = getTree(tree);
			return lEnableOrder;
		}
	}

	/**
	 * Tells a Filter whether it builds date chips or time chips, which sets its colour and how
	 * generateFilters collects keys.
	 */
	enum FILTER_TYPE {
		FILTER_BY_DATE, FILTER_BY_TIME;
	}

	/**
	 * One clickable chip. Its TextView is created lazily and reused, enable is toggled by clicks
	 * unless the chip is stateless, and disabled chips are drawn light gray.
	 */
	class LabelFilter {
		Context context;
		String text;
		int backgroundColor;
		int textColor;
		int count;
		boolean enable;
		boolean stateless;
		OnRefresh callBack;
		int padding;
		TextView view;

		/**
		 * New chips start enabled with a count of 0 and are not stateless; callers set stateless
		 * afterwards where needed.
		 */
		LabelFilter(Context context, String text, int backgroundColor, int textColor, int padding,
				OnRefresh callBack) {
			this.context = context;
			this.text = text;
			this.stateless = false;
			this.backgroundColor = backgroundColor;
			this.count = 0;
			this.enable = true;
			this.callBack = callBack;
			this.padding = padding;
			this.textColor = textColor;
		}

		void reset() {
			this.enable = true;
			this.count = 0;
		}

		void set(int count) {
			this.count = count;
		}

		/**
		 * Creates the TextView once and returns the same one on later calls, refreshing only its
		 * background.
		 */
		TextView getView() {

			if (this.view == null) {
				// stateless is copied when the view is first built, so changing it after the first
				// getView call no longer changes how clicks behave.
				final boolean button = this.stateless;
				this.view = new TextView(this.context);

				this.view.setPadding(padding, padding, padding, padding);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				this.view.setLayoutParams(params);

				// Resources.getColor with a theme argument exists from API 23 (M); older devices
				// use the single-argument form.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					this.view.setTextColor(context.getResources().getColor(
							textColor, null));
				} else {
					this.view.setTextColor(context.getResources().getColor(
							textColor));
				}
				this.view.setBackgroundResource(this.backgroundColor);
				this.view.setText(this.text);

				this.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A normal chip flips its enable flag before notifying, so the update it
						// triggers already sees the new selection.
						if (!button) {
							enable ^= true;
						}
						callBack.notifyUpdate();
					}
				});
			}
			// The background is reset on every call so a rebuilt chip always shows its current
			// enable state.
			if (!this.enable)
				this.view.setBackgroundResource(R.color.light_gray);
			else
				this.view.setBackgroundResource(this.backgroundColor);
			return this.view;
		}

	}

	/**
	 * A chip list for one filter kind. curFilter keeps chips sorted by key string; existing chips
	 * keep their enable flag across refreshes, and sortAsc only changes the order in which they
	 * are shown.
	 */
	class Filter {

		Context context;
		int padding;
		FILTER_TYPE filter_type;
		LabelFilter sort;
		/**
		 * Both cases in the constructor set this from isEnable, so chips start in ascending order.
		 */
		boolean sortAsc = true;
		boolean isEnable = true;
		/**
		 * Default selections are applied only on the first generateFilters call, even if that call
		 * found no chips.
		 */
		boolean initialised = false;
		List<String> defaultOptions = null;

		/**
		 * Keyed by chip text, so the same date or time always maps to the same chip object and
		 * keeps its selection.
		 */
		TreeMap<String, LabelFilter> curFilter = new TreeMap<>();
		int filterColor;

		Filter(Context context, FILTER_TYPE filter_type, int padding) {
			this.context = context;
			this.filter_type = filter_type;
			this.padding = padding;
			switch (this.filter_type) {
				case FILTER_BY_DATE:
					filterColor = R.color.grey_v2;
					this.sortAsc = this.isEnable;
					break;
				case FILTER_BY_TIME:
					filterColor = R.color.purple_v2;
					this.sortAsc = this.isEnable;
					break;
			}
		}

		void clearFilter() {
			this.curFilter.clear();
		}

		void setDefaultSelectedOptions(List<String> defaultOptions) {
			this.defaultOptions = defaultOptions;
		}

		/**
		 * Returns the keys of enabled chips; with no chips, or all chips disabled, the set is
		 * empty.
		 */
		HashSet<String> getSelectedKeys() {
			HashSet<String> result = new HashSet<>();
			for (Entry<String, LabelFilter> entry : this.curFilter.entrySet()) {
				String key = entry.getKey();
				LabelFilter labelFilter = entry.getValue();
				if (labelFilter.enable) {
					result.add(key);
				}
			}

			return result;
		}

		/**
		 * Brings the chips in line with the latest date-time map. Date chips follow the map's
		 * keys. Time chips follow the values of the dates whose chips are enabled. Keys that have
		 * appeared are added as enabled chips, and keys that have vanished are removed.
		 */
		void generateFilters(List<GroupOrderDetail> lGroupOrderDetail,
				Map<String, HashSet<String>> lFilterActive, Filter filterByDate) {

			HashSet<String> activeTimeGroup = new HashSet<>();
			Iterator<String> iterator = null;

			switch (this.filter_type) {
				case FILTER_BY_DATE:
					// Iterates over a copy of the key set because chips are removed from curFilter
					// inside the loop.
					HashSet<String> keys = new HashSet<>(this.curFilter.keySet());
					for (String k : keys) {
						LabelFilter labelFilter = this.curFilter.get(k);
						if (lFilterActive.containsKey(k)) {
							activeTimeGroup.add(k);
						} else {
							this.curFilter.remove(k);
						}
					}

					Set<String> dateGroup = lFilterActive.keySet();// date
					iterator = dateGroup.iterator();
					break;
				case FILTER_BY_TIME:
					// Only enabled date chips contribute times. This reads filterByDate.curFilter
					// for every active date, so the date Filter has to have been generated from
					// the same map first.
					Set<String> activeDates = lFilterActive.keySet();
					for (String activeDate : activeDates) {
						LabelFilter timeObject = filterByDate.curFilter.get(activeDate);
						if (timeObject.enable) {
							activeTimeGroup.addAll(lFilterActive.get(activeDate));
						}
					}
					iterator = activeTimeGroup.iterator();
					break;

			}

			// The SORT chip is created once; its click flips sortAsc and asks for a busy refresh.
			// The -1 or -2 stored as its count records the direction.
			if (sort == null) {
				sort = new LabelFilter(this.context, "SORT", this.filterColor, R.color.white_v2,
						this.padding, new OnRefresh() {
					@Override
					public void notifyUpdate() {
						sortAsc ^= true;
						BrowseDepartment.this.update(true);
					}
				});
			}
			if (this.sortAsc)
				this.sort.set(-1);
			else
				this.sort.set(-2);

			// Only chips that are not there yet are created; existing ones keep their enable
			// state.
			while (iterator.hasNext()) {
				String key = iterator.next();
				LabelFilter labelFilter = this.curFilter.get(key);
				if (labelFilter == null) {
					labelFilter = new LabelFilter(this.context, key,
							this.filterColor, R.color.white_v2, this.padding,
							new OnRefresh() {
								@Override
								public void notifyUpdate() {
									BrowseDepartment.this.update(true);
								}
							});
					this.curFilter.put(key, labelFilter);
				}
			}
			// Time chips whose time is no longer under an enabled date are removed, so a time
			// disappears when its date chip is switched off.
			if (this.filter_type == FILTER_TYPE.FILTER_BY_TIME) {
				HashSet<String> c = new HashSet<>();
				for (String r : this.curFilter.keySet()) {
					if (!activeTimeGroup.contains(r)) {
						c.add(r);
					}
				}

				for (String r : c) {
					this.curFilter.remove(r);
				}
			}

			// On the first run, chips whose key is in the saved list are enabled and all others
			// disabled; chips created later start enabled.
			if (!this.initialised && defaultOptions != null
					&& defaultOptions.size() > 0) {
				TreeMap<String, LabelFilter> map = this.curFilter;
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					LabelFilter l = map.get(key);
					if (defaultOptions.indexOf(key) >= 0) {
						l.enable = true;
					} else {
						l.enable = false;
					}
				}
			}
			this.initialised = true;
		}
	}

	/**
	 * Back first hides a visible queue layout unless the activity was started in queue mode. In
	 * every case the enabled chips are saved to the preferences that onCreate restores.
	 */
	@Override
	public void onBackPressed() {
		if (!displayQueue)
			if (queueDisplayLayout != null
					&& queueDisplayLayout.getVisibility() == View.VISIBLE) {
				onClickSwitchDisplay(null);
			} else
				super.onBackPressed();
		else
			super.onBackPressed();
		if (flowLayoutObject != null && flowLayoutObject.curFilterDate != null)
			PrefManager.saveStringSetState(this, "state_progress_station_date_filter",
					new HashSet<>(flowLayoutObject.curFilterDate.getSelectedKeys()));
		if (flowLayoutObject != null && flowLayoutObject.curFilterTime != null)
			PrefManager.saveStringSetState(this, "state_progress_station_time_filter",
					new HashSet<>(flowLayoutObject.curFilterTime.getSelectedKeys()));
	}

	/**
	 * For spinner position 1, the side list follows the saved expand preference before the grid is
	 * resized; for other positions only the icon is reset.
	 */
	void initExpandCollapseView() {
		if (spinnerProgress.getSelectedItemPosition() == 1) {
			if (PrefManager.getProgresStationExpandView(getActivity())) {
				layoutExpandItemsView.setVisibility(View.GONE);
				imgExpandCollapse.setImageResource(R.drawable.item_icon_expand);
			} else {
				layoutExpandItemsView.setVisibility(View.VISIBLE);
				imgExpandCollapse.setImageResource(R.drawable.item_icon_collapse);
			}
			updateGridViewWidth(false);
		} else {
			imgExpandCollapse.setImageResource(R.drawable.item_icon_expand);
		}
	}

	/**
	 * Looks up the views that several other methods use before their own setup runs.
	 */
	private void initIDs() {
		pbBusy = (ProgressBar) findViewById(R.id.progressBarDepartment);
		textViewProgress = (TextView) findViewById(R.id.textViewProgress);
		gridview = (GridView) findViewById(R.id.gridViewOrder);
		layoutExpandItemsView = (RelativeLayout)findViewById(R.id.layout_expand_items_view);
		listView = (ListView) findViewById(R.id.list_items);
		imgExpandCollapse = (ImageButton) findViewById(R.id.buttonExpand);
	}

	/**
	 * Sets up the search box used to find an order line by its global id.
	 */
	void initSearch() {
		layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		searchKeyword = (EditText) findViewById(R.id.editTextSearch);
		imageClearSearch = (ImageView) findViewById(R.id.imageButtonClear);
		imageClearSearch = (ImageView) findViewById(R.id.imageButtonClear);
		// Clearing the text also ends scan mode, so the next key is typed into an empty box
		// normally.
		imageClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vc) {
				searchKeyword.setText("");
				resetSearch = false;
			}
		});
		searchKeyword = (EditText) findViewById(R.id.editTextSearch);
		// Every text change schedules a search 500 ms later; the shared updateCount collapses
		// rapid keystrokes into few searches.
		searchKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(imageClearSearch != null) {
					if (s.length() == 0) {
						imageClearSearch.setVisibility(View.GONE);
						resetSearch = false;
					} else {
						imageClearSearch.setVisibility(View.VISIBLE);
					}
				}
				SearchUpdate(delayForUpdate);
			}
		});
		searchKeyword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// One of the three listed key codes marks the keyword as finished instead of
				// inserting a character; returning true consumes it.
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 121 || keyCode == 28) {
					resetSearch = true;
					return true;
				} else {
					// After a finished keyword, the next printable key first empties the box;
					// returning false lets that key be inserted as the first character of a new
					// keyword.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (TextUtils.isGraphic(event.getDisplayLabel())) {
							if(resetSearch){
								resetSearch = false;
								searchKeyword.setText("");
								return false;
							}
						}
					}
					return false;
				}
			}

		});
		// Clearing here fires onTextChanged, which hides the clear icon and schedules a search
		// that finds nothing for the empty text.
		searchKeyword.setText("");
	}

	/**
	 * Adds back the 4 px that onCreate subtracted, so strip items use the full column width; the
	 * adapter is told the same width.
	 */
	void initHorizontalView(int itemColumnWidth) {
		hoizontalView = (HorizontalListView) findViewById(R.id.horizontalViewOrder);
		itemColumnWidth += 4;
		hoizontalView.setWidth(itemColumnWidth);
		adapter.setWidth(itemColumnWidth);
		hoizontalView.setAdapter(adapter);

	}

	/**
	 * Printable keys pressed while the search box is hidden or unfocused reveal or focus it and
	 * are forwarded, so the first character is not lost; Back and other keys keep default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			if (TextUtils.isGraphic(event.getDisplayLabel())) {
				if (layoutSearch.getVisibility() != View.VISIBLE) {
					layoutSearch.setVisibility(View.VISIBLE);
					searchKeyword.onKeyDown(keyCode, event);
					return true;
				} else {
					if (!searchKeyword.hasFocus()) {
						searchKeyword.requestFocus();
						searchKeyword.onKeyDown(keyCode, event);
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("BrowseDepartment");
		AnalyticsManager.reportActivityStart(this);
	}

	/**
	 * On every resume: checks the manager, resets the queue cache, refreshes, applies auto-logout,
	 * then either shows the password dialog or continues to loading().
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A missing or destroyed manager means the screen cannot work, so the user is told to
		// restart and the activity ends.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		// Clearing the cache makes the next queue render load even if its content matches the one
		// before the pause.
		cacheQueue = null;
		if (queueDisplay != null)
			queueDisplay.reset();

		if (this.secondDisplay)
			this.manager.resumeCustomerDisplay(this);

		this.update(true);

		// Auto-logout happens only when the screen went off after the last pause and more than
		// 3000 ms have passed since that pause. For example, a pause at 10 000 ms, screen off at
		// 12 000 ms and a resume at 15 000 ms logs out.
		if (lastPauseTime != 0 && PrefManager.getAutoClearPassword(this)
				&& UserLogin.screenOffTimeStamp > lastPauseTime){
			/*Add minimum requirement to logout*/
			if(System.currentTimeMillis() - lastPauseTime > 3000)
				manager.userLogin.setLoginLevel(null, UserLogin.Level.NONE);
		}

		// When createPasswordDialog returns true, loading waits for its success callback and a
		// failure closes the activity; returning here also skips the network check.
		if (!showLoginDialog) {
			if (manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL_PROGRESS, new OnCompleteListener() {
				@Override
				public void notifySuccess() {
					showLoginDialog = false;
					loading();
				}
				@Override
				public void notifyFailure() {
					BrowseDepartment.this.finish();
				}
			})) {
				showLoginDialog = true;
				return;
			}
		}

		loading();
		/** Check Network for updating */
		AbstractUpdateNetwork.checkNetwork(this);
	}

	/**
	 * Stops when the device lock dialog is shown. Otherwise it refreshes the login state and
	 * restarts online polling, which onPause stops.
	 */
	void loading() {
		if (AlertUtils.showDeviceLockDialog(this, true))
			return;
		refreshLogin();

		// online is non-null only when setupOnline ran, which happens only after setting was
		// created, so setting is not null here.
		if (online != null && setting.status > 0)
			online.start();
	}

	/**
	 * Records the pause time for the auto-logout check and stops online polling, which loading()
	 * restarts.
	 */
	@Override
	protected void onPause() {
		lastPauseTime = System.currentTimeMillis();
		if (online != null)
			online.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (queueDisplay != null)
			queueDisplay.stop();
		AnalyticsManager.reportActivityStop(this);
		;
	}

	/**
	 * The saved department mode chooses which sort toggle is applied first, which also sets mode
	 * and sorting.
	 */
	private void initSorting() {
		btTable = (ToggleButton) findViewById(R.id.toggleSortTable);
		btDish = (ToggleButton) findViewById(R.id.toggleSortDish);
		btOrder = (ToggleButton) findViewById(R.id.toggleSortOrder);

		/** Load from preference */
		this.loadWithPref(PrefManager.getDepartmentMode(this));
	}

	/**
	 * Spinner rows are two in-progress entries followed by the progress set. Row p is stored as
	 * progress p - 1 and read back as getSelectedProgress p - 2; for example, row 4 saves 3 and
	 * filters status 2.
	 */
	private void initProgress() {
		List<String> lProgress = new ArrayList<String>();
		lProgress.add(getString(R.string.spinner_in_progress_v3));
		lProgress.add(getString(R.string.spinner_in_progress));
		String[] progress = getResources().getStringArray(R.array.order_progress_set);
		for (int i = 0; i < progress.length; i++) {
			lProgress.add(progress[i]);
		}
		// The same listener receives touches and selections, so it can tell a user's choice from a
		// selection made in code.
		spinnerProgress = (Spinner) findViewById(R.id.spinnerProgress);
		SpinnerInteractionListener listener = new SpinnerInteractionListener();
		int resource = R.layout.spinner_layout;
		if (PrefManager.getEnableDarkMode(BrowseDepartment.this))
			resource = R.layout.spinner_layout_darkmode;
		ArrayAdapter<String> adapterProgress = new ArrayAdapter<String>(BrowseDepartment.this, resource, lProgress);
		resource = R.layout.spinner_dropdown_layout;
		if (PrefManager.getEnableDarkMode(BrowseDepartment.this)) resource = R.layout.spinner_dropdown_layout_darkmode;
		adapterProgress.setDropDownViewResource(resource);
		spinnerProgress.setAdapter(adapterProgress);
		spinnerProgress.setOnTouchListener(listener);
		spinnerProgress.setOnItemSelectedListener(listener);
		restoreProgress();
	}

	/**
	 * Offers all but the last three progress names as checkboxes and saves the checked indexes as
	 * ";i;" tokens, for example ";0;;2;" for indexes 0 and 2. It also stores the row's progress
	 * value (-1 or 0) as the current progress.
	 */
	private void DialogAskProgress(final int selected) {

		String[] progress = getResources().getStringArray(
				R.array.order_progress_set);
		final boolean[] lChecked = new boolean[progress.length - 3];
		String temp = PrefManager.getProgressMultiple(this);
		String[] lProgress = new String[progress.length - 3];
		for (int i = 0; i < progress.length - 3; i++) {
			lProgress[i] = progress[i];
			// With no saved tokens every box starts checked, matching getAcceptedProgress, which
			// accepts 0 to 5 for an empty preference.
			if (!TextUtils.isEmpty(temp)) {
				if (temp.contains(";" + Integer.toString(i) + ";")) {
					lChecked[i] = true;
				} else {
					lChecked[i] = false;
				}
			} else {
				lChecked[i] = true;
			}
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(R.string.dialog_title_select_progress);
		alertDialogBuilder.setMultiChoiceItems(lProgress, lChecked,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1,
							boolean arg2) {
						lChecked[arg1] = arg2;
					}
				});
		// set dialog message
		alertDialogBuilder.setPositiveButton(R.string.button_save,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuilder temp = new StringBuilder();
						for (int i = 0; i < lChecked.length; i++) {
							if (lChecked[i])
								temp.append(";" + Integer.toString(i) + ";");
						}
						PrefManager.setProgressMultiple(
								BrowseDepartment.this, temp.toString());
						PrefManager.setProgress(BrowseDepartment.this,
								selected);
						BrowseDepartment.this.update(true);
					}
				});

		alertDialogBuilder.setNeutralButton(R.string.button_clear,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clear stores an empty string, so getAcceptedProgress falls back to 0 to
						// 5.
						PrefManager.setProgressMultiple(BrowseDepartment.this,
								"");
						PrefManager.setProgress(BrowseDepartment.this,
								selected);
						BrowseDepartment.this.update(true);
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.show();
	}

	/**
	 * Selects the saved progress row (saved value + 1). A saved value that is out of range for the
	 * current list, such as after switching to the shorter secondary list, is reset to 0 both on
	 * screen and in the preference.
	 */
	private void restoreProgress() {

		/** Load progress from pref */
		if (spinnerProgress != null) {
			int current = PrefManager.getProgress(this) + 1;
			if (current >= spinnerProgress.getAdapter().getCount()) {
				current = 0;
				PrefManager.setProgress(this, 0);
			}
			// The tag is set before the selection so the listener and refresh see the matching row
			// number.
			spinnerProgress.setTag(current);
			spinnerProgress.setSelection(current);
		}
	}

	/**
	 * Each Long is unboxed for the comparison, so ids compare by value; a null list contains
	 * nothing.
	 */
	public static boolean isChecked(List<Long> lCheck, long id) {
		if (lCheck != null)
			for (Long i : lCheck) {
				if (i == id)
					return true;
			}
		return false;
	}

	/**
	 * Lets the user pick departments plus two table rows, which are saved as ids -1 and -2 after
	 * the real department ids.
	 */
	private void showDialogDepartment() {
		int size = lDepartment.size();
		String[] lProgress = new String[size + 2];
		boolean[] lChecked = new boolean[size + 2];
		List<Long> lCheck = PrefManager.getCustomDepartmentView(this);
		for (int i = 0; i < size; i++) {
			lProgress[i] = lDepartment.get(i).getName();
			// With no saved list, every department starts checked, but the two table rows start
			// unchecked because isChecked returns false for null.
			if (lCheck == null)
				lChecked[i] = true;
			else if (isChecked(lCheck, lDepartment.get(i).getId()))
				lChecked[i] = true;
			else
				lChecked[i] = false;
		}
		lProgress[size] = "Table (NPT only)";
		if (isChecked(lCheck, -1L)) {
			lChecked[size] = true;
		} else {
			lChecked[size] = false;
		}
		lProgress[size + 1] = "Table (Non NPT only)";
		if (isChecked(lCheck, -2L)) {
			lChecked[size + 1] = true;
		} else {
			lChecked[size + 1] = false;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(R.string.dialog_title_select_department);
		alertDialogBuilder.setMultiChoiceItems(lProgress, lChecked,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1,
							boolean arg2) {
						lChecked[arg1] = arg2;
					}
				});
		// set dialog message
		alertDialogBuilder.setPositiveButton(R.string.button_save,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Long> list = new ArrayList<Long>();
						int s = lDepartment.size();
						for (int i = 0; i < lChecked.length; i++) {
							if (lChecked[i]) {
								// Index size maps to -1 and the index after it to -2; lower
								// indexes map to department ids.
								if (i == s) {
									list.add(new Long(
											-1L));
								} else if (i > s) {
									list.add(new Long(
											-2L));
								} else {
									list.add(lDepartment.get(i).getId());
								}
							}
						}
						PrefManager.setCustomDepartmentView(
								BrowseDepartment.this, list);
						// Cancel refreshes too, because picking row 0 in the spinner has already
						// saved position 0 before this dialog opened.
						BrowseDepartment.this.update(true);
						// With a second display, the queue filter is rebuilt at once so queue
						// content follows the new selection.
						if (secondDisplay) {
							queueDepartmentFilter = listDepartment(manager);
						}
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BrowseDepartment.this.update(true);
					}
				});
		alertDialogBuilder.show();
	}

	/**
	 * Row 0 is the custom entry that opens the department dialog; the other rows follow
	 * lDepartment. Restoring the saved row here is a selection made in code, so the listener does
	 * not open the dialog.
	 */
	private void initDepartment() {
		lDepartment = manager.departmentName.get();
		List<String> lDepartmentNames = new ArrayList<String>();
		lDepartmentNames.add(getString(R.string.spinner_custom_department));
		for (Name name : lDepartment) {
			lDepartmentNames.add(name.getName());
		}
		spinnerDepartment = (Spinner) findViewById(R.id.spinnerDepartment);
		int resource = R.layout.spinner_layout;
		if (PrefManager.getEnableDarkMode(BrowseDepartment.this))
			resource = R.layout.spinner_layout_darkmode;
		ArrayAdapter<String> adapterDepartment = new ArrayAdapter<String>(BrowseDepartment.this, resource, lDepartmentNames);
		resource = R.layout.spinner_dropdown_layout;
		if (PrefManager.getEnableDarkMode(BrowseDepartment.this)) resource = R.layout.spinner_dropdown_layout_darkmode;
		adapterDepartment.setDropDownViewResource(resource);
		SpinnerInteractPrepareStationListener listener = new SpinnerInteractPrepareStationListener();
		spinnerDepartment.setAdapter(adapterDepartment);
		spinnerDepartment.setOnTouchListener(listener);
		spinnerDepartment.setOnItemSelectedListener(listener);
		spinnerDepartment.setSelection(PrefManager
				.getDepartmentPrepareStation(this));
	}

	/**
	 * Acts on a department selection only when a touch came first, which keeps the restore in
	 * initDepartment from saving or opening the dialog.
	 */
	public class SpinnerInteractPrepareStationListener implements
			AdapterView.OnItemSelectedListener, View.OnTouchListener {

		boolean userSelect = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the spinner still handle the touch and open its list.
			userSelect = true;
			return false;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (userSelect) {
				PrefManager.setDepartementPrepareStation(BrowseDepartment.this,
						position);
				// Row 0 opens the custom department dialog, which refreshes on save or cancel; any
				// other row refreshes at once.
				if (position == 0) {
					showDialogDepartment();
				} else
					BrowseDepartment.this.update(true);
				userSelect = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	public void onClickNext(View v) {
		orderProgressStation.onClickNext(v);
	}

	/**
	 * With adminOnly, an admin or a user with progress-setting rights passes; without it, only
	 * progress-setting rights count.
	 */
	private boolean hasAdminPermission(boolean adminOnly) {
		if (adminOnly && manager.isUserAdmin())
			return true;
		if (manager.isUserProgressSetting())
			return true;
		return false;
	}

	private void setSecondDialog(Dialog dialog) {
		this.secondarydialog = dialog;
	}

	/**
	 * Dismisses and forgets the stored dialog if it is showing; any exception from dismissing is
	 * ignored.
	 */
	private void closeSecondaryDialog() {
		try {
			if (secondarydialog != null && secondarydialog.isShowing()) {
				secondarydialog.dismiss();
				secondarydialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The button's tag is the group set by the last onClickItemMoreHeader, so printing acts on the
	 * lines of the group opened last.
	 */
	public void onClickPrintOrder(View v) {
		if (v.getTag() != null) {
			if (v.getTag() instanceof GroupOrderDetail) {
				GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v
						.getTag();
				orderProgressStation.selectPrinterOpenDialog(BrowseDepartment.this,
						groupOrderDetail.lOrderDetail);
			}
		}
	}

	/**
	 * Copies the header's tag to the print button first.
	 */
	public void onClickItemMoreHeader(View v) {
		findViewById(R.id.btn_print_order).setTag(v.getTag());
		// In landscape, the header's group becomes the highlighted and current group and its lines
		// open in the side list; in portrait, the handling is the same as onClickItemMore.
		if (isLandscape) {
			if (v.getTag() != null) {
				if (v.getTag() instanceof GroupOrderDetail) {
					GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v
							.getTag();
					currentOrderPos = groupOrderDetail.index;
					lastSelectedKey = groupOrderDetail.getKey();
					adapter.lastSelectedKey(lastSelectedKey);
					adapter.notifyDataSetChanged();
				}
			}
			orderProgressStation.onClickItemMoreHeader(v, listView, mode);
		} else {
			onClickItemMore(v);
		}
	}

	public void onClickItemMore(View v) {
		orderProgressStation.onClickItemMore(v, mode);
	}

	public void onClickItem(View v) {
		orderProgressStation.onClickItem(v, mode, pbBusy);
	}

	/**
	 * Returns 0 for the custom row, otherwise the id of the department at position - 1.
	 */
	public long getSelectedDepartment() {
		int i = spinnerDepartment.getSelectedItemPosition();
		if (i == 0)
			return 0;
		return lDepartment.get(i - 1).getId();
	}

	/**
	 * Rows 0 and 1 give -2 and -1, which getAcceptedProgress and the search use to mean
	 * multi-progress; other rows give a single progress value.
	 */
	public int getSelectedProgress() {
		int i = spinnerProgress.getSelectedItemPosition();
		return i - 2;
	}

	public String getSorting() {
		return sorting;
	}

	void showMessage(final String msg) {

		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Modes 11, 21 and 31 call the toggle with a null tag, so it sorts ascending. For 22 and 32
	 * the tag is set first, so the toggle sorts descending. Any other value, 12 included, sets the
	 * dish tag and so gives dish grouping in descending order.
	 */
	private void loadWithPref(int mode) {
		switch (mode) {
		case 11:
			this.onClickSortDish(null);
			break;
		case 21:
			this.onClickSortTable(null);
			break;
		case 22:
			btTable.setTag(mode);
			this.onClickSortTable(null);
			break;
		case 31:
			this.onClickSortOrder(null);
			break;
		case 32:
			btOrder.setTag(mode);
			this.onClickSortOrder(null);
			break;
		// The non-null tag makes onClickSortDish take its descending branch, which then saves mode
		// 12.
		default:
			/** Assume group by dish */
			btDish.setTag(mode);
			this.onClickSortDish(null);
			break;
		}
	}

	/**
	 * Each press flips the direction through the button's tag: a null tag sorts oldest first and
	 * sets the tag; a set tag sorts newest first and clears it. The mode code is saved for the
	 * next launch.
	 */
	public void onClickSortDish(View view) {
		btOrder.setChecked(false);
		btTable.setChecked(false);
		btDish.setChecked(true);

		if (btDish.getTag() == null) {
			// order by dish_id asc => group by dish
			sorting = "dish_id ASC, price_name ASC,create_date ASC";
			btDish.setTag(sorting);

			showMessage(getString(R.string.msg_group_dish_oldest));
			PrefManager.setDepartmentMode(this, 11);
		} else {
			// order by dish_id desc => group by dish
			sorting = "dish_id DESC, price_name DESC,create_date DESC";
			showMessage(getString(R.string.msg_group_dish_newest));
			btDish.setTag(null);

			PrefManager.setDepartmentMode(this, 12);
		}
		// The first group is selected again, OnlineOrder gets the new mode, and a refresh is
		// requested.
		mode = Mode.DISH;
		currentOrderPos = 0;
		updateMode();
		update(true);
	}

	private void updateMode() {
		if (online != null)
			online.updateMode(this.mode);

	}

	/**
	 * Same tag toggle as onClickSortDish, grouping by table; it saves 21 for ascending or 22 for
	 * descending.
	 */
	public void onClickSortTable(View view) {
		btOrder.setChecked(false);
		btDish.setChecked(false);
		btTable.setChecked(true);

		if (btTable.getTag() == null) {
			sorting = "table_no ASC, create_date ASC";
			btTable.setTag(sorting);
			showMessage(getString(R.string.msg_group_table_oldest));

			PrefManager.setDepartmentMode(this, 21);
		} else {
			sorting = "table_no DESC, create_date DESC";
			btTable.setTag(null);
			showMessage(getString(R.string.msg_group_table_newest));

			PrefManager.setDepartmentMode(this, 22);
		}
		mode = Mode.TABLE;
		currentOrderPos = 0;
		updateMode();
		update(true);
	}

	/**
	 * Same tag toggle, grouping by order; it saves 31 for oldest first or 32 for newest first.
	 */
	public void onClickSortOrder(View view) {
		btDish.setChecked(false);
		btTable.setChecked(false);
		btOrder.setChecked(true);

		if (btOrder.getTag() == null) {
			sorting = "create_date ASC, order_no ASC";
			btOrder.setTag(sorting);
			showMessage(getString(R.string.msg_group_order_oldest));

			PrefManager.setDepartmentMode(this, 31);
		} else {
			sorting = "create_date DESC, order_no ASC";
			btOrder.setTag(null);
			showMessage(getString(R.string.msg_group_order_newest));

			PrefManager.setDepartmentMode(this, 32);
		}
		mode = Mode.ORDER;
		currentOrderPos = 0;
		updateMode();
		update(true);
	}

	/**
	 * Coalesces refreshes. Calls A, B and C arriving before the task reads the counter give a
	 * count of 3, all served by one run. A call arriving after that read leaves 1 when the task
	 * subtracts 3, so a follow-up run starts after 500 ms.
	 */
	public void update(boolean showBusy) {
		if (updateCount.getAndAdd(1) == 0)
			TaskHelper.execute(BrowseDepartment.this,
					new UpdateAsyncTask(showBusy), new Integer[]{0});
	}

	/**
	 * Handles progress spinner selections, separating user choices, which pass the touch flag,
	 * from selections made in code.
	 */
	public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener,
			View.OnTouchListener {

		boolean userSelect = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userSelect = true;
			return false;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (userSelect) {
				// Rows above 8 need admin or progress-setting rights; without them the spinner
				// jumps back to row 0, which, being a selection made in code, triggers a refresh.
				if (position > 8 && !hasAdminPermission(true)) {
					showMessage(getString(R.string.msg_progress_no_permission));
					spinnerProgress.setTag(0);
					spinnerProgress.setSelection(0);

				} else {
					// Rows 0 and 1 ask which statuses to include; the dialog saves the progress
					// value and refreshes.
					if (position == 0 || position == 1) {
						spinnerProgress.setTag(position);
						DialogAskProgress(position - 1);
					} else {
						PrefManager.setProgress(BrowseDepartment.this, position - 1);
						BrowseDepartment.this.update(true);
					}
				}
				userSelect = false;
			} else {
				// Selections made in code, such as restoreProgress or a new spinner adapter, only
				// record the row and refresh, without touching preferences.
				spinnerProgress.setTag(position);
				BrowseDepartment.this.update(true);
			}
		}

		/**
		 * With nothing selected, the current row is still checked; rows 0 and 1 reopen the
		 * multi-progress dialog.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			int position = spinnerProgress.getSelectedItemPosition();
			if (position == 0 || position == 1) {
				spinnerProgress.setTag(position);
				DialogAskProgress(position - 1);
			}

		}

	}

	/**
	 * Created in onCreate before the sort toggles set mode and before the adapter is built; each
	 * sort toggle later passes the current mode through updateMode.
	 */
	void setupOnline() {
		online = new OnlineOrder(this, mode, isStatusProgress, setting, manager, adapter,
				OrderProgressStation.ADAPTER_TYPE.PROGRESS_STATION);
		online.check();
	}

	/**
	 * Loads, groups and filters the order lines in the background, then updates the adapter, views
	 * and hold-fire state on the main thread, and beeps for new lines.
	 */
	class UpdateAsyncTask extends
			AsyncTask<Integer, Integer, List<GroupOrderDetail>> {

		/**
		 * Minus the request count this run serves; onPostExecute adds it back to updateCount to
		 * find requests that arrived meanwhile.
		 */
		int count;
		/**
		 * Set when a line newer than lastUpdateTime plus CHECK_BEEP_TIME is found; the sound plays
		 * only if no follow-up run is scheduled.
		 */
		boolean beep = false;
		boolean showBusy;

		public UpdateAsyncTask(boolean showBusy) {
			this.showBusy = showBusy;
		}

		/**
		 * A busy run shows the progress bar and sets lastUpdateTime to the current time, so only
		 * lines modified more than a second after that time can beep.
		 */
		@Override
		protected void onPreExecute() {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(showBusy) {
						pbBusy.setVisibility(View.VISIBLE);
						lastUpdateTime = System.currentTimeMillis();
					}
				}
			});
			super.onPreExecute();
		}

		@Override
		protected List<GroupOrderDetail> doInBackground(Integer... params) {
			try {
				// Sleeps the requested delay, then keeps waiting while the adapter is null, which
				// happens when onCreate requests an update before building it; with a delay of 0
				// the loop checks again without sleeping.
				do {
					if (params[0] != 0)
						Thread.sleep(params[0]);
					// Wait for Adapter be ready!
				} while (adapter == null);
				// Reads the counter after the delay, so requests made during the sleep are served
				// by this run too.
				count = -updateCount.get();
				List<GroupOrderDetail> result;
				if (isStatusProgress) {
					result = adapter
							.getData(
									manager.getListOrderByStatusProgress(
											getSelectedDepartment(),
											getSelectedProgress(), getSorting()),
											mode, getSelectedDepartment(), false);
				} else {
					result = adapter.getData(manager
							.getListOrderByDepartment(getSelectedDepartment(),
									getSelectedProgress(), getSorting()), mode, getSelectedDepartment(), false);
				}
				// A null result also clears the chips, so stale dates and times are not offered.
				if(result == null){
					flowLayoutObject.clearFilters();
					return null;
				}

				/**
				 * Queue display: stop update
				 */
				if (queueDisplayLayout != null
						&& queueDisplayLayout.getVisibility() == View.VISIBLE) {
					// While the queue layout is visible, the list is returned without chip
					// filtering and without beep detection.
					return result;
				}

				if (result != null) {
					for (GroupOrderDetail o : result) {
						for (OrderDetail d : o.lOrderDetail) {
							if (d.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
								continue;
							// Only the first newer line advances lastUpdateTime, and the method
							// returns at once. For example, with lastUpdateTime at 10 000, a line
							// modified at 11 500 exceeds 11 000, so lastUpdateTime becomes 11 500
							// and beep is set.
							if (d.getModifiedTime() > lastUpdateTime + CHECK_BEEP_TIME) {
								lastUpdateTime = d.getModifiedTime();
								beep = true;

								// The chip filter is applied on both return paths whenever
								// date/time filtering is enabled.
								if (isFilterDateTimeUIEnable) {
									return flowLayoutObject.update(result);
								}
								return result;
							}
						}
					}
					if (isFilterDateTimeUIEnable) {
						return flowLayoutObject.update(result);
					}
					return result;
				}
			} catch (Exception e) {
				// Any failure is logged and the run returns null, which the adapter receives like
				// an empty load.
				Log.d("TAG", e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * Runs on the main thread: it pushes the result to the adapter and hold-fire logic,
		 * refreshes views, then reconciles updateCount to decide between a follow-up run and the
		 * beep.
		 */
		@Override
		protected void onPostExecute(List<GroupOrderDetail> result) {
			updateNetwork();
			// The first group becomes the selected one only when nothing is selected yet; an
			// existing selection is kept.
			if (result != null && result.size() > 0) {
				if (lastSelectedKey == null) {
					lastSelectedKey = result.get(0).getKey();
				}
				adapter.lastSelectedKey(lastSelectedKey);
			}
			// The current progress value is passed along so the adapter can render for the chosen
			// status.
			adapter.update(result, mode, getSelectedProgress());
			if (online != null)
				online.updateFireHold(result);
			// false keeps the bound adapter; in queue mode this call re-renders the queue instead
			// of the grid.
			refreshView(false);

			// Subtracts the requests this run served. A non-zero remainder means requests arrived
			// after its read, so another run starts 500 ms later without the busy indicator.
			count = updateCount.addAndGet(count);
			if(showBusy) {
				pbBusy.setVisibility(View.GONE);
			}
			if (count != 0) {
				TaskHelper.execute(BrowseDepartment.this,
						new UpdateAsyncTask(false), new Integer[]{delayForUpdate});
			} else {
				if (searchPending)
					SearchUpdate(0);
				// The beep plays only on the final run of a burst, so a chain of runs makes one
				// sound.
				if (beep) {
					try {
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(
								getApplicationContext(), notification);
						r.play();
					} catch (Exception nulPtr) {
						Log.d(TAG, "RingtoneManager Notification:" + nulPtr.getMessage(), nulPtr);
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows the adapter in the view that matches the progress row and rebuilds the chips; with
	 * refreshAdapter, the adapter is first rebound to both views, which a new adapter instance
	 * needs.
	 */
	void refreshView(boolean refreshAdapter) {

		// Queue mode never shows the grid: every refresh switches to, or re-renders, the queue
		// layout and stops here.
		if (displayQueue) {
			onClickSwitchDisplay(null);
			return;
		}

		// Passing true is required after the adapter object is replaced; the views otherwise keep
		// showing the old one.
		if (refreshAdapter) {
			gridview.setAdapter(adapter);
			hoizontalView.setAdapter(adapter);
		}
		// Row 0 uses the horizontal strip, and in landscape the side list is hidden; every other
		// row uses the grid, and its width is recalculated.
		if (spinnerProgress.getSelectedItemPosition() == 0) {

			hoizontalView.setVisibility(View.VISIBLE);
			gridview.setVisibility(View.GONE);
			adapter.setHorizontal(true);
			if (isLandscape) {
				updateGridViewWidth(true);
			}
		} else {
			hoizontalView.setVisibility(View.GONE);
			gridview.setVisibility(View.VISIBLE);
			adapter.setHorizontal(false);
			if (isLandscape) {
				updateGridViewWidth(false);
			}
		}
		if (isFilterDateTimeUIEnable) {
			flowLayoutObject.updateUI();
		}
	}

	/**
	 * true hides the side list and invalidates the adapter; false resizes grid columns, first
	 * waiting for a layout pass when the grid width has not been measured yet.
	 */
	private void updateGridViewWidth(boolean isRemove) {
		if (isRemove) {
			layoutExpandItemsView.setVisibility(View.GONE);
			imgExpandCollapse.setImageResource(R.drawable.item_icon_expand);
			adapter.notifyDataSetInvalidated();
		} else {
			if (gridviewWidth > 0) {
				updateWidth();
			} else {
				// The listener removes itself on its first call, so it measures the width once and
				// then resizes.
				gridview.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								gridview.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								gridviewWidth = gridview.getWidth();
								updateWidth();
							}
						});
			}
		}
	}

	/**
	 * Sizes columns from the grid's own width rather than the screen width, since the side list
	 * may take part of the screen, and shows or hides the side list according to the expand
	 * preference.
	 */
	private void updateWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int itemColumnWidth;
		// Expanded cards hide the side list; collapsed cards show it, filled with the group at
		// currentOrderPos.
		boolean isExpand = PrefManager.getProgresStationExpandView(BrowseDepartment.this);
		if (isExpand == true) {
			layoutExpandItemsView.setVisibility(View.GONE);
			imgExpandCollapse.setImageResource(R.drawable.item_icon_expand);
		} else {
			layoutExpandItemsView.setVisibility(View.VISIBLE);
			imgExpandCollapse.setImageResource(R.drawable.item_icon_collapse);
			// The group's lines come from building its view and passing it to
			// onClickItemMoreHeader, which reads the group from the view's tag; with an empty
			// adapter the side list is hidden.
			if (gridview.getAdapter().getCount() > 0) {
				if (gridview.getAdapter().getCount() <= currentOrderPos) {
					currentOrderPos = 0;
				}
				onClickItemMoreHeader(gridview.getAdapter().getView(currentOrderPos, null, gridview));
			} else {
				layoutExpandItemsView.setVisibility(View.GONE);
			}
		}

		// The column count follows the same rules as onCreate but divides the grid's width: an 800
		// px grid with 4 columns gives 800 / 4 - 4 = 196 px.
		if (metrics.widthPixels < 480) {
			itemColumnWidth = gridview.getWidth() - 4;
			numCols = 1;
		} else {
			if (metrics.widthPixels > metrics.heightPixels) {
				numCols = PrefManagerSO.getNoItemRowProgressStation(this, 4);
			} else {
				numCols = PrefManagerSO.getNoItemRowProgressStation(this, 2);
			}
			itemColumnWidth = (gridview.getWidth() / numCols)
					- 4;
		}
		gridview.setNumColumns(numCols);
		gridview.setColumnWidth(itemColumnWidth);
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Ignored on progress row 0, where the horizontal strip is shown.
	 */
	public void onClickExpand(View view) {
		if (spinnerProgress.getSelectedItemPosition() == 0)
			return;
		// toggle() returns the new expanded state, which is saved and drives the icon; in
		// landscape, the side list and columns are then recalculated.
		if (adapter.toggle()) {
			imgExpandCollapse.setImageResource(R.drawable.item_icon_expand);
			PrefManager.setProgresStationExpandView(this, true);
		} else {
			imgExpandCollapse.setImageResource(R.drawable.item_icon_collapse);
			PrefManager.setProgresStationExpandView(this, false);
		}
		if (isLandscape) {
			updateGridViewWidth(false);
		}
	}

	/**
	 * Switches between the main layout and the queue web view; in queue mode it always shows and
	 * re-renders the queue.
	 */
	public void onClickSwitchDisplay(View v) {
		if (queueDisplayLayout == null) {
			queueDisplayLayout = findViewById(R.id.layoutQueue);
			queueDisplayView = (WebView) findViewById(R.id.webViewQueue);
			String flag = PrefManager.getQueueDisplay(this);
			if (!TextUtils.isEmpty(flag)) {
				// The preference is split on ':' into at most 4 parts, and the second part is the
				// font size; "landscape:28" sets 28. A non-numeric part is only logged.
				String[] param = flag.split(":", 4);
				if (param != null) {
					if (param.length >= 2) {
						try {
							int fontSize = Integer.parseInt(param[1]);
							WebSettings webSettings = queueDisplayView.getSettings();
							webSettings.setDefaultFontSize(fontSize);
							webSettings.setAllowFileAccess(true);
						} catch (Exception ex) {
							DishManager.eventError(TAG,
									"onClickSwitchDisplay has Encountered "
											+ ex.getClass().getSimpleName() + ": " + ex.getMessage());
						}
					}
				}
			}

			mainLayout = findViewById(R.id.layoutMain);
		}

		// Showing the queue reloads the department filter, hides the expand button and renders the
		// adapter's current groups with its progress.
		if (displayQueue || queueDisplayLayout.getVisibility() != View.VISIBLE) {
			queueDepartmentFilter = listDepartment(manager);
			queueDisplayLayout.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
			findViewById(R.id.buttonExpand).setVisibility(View.GONE);
			queue(adapter.lGroupOrderDetail, adapter.displayProgress);
		} else {
			// Hiding the queue sets the filter to null, which makes queue() stop rendering.
			queueDisplayLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			queueDepartmentFilter = null;
			findViewById(R.id.buttonExpand).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Forwards the refresh button to OnlineOrder when hold-fire support is active; otherwise it
	 * does nothing.
	 */
	public void onClickOnlineRefresh(View v) {
		if (online != null)
			online.onClickOnlineRefresh(v);
	}

	/**
	 * Opens the hold-and-fire help page in a browser only when MyPlan.checkFZCode returns false;
	 * any exception is ignored.
	 */
	public void onClickForum(View view) {
		try {
			if (!MyPlan.checkFZCode(this, "solutiondetails")) {
				Uri uri = Uri
						.parse("http://support.vendor.example/support/solutions/articles/12000050876-hold-and-fire-flow-diagram");
				Intent browse = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(browse);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Manager change notifications share the same counter as update(), always with a 500 ms delay
	 * and no busy indicator, so a burst of order changes gives one reload.
	 */
	@Override
	public void orderUpdate(DishManagerObserver.Update update, Object obj) {
		if (updateCount.getAndAdd(1) == 0)
			TaskHelper.execute(BrowseDepartment.this,
					new UpdateAsyncTask(false), new Integer[]{delayForUpdate});
	}

	@Override
	public DishManager getManager() {
		return manager;
	}

	/**
	 * Shares updateCount with the refresh tasks; whichever task is running starts another task of
	 * its own kind when requests are left over.
	 */
	public void SearchUpdate(int delay) {
		searchPending = true;
		if (updateCount.getAndAdd(1) == 0)
			TaskHelper.execute(BrowseDepartment.this, new SearchAsyncTask(), new Integer[]{delay});
	}

	/**
	 * Looks up the typed id in the background and, on a match, advances that order line's status,
	 * saves it and refreshes.
	 */
	class SearchAsyncTask extends AsyncTask<Integer, Integer, OrderDetail> {

		int count;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected OrderDetail doInBackground(Integer... params) {
			try {
				// Waits first so that keystrokes arriving within the delay are served by one
				// lookup.
				if (params[0] != 0)
					Thread.sleep(params[0]);
				// Captured after the delay, so only requests that arrived later lead to a
				// follow-up search.
				searchPending = false;
				count = -updateCount.get();
				String s = searchKeyword.getText().toString().trim()
						.toLowerCase();
				if (!TextUtils.isEmpty(s)) {
					String kw = s;
					// Keywords longer than 10 characters lose their last two; a 12-character
					// "abcdefghij12" is looked up as "abcdefghij".
					if (s.length() > 10) {
						kw = kw.substring(0, kw.length() - 2);
					}
					return adapter.searchGlobalID(kw);
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(OrderDetail order) {
			if (order != null) {

				// Decides whether the match may advance. On rows 0 and 1 (progress -2 or -1),
				// statuses of 5 or more give -2. On a single-progress row, a status above the
				// selected one gives -3. Only -1 advances.
				int result = 0;
				if (getSelectedProgress() < 0) {
					if (order.getStatus() >= OrderDetail.STATUS.DELIVERED)
						result = -2;
					else
						result = -1;
				} else {
					if (order.getStatus() > getSelectedProgress())
						result = -3;
					else
						result = -1;
				}
				// For example, with progress 2 selected, a line at status 1 advances and a line at
				// status 3 does not.
				if (result >= -1) {
					JSONObject actor = PrefManager.getActorInfo(BrowseDepartment.this);
					String userNameBy = "By " + DishManager.getUsername();

					// The status is changed first, so the logged action and the saved record carry
					// the new status.
					orderProgressStation.setStatus(order, -1);
					String strStatus = OrderDetail.convertStatusToString(order
							.getStatus());

					order.logAction(strStatus, actor);
					order.setDirty(false);
					// The order is saved through the manager, and the refresh requested next
					// reloads the lists.
					manager.updateOrder(order, false, true, false);

					String statusLog = "\n" + order.getGlobalId() + "- "
							+ order.getDishName() + ": " + strStatus;
					BrowseDepartment.this.update(true);
					adapter.notifyDataSetChanged();
					DishManager.eventInfo(TAG, userNameBy + statusLog);
				}
				// Any match, advanced or not, clears the keyword, ends scan mode and plays the
				// notification sound.
				searchKeyword.setText("");
				resetSearch = false;
				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);
					r.play();
				} catch (Exception nulPtr) {
					Log.d(TAG, "RingtoneManager Notification:" + nulPtr.getMessage(), nulPtr);
				}
			}
			count = updateCount.addAndGet(count);
			if (count != 0)
				TaskHelper.execute(BrowseDepartment.this, new SearchAsyncTask(), new Integer[]{delayForUpdate});
			super.onPostExecute(order);
		}
	}

	/**
	 * Returns the departments for the queue display. With a saved custom list, each saved id is
	 * looked up in order, the table entries -1 and -2 included; without one, it returns all
	 * departments.
	 */
	List<Name> listDepartment(DishManager manager) {
		DepartmentName departmentName = manager.departmentName;
		List<Name> ListName = new ArrayList<Name>();
		List<Long> lDepartmentFilter = PrefManager.getCustomDepartmentView(this);
		// An empty saved list gives an empty result, which queue() treats like having no
		// department filter.
		if (lDepartmentFilter != null) {
			for (Long l : lDepartmentFilter) {
				ListName.add(departmentName.findName(l));
			}
		} else {
			List<Name> list = manager.departmentName.get();
			for (Name n : list) {
				ListName.add(n);
			}
		}

		return ListName;
	}

	/**
	 * Feeds the groups to queueDisplay and, while a department filter is set, renders queue HTML
	 * through loadQueueDisplay. Exceptions are printed and logged, never thrown.
	 */
	public void queue(List<GroupOrderDetail> lGroupOrderDetail, int progress) {
		try {
			if (queueDisplay != null) {
				queueDisplay.queue(lGroupOrderDetail, progress);
				// A null filter means the queue view is hidden; queueDisplay is still updated, but
				// nothing is rendered.
				if (queueDepartmentFilter != null) {
					List<Name> lDepartmentfilter = queueDepartmentFilter;
					if (lGroupOrderDetail == null)
						lGroupOrderDetail = new ArrayList<GroupOrderDetail>();
					// Progress 0 or below shows all groups; the ready-state flag is false for a
					// second display and true for the local view.
					if (progress <= 0) {
						System.out.println("===else if==0");
						// Show all
						if (secondDisplay) {
							// not ready state
							loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail, progress, false, true));
						} else {
							// must have ready state
							loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail, progress, true, true));
						}
					} else {

						// With no filter entries and the custom department row selected, every
						// group is shown, in the same format as above.
						if (lDepartmentfilter.size() == 0 && getSelectedDepartment() == 0) {
							System.out.println("===else if==1");
							if (secondDisplay) {
								// not ready state
								loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail, progress, false, true));
							} else {
								// must have ready state
								loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail, progress, true, true));
							}
						} else {
							System.out.println("===else if==2");
							// Otherwise the queue shows a single department, using the spinner's
							// selected name and position together with the filter list.
							loadQueueDisplay(queueDisplay.getQueueFormatBySingleDEPARTMENT(lGroupOrderDetail,
									spinnerDepartment.getSelectedItem().toString(), progress, spinnerDepartment.getSelectedItemPosition(), lDepartmentfilter));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DishManager.eventError(TAG, "queue has encountered " + ex.getClass().getSimpleName() + ": "
					+ ex.getMessage());
		}
	}

	/**
	 * Variant of queue in which a non-empty department filter renders through getQueueFormat with
	 * the whole filter list; it only replaces a null list on the progress-0 path.
	 */
	public void queueOLD(List<GroupOrderDetail> lGroupOrderDetail, int progress) {
		try {
			if (queueDisplay != null) {
				queueDisplay.queue(lGroupOrderDetail, progress);
				if (queueDepartmentFilter != null) {
					List<Name> lDepartmentfilter = queueDepartmentFilter;

					if (progress <= 0) {
						// Show all
						if (lGroupOrderDetail == null)
							lGroupOrderDetail = new ArrayList<GroupOrderDetail>();
						if (secondDisplay) {
							// not ready state
							loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail,
									progress, false, true));
						} else {
							// must have ready state
							loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail,
									progress, true, true));
						}
					} else {
						if (lDepartmentfilter.size() > 0) {
							loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail,
									this.queueDepartmentFilter));
						} else {
							if (secondDisplay) {
								// not ready state
								loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail,
										progress, false, true));
							} else {
								// must have ready state
								loadQueueDisplay(queueDisplay.getQueueFormat(lGroupOrderDetail,
										progress, true, true));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			DishManager.eventError(TAG, "queue has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
		}
	}

	/**
	 * Shows queue HTML. A second display gets it through the manager, and the method returns
	 * false. The local view loads it only while the queue layout is visible, merged into the
	 * template, plays a sound and returns true.
	 */
	public boolean loadQueueDisplay(String content) {
		if (this.secondDisplay) {
			// Send to custom customer display!
			this.manager.sendQueueDisplay(content);
		} else {
			if (this.queueDisplayLayout != null
					&& this.queueDisplayLayout.getVisibility() == View.VISIBLE) {
				// Content identical to the last load, judged by its hash, is skipped; a null
				// content hashes as 0 and is never skipped.
				int hash = 0;
				if (content != null)
					hash = content.hashCode();
				if (cacheQueue != null && content != null
						&& cacheQueue.intValue() == hash) {
					Log.d(TAG, "Same as last queue message - skip: " + content);
					return true;
				}
				cacheQueue = new Integer(hash);

				if (PrefManager.isDebug())
					Log.d(TAG, content);
				// The template is loaded once and kept: a terminal preference "queue#D" reads D +
				// "/queue/index.html". Every "storage" in it is rewritten to a file path under D
				// so local assets resolve. Any other preference leaves the template empty.
				if (content_queue == null) {
					content_queue = "";
					/*HTML template for the queue display*/
					String qd = PrefManager
							.getCustomerDisplayTerminal(this);
					if (qd.startsWith("queue")) {

						String r = "";
						// Only the text after the first '#' is used; without a '#', r stays empty
						// and no file is read.
						String[] x = qd.split("#");
						if (x.length > 1) {
							r = x[1];
						}
						if (!TextUtils.isEmpty(r)) {
							content_queue = CustomerDisplaySunmiT2.readFile(r
									+ "/queue/index.html");
							if (!TextUtils.isEmpty(content_queue)) {
								content_queue = content_queue.replace(
										"storage", "file://" + r + "/queue/storage");
							} else {
								content_queue = "";
							}
						}
					}
				}
				if (!TextUtils.isEmpty(content_queue)) {
					// The template part from "<!--start-->" through "<!--end-->" is replaced by
					// the new content wrapped in the same markers, so the same template can be
					// filled again on the next update.
					int index = content_queue.indexOf("<!--start-->");
					if (index >= 0) {
						int end = content_queue.indexOf("<!--end-->", index);
						if (end >= 0) {
							content = content_queue.replace(content_queue
									.substring(index, end + "<!--end-->".length()), "<!--start-->"
									+ content + "<!--end-->");
						}
					}
				}
				// A null base URL is passed; file access was enabled in onClickSwitchDisplay when
				// a font size was configured.
				queueDisplayView.loadDataWithBaseURL(null, content,
						"text/html", "UTF-8", null);
				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);
					r.play();
					Log.d(TAG, "RingtoneManager Notification");
				} catch (Exception nulPtr) {
					Log.d(TAG, "RingtoneManager Notification:" + nulPtr.getMessage(), nulPtr);
				}
				return true;
			}
		}
		// Also reached when the local queue layout is hidden, so nothing was loaded.
		return false;
	}

}
