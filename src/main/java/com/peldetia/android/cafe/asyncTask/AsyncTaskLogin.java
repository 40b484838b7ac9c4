/*
 * Signs a user in on a background thread, either with a user name and password or with a Facebook
 * access token, and sorts the outcome by device and plan state into an Object[] whose first
 * element is a numeric code. onPreExecute shows a progress dialog the user cannot cancel,
 * doInBackground picks the login path from mode, and onPostExecute closes the dialog, turns the
 * code into title and message strings for the OnCompleteListenerWithValue and sends analytics
 * events. prevID is written during the background login and read again on the UI thread.
 * setLoginMode and setFacebookAccessToken have to be called before execute, because doInBackground
 * reads the fields they set.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.DateTimeUtils;
import com.peldetia.android.cafe.helper.InstallationHelper;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.facebook.AccessToken;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyDevice;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Result codes built below are 0 for wrong credentials, 1 for other failures, 2 for an exceeded
 * device limit, 4 for a re-login, 5 for a new device, and 34 or 35 for plan-transfer cases;
 * element 1, when present, is a message string.
 */
public class AsyncTaskLogin extends AsyncTask<String, String, Object[]> {

    public static final int NORMAL = 1;
    public static final int FACEBOOK = 2;
    public static final int GOOGLE = 3;

    public static final int CODE_LOGIN_FAIL_WRONG_USER_PASS = 0;
    public static final int CODE_LOGIN_FAIL_UNKNOWN = 1;
    /**
     * Used as a lower bound rather than an exact match: onPostExecute treats any code of 30 or
     * more, such as the 34 and 35 returned by the login methods, as a transfer case.
     */
    public static final int CODE_LOGIN_SUCCESS_CAN_TRANSFER_PLAN = 30;
    public static final int CODE_LOGIN_SUCCESS_EXCEEDED = 2;
    public static final int CODE_LOGIN_SUCCESS_OLD_DEVICE = 4;
    public static final int CODE_LOGIN_SUCCESS_NEW_DEVICE = 5;

    /**
     * Only NORMAL and FACEBOOK have a login path; GOOGLE or any other value makes doInBackground
     * return null, so onPostExecute only closes the dialog.
     */
    private int mode = NORMAL;
    private ProgressDialog dialog;
    /**
     * Value returned by loginWithFacebook or updatePlan; null or empty selects the new-device
     * branch, and a non-empty value is passed to the re-login email and compared with the stored
     * device id in onPostExecute.
     */
    String prevID;
    Activity activity;
    CloudManager manager;
    /**
     * Device listing fetched after sign-in, read within the login methods for hasExceeded and
     * canTransferPlan.
     */
    CloudManager.ExistingPlanDevice plan;
    AccessToken accessToken;

    OnCompleteListenerWithValue onCompleteListener;

    public AsyncTaskLogin(Activity activity, CloudManager manager, OnCompleteListenerWithValue onCompleteListener) {
        this.activity = activity;
        this.manager = manager;
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Returns this so the setters can be chained before execute.
     */
    public AsyncTaskLogin setLoginMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Read only when mode is FACEBOOK.
     */
    public AsyncTaskLogin setFacebookAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // setCancelable(false) keeps the user from closing the dialog while the login runs; only
        // onPostExecute dismisses it.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_verifying_with_welnetia));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Object[] doInBackground(String... params) {
        if (mode == NORMAL) {
            // params[0] is the user name and params[1] the password, so NORMAL mode needs at least
            // two parameters passed to execute.
            return loginWithWelneTia(params[0], params[1]);
        } else if (mode == FACEBOOK) {
            return loginWithFacebook(accessToken);
        }
        return null;
    }

