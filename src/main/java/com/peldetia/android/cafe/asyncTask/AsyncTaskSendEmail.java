/*
 * Sends a templated email through SendingEmailData to recipients tied to the signed-in cloud user,
 * choosing the template from an integer code passed to execute or executeWithoutThread. Callers
 * first fill optional values through chained setters that return this. doInBackground maps the
 * code to a template name. sendEmailTemplate then builds the recipient list, turns user, device,
 * plan, report and setter values into named merge variables, and sends the template. The result is
 * true only when the reply content is exactly "success"; every other outcome, including a thrown
 * exception or no signed-in user, yields false.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.helper.IntentUtils;
import com.peldetia.android.cafe.helper.restful.data.SendingEmailData;
import com.peldetia.android.cafe.helper.restful.json.EmailTemplate;
import com.peldetia.android.cafe.helper.restful.json.EmailTemplate.EmailList;
import com.peldetia.android.cafe.helper.restful.json.EmailTemplate.MergeVar;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsyncTaskSendEmail extends AsyncTask<Integer, String, Boolean> {
	private Activity activity;
	private DishManager manager;
	/**
	 * Values supplied by the setters; any left unset reach the template as empty merge variables
	 * through getMergeVar.
	 */
	private String controllerPrevId, planTransCode, userPromoCode, userInfo, userMacAdd, userPassword,
			dailySummaryReport, dailyCompleteReport, dailyReportDateRangeDisplay, dailyReportStartTimestamp, dailyReportEndTimestamp,
			outletName;
	/**
	 * Copied into the template through setMode; defaults to SENDING_MODE_USER.
	 */
	private int mode = SENDING_MODE_USER;
	/**
	 * 0 and 1 are mode values for setMode. 9 to 16 select a template in doInBackground, and any
	 * other code sends nothing.
	 */
	public static final int
					SENDING_MODE_USER = 0,
					SENDING_MODE_FRESH_DESK = 1,
					EXCEEDED_MAXIMUM_NUMBER_OF_TRIAL = 9,
					NEW_DEVICE_LOGIN = 10,
					PLAN_TRANSFER_SUCCESSFUL = 11,
					RE_LOGIN = 12,
					WELCOME_EMAIL = 13,
					DAILY_SALES_REPORT = 14,
					DAILY_SALES_REPORT_EXPIRED = 15,
					WELCOME_EMAIL_FACEBOOK = 16;

	/**
	 * Comma-separated recipient list, used only by the two daily report templates.
	 */
	private String reportEmail;

	static final String TAG = "AsyncTaskSendEmail";

	/**
	 * The activity supplies resources, preferences and the version name, and the manager supplies
	 * the cloud user and plan; with a null manager every send returns false.
	 */
	public AsyncTaskSendEmail(Activity activity, DishManager manager) {
		this.activity = activity;
		this.manager = manager;
	}

	public AsyncTaskSendEmail setControllerPrevId(String controllerPrevId) {
		this.controllerPrevId = controllerPrevId;
		return this;
	}

	public AsyncTaskSendEmail setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public AsyncTaskSendEmail setPlanTransferCode(String planTransCode) {
		this.planTransCode = planTransCode;
		return this;
	}

	public AsyncTaskSendEmail setUserPromoCode(String userPromoCode) { this.userPromoCode = userPromoCode; return this; }

	public AsyncTaskSendEmail setUserInfo(String userInfo) { this.userInfo = userInfo; return this; }

	public AsyncTaskSendEmail setUserMacAdd(String userMacAdd) { this.userMacAdd = userMacAdd; return this; }

	public AsyncTaskSendEmail setReportEmail(String reportEmail) {
		this.reportEmail = reportEmail;
		return this;
	}

	public AsyncTaskSendEmail setDailySummaryReport(String report) {

		// Newlines, carriage returns and tabs are removed. A null report throws
		// NullPointerException here, and the complete-report setter below strips the same way.
		this.dailySummaryReport = report.replace("\n","").replace("\r","").replace("\t","");
		return this;
	}

	public AsyncTaskSendEmail setDailyCompleteReport(String report) {
		this .dailyCompleteReport = report.replace("\n","").replace("\r","").replace("\t","");
		return this;
	}

	public AsyncTaskSendEmail setDailyReportDateRangeDisplay(String display){
		this.dailyReportDateRangeDisplay = display;
		return this;
	}

	public AsyncTaskSendEmail setDailyReportStartTimestamp(String ts){
		this.dailyReportStartTimestamp = ts;
		return this;
	}

	public AsyncTaskSendEmail setDailyReportEndTimestamp(String ts){
		this.dailyReportEndTimestamp = ts;
		return this;
	}

	public AsyncTaskSendEmail setOutletName(String outletName) {
		this.outletName = outletName;
		return this;
	}

	public AsyncTaskSendEmail setUserPassword(String userPassword) {
		this.userPassword = userPassword;
		return this;
	}

	/**
	 * Null or empty content becomes an empty string, so each merge variable carries a non-null
	 * value.
	 */
	private MergeVar getMergeVar(String name, String content) {
		MergeVar result = new MergeVar();
		result.setName(name);
		if (TextUtils.isEmpty(content)) {
			content = "";
		}
		result.setContent(content);
		return result;
	}

	@Override
	protected Boolean doInBackground(Integer... integers) {
		Boolean sentSuccessful = false;
		// At least one code must be passed, and only the first is read; an unknown code leaves the
		// result false without contacting the service.
		int templateName = integers[0];
		switch (templateName) {
			case EXCEEDED_MAXIMUM_NUMBER_OF_TRIAL:
				sentSuccessful = sendEmailTemplate("Exceeded Maximum Number of Trial");
				break;
			case NEW_DEVICE_LOGIN:
				sentSuccessful = sendEmailTemplate("New Device Login");
				break;
			case PLAN_TRANSFER_SUCCESSFUL:
				sentSuccessful = sendEmailTemplate("Plan Transfer Successful");
				break;
			case RE_LOGIN:
				sentSuccessful = sendEmailTemplate("Re-login");
				break;
			case WELCOME_EMAIL:
				// Picks between the two welcome templates by whether the current Unix second is
				// even; for example, second 1001 is odd and selects "V2 Welcome Email 2".
				if ((System.currentTimeMillis() / 1000) % 2 == 0)
					sentSuccessful = sendEmailTemplate("V2 Welcome Email 1");
				else
					sentSuccessful = sendEmailTemplate("V2 Welcome Email 2");
				break;
			case DAILY_SALES_REPORT:
				sentSuccessful = sendEmailTemplate("Daily Report Alive");
				break;
			case DAILY_SALES_REPORT_EXPIRED:
				sentSuccessful = sendEmailTemplate("Daily Report Expired");
				break;
			case WELCOME_EMAIL_FACEBOOK:
				sentSuccessful = sendEmailTemplate("Welcome Email Facebook");
				break;
		}

		return sentSuccessful;
	}


	private boolean sendEmailTemplate(String templateName) {
		boolean sentSuccessful = false;

		try {
			// Without a manager, a cloud manager or a signed-in user, nothing is sent and false is
			// returned.
			if (manager != null && manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null) {
				ParseUser parseUser = manager.getCloudManager().getCurrentUser();
				// Either lookup may come back null; the merge variables below then fall back to
				// empty text or 0 for the missing plan data.
				CloudManager.ExistingPlanDevice existingPlanDevice = manager.getCloudManager().listPlanDevices();
				MyPlan myPlan = manager.getCloudManager().getPlanObject();

				SendingEmailData sendingEmailData = new SendingEmailData(activity);
				EmailTemplate emailTemplate = new EmailTemplate();
				EmailList emailList;
				emailTemplate.setMode(mode);
				emailTemplate.setDebug(false);
				emailTemplate.setAppVer(IntentUtils.getVersionName(activity));
				emailTemplate.setTemplateName(templateName);
				List<EmailList> emailLists = new ArrayList<>();
				// daily reports go to the configured report addresses, all other templates to the current user
				if (templateName == "Daily Report Alive" || templateName == "Daily Report Expired") {
					// An empty report address leaves the recipient list empty, but the request is
					// still sent.
					if (!TextUtils.isEmpty(reportEmail)) {
						try{
							// Entries that are empty or lack an '@' are skipped, and the rest are
							// trimmed, so three entries with one blank give two recipients. An
							// exception inside the loop drops only the entries not yet processed.
							String[] reportEmailGroup = reportEmail.split(",");
							for (int i = 0; i < reportEmailGroup.length; i++) {
								String email = reportEmailGroup[i];
								if ((!TextUtils.isEmpty(email) && email.contains("@"))) {
									emailList = new EmailList();
									emailList.setEmail(email.trim());
									// Every report recipient gets the signed-in user's full name,
									// or an empty name when none is set.
									emailList.setFullName(!TextUtils.isEmpty(parseUser.getString("fullName")) ? parseUser.getString("fullName") : "");
									emailLists.add(emailList);
								}
							}
						}catch(Exception e){}

					}
				} else {
					emailList = new EmailList();
					emailList.setEmail(parseUser.getEmail());
					emailList.setFullName(!TextUtils.isEmpty(parseUser.getString("fullName")) ? parseUser.getString("fullName") : "");
					emailLists.add(emailList);
				}

				List<MergeVar> mergeVars = new ArrayList<>();
				// These formatters use the device's default locale and time zone for both the plan
				// expiry and the current time.
				SimpleDateFormat sdfHoursMinutes = new SimpleDateFormat("HH:mm");
				SimpleDateFormat sdfDateYear = new SimpleDateFormat("dd MMM yyyy");
				SimpleDateFormat sdfDateYearHoursMinutes = new SimpleDateFormat("dd MMM yyyy HH:mm");
				MergeVar mUsername, mEmail, mFullName, mDeviceBrand, mDeviceModel, mControllerId, mDeviceTimeZone,
						mPlanName, mPlanAddDevice, mPlanExpiry, mPlanExpiryDate, mPlanExpiryTime, mPlanNoFree, mPlanNoPaid,
						mPlanNoTotal, mPlanUnlockCode, mExecTime, mExecDate, mAppVersion, mDailySummary, mDailyComplete,
						dailyReportDateRangeDisplayV, dailyReportStartTimestampV,dailyReportEndTimestampV, mOutletName, mUserPassword,
                		miControllerPrevId, mPlanTransCode, mPlanPromoCode, miUserInfo, miMacAddr;

				// Each merge name is the key the template refers to, and all of them are sent with
				// every template, whether or not it uses them.
				mUsername = getMergeVar("username", parseUser.getUsername());
				mEmail = getMergeVar("email", parseUser.getEmail());
				mFullName = getMergeVar("fullName", parseUser.getString("fullName"));
				mDeviceBrand = getMergeVar("deviceBrand", Build.MANUFACTURER);
				mDeviceModel = getMergeVar("deviceModel", Build.MODEL);
				mControllerId = getMergeVar("controllerId", PrefManager.getDevice());
				// Carries the country code of the current configuration locale under the key
				// "locale".
				mDeviceTimeZone = getMergeVar("locale", activity.getResources().getConfiguration().locale.getCountry());
				mPlanName = getMergeVar("planName", myPlan != null ? myPlan.getPlanName() : "");
				mPlanAddDevice = getMergeVar("planAddDevice", String.valueOf(MyPlan.getPlanDevices(activity)));
				// Expiry is formatted three ways (date with time, date only, time only), each
				// empty when no plan object is available.
				mPlanExpiry = getMergeVar("planExpiry", myPlan != null ? sdfDateYearHoursMinutes.format(myPlan.getPlanExpiry()) : "");
				mPlanExpiryDate = getMergeVar("planExpiryDate", myPlan != null ? sdfDateYear.format(myPlan.getPlanExpiry()) : "");
				mPlanExpiryTime = getMergeVar("planExpiryTime", myPlan != null ? sdfHoursMinutes.format(myPlan.getPlanExpiry()) : "");
				// Device counts default to 0 when listPlanDevices returned null.
				mPlanNoFree = getMergeVar("planNoFree", String.valueOf(existingPlanDevice != null ? existingPlanDevice.getFreePlan() : 0));
				mPlanNoPaid = getMergeVar("planNoPaid", String.valueOf(existingPlanDevice != null ? existingPlanDevice.getPaidPlan() : 0));
				mPlanNoTotal = getMergeVar("planNoTotal", String.valueOf(existingPlanDevice != null ? existingPlanDevice.getTotalPlan() : 0));
				// The plan code comes from MyPlan.getPlanCode only when a plan object exists;
				// otherwise it is empty.
				mPlanUnlockCode = getMergeVar("planCode", String.valueOf(myPlan != null ? MyPlan.getPlanCode(activity) : ""));
				mExecTime = getMergeVar("opTime", sdfHoursMinutes.format(new Date()));
				mExecDate = getMergeVar("opDate", sdfDateYear.format(new Date()));
				mAppVersion = getMergeVar("appVer", IntentUtils.getVersionName(activity));
				mDailySummary = getMergeVar("dailySummaryReport", dailySummaryReport);
				mDailyComplete = getMergeVar("dailyCompleteReport", dailyCompleteReport);
				dailyReportDateRangeDisplayV = getMergeVar("dailyReportDateRangeDisplay", dailyReportDateRangeDisplay);
				dailyReportStartTimestampV = getMergeVar("dailyReportStartTimestamp", dailyReportStartTimestamp);
				dailyReportEndTimestampV = getMergeVar("dailyReportEndTimestamp", dailyReportEndTimestamp);
				// Falls back to the stored device name when no outlet name was set.
				mOutletName = getMergeVar("outletName", !TextUtils.isEmpty(outletName) ? outletName : PrefManager.getDeviceName(activity));
				mUserPassword = getMergeVar("userPassword", userPassword);
                miControllerPrevId = getMergeVar("controllerPrevId", controllerPrevId);
                mPlanTransCode = getMergeVar("planTransCode", planTransCode);
                mPlanPromoCode = getMergeVar("userPromoCode", userPromoCode);
                miUserInfo = getMergeVar("userInfo", userInfo);
                miMacAddr = getMergeVar("userMacAdd", userMacAdd);
				mergeVars.add(mUsername);
				mergeVars.add(mEmail);
				mergeVars.add(mFullName);
				mergeVars.add(mDeviceBrand);
				mergeVars.add(mDeviceModel);
				mergeVars.add(mControllerId);
				mergeVars.add(mDeviceTimeZone);
				mergeVars.add(mPlanName);
				mergeVars.add(mPlanAddDevice);
				mergeVars.add(mPlanExpiry);
				mergeVars.add(mPlanExpiryDate);
				mergeVars.add(mPlanExpiryTime);
				mergeVars.add(mPlanNoFree);
				mergeVars.add(mPlanNoPaid);
				mergeVars.add(mPlanNoTotal);
				mergeVars.add(mPlanUnlockCode);
				mergeVars.add(mExecTime);
				mergeVars.add(mExecDate);
				mergeVars.add(mAppVersion);
				mergeVars.add(mDailySummary);
				mergeVars.add(mDailyComplete);
				mergeVars.add(dailyReportDateRangeDisplayV);
				mergeVars.add(dailyReportStartTimestampV);
				mergeVars.add(dailyReportEndTimestampV);
				mergeVars.add(mOutletName);
				mergeVars.add(mUserPassword);
                mergeVars.add(miControllerPrevId);
                mergeVars.add(mPlanTransCode);
                mergeVars.add(mPlanPromoCode);
                mergeVars.add(miUserInfo);
                mergeVars.add(miMacAddr);
				//set list Vars to email template
				emailTemplate.setEmailList(emailLists);
				emailTemplate.setMergeVars(mergeVars);

				// Success requires the reply content to equal "success" exactly; an empty or
				// different reply leaves the result false.
				String respond = sendingEmailData.sendEmail(emailTemplate).getContentObject();

				if (!TextUtils.isEmpty(respond) && respond.equals("success")) {
					sentSuccessful = true;
				}
			}
		} catch (Exception e) {
			// Any exception thrown while building or sending the email is logged here and reported
			// as false.
			Log.e(TAG, "sendEmailTemplate", e);
			sentSuccessful = false;
		}
		return sentSuccessful;
	}

	/**
	 * Runs doInBackground directly on the calling thread and returns its boolean, blocking until
	 * the send finishes.
	 */
	public boolean executeWithoutThread(Integer... params) {
		return doInBackground(params);
	}
}
