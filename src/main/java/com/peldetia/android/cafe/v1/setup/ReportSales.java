/*
 * Shows the sales report screen. It builds an HTML sales or shift report for a time window and
 * renders it in a WebView. From there the user can page back through days or shifts, filter
 * sections, pick devices, print, email or copy a link, and close or reopen shifts and daily
 * reports. Every refresh goes through UpdateAsyncTask: its background step picks a window from
 * daysAgo, viewReportType and the shift settings, asks ReportLocal for the summary and splices it
 * into the HTML template, and its UI step calls load() to set button states and display the
 * result. The built report lives in the report field and as the WebView tag, which the email,
 * print and copy paths read later, so they act on whatever was last loaded. Device-scoped reports
 * are remembered in curReportDeviceId and curReportDeviceName and reused by later refreshes that
 * pass no parameters.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskBackupCloud;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSendEmail;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.EmailUtils;
import com.peldetia.android.cafe.helper.IntentUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.VerificationLinkBuilder;
import com.peldetia.android.cafe.helper.VerifiedSuccessBuilder;
import com.peldetia.android.cafe.helper.VerifyEmailBuilder;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;
import com.peldetia.android.cafe.payment.NetsTerminal.data.NetsLogon;
import com.peldetia.android.cafe.payment.NetsTerminal.data.NetsSettlement;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.adapter.ReportCustomizationAdapter;
import com.peldetia.android.cafe.v3.setup.SetupOnlineLoginV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.Localbackup.TransactionBackUpDailyReport;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.ShiftManager;
import com.welnetia.sdk.util.ReportLanguage;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportSales extends SetupActivityAbstract implements PermissionsDispatcher.IPermissionChecker {
	/**
	 * Tag used for event logging and analytics by this screen.
	 */
	static String TAG = "ReportSales";

	/**
	 * Returned by isAdmin and required by the payment terminal menu; it starts true and nothing
	 * here changes it.
	 */
	public boolean admin = true;

	private DishManager manager = null;
	private ReportLocal reportManager = null;

	/**
	 * HTML of the last built report, or null until the first refresh finishes, in which case
	 * load() shows the empty-report message. The same builder is stored as the WebView tag.
	 */
	StringBuilder report = null;
	/**
	 * Window labels formatted by HTMLWriter; they are handed to the email sender together with the
	 * report.
	 */
	String dailyReportDateRangeDisplay;
	String dailyReportStartTimestamp;
	String dailyReportEndTimestamp;
	/**
	 * Used in the saved file name: the start date with spaces turned into underscores, or the
	 * shift index for shift reports.
	 */
	String reportName;
	/**
	 * Email subject built alongside the report window.
	 */
	String reportSub;
	/**
	 * Device filter of the current report. Only the device-scoped build sets it, the full build
	 * clears it, and refreshes started without parameters reuse it.
	 */
	String curReportDeviceId;
	String curReportDeviceName;
	/**
	 * How far back the view is: days in daily mode, shifts in shift mode, with 0 meaning the
	 * current day or shift. The stepping paths wrap it back to 0 at 7.
	 */
	int daysAgo = 0;

	/**
	 * Read from preferences in onCreate; a client without a cloud shift manager has it turned off
	 * there.
	 */
	boolean shiftReport = false;
	boolean settlementReport = true;
	ShiftManager shiftManager = null;
	/**
	 * False when the plan hides reports or the logged-in user lacks report access; most actions
	 * then show an error dialog instead.
	 */
	boolean showReport = true;
	/**
	 * Recomputed on every refresh; true when the daily sales report plan flag is not 1. An expired
	 * report skips inventory and is emailed in the other mode.
	 */
	boolean hasExpired = false;

	Button buttonReopenReport = null;
	Button buttonCloseReport = null;
	Button buttonReopenShift = null;
	Button buttonCloseShift = null;

	String template;
	WebView textReport;
	TransactionBackUpDailyReport transactionBackUpDailyReport;

	/**
	 * 0 follows the shift preference, 1 forces shift windows, 2 forces daily windows.
	 * tempReportType holds the value that onPostExecute restores after each refresh.
	 */
	int viewReportType = 0;
	int tempReportType = 0;
	/**
	 * Date last picked or loaded from the calendar. It is preselected on the next calendar open
	 * and cleared when the view wraps back to today.
	 */
	Date selectedReportDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView so the layout inflates with it.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_report_sales_v2);

		TutorialCheckListHelper.setCheckSalesReport(this, true);
		// Advances the setup wizard from step 44 to 45 when the user reaches this screen at that
		// step.
		if (PrefManager.getSetupStep(this) == Setup.ID_START_REPORT_TUTORIAL)
			PrefManager.setSetupSteps(this, Setup.ID_FINISH_REPORT_TUTORIAL);

		manager = DishManager.getInstance();
		// Without a DishManager instance no views or managers are set up and no report loads;
		// onResume then finishes the activity.
		if (manager != null) {
			manager.resumeCustomerDisplay(this);

			transactionBackUpDailyReport = new TransactionBackUpDailyReport(getApplicationContext(), manager);

			shiftReport = PrefManager.getReportShift(this);
			settlementReport = PrefManager.getReportAutoSettlement(this);

			buttonCloseShift = (Button) findViewById(R.id.buttonCloseShift);
			buttonReopenShift = (Button) findViewById(R.id.buttonReopenShift);
			buttonCloseReport = (Button) findViewById(R.id.buttonReportClose);
			buttonReopenReport = (Button) findViewById(R.id.buttonReportReopen);
			// Shift mode needs a logged-in cloud user with a shift manager. A client lacking one
			// falls back to daily reports. A controller keeps the flag with a null shiftManager,
			// and the default window test then picks daily windows.
			if (shiftReport && manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null && manager.getCloudManager().getShiftManager() != null) {
				shiftManager = manager.getCloudManager().getShiftManager();
			} else if (shiftReport && PrefManager.isClient()) {
				shiftReport = false;
			}

			template = ReportLanguage.getTemplateHtml(this, "sampleV11.html");

			reportManager = new ReportLocal(manager);

			textReport = (WebView) findViewById(R.id.webViewReport);

			if (textReport != null && textReport.getSettings() != null) {
				textReport.getSettings().setBuiltInZoomControls(true);
				textReport.getSettings().setSupportZoom(true);

				// JavaScript is enabled in the WebView only when ReportLocal accepts the template.
				if (reportManager.setTemplate(this, template))
					textReport.getSettings().setJavaScriptEnabled(true);
				else
					textReport.getSettings().setJavaScriptEnabled(false);
			}

			// Both the plan and the logged-in user's permission must allow reports.
			showReport = MyPlan.getShowReport(this);
			if (showReport) {
				if (manager.getLogin() != null && !manager.getLogin().canAccessReport()) {
					showReport = false;
				}
			}

			// An empty first parameter means no device filter, so the first load is the full
			// report for the current window.
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
		}
	}

	/**
	 * Reads a whole asset file into a string with the default charset, then runs it through
	 * ReportLanguage translation. Any read failure leaves an empty string, which is still passed
	 * to translation.
	 */
	private String getTemplateHtml(String templateFilename) {
		String htmlReport = "";
		try {
			InputStream is = manager.getContext().getAssets().open(templateFilename);

			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			htmlReport = new String(buffer);
		} catch (Exception ex) {
		}

		htmlReport = ReportLanguage.getTranslatedHTML(htmlReport, getApplicationContext());

		return htmlReport;
	}

	/**
	 * Runs on the UI thread after a refresh. With a report and permission it sets the shift and
	 * settlement buttons and renders the HTML; otherwise it shows the matching permission, error
	 * or empty message.
	 */
	private void load() {
		if (report != null) {
			if (showReport) {
				if (shiftReport && shiftManager != null) {
					buttonReopenShift.setVisibility(View.VISIBLE);
					buttonCloseShift.setVisibility(View.VISIBLE);

					// Only the live shift (daysAgo 0) can be closed. Only the shift just before it
					// (daysAgo 1) can be reopened, and only when the shift manager allows it.
					if (daysAgo == 0) {
						buttonCloseShift.setEnabled(true);
						buttonReopenShift.setEnabled(false);
					} else if (daysAgo == 1 && shiftManager.canReopen()) {
						buttonCloseShift.setEnabled(false);
						buttonReopenShift.setEnabled(true);
					} else {
						buttonCloseShift.setEnabled(false);
						buttonReopenShift.setEnabled(false);
					}
				} else {
					buttonReopenShift.setVisibility(View.GONE);
					buttonCloseShift.setVisibility(View.GONE);
				}

				// This block runs after the shift buttons so that a locked daily report hides them
				// again. The reopen button then shows the lock time read from preferences.
				if (settlementReport && !PrefManager.isClient()) {
					if (PrefManager.isReportLock(getApplicationContext())) {
						buttonReopenShift.setVisibility(View.GONE);
						buttonCloseShift.setVisibility(View.GONE);
						buttonReopenReport.setVisibility(View.VISIBLE);
						buttonCloseReport.setVisibility(View.GONE);
						buttonReopenReport.setText(getString(R.string.button_report_reopen, HTMLWriter.getDateTimeFormatter().format(new Date(PrefManager.getReportLock(this)))));
					} else {
						buttonReopenReport.setVisibility(View.GONE);
						buttonCloseReport.setVisibility(View.VISIBLE);
					}
				} else {
					buttonReopenReport.setVisibility(View.GONE);
					buttonCloseReport.setVisibility(View.GONE);
				}

				// A null base URL with inline data renders the HTML string directly.
				textReport.loadDataWithBaseURL(null, report.toString(), "text/html", "UTF-8", null);
			} else {
				if (manager.getLogin() != null && !manager.getLogin().canAccessReport()) {
					textReport.loadDataWithBaseURL(null, getString(R.string.msg_error_report_permission), "text/html", "UTF-8", null);
				} else {
					if (shiftReport) {
						textReport.loadDataWithBaseURL(null, getString(R.string.msg_error_shift_report_permission), "text/html", "UTF-8", null);
					} else {
						textReport.loadDataWithBaseURL(null, getString(R.string.msg_error_report), "text/html", "UTF-8", null);
					}
				}
			}
		} else {
			// no report
			textReport.loadDataWithBaseURL(null, getString(R.string.msg_report_empty), "text/html", "UTF-8", null);
		}
	}

	/**
	 * Controllers build the full report through the static getReport. Every field is copied into a
	 * ReportHolder and back because that method works only on the holder. Clients always build a
	 * device report for their own device.
	 */
	private void loadBackground() {
		if (!PrefManager.isClient()) {
			ReportHolder rh = new ReportHolder();
			rh.viewReportType = viewReportType;
			rh.shiftReport = shiftReport;
			rh.report = report;
			rh.hasExpired = hasExpired;
			rh.template = template;
			rh.curReportDeviceId = curReportDeviceId;
			rh.curReportDeviceName = curReportDeviceName;
			rh.dailyReportDateRangeDisplay = dailyReportDateRangeDisplay;
			rh.dailyReportStartTimestamp = dailyReportStartTimestamp;
			rh.dailyReportEndTimestamp = dailyReportEndTimestamp;
			rh.reportName = reportName;
			rh.reportSub = reportSub;
			rh.setTextReportTag(textReport.getTag());

			// The result may be null when no older shift exists; the holder then carries the error
			// text as the report.
			ReportLocal narrowed = getReport(this, reportManager, shiftManager, rh, daysAgo);
			if (narrowed != null)
				reportManager = narrowed;

			viewReportType = rh.viewReportType;
			shiftReport = rh.shiftReport;
			report = rh.report;
			hasExpired = rh.hasExpired;
			template = rh.template;
			curReportDeviceId = rh.curReportDeviceId;
			curReportDeviceName = rh.curReportDeviceName;
			dailyReportDateRangeDisplay = rh.dailyReportDateRangeDisplay;
			dailyReportStartTimestamp = rh.dailyReportStartTimestamp;
			dailyReportEndTimestamp = rh.dailyReportEndTimestamp;
			reportName = rh.reportName;
			reportSub = rh.reportSub;
			// Keeps the WebView tag pointing at the same builder as report, so email and copy see
			// this build.
			textReport.setTag(rh.getTextReportTag());
		} else {
			loadBackground(PrefManager.getDevice(), PrefManager.getDeviceName(this));
		}
	}

	/**
	 * Device-scoped build at the current offset.
	 */
	private void loadBackground(String deviceId, String deviceName) {
		getReport(daysAgo, deviceId, deviceName);
	}

	/**
	 * Closing a shift needs shift plan value 1. When offline, the user can still proceed after a
	 * warning. Either way the close runs in CloseShiftAsyncTask.
	 */
	public void onClickCloseShift(View v) {
		int plan = MyPlan.getPlanShiftReport(this);
		if (plan == 1) {
			boolean isOnline = NetworkUtils.isOnline(this);
			if (isOnline) {
				TaskHelper.execute(getActivity(), new CloseShiftAsyncTask(), 0);
				AnalyticsManager.trackEvent("Paid Features", "Close Shift Report Click", "Shift Report - Active");
			} else {
				showNoInternetDialogForCloseShift();
			}
		} else {
			AlertUtils.showPlanFeatureNotAvailableDialog(this, getString(R.string.text_plan_shift_report));
			AnalyticsManager.trackEvent("Paid Features", "Close Shift Report Click", "Shift Report - Expired");
		}

		trackingEvent("Close Shift Report");
	}

	/**
	 * Setting the lock time to 0 unlocks the daily report; the rebuild then makes load() show the
	 * close button again.
	 */
	public void onClickReportReopen(View v) {
		PrefManager.setReportLock(this, 0);
		DishManager.eventInfo(TAG, "Report has been reopened by " + DishManager.getUsername());
		TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
	}

	/**
	 * Locks the daily report only after a successful cloud backup. It asks for confirmation and
	 * checks the network, where retry reopens this dialog. Then it backs up, and on success stores
	 * the current time as the lock and refreshes. A failed backup leaves the report unlocked.
	 */
	public void onClickReportClose(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.dialog_title_close_report);
		// The message is filled with the opening hour and minute and the hour after the opening
		// hour.
		dialog.setMessage(getString(R.string.dialog_msg_close_report, PrefManager.getOpeningHour(this), PrefManager.getOpeningMin(this),
				(PrefManager.getOpeningHour(this) + 1), PrefManager.getOpeningMin(this)));
		dialog.setPositiveButton(R.string.button_report_close_short, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!NetworkUtils.isOnline(ReportSales.this)) {
					AlertUtils.showNoNetworkDialog(ReportSales.this, new NoNetworkBuilder.AbsClickListener() {
						@Override public void onRetryClick(DialogInterface dialog, int which) {
							onClickReportClose(null);
						}

						@Override public void onCancelClick(DialogInterface dialog, int which) {
						}
					}, true, getString(android.R.string.cancel));
					return;
				}

				dialog.dismiss();
				TaskHelper.execute(getActivity(), new AsyncTaskBackupCloud(ReportSales.this, manager.getCloudManager(), new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						PrefManager.setReportLock(ReportSales.this, System.currentTimeMillis());
						DishManager.eventInfo(TAG, "Report has been lo" + "cked by " + DishManager.getUsername());
						TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
					}

					@Override
					public void notifyFailure() {
					}
				}), 0);
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Sends the label under a category built from the plan code, with a different prefix when the
	 * plan has expired.
	 */
	private void trackingEvent(String label) {
		if (MyPlan.isPlanExpired(this, 0)) {
			AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(this)), "2Action", label);
		} else {
			AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(this)), "2Action", label);
		}
	}

	/**
	 * On success the view returns to the live shift (daysAgo 0) and reloads; on failure only a
	 * toast is shown.
	 */
	public void onClickReopenShift(View v) {
		boolean bReopened = shiftManager.reopenShift();
		if (bReopened) {
			daysAgo = 0;
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
		} else {
			showToast(getString(R.string.error_reopen_shift));
		}
	}

	/**
	 * Builds the full report into rh for the window chosen by viewReportType, shiftReport and
	 * daysAgo. Returns the ReportLocal narrowed to that window, or null when the requested older
	 * shift does not exist. Context is used only for strings and preferences, so no activity
	 * fields are touched.
	 */
	public static ReportLocal getReport(Context context, ReportLocal reportManager, ShiftManager shiftManager, ReportHolder rh, int daysAgo) {
		Calendar from = Calendar.getInstance();
		Calendar until = Calendar.getInstance();

		long now = System.currentTimeMillis();
		long shiftIdx = -1;

		// Shift windows need a shift manager and apply when forced (type 1), or by default when
		// shift reports are on and the daily report is unlocked.
		if ((rh.viewReportType == 1 || (rh.viewReportType == 0 && rh.shiftReport &&
				!PrefManager.isReportLock(context))) && shiftManager != null) {
			// The shift index counts back from the current one. Example: with current index 12 and
			// daysAgo 2, the report is shift 10, running from the start of the shift two back to
			// the start of the shift one back.
			shiftIdx = shiftManager.getShiftIndex() - daysAgo;
			if (daysAgo == 0) {
				// get current shift
				until.setTimeInMillis(now);
				from.setTimeInMillis(shiftManager.getShiftStartTime(0));
			} else {
				long startTime = shiftManager.getShiftStartTime(daysAgo);
				// A non-positive start time means no such shift is stored. The error text becomes
				// the report and the method returns null.
				if (startTime <= 0) {
					rh.report = new StringBuilder();
					rh.report.append(context.getString(R.string.error_no_more_shift_data));
					rh.setTextReportTag(rh.report);
					rh.curReportDeviceId = null;
					rh.curReportDeviceName = null;
					return null;
				}

				until.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo - 1));
				from.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo));
			}
		} else {
			// Past business day: go back daysAgo days, one more if that moment is before opening
			// time, then snap to opening time. Example with opening at 06:00, at 03:00 and daysAgo
			// 1: yesterday 03:00 is before 06:00, so from is the day before yesterday at 06:00 and
			// until is yesterday at 06:00.
			if (daysAgo > 0) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_WEEK, -daysAgo);
				from = Calendar.getInstance();
				from.setTimeInMillis(cal.getTimeInMillis());

				int hour = PrefManager.getOpeningHour(context);
				int min = PrefManager.getOpeningMin(context);

				if (from.get(Calendar.HOUR_OF_DAY) < hour) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				} else if (from.get(Calendar.HOUR_OF_DAY) == hour) {
					if (from.get(Calendar.MINUTE) < min)
						from.add(Calendar.DAY_OF_WEEK, -1);
				}

				from.set(Calendar.MINUTE, min);
				from.set(Calendar.HOUR_OF_DAY, hour);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				until = Calendar.getInstance();
				until.setTime(from.getTime());
				until.add(Calendar.DAY_OF_WEEK, 1);
				// The minus and plus one minute cancel, so until stays exactly one day after from.
				until.add(Calendar.MINUTE, -1);
				until.add(Calendar.MINUTE, 1);

			} else {
				// Current business day: until is now rounded one minute forward, and from is today
				// at opening time, moved back a day if it is not before until. Example with
				// opening at 06:00, at 02:30: until is 02:31, and 06:00 today is later, so from
				// becomes yesterday at 06:00.
				int hourNow = PrefManager.getOpeningHour(context);
				int minNow = PrefManager.getOpeningMin(context);

				until.setTimeInMillis(now);
				int minfornow = until.get(Calendar.MINUTE);
				minfornow = minfornow + 1;
				// Calendar is lenient, so minute 60 rolls into the next hour; 14:59 becomes 15:00.
				if (minfornow <= 60) {
					until.set(Calendar.MINUTE, minfornow);
				} else {
					until.add(Calendar.HOUR_OF_DAY, 1);
					until.set(Calendar.MINUTE, 0);
				}

				from.setTimeInMillis(now);
				from.set(Calendar.HOUR_OF_DAY, hourNow);
				from.set(Calendar.MINUTE, minNow);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				if (from.getTimeInMillis() >= until.getTimeInMillis()) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				}

			}
		}

		// The window bounds are captured before until is clipped to now below.
		long fromInMillis = from.getTimeInMillis();
		long untilInMillis = until.getTimeInMillis();

		Calendar until2 = Calendar.getInstance();

		// A window reaching past now is cut to now for the query. until2 is the end shown in
		// labels: now in that case, otherwise one minute before the window end.
		if (untilInMillis > now) {
			until.setTimeInMillis(now);
			until2.setTimeInMillis(now);
		} else {
			until2.setTimeInMillis(untilInMillis);
			until2.add(Calendar.MINUTE, -1);
		}

		// The returned manager is scoped to this window and shift index, where -1 means a daily
		// window.
		reportManager = reportManager.getManager(until, from, shiftIdx);

		rh.dailyReportDateRangeDisplay = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + " to " + HTMLWriter.getDateTimeFormatter().format(until2.getTime());
		rh.dailyReportStartTimestamp = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis));
		rh.dailyReportEndTimestamp = HTMLWriter.getDateTimeFormatter().format(until2.getTime());

		// Daily reports are named by start date with spaces turned into underscores; shift reports
		// are named by their shift index.
		if (shiftIdx < 0) {
			String reportDate = HTMLWriter.getDateFormatter().format(new Date(fromInMillis));
			String reportDetialDate = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + " to " + HTMLWriter.getDateTimeFormatter().format(until2.getTime());

			rh.reportName = reportDate.replaceAll(" ", "_");

			String subject = null;
			// With subject null, the built-in format is used: summary label, start date, then the
			// full range in parentheses.
			if (TextUtils.isEmpty(subject)) {
				rh.reportSub = "[TillPoint] Summary Report" + " - " + reportDate + "(" + reportDetialDate + ")";
			} else {
				rh.reportSub = subject.replaceAll("%reportdate%", reportDate);
			}
		} else {
			rh.reportName = Long.toString(shiftIdx);
			String subject = null;
			if (TextUtils.isEmpty(subject)) {
				rh.reportSub = "[TillPoint] Shift Report #" + shiftIdx + " - " + HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + "to " +
						HTMLWriter.getDateTimeFormatter().format(until2.getTime());
			} else {
				rh.reportSub = subject.replaceAll("%index%", String.valueOf(shiftIdx));
			}
		}

		// Splices generated HTML into the template between marker comments. Each cut runs from the
		// start marker up to but excluding the end marker, so the start marker is replaced and the
		// end marker stays. A missing marker makes indexOf return -1, substring throws, and the
		// catch falls back to the bare summary.
		if (!TextUtils.isEmpty(rh.template)) {
			try {
				String temp = new String(rh.template);
				if (reportManager != null) {
					String startTxt = "<!--start-sales-summary-report-->";
					String endTxt = "<!--end-sales-summary-report-->";
					int indexA = temp.indexOf(startTxt);
					int indexB = temp.indexOf(endTxt);
					String oldTxt = temp.substring(indexA, indexB);

					StringBuilder newTxt = reportManager.getSalesSummary(false, rh.hasExpired);

					temp = temp.replace(oldTxt, newTxt);

					rh.report = new StringBuilder(temp);
				}

				// The inventory section is filled only for an active plan with the inventory
				// filter on; otherwise it is emptied.
				if (!rh.hasExpired && PrefManager.getReportSetting(context, "inventory")) {
					String startTxt = "<!--start-inventory-summary-report-->";
					String endTxt = "<!--end-inventory-summary-report-->";

					int indexA = temp.indexOf(startTxt);
					int indexB = temp.indexOf(endTxt);
					String oldTxt = temp.substring(indexA, indexB);

					String newTxt = reportManager.getInventorySummary();

					temp = temp.replace(oldTxt, newTxt);

					rh.report = new StringBuilder(temp);
				} else {
					String startTxt = "<!--start-inventory-summary-report-->";
					String endTxt = "<!--end-inventory-summary-report-->";

					int indexA = temp.indexOf(startTxt);
					int indexB = temp.indexOf(endTxt);
					String oldTxt = temp.substring(indexA, indexB);

					String newTxt = "";

					temp = temp.replace(oldTxt, newTxt);

					rh.report = new StringBuilder(temp);
				}

				rh.setTextReportTag(rh.report);
				rh.curReportDeviceId = null;
				rh.curReportDeviceName = null;
			} catch (Exception e) {
				// Fallback without the template: the plain sales summary, with inventory appended
				// under the same condition as above.
				if (reportManager != null)
					rh.report = reportManager.getSalesSummary(false, rh.hasExpired);

				if (!rh.hasExpired && PrefManager.getReportSetting(context, "inventory")) {
					rh.report.append(reportManager.getInventorySummary());
				}

				rh.setTextReportTag(rh.report);
				rh.curReportDeviceId = null;
				rh.curReportDeviceName = null;
			}
		} else {
			if (reportManager != null)
				rh.report = reportManager.getSalesSummary(false, rh.hasExpired);

			if (!rh.hasExpired && PrefManager.getReportSetting(context, "inventory")) {
				rh.report.append(reportManager.getInventorySummary());
			}

			rh.setTextReportTag(rh.report);
			rh.curReportDeviceId = null;
			rh.curReportDeviceName = null;
		}

		return reportManager;
	}

	/**
	 * Builds a device-scoped report into the activity fields. Unlike the static builder, it picks
	 * shift windows only from shiftReport and the shift manager. It also empties every template
	 * section except the sales summary, so device reports show totals only.
	 */
	private void getReport(int daysAgo, String deviceId, String deviceName) {
		Calendar from = Calendar.getInstance();
		Calendar until = Calendar.getInstance();

		long now = System.currentTimeMillis();
		long shiftIdx = -1;

		if (shiftReport && shiftManager != null) {
			shiftIdx = shiftManager.getShiftIndex() - daysAgo;
			if (daysAgo == 0) {
				// get current shift
				until.setTimeInMillis(now);
				from.setTimeInMillis(shiftManager.getShiftStartTime(0));
			} else {
				long startTime = shiftManager.getShiftStartTime(daysAgo);
				if (startTime <= 0) {
					report = new StringBuilder();
					report.append(getString(R.string.error_no_more_shift_data));
					textReport.setTag(report);
					// Even on the no-shift error, the device filter is kept so the next plain
					// refresh stays on the same devices.
					curReportDeviceId = deviceId;
					curReportDeviceName = deviceName;
					return;
				}

				until.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo - 1));
				from.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo));
			}
		} else {
			if (daysAgo > 0) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_WEEK, -daysAgo);
				from = Calendar.getInstance();
				from.setTimeInMillis(cal.getTimeInMillis());

				int hour = PrefManager.getOpeningHour(this);
				int min = PrefManager.getOpeningMin(this);

				if (from.get(Calendar.HOUR_OF_DAY) < hour) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				} else if (from.get(Calendar.HOUR_OF_DAY) == hour) {
					if (from.get(Calendar.MINUTE) < min)
						from.add(Calendar.DAY_OF_WEEK, -1);
				}

				from.set(Calendar.MINUTE, min);
				from.set(Calendar.HOUR_OF_DAY, hour);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				until = Calendar.getInstance();
				until.setTime(from.getTime());
				until.add(Calendar.DAY_OF_WEEK, 1);
				until.add(Calendar.MINUTE, -1);
				until.add(Calendar.MINUTE, 1);

			} else {
				int hourNow = PrefManager.getOpeningHour(this);
				int minNow = PrefManager.getOpeningMin(this);

				until.setTimeInMillis(now);
				int minfornow = until.get(Calendar.MINUTE);
				minfornow = minfornow + 1;
				if (minfornow <= 60) {
					until.set(Calendar.MINUTE, minfornow);
				} else {
					until.add(Calendar.HOUR_OF_DAY, 1);
					until.set(Calendar.MINUTE, 0);
				}

				from.setTimeInMillis(now);
				from.set(Calendar.HOUR_OF_DAY, hourNow);
				from.set(Calendar.MINUTE, minNow);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				if (from.getTimeInMillis() >= until.getTimeInMillis()) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				}

			}
		}

		long fromInMillis = from.getTimeInMillis();
		long untilInMillis = until.getTimeInMillis();

		Calendar until2 = Calendar.getInstance();
		// Here until2 is always the window end minus one minute, and is used only for labels.
		until2.setTimeInMillis(untilInMillis);
		until2.add(Calendar.MINUTE, -1);

		reportManager = reportManager.getManager(until, from, shiftIdx);

		dailyReportDateRangeDisplay = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + " to " + HTMLWriter.getDateTimeFormatter().format(until2.getTime());
		dailyReportStartTimestamp = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis));
		dailyReportEndTimestamp = HTMLWriter.getDateTimeFormatter().format(until2.getTime());

		if (shiftIdx < 0) {
			String reportDate = HTMLWriter.getDateFormatter().format(new Date(fromInMillis));
			String reportDetialDate = HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + " to " + HTMLWriter.getDateTimeFormatter().format(until2.getTime());

			reportName = reportDate.replaceAll(" ", "_");

			String subject = null;
			if (TextUtils.isEmpty(subject)) {
				reportSub = "[TillPoint] Summary Report" + " - " + reportDate + "(" + reportDetialDate + ")";
			} else {
				reportSub = subject.replaceAll("%reportdate%", reportDate);
			}
		} else {
			reportName = Long.toString(shiftIdx);
			String subject = null;
			if (TextUtils.isEmpty(subject)) {
				reportSub = "[TillPoint] Shift Report #" + shiftIdx + " - " + HTMLWriter.getDateTimeFormatter().format(new Date(fromInMillis)) + "to " +
						HTMLWriter.getDateTimeFormatter().format(until2.getTime());
			} else {
				reportSub = subject.replaceAll("%index%", String.valueOf(shiftIdx));
			}
		}

		if (!TextUtils.isEmpty(template)) {
			try {
				String temp = new String(template);
				if (reportManager != null) {
					String startTxt = "<!--start-sales-summary-report-->";
					String endTxt = "<!--end-sales-summary-report-->";
					int indexA = temp.indexOf(startTxt);
					int indexB = temp.indexOf(endTxt);
					String oldTxt = temp.substring(indexA, indexB);

					// An empty deviceId gives the all-device summary. Otherwise the summary is
					// narrowed to deviceId, which may be a semicolon-joined list from
					// askClientDialog.
					StringBuilder newTxt = TextUtils.isEmpty(deviceId) ? reportManager.getSalesSummary(false, hasExpired) : reportManager.getSalesSummary(deviceId, false, hasExpired, deviceName);

					temp = temp.replace(oldTxt, newTxt);
				}

				// Each block from here removes one detailed section with the same marker cut, and
				// all of them run for every device report.
				String startTxt = "<!--start-inventory-summary-report-->";
				String endTxt = "<!--end-inventory-summary-report-->";

				int indexA = temp.indexOf(startTxt);
				int indexB = temp.indexOf(endTxt);
				String oldTxt = temp.substring(indexA, indexB);

				String newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-pending-items-table-->";
				endTxt = "<!--end-pending-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);
				startTxt = "<!--start-pending-cancel-orders-title-->";
				endTxt = "<!--end-pending-cancel-orders-title-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-discount-items-table-->";
				endTxt = "<!--end-discount-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-eber-discount-items-table-->";
				endTxt = "<!--end-eber-discount-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-complimentary-items-table-->";
				endTxt = "<!--end-complimentary-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-cancel-items-table-->";
				endTxt = "<!--end-cancel-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-sales-items-table-->";
				endTxt = "<!--end-sales-items-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				startTxt = "<!--start-declaration-table-->";
				endTxt = "<!--end-declaration-table-->";

				indexA = temp.indexOf(startTxt);
				indexB = temp.indexOf(endTxt);
				oldTxt = temp.substring(indexA, indexB);

				newTxt = "";

				temp = temp.replace(oldTxt, newTxt);

				report = new StringBuilder(temp);

				textReport.setTag(report);
				// Remembering the devices lets later plain refreshes rebuild the same device
				// report.
				curReportDeviceId = deviceId;
				curReportDeviceName = deviceName;
			} catch (Exception e) {
				// On a template failure the full summary is shown and the device filter is
				// dropped.
				if (reportManager != null)
					report = reportManager.getSalesSummary(false, hasExpired);

				textReport.setTag(report);
				curReportDeviceId = null;
				curReportDeviceName = null;
			}
		} else {
			if (reportManager != null)
				report = reportManager.getSalesSummary(false, hasExpired);

			textReport.setTag(report);
			curReportDeviceId = null;
			curReportDeviceName = null;
		}
	}

	/**
	 * Prints one report type as printer text, after checking report access. The text comes from
	 * reportManager as narrowed by the last load, at the column width of printerSetting. A missing
	 * older shift aborts with a toast before anything is printed.
	 */
	private void onClickPrint(final PrinterSetting printerSetting, final String printerName, final int reportType, String deviceId, final String deviceName) {
		if (!showReport) {
			AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
			return;
		}

		Calendar from = Calendar.getInstance();
		Calendar until = Calendar.getInstance();
		if ((viewReportType == 1 || (viewReportType == 0 && shiftReport && !PrefManager.isReportLock(this)))
				&& shiftManager != null) {
			long shiftIdx = shiftManager.getShiftIndex() - daysAgo;
			if (daysAgo == 0) {
				// get current shift
				until.setTimeInMillis(System.currentTimeMillis());
				from.setTimeInMillis(shiftManager.getShiftStartTime(0));
			} else {
				long startTime = shiftManager.getShiftStartTime(daysAgo);
				if (startTime <= 0) {
					showToast(getString(R.string.error_no_more_shift_data));
					return;
				}

				until.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo - 1));
				from.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo));
			}
		} else {
			if (daysAgo > 0) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_WEEK, -daysAgo);
				Calendar from2 = Calendar.getInstance();
				from2.setTimeInMillis(cal.getTimeInMillis());

				int hour = PrefManager.getOpeningHour(this);
				int min = PrefManager.getOpeningMin(this);

				if (from2.get(Calendar.HOUR_OF_DAY) < hour) {
					from2.add(Calendar.DAY_OF_WEEK, -1);
				} else if (from2.get(Calendar.HOUR_OF_DAY) == hour) {
					if (from2.get(Calendar.MINUTE) < min)
						from2.add(Calendar.DAY_OF_WEEK, -1);
				}

				from2.set(Calendar.MINUTE, min);
				from2.set(Calendar.HOUR_OF_DAY, hour);

				Calendar until2 = Calendar.getInstance();
				until2.setTime(from2.getTime());
				until2.add(Calendar.DAY_OF_WEEK, 1);
				until2.add(Calendar.MINUTE, -1);
				until2.add(Calendar.MINUTE, 1);

			} else {
				long now = System.currentTimeMillis();
				int hourNow = PrefManager.getOpeningHour(this);
				int minNow = PrefManager.getOpeningMin(this);

				until.setTimeInMillis(now);
				until.add(Calendar.HOUR_OF_DAY, 1);
				until.set(Calendar.MINUTE, minNow);

				from.setTimeInMillis(now);
				from.set(Calendar.HOUR_OF_DAY, hourNow);
				from.set(Calendar.MINUTE, minNow);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				if (until.getTimeInMillis() > now) {
					until.setTimeInMillis(now);
				}

				if (from.getTimeInMillis() >= until.getTimeInMillis()) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				}

			}
		}

		// deviceId and deviceName narrow the text to the chosen devices when they are set.
		StringBuilder toPrint = reportManager.getSalesSummaryText(reportType, printerSetting.getCol(), deviceId, deviceName);
		AsyncTaskPrinter2 printTask = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				showToast(getString(R.string.msg_report_printed_via_printer, printerName));
			}

			@Override
			public void notifyFailure() {
			}
		}, false, toPrint.toString(), printerSetting);
		// autoPrint receives the message to show when this printer has not been set up.
		printTask.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, printerName));
	}

	/**
	 * Entry point for both print menu items. Checks the daily report plan or cloud login, then
	 * offers Customize followed by each report type. The customize list holds the same type names
	 * without that first entry.
	 */
	public void onClickPrint(final PrinterSetting printerSetting, final String printerName) {
		if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this,true,false,getString(R.string.text_plan_daily_sales_report),true)) {
			return;
		}

		if (!showReport) {
			AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
			return;
		}

		final List<String> customizedReportList = new ArrayList<>();
		String[] items = null;

		if (!PrefManager.isClient()) {
			items = new String[getResources().getStringArray(R.array.sales_report_type).length + 1];

			items[0] = (getString(R.string.button_customize));

			for (int i = 0; i < getResources().getStringArray(R.array.sales_report_type).length; i++) {
				items[i + 1] = (getResources().getStringArray(R.array.sales_report_type)[i]);
				customizedReportList.add(getResources().getStringArray(R.array.sales_report_type)[i]);
			}
		} else {
			items = new String[getResources().getStringArray(R.array.sales_report_client_type).length + 1];

			items[0] = (getString(R.string.button_customize));
			for (int i = 0; i < getResources().getStringArray(R.array.sales_report_client_type).length; i++) {
				items[i + 1] = (getResources().getStringArray(R.array.sales_report_client_type)[i]);
				customizedReportList.add(getResources().getStringArray(R.array.sales_report_client_type)[i]);

			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_select_sales_report)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is Customize, so the report type is which - 1. On a controller,
						// item 5 opens the device picker, which later prints type 5 for the chosen
						// devices.
						if(which == 0){
							openReportCustomizeDialog(customizedReportList, printerSetting, printerName,curReportDeviceId, curReportDeviceName);
						}
						else if (which == 5 && !PrefManager.isClient()) {
							askClientDialog(printerSetting, printerName);
						} else {
							onClickPrint(printerSetting, printerName, which - 1, curReportDeviceId, curReportDeviceName);
						}

					}
				});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();



	}

	/**
	 * Shows one row per report type from ReportCustomizationAdapter inside the dialog layout;
	 * Print then needs at least one ticked row.
	 */
	public void openReportCustomizeDialog(final List<String> reportTypes, final PrinterSetting printerSetting
			, final String printerName, final String deviceId, final String deviceName){


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dialog_customized_report);
		final View dialogView = getLayoutInflater().inflate(R.layout.custom_report_receipt_customize_dialog,null,false);
		builder.setView(dialogView);
		final LinearLayout main = (LinearLayout) dialogView.findViewById(R.id.layout_main);
		CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox);
		TextView tvName = (TextView) dialogView.findViewById(R.id.tv_report_name);
		main.setVisibility(View.VISIBLE);
		checkbox.setVisibility(View.GONE);
		tvName.setVisibility(View.GONE);

		// The adapter flag is true only for the receipt printer route, matched by exact name.
		final ReportCustomizationAdapter adapter = new ReportCustomizationAdapter(this,reportTypes, printerName.compareTo("Receipt Printer")==0 ? true : false);
		for(int i = 0; i <adapter.getCount() ; i++){
			main.addView(adapter.getView(i, dialogView, main));
		}

		builder.setNeutralButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		builder.setPositiveButton(getString(R.string.button_print), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// loadMap holds the ticked rows, and an empty map blocks printing with a toast.
				if(adapter.loadMap().size() == 0){
					Toast.makeText(ReportSales.this,"Please select atleast one report to print",Toast.LENGTH_SHORT).show();
					return;
				}
				onClickCustomizedReportPrint(adapter.loadMap(), printerSetting, printerName,deviceId, deviceName);

			}
		});

		builder.create().show();
	}

	/**
	 * Prints several report types in one job. The map values are report type numbers, sorted so
	 * the output follows type order rather than tick order. A separator goes between sections but
	 * not after the last one.
	 */
	private void onClickCustomizedReportPrint( HashMap<String,Object> map,final PrinterSetting printerSetting, final String printerName, String deviceId, String deviceName) {
		if (!showReport) {
			AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
			return;
		}

		Calendar from = Calendar.getInstance();
		Calendar until = Calendar.getInstance();
		if (viewReportType == 1 || (viewReportType == 0 && shiftReport && !PrefManager.isReportLock(this)
				&& shiftManager != null)) {
			long shiftIdx = shiftManager.getShiftIndex() - daysAgo;
			if (daysAgo == 0) {
				// get current shift
				until.setTimeInMillis(System.currentTimeMillis());
				from.setTimeInMillis(shiftManager.getShiftStartTime(0));
			} else {
				long startTime = shiftManager.getShiftStartTime(daysAgo);
				if (startTime <= 0) {
					showToast(getString(R.string.error_no_more_shift_data));
					return;
				}

				until.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo - 1));
				from.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo));
			}
		} else {
			if (daysAgo > 0) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_WEEK, -daysAgo);
				Calendar from2 = Calendar.getInstance();
				from2.setTimeInMillis(cal.getTimeInMillis());

				int hour = PrefManager.getOpeningHour(this);
				int min = PrefManager.getOpeningMin(this);

				if (from2.get(Calendar.HOUR_OF_DAY) < hour) {
					from2.add(Calendar.DAY_OF_WEEK, -1);
				} else if (from2.get(Calendar.HOUR_OF_DAY) == hour) {
					if (from2.get(Calendar.MINUTE) < min)
						from2.add(Calendar.DAY_OF_WEEK, -1);
				}

				from2.set(Calendar.MINUTE, min);
				from2.set(Calendar.HOUR_OF_DAY, hour);

				Calendar until2 = Calendar.getInstance();
				until2.setTime(from2.getTime());
				until2.add(Calendar.DAY_OF_WEEK, 1);
				until2.add(Calendar.MINUTE, -1);
				until2.add(Calendar.MINUTE, 1);

			} else {
				long now = System.currentTimeMillis();
				int hourNow = PrefManager.getOpeningHour(this);
				int minNow = PrefManager.getOpeningMin(this);

				until.setTimeInMillis(now);
				until.add(Calendar.HOUR_OF_DAY, 1);
				until.set(Calendar.MINUTE, minNow);

				from.setTimeInMillis(now);
				from.set(Calendar.HOUR_OF_DAY, hourNow);
				from.set(Calendar.MINUTE, minNow);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);

				if (until.getTimeInMillis() > now) {
					until.setTimeInMillis(now);
				}

				if (from.getTimeInMillis() >= until.getTimeInMillis()) {
					from.add(Calendar.DAY_OF_WEEK, -1);
				}

			}
		}

		StringBuilder toPrint = new StringBuilder();
		List<Integer> list = new ArrayList<Integer>();
		// The values must be Integer; any other type throws ClassCastException here.
		for(Map.Entry<String,Object> entry : map.entrySet()){
			list.add(Integer.valueOf((Integer)entry.getValue()));
		}
		Collections.sort(list);
		for(int i=0;i<list.size();i++){
			// Each section uses the same printer width and device filter.
			toPrint.append(reportManager.getSalesSummaryText(list.get(i), printerSetting.getCol(), deviceId, deviceName));
			if(i!=list.size()-1){
				toPrint.append("\n\n================***********================\n\n");
			}
		}

		AsyncTaskPrinter2 printTask = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				showToast(getString(R.string.msg_report_printed_via_printer,printerName));
			}


			@Override
			public void notifyFailure() {
				// nothing
			}
		}, false, toPrint.toString(), printerSetting);
		printTask.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, printerName));
	}

	/**
	 * Three outcomes. When no link is asked for and a plan with a report email exists, the report
	 * is sent by EmailAsyncTask. Otherwise it is saved as an HTML file in Downloads, and its
	 * content URI is either copied to the clipboard or attached in an email chooser. Clients are
	 * refused.
	 */
	public void onClickEmail(boolean isGetReportURL) {
		if (MyPlan.checkFZCode(this, "solutiondetails")) {
			showToast(getString(R.string.msg_coming_soon));
			return;
		}

		if (PrefManager.isClient()) {
			showToast(getString(R.string.err_only_controller));
			return;
		}

		WebView tv = (WebView) findViewById(R.id.webViewReport);

		CloudManager cloudManager = manager.getCloudManager();
		MyPlan planObject = null;
		ParseUser user = null;
		if (cloudManager != null) {
			planObject = cloudManager.getPlanObject();
			user = cloudManager.getCurrentUser();
		}
		// Greeting name: the fullName field, else the account email when that is empty, else Guest
		// when there is no user.
		String username = "Guest";
		if(user!=null) {
			if(user.has("fullName"))
				username = user.getString("fullName");
			if (TextUtils.isEmpty(username))
				username = user.getEmail();
		}

		// The WebView tag holds the last built report, and with no tag nothing happens. sb is a
		// copy, so adding the greeting and page wrapper leaves report unchanged.
		if (tv.getTag() != null) {
			StringBuilder sb = new StringBuilder((StringBuilder) tv.getTag());
			if (!isGetReportURL && planObject != null && !TextUtils.isEmpty(cloudManager.getReportEmail())) {
				// An expired plan adds a notice with the plan name, its expiry date and the
				// upgrade link before the report.
				if (hasExpired) {
					String content = null;
					if (TextUtils.isEmpty(content)) {
						sb.insert(0, "Dear " + username + "," +
								"<br/><br/>Your subscription plan(" + cloudManager.getPlanManager().getPlanName() + ") has expired on "
								+ new SimpleDateFormat("dd MMM yyyy").format(cloudManager.getPlanManager().getPlanExpiry().getTime()) + "." +
								"<br/>To continue with the uninterrupted services, please click on the link: "
								+ cloudManager.getPlanManager().getPlanUpgradeReportURL(true) +
								"<br/><br/>For daily report subscription, refer to : http://support.tillpoint.example/support/solutions/articles/5000551747" +
								"<br/><br/>Below is the report summary as per your request.<br/>");
					} else {
						sb.insert(0, content.replaceAll("%username%", username) + "<br/>");
					}
				} else {
					if (cloudManager != null && cloudManager.getCurrentUser() != null) {
						String content = null;
						if (TextUtils.isEmpty(content)) {
							sb.insert(0, "Dear " + username + "," +
									"<br/><br/>For daily report subscription, refer to: http://support.tillpoint.example/support/solutions/articles/5000551747<br/><br/>Below is the report summary as per your request.<br/>");
						} else {
							sb.insert(0, content.replaceAll("%username%", username) + "<br/>");
						}
					} else {
						String content = null;
						if (TextUtils.isEmpty(content)) {
							sb.insert(0, "Dear " + username + "," +
									"<br/><br/>Below is the report summary as per your request.<br/>");
						} else {
							sb.insert(0, content.replaceAll("%username%", username) + "<br/>");
						}
					}
				}

				// Arguments are recipient, subject and report text; EmailAsyncTask sends the
				// report field for the current window.
				TaskHelper.execute(getActivity(), new EmailAsyncTask(), cloudManager.getReportEmail(), reportSub, report.toString());
			} else {
				if (showReport) {
					Uri reportPath = null;
					try {
						File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						dir.mkdirs();
						// The file name uses reportName, so saving the same day or shift again
						// overwrites the earlier file.
						File f = new File(dir, "tillpoint_reports_" + reportName + ".html");
						FileOutputStream fos = new FileOutputStream(f);
						PrintWriter pw = new PrintWriter(fos);
						// The doctype and UTF-8 meta make the saved file a full page that renders
						// non-ASCII text.
						sb.insert(0, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
						sb.append("</body></html>");
						pw.append(sb.toString());
						pw.flush();
						pw.close();
						fos.close();

						// The authority must match a FileProvider declared for the app, otherwise
						// getUriForFile throws.
						final String APPLICATION_ID = "com.peldetia.android";
						final String AUTHORITY = APPLICATION_ID + ".fileprovider";
						Context context = getApplicationContext();
						reportPath = FileProvider.getUriForFile(context, AUTHORITY, f);

					} catch (FileNotFoundException ex) {
						showToast("FileNotFoundException while saving the report:"
								+ ex.getMessage());
						return;
					} catch (IOException ex) {
						showToast("IOException while saving the report:" + ex.getMessage());
						return;
					}

					if (isGetReportURL) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies the content URI string of the saved file.
						ClipData clip = ClipData.newPlainText("TillPoint Report URL", reportPath.toString());
						clipboard.setPrimaryClip(clip);
						showToast("The daily report link \"" + reportPath.toString() + "\" has been copied to clipboard.");
					}
					else {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						// The recipient is prefilled with the cloud username when there is one.
						if (cloudManager != null && cloudManager.getCurrentUser() != null && !TextUtils.isEmpty(cloudManager.getCurrentUser().getUsername()))
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[]{cloudManager.getCurrentUser().getUsername()});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.reportSub);
						emailIntent.putExtra(Intent.EXTRA_STREAM, reportPath);

						StringBuilder emailText = new StringBuilder();
						if (hasExpired) {
							emailText.append("Dear " + username + "," +
									"\n\nYour subscription plan(" + cloudManager.getPlanManager().getPlanName() + ") has expired on "
									+ new SimpleDateFormat("dd MMM yyyy").format(cloudManager.getPlanManager().getPlanExpiry().getTime()) + "." +
									"\n\nTo continue with the uninterrupted services, please click on the following link: "
									+ cloudManager.getPlanManager().getPlanUpgradeReportURL(true) +
									"\n\nFor daily report subscription, refer to : http://support.tillpoint.example/support/solutions/articles/5000551747" +
									"\n\nRefer to the attachment for the report.\n\nRegards,\nSupport Team");
						} else {
							emailText.append("Dear " + username + "," +
									"\n\nFor daily report subscription, refer to : http://support.tillpoint.example/support/solutions/articles/5000551747" +
									"\n\nRefer to the attachment for the report.\n\nRegards,\nSupport Team");
						}
						emailIntent.putExtra(Intent.EXTRA_TEXT, emailText.toString());
						// This MIME type asks the chooser for apps that handle mail messages.
						emailIntent.setType("message/rfc822");

						startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
					}
				} else {
					AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
				}
			}
		}
	}

	/**
	 * True means the caller may go on. Clients, missing cloud managers and missing users all pass.
	 * A controller with an unverified email starts verification and gets false.
	 */
	private boolean verifiedEmail() {

		if (!PrefManager.isClient()) {
			if (manager != null && manager.getCloudManager() != null) {
				final ParseUser user = manager.getCloudManager().getCurrentUser();
				if (user != null) {
					final CloudManager cloudManager = manager.getCloudManager();
					if (cloudManager.isUserEmailVerified()) {
						return true;
					} else {
						processVerify(cloudManager, user);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Verification flow. Offline, a retry dialog calls this method again. Online, Verify refetches
	 * the user in the background to refresh the verified flag. Then it either hides the banner
	 * after a success dialog, or resends the link and offers to open an email app.
	 */
	private void processVerify(final CloudManager cloudManager, final ParseUser user) {
		if (NetworkUtils.isOnline(this)) {
			AlertUtils.showVerifyEmailDialog(this, getString(R.string.title_receive_auto_daily_sales_report), new VerifyEmailBuilder.OnVerifyClickListener() {
				@Override
				public void onVerifyClick(DialogInterface dialog, int which) {
					if (NetworkUtils.isOnline(ReportSales.this)) {
						final Dialog diaProgress = AlertUtils.showVerifyProgressDialog(ReportSales.this);
						// Fetching refreshes the cached user so isUserEmailVerified sees a
						// verification done elsewhere.
						user.fetchInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(ParseObject parseObject, com.parse.ParseException e) {
								if (e == null) {
									if (cloudManager.isUserEmailVerified()) {
										AlertUtils.showVerifiedSuccessDialog(ReportSales.this, new VerifiedSuccessBuilder.OnClickListener() {
											@Override
											public void onOkClick(DialogInterface dialog, int which) {
												visibleVerifyEmail(false);
											}
										}).setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												visibleVerifyEmail(false);
											}
										});
									} else {
										EmailUtils.resendEmail(user);
										AlertUtils.showVerificationLinkDialog(ReportSales.this, getString(R.string.title_receive_auto_daily_sales_report), user.getUsername(),
												new VerificationLinkBuilder.OnVerifyClickListener() {
													@Override
													public void onOpenEmailClick(DialogInterface dialog, int which) {
														IntentUtils.openEmailApps(ReportSales.this);
													}

													@Override
													public void onLaterClick(DialogInterface dialog, int which) {

													}
												});
									}
								}

								// The progress dialog closes whether or not the fetch failed.
								AlertUtils.dismissDialog(diaProgress);
							}
						});
					} else {
						AlertUtils.showNoNetworkDialog(ReportSales.this, new NoNetworkBuilder.AbsClickListener() {
							@Override
							public void onRetryClick(DialogInterface dialog, int which) {
								processVerify(cloudManager, user);
							}

							@Override
							public void onCancelClick(DialogInterface dialog, int which) {
							}
						});
					}
				}

				@Override
				public void onLaterClick(DialogInterface dialog, int which) {

				}
			});
		} else {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					processVerify(cloudManager, user);
				}

				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			});
		}
	}

	/**
	 * Sets setup step 50 and replaces this screen with the online login screen.
	 */
	public void onClickRequestLogin(View v) {
		PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
		startActivity(new Intent(this, SetupOnlineLoginV3.class));
		finish();
	}

	public void onClickVerify(View v) {
		DishManager dishManager = manager;
		if (dishManager != null && dishManager.getCloudManager() != null) {
			final ParseUser user = dishManager.getCloudManager().getCurrentUser();
			if (user != null) {
				final CloudManager cloudManager = dishManager.getCloudManager();
				processVerify(cloudManager, user);
			}
		}
	}

	/**
	 * Plan or login check first, then email verification, then the email path without link
	 * copying.
	 */
	public void onClickEmail(View v) {
		if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this,true,false,getString(R.string.text_plan_daily_sales_report),true))
			return;
		if (verifiedEmail())
			onClickEmail(false);
	}

	public void onClickPrintViaReportPrinter(View v) {
		onClickPrint(PrefManager.getPaidPrinter(this), "Report Printer");
	}

	public void onClickPrintViaBillingPrinter(View v) {
		onClickPrint(PrefManager.getReceiptPrinter(this), "Receipt Printer");
	}

	/**
	 * Shows a calendar picker with today and the six days before it highlighted. Tapping a date
	 * loads that day, and the positive button steps one more day back. The dialog actually shown
	 * is dialog2, created from the returned builder.
	 */
	public AlertDialog.Builder openCalender(){

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View calenderView = getLayoutInflater().inflate(R.layout.custom_datepicker,null);
		dialog.setView(calenderView);

		MaterialCalendarView view = (MaterialCalendarView) calenderView.findViewById(R.id.calendarView);
		if(PrefManager.getEnableDarkMode(getApplicationContext()))
		view.setArrowColor(getResources().getColor(R.color.white));

		final Calendar calToday = Calendar.getInstance();
		Date date = null;
		calToday.setTimeInMillis(System.currentTimeMillis());
		date = new Date(calToday.getTimeInMillis());

		if(selectedReportDate != null) view.setSelectedDate(selectedReportDate);
		else view.setSelectedDate(date);

		final HashSet<CalendarDay> dates = getCalenderDaysOnline();
		// highlight the days that have an online report
		view.addDecorators(new EventDecorator(getResources().getColor(R.color.light_orange_v2), dates));

		// The buttons are set on the created dialog so each handler can dismiss it directly.
		final AlertDialog dialog2 = dialog.create();
		dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btnCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog2.dismiss();
					}
				});

		dialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btnAutoNextDay),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickShowReportByDay(1, true);
						dialog2.dismiss();
					}
				});

		dialog2.show();

		// A date tap loads that day at once and closes the picker.
		view.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				loadOnlineReport(widget,date,calToday);
				dialog2.dismiss();
			}
		});

		return dialog;
	}


	/**
	 * offset true adds days to the current daysAgo, and false sets it outright. Results outside
	 * 0..6 wrap to today and clear the selected date, matching the seven highlighted days.
	 */
	private void onClickShowReportByDay(int days, boolean offset) {
		if (offset) setDaysAgo(daysAgo + days);
		else setDaysAgo(days);

		if (daysAgo < 7 && daysAgo >= 0)
			showToast(String.format(getString(R.string.msg_show_report_day_ago), daysAgo));
		else {
			selectedReportDate = null;
			setDaysAgo(0);
			showToast(getString(R.string.msg_show_today_report));
		}

		TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
	}

	/**
	 * Shows a locally backed-up report for the date, or a plain not-available text.
	 */
	private void loadOfflinereport(CalendarDay date) {
		String report = readFileByDate(date.getYear(), date.getMonth(), date.getCalendar().get(Calendar.DAY_OF_MONTH));
		if (report != null)
			textReport.loadDataWithBaseURL(null, report, "text/html", "UTF-8", null);
		else
			textReport.loadDataWithBaseURL(null, "Report Not Available", "text/html", "UTF-8", null);

	}

	/**
	 * Forces daily windows with type 2, also stored as tempReportType so the refresh keeps it, and
	 * turns the picked date into whole days before now. Example: midnight three days back, seen at
	 * 14:00, is 3 days 14 hours, which integer division by 86,400,000 truncates to 3.
	 */
	private void loadOnlineReport(MaterialCalendarView view,CalendarDay date, Calendar calToday) {
		viewReportType = 2;
		tempReportType = 2;
		selectedReportDate = view.getSelectedDate().getDate();

		long diff = calToday.getTime().getTime() - view.getSelectedDate().getDate().getTime();
		long diffDays = diff / (24 * 60 * 60 * 1000);
		onClickShowReportByDay((int) diffDays, false);
	}

	/**
	 * Collects calendar days from local report file names, expecting the first eight characters to
	 * be year, month and day digits. A parse failure returns null.
	 */
	private HashSet<CalendarDay> getCalenderDaysOffline() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			String offlineDate = null;
			List<File> fileNames = transactionBackUpDailyReport.getTotalLocalReportFiles();
			Calendar cal = Calendar.getInstance();
			HashSet<CalendarDay> set = new HashSet<>();
			for (File file : fileNames) {
				offlineDate = file.getName().replace(".html", "");
				String y = offlineDate.substring(0, 4);
				String m = offlineDate.substring(4, 6);
				String d = offlineDate.substring(6, 8);

				int month = Integer.parseInt(m);
				int day = Integer.parseInt(d);
				int year = Integer.parseInt(y);

				String date = String.format("%d%2d%2d", year, month, day);

				Date dates = null;
				dates = dateFormat.parse(date);

				cal.setTimeInMillis(dates.getTime());

				set.add(CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
			}
			return set;
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Today plus six earlier days, stepping back in multiples of 86,400,000 ms. Six steps is
	 * 518,400,000, well within int range.
	 */
	private HashSet<CalendarDay> getCalenderDaysOnline() {

		Date date = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		date = new Date(calendar.getTimeInMillis());

		// today and the six days before it
		HashSet<CalendarDay> list = new HashSet<>();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			if (i == 0) {
				c.setTimeInMillis(System.currentTimeMillis());
				list.add(CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
			} else {
				c.setTimeInMillis(date.getTime() - ((86400000) * i));
				list.add(CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
			}
		}

		return list;
	}

	/**
	 * month is zero-based, as in Calendar. Files live under /year/MM with a one-based MM and are
	 * named yyyyMMdd.html, so month index 0 becomes 01 in both. A found report also sets
	 * selectedReportDate.
	 */
	private String readFileByDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);

		String path = "/" + calendar.get(Calendar.YEAR) + "/" + String.format("%02d",calendar.get(Calendar.MONTH) + 1);

		String selectedDate = String.format("%d%02d%02d", year, month + 1, day);
		selectedDate = selectedDate + ".html";

		if (transactionBackUpDailyReport.getReportPath() != null) {
			File f = new File(transactionBackUpDailyReport.getReportPath(), path);
			Log.d("===f", f.getAbsolutePath());
			if (f.exists()) {
				String report = transactionBackUpDailyReport.readDataFromFile(f.getAbsolutePath(), selectedDate);
				if (report != null) {
					selectedReportDate = new Date(calendar.getTimeInMillis());
					return report;
				}
			}
		}


		return null;
	}

	/**
	 * Previous-period button. With the shift preference on and the default view, it asks shift or
	 * daily. In shift view it steps back one shift; otherwise it opens the calendar.
	 */
	public void onClickReportDay(View v) {
		if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_daily_sales_report), true))
			return;
		if (viewReportType == 0 && PrefManager.getReportShift(this)) {
			askShiftDaily();
		} else {
			if (viewReportType == 1) {
				onClickReportDay(1);
			} else {
				openCalender();
			}
		}
	}

	/**
	 * Stores the choice as both viewReportType and tempReportType. Choice 0 steps back one period;
	 * any other choice reloads at the current offset.
	 */
	void askShiftDaily() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_report_type);
		builder.setSingleChoiceItems(R.array.selection_report, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewReportType = which;
				tempReportType = which;
				if (which == 0)
					onClickReportDay(1);
				else
					onClickReportDay(0);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	/**
	 * Offline warning before closing a shift; Proceed closes it anyway without the backup check.
	 */
	void showNoInternetDialogForCloseShift() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("No Internet Connection");
		builder.setMessage("failed to backup sales");
		builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				TaskHelper.execute(getActivity(), new CloseShiftAsyncTask(), 0);
				AnalyticsManager.trackEvent("Paid Features", "Close Shift Report Click", "Shift Report - Active");

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.create().show();
	}

	/**
	 * Steps back by dayAgo and wraps to the current day or shift at 7, so the view cycles through
	 * the last seven. The toast wording follows the same shift test as the window code, minus the
	 * shift manager check.
	 */
	private void onClickReportDay(int dayAgo) {
		setDaysAgo(daysAgo + dayAgo);

		if (daysAgo == 7) {
			setDaysAgo(0);
			if (viewReportType == 1 || (viewReportType == 0 && shiftReport && !PrefManager.isReportLock(this)))
				showToast(getString(R.string.msg_show_current_shift_report));
			else
				showToast(getString(R.string.msg_show_today_report));
		} else {
			if (viewReportType == 1 || (viewReportType == 0 && shiftReport && !PrefManager.isReportLock(this)))
				showToast(getString(R.string.msg_show_previous_shift_report));
			else
				showToast(String.format(
						getString(R.string.msg_show_report_day_ago), daysAgo));
		}

		TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
	}

	/**
	 * Only admins edit filters. Checked states come from preferences keyed by
	 * report_filters_suffix, which must line up index by index with report_filters. Changes are
	 * saved only on OK, and then the report is rebuilt.
	 */
	public void onClickReportFilter(View v) {
		if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this,true,false,getString(R.string.text_plan_daily_sales_report),true))
			return;
		if (manager.getLogin() != null && (manager.getLogin() == null || manager.getLogin().isAdmin())) {
			if (showReport) {
				final String[] keys = getResources().getStringArray(R.array.report_filters_suffix);
				final boolean[] checkedItems = new boolean[keys.length];

				for (int i = 0; i < keys.length; i++)
					if (PrefManager.getReportSetting(this, keys[i]))
						checkedItems[i] = true;
					else
						checkedItems[i] = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_report_filter);
				builder.setMultiChoiceItems(R.array.report_filters, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which,
							                    boolean isChecked) {
								checkedItems[which] = isChecked;
							}
						});
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						for (int i = 0; i < keys.length; i++)
							PrefManager.setReportSetting(ReportSales.this, keys[i], checkedItems[i]);
						TaskHelper.execute(getActivity(), new UpdateAsyncTask(), "");
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				builder.create().show();
			} else {
				AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
			}
		} else {
			showToast(getString(R.string.msg_report_filter_no_permission));
		}
	}

	/**
	 * A client can only view its own device report. A controller with network auto start picks
	 * devices. A standalone device just gets a toast.
	 */
	public void onClickReportDevices(final View v) {
		if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this,true,false,getString(R.string.text_plan_daily_sales_report),true))
			return;
		if (!showReport) {
			AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
			return;
		}

		if (PrefManager.isClient()) {
			MessageDialogBuilder builder = new MessageDialogBuilder(this);
			builder.setMessageTitle(R.string.button_report_device)
					.setMessageMessage2(R.string.msg_client_device_report)
					.setPositiveText(getString(R.string.button_ok))
					.setNegativeText(null)
					.setNeutralText(null)
					.addMessageDialogListener(builder.new MessageDialogListener() {
						@Override public void onPositiveClick(DialogInterface dialog, int which) {
							TaskHelper.execute(getActivity(), new UpdateAsyncTask(), PrefManager.getDevice());
						}
					})
					.create().show();
		} else if (PrefManager.isNetworkAutoStart(this)) {
			askClientDialog(null, null);
		} else {
			AlertUtils.showToast(this, R.string.msg_not_available_standalone);
		}
	}

	/**
	 * Device picker used for viewing (PS null) and for printing. Row 0 is this device, and later
	 * rows follow the client list order. Ids longer than ten characters are shortened to their
	 * first eight. The local device id needs at least eight characters for the first row.
	 */
	void askClientDialog(final PrinterSetting PS, final String printerName) {
		List<ClientInfo> clients = manager.getClientDataSource().list();
		final List<ClientInfo> shownClients = clients;

		if (clients == null || clients.isEmpty()) {
			AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_no_devices);
			return;
		}

		// One extra slot for this device at index 0.
		int nSize = clients.size() + 1;
		final boolean checkedItems[] = new boolean[nSize];

		final ArrayList<CharSequence> clientStr = new ArrayList<CharSequence>();

		String deviceId = PrefManager.getDevice();
		clientStr.add(PrefManager.getDeviceName(this) + "(" + deviceId.substring(0, 8) + "---)");
		checkedItems[0] = false;

		int i = 0;
		for (Iterator<ClientInfo> iterator = clients.iterator(); iterator.hasNext(); ) {
			ClientInfo ci = iterator.next();

			deviceId = ci.getDeviceId();

			if (deviceId != null && deviceId.length() > 10) {
				clientStr.add(ci.getDeviceName() + " (" + deviceId.substring(0, 8) + "---)");
			}
			else {
				clientStr.add(ci.getDeviceName() + " (" + deviceId + "---)");
			}
			checkedItems[i + 1] = false;

			i++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_report_select_devices);
		builder.setMultiChoiceItems(clientStr.toArray(new CharSequence[0]), checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
					                    boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// The list shown when the dialog opened is matched by position.
				List<ClientInfo> clients = shownClients;

				// Each id is followed by a semicolon, so two picks give "idA;idB;", while names
				// are joined with a comma and space. No ticks give empty strings, which the
				// refresh treats as no device filter.
				StringBuilder deviceIds = new StringBuilder();
				StringBuilder deviceNames = new StringBuilder();

				if (checkedItems[0]) {
					deviceIds.append(PrefManager.getDevice());
					deviceIds.append(";");
					deviceNames.append(clientStr.get(0));
				}

				for (int i = 0; i < clients.size(); i++) {
					if (checkedItems[i + 1]) {
						deviceIds.append(clients.get(i).getDeviceId());
						deviceIds.append(";");

						if (deviceNames.length() != 0) {
							deviceNames.append(", ");
							deviceNames.append(clientStr.get(i + 1));
						} else {
							deviceNames.append(clientStr.get(i + 1));
						}
					}
				}

				if (PS != null) {
					onClickPrint(PS, printerName, 5, deviceIds.toString(), deviceNames.toString());
				} else {
					// Parameter order is device ids, email flag (null means no email), then device
					// names.
					TaskHelper.execute(getActivity(), new UpdateAsyncTask(), deviceIds.toString(), null, deviceNames.toString());
				}
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_setup_report_sales, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu dispatch; each handled item returns true so the superclass does not see it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_report_setting:
				onClickReportFilter(null);
				return true;
			case R.id.action_report_device:
				onClickReportDevices(null);
				return true;
			case R.id.action_report_summary:
				if (PrefManager.isClient()) {
					MessageDialogBuilder builder = new MessageDialogBuilder(this);
					builder.setMessageTitle(R.string.button_report_device)
							.setMessageMessage2(R.string.msg_client_device_report)
							.setPositiveText(getString(R.string.button_ok))
							.setNegativeText(null)
							.setNeutralText(null)
							.addMessageDialogListener(builder.new MessageDialogListener() {
								@Override public void onPositiveClick(DialogInterface dialog, int which) {
									TaskHelper.execute(getActivity(), new UpdateAsyncTask(), PrefManager.getDevice());
								}
							})
							.create().show();
				} else {
					// Controllers jump to today's daily report.
					viewReportType = 2;
					onClickShowReportByDay(0, false);
				}

				return true;
			case R.id.action_prev_day:
				onClickReportDay(null);
				return true;

			case R.id.action_send_mail_report:
				onClickSendMailReport(null);
				return true;

			case R.id.action_printer_2:
				DishManager.eventInfo("ReportManager", "Request to Print Report 2!");
				onClickPrintViaReportPrinter(null);
				return true;
			case R.id.action_printer_1:
				DishManager.eventInfo("ReportManager", "Request to Print Report 1!");
				onClickPrintViaBillingPrinter(null);
				return true;
			case R.id.action_email:
				DishManager.eventInfo("ReportManager", "Request to Email Report!");
				onClickEmail(null);
				return true;
			case R.id.action_copy:
				// Copy link runs the same plan and permission checks as email, then saves the
				// report and copies its URI.
				if (MyPlan.getPlanDailySalesReport(this) == 0 && !manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_daily_sales_report), true))
					return true;
				if (!showReport) {
					AlertUtils.showDialogMsg(this, R.string.title_error_report, R.string.msg_error_report);
					return true;
				}

				DishManager.eventInfo("ReportManager", "Request to Copy Report Link to Clipboard!");
				onClickEmail(true);
				return true;
			case R.id.action_open_cashdrawer:
				DishManager.eventInfo(TAG, "Request to Open Ca" + "sh Drawer!");

				// Opens the cash drawer only when the user has drawer access.
				if (manager.isUserCashDrawer()) {
					AsyncTaskOpenDrawer task = new AsyncTaskOpenDrawer(this, 2);
					task.autoOpen(false);
				} else {
					AlertUtils.showToast(this, R.string.msg_no_access_cashdrawer);
				}
				return true;
			case R.id.action_payment_terminal:
				onClickOthers();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onClickSendMailReport(View o) {
		showToast("Not enabled");
	}

	/**
	 * Maps each paid order in the current report window to a Receipt row with the formatted
	 * number, time, amounts, taxes and discount.
	 */
	public List<Receipt> getPaidOrderReceiptList() {
		List<Receipt> ret = new ArrayList<Receipt>();

		for (Order order : reportManager.getPaidOrderReport()) {
			Receipt rt = new Receipt(DishManager.formatOrderNo(order.getReceiptNo()),
					Receipt.getReceiptDateTime(order.getCreateTime()),
					order.getSubTotalAmount(),
					order.getTaxBefore(true),
					order.getPrintedTaxBefore(),
					order.getTax1Amount(), order.getTax1(),
					order.getDiscountAmount(), order.getDiscount(),
					order.getTotalAmount(), true);
			ret.add(rt);
		}

		return ret;
	}

	/**
	 * Payment terminal options need admin rights and a plan entry with at least three values,
	 * joined with '#' as the terminal info. The chosen item runs a logon or settlement task.
	 */
	private void onClickOthers() {
		if (!isAdmin()) {
			showToast("No other feature has been enabled for you!");
			return;
		}

		final String[] nets = MyPlan.getPlanOption1TerminalByTag(this, "nets");
		// Fewer than three values, or none, means the feature is not enabled for this plan.
		if (nets == null || nets.length <= 2) {
			showToast("No other feature has been enabled for you!");
			return;
		}

		final String info = nets[0] + "#" + nets[1] + "#" + nets[2];

		CharSequence[] items = {"NETS LOGON", "NETS SETTLEMENT"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.button_payment_terminal)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								new AsyncNetsTerminal(ReportSales.this,
										info,
										null,
										null,
										new NetsLogon()).execute(0);
								break;
							case 1:
								new AsyncNetsTerminal(ReportSales.this,
										info,
										null,
										null,
										new NetsSettlement()).execute(0);
								break;
							default:
								break;
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

	/**
	 * Single setter for daysAgo, used by every paging path.
	 */
	void setDaysAgo(int daysAgo) {
		this.daysAgo = daysAgo;
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	@Override
	public void showToast(String message) {
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(this, message, duration);
		toast.show();
	}

	/**
	 * Lets inner classes and listeners pass the activity where TaskHelper expects one.
	 */
	Activity getActivity() {
		return this;
	}

	/**
	 * Refresh pipeline. It shows a non-cancelable progress dialog, builds the report off the UI
	 * thread, then restores the view type and calls load(). Params are device ids, an email flag
	 * and device names. An empty first param clears the device filter, and no params reuse the
	 * remembered one.
	 */
	class UpdateAsyncTask extends AsyncTask<String, Integer, String> {
		int selection = 0;
		Dialog dialog;
		boolean sendEmail;

		public UpdateAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ReportSales.this, null, getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any plan value other than 1 counts as expired for this refresh.
				hasExpired = false;
				if (MyPlan.getPlanDailySalesReport(ReportSales.this) != 1) {
					// Plan expired
					hasExpired = true;
				}



				if (!PrefManager.isClient() && manager.getCloudManager() != null &&
						manager.getCloudManager().getShiftManager() != null) {
					ShiftManager shiftManager = manager.getCloudManager().getShiftManager();
					// On a controller with a shift manager, autoSettlement is called with true
					// first. Only when that returns true is it called again with false, on a
					// freshly fetched shift manager.
					if (shiftManager != null && shiftManager.autoSettlement(manager, true)) {
						shiftManager = manager.getCloudManager().getShiftManager();
						shiftManager.autoSettlement(manager, false);
					}
				}

				String deviceId = null;
				String deviceName = null;

				// Passing any params, even a single empty string, skips reuse of the remembered
				// device filter.
				if (params != null && params.length > 0) {
					if (params.length >= 1 && !TextUtils.isEmpty(params[0])) deviceId = params[0];

					if (params.length >= 2 && !TextUtils.isEmpty(params[1])) sendEmail = true;

					if (params.length >= 3 && !TextUtils.isEmpty(params[2])) deviceName = params[2];
				} else {
					if (!TextUtils.isEmpty(curReportDeviceId) && !TextUtils.isEmpty(curReportDeviceName)) {
						deviceId = curReportDeviceId;
						deviceName = curReportDeviceName;
					}
				}

				if (!TextUtils.isEmpty(deviceId))
					loadBackground(deviceId, deviceName);
				else
					loadBackground();


				return null;
			} catch (Exception e) {
				return "Encountered " + e.getClass().toString() + ": " + e.getMessage();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// viewReportType is reset to tempReportType after every refresh, so only paths that
			// set both keep a new type.
			viewReportType = tempReportType;
			try {
				// Errors while dismissing, such as when the activity is gone, are swallowed.
				if (dialog != null)
					if (dialog.isShowing())
						dialog.dismiss();
			} catch (Throwable th) {
			}
			if (result == null) {
				load();
				// sendEmail triggers the email path after the new report is shown.
				if (sendEmail)
					onClickEmail(null);
			} else
				showToast(result);

			super.onPostExecute(result);
		}
	}

	@Override protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing or destroyed DishManager means the screen cannot work, so it asks for a
		// restart and closes.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		} else {
			manager.resumeCustomerDisplay(this);
			// The email verification banner is checked only when no login is being requested.
			if (!requestLogin()) {
				verifyEmail();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override public void onBackPressed() {
		finish();
	}

	private PermissionsDispatcher permissionsDispatcher;

	/**
	 * Creates the dispatcher on first use and reuses it after that.
	 */
	private PermissionsDispatcher createPermissionDispatcher() {
		if (permissionsDispatcher == null) {
			permissionsDispatcher = new PermissionsDispatcher(this);
		}

		return permissionsDispatcher;
	}

	@Override
	public void askPermissions() {
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Posts to the UI thread so callers on any thread can toggle the banner.
	 */
	private void visibleLoginRequest(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				View v = findViewById(R.id.textLoginRequest);
				if (v != null) {
					if (visible) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void visibleVerifyEmail(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				View v = findViewById(R.id.textVerifyEmail);
				if (v != null) {
					if (visible) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Controllers without a cloud login get the login banner and true; everyone else has it hidden
	 * and gets false.
	 */
	private boolean requestLogin() {
		boolean request = false;

		if (!PrefManager.isClient()) {
			if (manager == null
					|| manager.getCloudManager() == null
					|| !manager.getCloudManager().isLogin()) {
				visibleLoginRequest(true);
				request = true;
			}
		}

		if (!request) {
			visibleLoginRequest(false);
		}

		return request;
	}

	/**
	 * Clients never see the verification banner; controllers see it while their cloud email is
	 * unverified.
	 */
	private void verifyEmail() {
		if (!PrefManager.isClient()) {
			if (manager != null
					&& manager.getCloudManager() != null
					&& manager.getCloudManager().getCurrentUser() != null) {
				if (manager.getCloudManager().isUserEmailVerified()) {
					visibleVerifyEmail(false);
				} else {
					visibleVerifyEmail(true);
				}
			}
		} else {
			visibleVerifyEmail(false);
		}
	}

	/**
	 * Sends the report by email in the background with a cancelable progress dialog. Cancel only
	 * hides the dialog and mutes the result; the send itself keeps running.
	 */
	class EmailAsyncTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog dialog;
		Boolean isCancel = false;

		protected void onPreExecute() {
			dialog = new ProgressDialog(ReportSales.this);
			dialog.setMessage(getString(R.string.msg_preparing_to_send));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isCancel = true;
							dialog.dismiss();
						}
					});
			dialog.show();

			super.onPreExecute();
		}

		protected Boolean doInBackground(String... params) {
			try {
				// Params are recipient, subject and text, but only the recipient is used; the body
				// comes from the report field.
				String email = params[0];
				String subject = params[1];
				String text = params[2];
				publishProgress(email);
				// The send happens on this worker thread through executeWithoutThread.
				boolean ret = sendEmailReport(email);

				return ret;
			} catch (Exception e) {

				DishManager.eventError(TAG, "EmailAsyncTask has" + " encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());

				return false;
			}
		}

		/**
		 * Shows the recipient in the progress message.
		 */
		protected void onProgressUpdate(String... progress) {
			if (dialog != null && progress != null && progress.length > 0)
				dialog.setMessage(getString(R.string.msg_sending_report_to) + " " + progress[0] + "...");

			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// After a cancel the dialog is already gone and a failure is not reported.
			if (!isCancel) {
				dialog.dismiss();

				if (!result) {
					showToast(getString(R.string.msg_error_failed_send_email));
				}
			}

			super.onPostExecute(result);
		}

		public boolean sendEmailReport(String email) {
			// Returns false when no report has been built or it is empty. Active plans send in
			// mode 0 and expired plans in mode 1, each with the window labels.
			if (report != null) {
				String textReport = report.toString();
				if (!TextUtils.isEmpty(textReport)) {
					boolean ret = false;
					AsyncTaskSendEmail asyncTask;
					if (!hasExpired) {
						asyncTask = new AsyncTaskSendEmail(ReportSales.this, DishManager.getInstance());
						ret = asyncTask
								.setMode(0)
								.setReportEmail(email)
								.setDailyCompleteReport(textReport)
								.setDailySummaryReport(textReport)
								.setDailyReportDateRangeDisplay(dailyReportDateRangeDisplay)
								.setDailyReportStartTimestamp(dailyReportStartTimestamp)
								.setDailyReportEndTimestamp(dailyReportEndTimestamp)
								.executeWithoutThread(14);
					} else {
						asyncTask = new AsyncTaskSendEmail(ReportSales.this, DishManager.getInstance());

						ret = asyncTask
								.setMode(1)
								.setReportEmail(email)
								.setDailyCompleteReport(textReport)
								.setDailySummaryReport(textReport)
								.setDailyReportDateRangeDisplay(dailyReportDateRangeDisplay)
								.setDailyReportStartTimestamp(dailyReportStartTimestamp)
								.setDailyReportEndTimestamp(dailyReportEndTimestamp)
								.executeWithoutThread(15);
					}


					return ret;
				}
			}

			return false;
		}

	}

	/**
	 * Closes the live shift. It stamps every order with the shift details and saves it. Then, on
	 * the UI thread, it closes the shift at the same end time and moves the view to the closed
	 * shift.
	 */
	class CloseShiftAsyncTask extends AsyncTask<Integer, Integer, String> {
		int selection = 0;
		Dialog dialog;
		long curTime;

		public CloseShiftAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ReportSales.this, null, getString(R.string.msg_closing_shift), false, false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Start of the live shift, recorded as the start in each order's shift details.
			long startTime = shiftManager.getShiftStartTime(0);

			List<Order> listOrder = manager.getListOrder(false);

			curTime = System.currentTimeMillis();

			JSONObject details = new JSONObject();
			try {
				// JSON errors are ignored, leaving whichever keys were already added.
				details.put("user", PrefManager.getUser(ReportSales.this));
				details.put("start", startTime);
				details.put("end", curTime);
				details.put("index", shiftManager.getShiftIndex());
			} catch (Exception ex) {
			}

			// Every order from getListOrder(false) is stamped and saved before the shift manager
			// closes the shift.
			for (Order order : listOrder) {
				order.shiftClose(details);
				manager.saveOrder(order, false);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				if (dialog.isShowing())
					dialog.dismiss();
			}


			if (result == null) {
				// curTime is the end written into the orders, so the orders and the shift agree on
				// the close time.
				if (shiftManager.closeShift(curTime)) {
					// daysAgo 1 shows the shift that was just closed.
					setDaysAgo(1);

					// When offline, the screen closes without a cloud backup.
					if (!NetworkUtils.isOnline(getApplicationContext())) {
						finish();
						return;
					}

					TaskHelper.execute(getActivity(), new AsyncTaskBackupCloud(ReportSales.this, manager.getCloudManager(), new OnCompleteListener() {

						@Override
						public void notifySuccess() {
							// Params null and an empty string give no device filter and no email.
							TaskHelper.execute(getActivity(), new UpdateAsyncTask(), null, "");

							finish();
						}

						@Override
						public void notifyFailure() {
							// CALLED WHEN FAILED TO BACKUP
						}

					}), 0);
				} else
					showToast(getString(R.string.error_close_shift));
			} else {
				showToast(getString(R.string.error_close_shift));
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Carries report state into and out of the static getReport; its fields mirror the activity
	 * fields of the same names.
	 */
	public static class ReportHolder {
		public int viewReportType;
		public boolean shiftReport;
		public StringBuilder report;
		public String dailyReportDateRangeDisplay;
		public String dailyReportStartTimestamp;
		public String dailyReportEndTimestamp;
		public String reportName;
		public String reportSub;
		public String curReportDeviceId;
		public String curReportDeviceName;
		public boolean hasExpired;
		public String template;

		/**
		 * Mirror of the WebView tag, the builder that the email and copy paths read.
		 */
		Object textReportTag;

		public void setTextReportTag(Object tag) {
			textReportTag = tag;
		}

		public Object getTextReportTag() {
			return textReportTag;
		}
	}
}