    /**
     * Same branching as loginWithWelneTia after sign-in, but without the device-usage check;
     * returns null when manager is null.
     */
    private Object[] loginWithFacebook(AccessToken accessToken) {

        Object[] result = null;
        try {
            if (manager != null) {
                prevID = manager.loginWithFacebook(accessToken);
                plan = manager.listPlanDevices();
                // With an empty prevID and a plan that has not exceeded: canTransferPlan true
                // gives {35}, otherwise the new-device email is sent and {5} is returned.
                if (TextUtils.isEmpty(prevID)) {
                    if (plan.hasExceeded()) {
                        // Signs out and resets the UUID before returning code 2, so the session is
                        // not left signed in; this early return skips InstallationHelper.update.
                        sendEmailHasExceeded();
                        MyDevice.updateMyDeviceToCloud(manager, true, true);
                        manager.logout();
                        PrefManager.resetUUID(activity, null);
                        return new Object[]{2, activity.getString(R.string.new_dialog_login_exceed_device_message_2, "Premium Trial")};
                    } else {
                        if (plan.canTransferPlan()) {
                            result = new Object[]{35};
                        } else {
                            sendEmailLoginNewDevice();
                            result = new Object[]{5};
                        }
                    }
                } else {
                    // With a non-empty prevID, only a free plan that can transfer gives {34};
                    // every other case sends the re-login email and gives {4}.
                    if (manager.getPlanManager().isFreePlan()) {
                        if (plan.canTransferPlan()) {
                            result = new Object[]{34};
                        } else {
                            sendEmailReLoginSuccessful();
                            result = new Object[]{4};
                        }
                    } else {
                        sendEmailReLoginSuccessful();
                        result = new Object[]{4};
                    }
                }
                // Reached only on the non-exceeded paths.
                InstallationHelper.update(manager);
            }
        } catch (ParseException e1) {
            // OBJECT_NOT_FOUND maps to 0, whose message onPostExecute replaces with fixed
            // wrong-credential text; CONNECTION_FAILED maps to 1 with a localized message; other
            // codes map to 1 with the exception text.
            if (e1.getCode() == ParseException.OBJECT_NOT_FOUND) {
                result = new Object[]{0, e1.getMessage()};
            } else if (e1.getCode() == ParseException.CONNECTION_FAILED) {
                result = new Object[]{1, activity.getString(R.string.new_dialog_login_error_message_4)};
            } else {
                result = new Object[]{1, e1.getMessage()};
            }
        } catch (IllegalArgumentException e2) {
            result = new Object[]{1, e2.getMessage()};
        } catch (RuntimeException e) {
            // A runtime exception that wraps a ParseException is mapped the same way as the direct
            // catch; any other runtime failure gives code 1 with the exception's own message.
            if (e.getCause() != null) {
                if (e.getCause() instanceof ParseException) {
                    if (((ParseException) e.getCause()).getCode() == ParseException.OBJECT_NOT_FOUND) {
                        result = new Object[]{0, e.getMessage()};
                    } else if (((ParseException) e.getCause()).getCode() == ParseException.CONNECTION_FAILED) {
                        result = new Object[]{1, activity.getString(R.string.new_dialog_login_error_message_4)};
                    } else {
                        result = new Object[]{1, e.getMessage()};
                    }
                } else if (e instanceof java.lang.IllegalArgumentException) {
                    result = new Object[]{1, e.getMessage()};
                } else if (e instanceof Exception) {
                    result = new Object[]{1, e.getMessage()};
                }
            } else {
                result = new Object[]{1, e.getMessage()};
            }
        }
        return result;
    }

    /**
     * Password path: signs in, then checks device usage against the account limit before updating
     * the plan.
     */
    private Object[] loginWithWelneTia(String userName, String password) {

        Object[] result = null;
        try {
            if (manager != null) {
                ParseUser user = manager.login(userName, password);
                if (user != null) {
                    // The limit is 3 unless the user record carries maxPlanDevice.
                    int maxDevice = 3;

                    if (user.has("maxPlanDevice"))
                        maxDevice = user.getInt("maxPlanDevice");

                    // Counters missing from the JSON count as 0.
                    JSONObject _json = MyDevice.checkDeviceUsage(activity);
                    int totalOwnerAndAndroidId = _json.has("totalOwnerAndroidId") ? _json.getInt("totalOwnerAndroidId") : 0;
                    int totalOwner = _json.has("totalOwner") ? _json.getInt("totalOwner") : 0;
                    int totalAndroidId = _json.has("totalAndroidId") ? _json.getInt("totalAndroidId") : 0;

                    // Rejects only when both owner counters are 0 and the android-id count passes
                    // the limit: with maxDevice 3, totalAndroidId 4 gives code 2 with "3" in the
                    // message, while totalAndroidId 3 or any non-zero owner count continues to
                    // updatePlan.
                    if (totalOwnerAndAndroidId == 0 && totalOwner == 0 && totalAndroidId > maxDevice) {
                        manager.logout();
                        PrefManager.resetUUID(activity, null);
                        result = new Object[]{2, activity.getString(R.string.new_dialog_device_exceed_login_message_2, Integer.toString(maxDevice))};
                    } else {
                        // From here the branching matches loginWithFacebook, including the early
                        // return for an exceeded plan.
                        prevID = manager.updatePlan(user);
                        plan = manager.listPlanDevices();
                        if (TextUtils.isEmpty(prevID)) {
                            if (plan.hasExceeded()) {
                                sendEmailHasExceeded();
                                MyDevice.updateMyDeviceToCloud(manager, true, true);
                                manager.logout();
                                PrefManager.resetUUID(activity, null);
                                return new Object[]{2, activity.getString(R.string.new_dialog_login_exceed_device_message_2, "Premium Trial")};
                            } else {
                                if (plan.canTransferPlan()) {
                                    result = new Object[]{35};
                                } else {
                                    sendEmailLoginNewDevice();
                                    result = new Object[]{5};
                                }
                            }
                        } else {
                            if (manager.getPlanManager().isFreePlan()) {
                                if (plan.canTransferPlan()) {
                                    result = new Object[]{34};
                                } else {
                                    sendEmailReLoginSuccessful();
                                    result = new Object[]{4};
                                }
                            } else {
                                sendEmailReLoginSuccessful();
                                result = new Object[]{4};
                            }
                        }
                        InstallationHelper.update(manager);
                    }
                } else {
                    // A null user from login is treated as wrong credentials, code 0.
                    result = new Object[]{0, activity.getString(R.string.new_dialog_login_has_failed)};
                }
            }
        } catch (ParseException e) {
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                result = new Object[]{0, e.getMessage()};
            } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                // Connection failures here get a different message than on the Facebook path.
                result = new Object[]{1, activity.getString(R.string.new_dialog_login_error_wrong_time_message_2)};
            } else {
                result = new Object[]{1, e.getMessage()};
            }
        } catch (IllegalArgumentException e2) {
            result = new Object[]{1, e2.getMessage()};
        } catch (Exception e1) {
            // Any other exception, including a JSONException from the usage counters, becomes code
            // 1 with its message.
            result = new Object[]{1, e1.getMessage()};
        }
        return result;
    }

    /**
     * Each email helper starts its own AsyncTaskSendEmail in mode 1, passing 10 here and 9 and 12
     * in the other two; they are called from the background thread inside the login methods.
     */
    public void sendEmailLoginNewDevice() {
        new AsyncTaskSendEmail(activity, DishManager.getInstance())
                .setMode(1)
                .execute(10);
    }

    /**
     * The only one of the three to use executeWithoutThread; it runs just before logout on the
     * exceeded path.
     */
    public void sendEmailHasExceeded() {
        new AsyncTaskSendEmail(activity, DishManager.getInstance())
                .setMode(1)
                .executeWithoutThread(9);
    }

    /**
     * Reads prevID, so it has to run after the login call has set it.
     */
    public void sendEmailReLoginSuccessful() {
        new AsyncTaskSendEmail(activity, DishManager.getInstance())
                .setControllerPrevId(prevID)
                .setMode(1)
                .execute(12);
    }

    /**
     * Sends a referrer event labelled "2Login" with the status "Exceeded", "New" or "Existing".
     */
    private void trackingLoginEvent(String status) {
        AnalyticsManager.trackReferrer(activity, "Ref", "2Login", status);
    }

    @Override
    protected void onPostExecute(Object[] result) {

        // Done before any branching so every outcome, including a null result, closes the dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null result (GOOGLE mode or a null manager) triggers no callback and no tracking.
        if (result != null) {

            // result[0] has to be an Integer; every array built in this class puts one there.
            if ((Integer) result[0] == CODE_LOGIN_FAIL_WRONG_USER_PASS) {
                // Wrong credentials ignore result[1]; the listener gets {code, null, title,
                // detail} built from fixed strings.
                if (onCompleteListener != null)
                    onCompleteListener.notifyFailure(new Object[]{result[0],
                            null,
                            activity.getString(R.string.new_dialog_login_error_message_2),
                            activity.getString(R.string.new_dialog_login_error_message_3)});
            } else if ((Integer) result[0] == CODE_LOGIN_FAIL_UNKNOWN) {
                if (onCompleteListener != null) {
                    // Unknown failures forward the message produced in doInBackground.
                    onCompleteListener.notifyFailure(new Object[]{result[0],
                            null,
                            result[1],
                            null});
                }
            } else if ((Integer) result[0] == CODE_LOGIN_SUCCESS_EXCEEDED) {

                // Code 2 is reported through notifyFailure despite its constant's name, with a
                // fixed second line added.
                if (onCompleteListener != null)
                    onCompleteListener.notifyFailure(new Object[]{result[0],
                            null,
                            result[1],
                            activity.getString(R.string.new_dialog_login_max_device_message_3)});

                trackingLoginEvent("Exceeded");
            } else {

                // Every remaining code counts as success; the listener is called only if the
                // singleton, cloud manager and plan manager all exist, but trackReferrer runs
                // either way.
                DishManager dishManager = DishManager.getInstance();

                if (dishManager != null) {

                    CloudManager cloudManager = dishManager.getCloudManager();

                    if (cloudManager != null) {

                        MyPlan myPlan = cloudManager.getPlanManager();

                        if (myPlan != null) {

                            String planName = myPlan.getPlanName();

                            String title = activity.getString(R.string.new_dialog_re_login_success_message_1);
                            String msg = activity.getString(R.string.new_dialog_re_login_message_2);
                            // Stays null when a free plan is expired or the plan is paid.
                            String submsg = null;

                            if ((Integer) result[0] == CODE_LOGIN_SUCCESS_NEW_DEVICE) {
                                if (myPlan.isFreePlan()) {
                                    if (!MyPlan.isPlanExpired(activity, 0)) {
                                        // Shown days are the converted left time plus one: 6
                                        // converted days gives 7 in the message, while -2 gives -1
                                        // and blanks the line.
                                        long numberOfDays = DateTimeUtils.convertToDayNumber(myPlan.getPlanLeftTime()) + 1;
                                        if (numberOfDays >= 0) {
                                            submsg = activity.getString(R.string.new_dialog_re_login_differ_device_message_3, numberOfDays, planName);
                                        } else {
                                            submsg = "";
                                        }
                                    }
                                } else {
                                    MyPlan.isPlanExpired(activity, 0);
                                }

                                if (onCompleteListener != null) {
                                    onCompleteListener.notifySuccess(new Object[]{result[0],
                                            title, msg, submsg});
                                }

                                trackingLoginEvent("New");

                            } else if ((Integer) result[0] >= CODE_LOGIN_SUCCESS_CAN_TRANSFER_PLAN) {

                                // Reached for 34 and 35 because it follows the check for 5; the
                                // message is built for free and paid plans alike, defaults to
                                // empty instead of null, and no login tracking event is sent here.
                                if (onCompleteListener != null) {

                                    String message = "";
                                    if ((DateTimeUtils.convertToDayNumber(myPlan.getPlanLeftTime()) + 1) >= 0) {
                                        message = activity.getString(R.string.new_dialog_re_login_differ_device_message_3, (DateTimeUtils.convertToDayNumber(myPlan.getPlanLeftTime()) + 1),
                                                planName);
                                    }

                                    onCompleteListener.notifySuccess(new Object[]{result[0],
                                            title, msg, message});
                                }

                            } else if ((Integer) result[0] == CODE_LOGIN_SUCCESS_OLD_DEVICE) {
                                if (myPlan.isFreePlan()) {
                                    // Expiry is checked with -1 here, against 0 in the new-device
                                    // branch.
                                    if (!MyPlan.isPlanExpired(activity, -1)) {
                                        long numberOfDays = DateTimeUtils.convertToDayNumber(myPlan.getPlanLeftTime()) + 1;
                                        if (numberOfDays >= 0) {
                                            submsg = activity.getString(R.string.new_dialog_re_login_differ_device_message_3, numberOfDays, planName);
                                        } else {
                                            submsg = "";
                                        }
                                    }
                                } else {
                                    MyPlan.isPlanExpired(activity, 0);
                                }

                                // When the previous device id equals this device's stored id, the
                                // main message is emptied and only title and submsg carry text.
                                if (prevID != null && prevID.equals(PrefManager.getDevice())) {
                                    msg = "";
                                }

                                if (onCompleteListener != null) {
                                    onCompleteListener.notifySuccess(new Object[]{result[0],
                                            title, msg, submsg});
                                }

                                trackingLoginEvent("Existing");
                            }
                        }
                    }
                }

                // Runs after the listener for every success code.
                trackReferrer(activity);
            }
        }

        super.onPostExecute(result);
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Builds one analytics event from the stored referrer preferences; source joins the UTM source
     * and medium as "a / b", and the LinkedHashMap keeps the parameters in insertion order.
     */
    private void trackReferrer(Context mContext) {

        String campaign = PreferencesHelper.getReferrer(mContext);

        String utm_source = PreferencesHelper.getReferrerUtmSource(mContext);
        String utm_medium = PreferencesHelper.getReferrerUtmMedium(mContext);
        String utm_term = PreferencesHelper.getReferrerUtmTerm(mContext);

        String utm_content = PreferencesHelper.getReferrerUtmContent(mContext);
        String utm_campaign = PreferencesHelper.getReferrerUtmCampaign(mContext);

        String source = utm_source + " / " + utm_medium;

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("utm_source", utm_source);
        params.put("utm_medium", utm_medium);
        params.put("utm_term", utm_term);
        params.put("utm_content", utm_content);
        params.put("utm_campaign", utm_campaign);

        String action = "login";
        // initialize is called before each trackEvent on this path.
        AnalyticsManager.initialize(mContext);
        AnalyticsManager.trackEvent(campaign, params, source, action, PrefManager.getDevice());
    }
}
