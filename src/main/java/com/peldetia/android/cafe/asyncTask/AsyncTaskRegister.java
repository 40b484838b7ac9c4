/*
 * Registers the user with the cloud backend in the background, either from form fields or from a
 * Facebook access token, behind a non-cancelable progress dialog. Set the mode and token with the
 * chained setters before execute, because doInBackground reads them. A null result counts as
 * success: the dialog closes, the listener is notified, and referrer data goes to analytics and
 * onto the current user. Any other result is error text, shown as a toast before notifyFailure.
 * After a successful registration, a welcome email task starts and the installation record is
 * updated.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.InstallationHelper;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.facebook.AccessToken;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyDevice;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsyncTaskRegister extends AsyncTask<String, String, String> {
    /**
     * Mode values compared in doInBackground. The mode field defaults to NORMAL.
     */
    public static final int NORMAL = 1;
    public static final int FACEBOOK = 2;
    public static final int GOOGLE = 3;
    Activity activity;
    CloudManager manager;
    private int mode = 1;
    private ProgressDialog dialog;
    OnCompleteListener onCompleteListener;
    AccessToken accessToken;

    /**
     * Largest device total the usage check may report before normal registration is refused. For
     * example, a total of 6 is rejected and 5 is accepted.
     */
    final static int MAX_USAGE = 5;

    /**
     *
     * @param activity the activity can be used
     * @param manager the CloudManager used for registration
     * @param onCompleteListener the listener, will be triggered to notify if the registration is done or get some error
     */
    public AsyncTaskRegister(Activity activity, CloudManager manager, OnCompleteListener onCompleteListener ) {
        this.activity = activity;
        this.manager = manager;
        this.onCompleteListener = onCompleteListener;
    }

    public AsyncTaskRegister setRegisterMode(final int mode){
        this.mode = mode;
        return this;
    }


    /**
     *
     * @param accessToken AccessToken
     * @return AsyncTaskRegister instance
     */
    public AsyncTaskRegister setFacebookAccessToken(final AccessToken accessToken){
        this.accessToken = accessToken;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_registering_with_cloud));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Normal mode needs at least ten strings in this order: email, phone, user id, MAC
        // address, promo code, full name, company, address, website, city.
        if (mode==NORMAL) {
            String email = params[0];
            String phoneNum = params[1];
            String userId = params[2];
            String fullName = params[5];
            String company = params[6];
            String website = params[8];
            String address = params[7];
            String city = params[9];
            String macAddr = params[3];
            String promoCode = params[4];
            try {
                // The device usage check runs before the register call, so a refused device never
                // reaches registration. The error message includes the reported Android id and
                // total.
                final JSONObject request = MyDevice.checkDeviceUsage(activity);
                if (request.has("totalAndroidId")){
                    int total = request.getInt("totalAndroidId");
                    if(total > MAX_USAGE ){
                        String androidId = request.optString("ANDROID_ID","");
                        return activity.getString(R.string.msg_error_many_devices_register, androidId, Integer.toString(total));
                    }
                }
                // Registration, the welcome email and the installation update run in this order.
                // An exception from any of them returns its message, but an email task that has
                // already started is not stopped.
                manager.register(email, phoneNum, userId, fullName, company, website, city, address,macAddr, promoCode);
                sendEmailWelcome(macAddr, promoCode);

                InstallationHelper.update(manager);
            } catch (ParseException e) {
                return e.getMessage();
            } catch (Exception e) {
                return e.getMessage();
            }
        }else if (mode == FACEBOOK){
            try {
                String macAddr = params[0];
                String promoCode = params[1];
                manager.registerWithFacebook(accessToken, macAddr, promoCode);
                sendEmailWelcomeFacebook(accessToken, macAddr, promoCode);

                InstallationHelper.update(manager);
            } catch (ParseException e) {
                return e.getMessage();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String messageResponse) {
        // The dialog is dismissed before the toast or listener callbacks run, so it does not stay
        // on screen over them.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        if (!TextUtils.isEmpty(messageResponse)) {
            showToast(messageResponse);
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        } else {
            // The checklist flag and notifySuccess run only when a listener is present, while
            // referrer tracking runs on every success.
            if (onCompleteListener != null){
                //Show check list if setup step is below 50 and not 39
                if(PrefManager.getSetupStep(activity)<PrefManager.SETUP_ID_COMPLETE && PrefManager.getSetupStep(activity) != 39){
                    TutorialCheckListHelper.setCheckListShow(activity, true);
                }
                onCompleteListener.notifySuccess();
            }
            trackReferrer(activity);
            updateReferrer(activity);
        }
        super.onPostExecute(messageResponse);
    }

    /**
     * Looks up the MAC address itself, leaving it null if the lookup throws. It then starts an
     * email task in mode 1 and passes 13 to execute.
     */
    private void sendEmailWelcome(String promoCode, String userInfo){
        String userName = null;
        try {
            userName = Utils.getMacAddress(activity);
        } catch (Exception e) {}
        AsyncTaskSendEmail send = new AsyncTaskSendEmail(activity, DishManager.getInstance());
        send.setUserMacAdd(userName)
                .setUserPromoCode(promoCode)
                .setUserInfo(userInfo)
                .setMode(1)
                .execute(13);
    }

    private void sendEmailWelcomeFacebook(AccessToken accessToken, String promoCode, String userInfo ){
        String userName = null;
        String userPassword = null;
        try {
            userName = Utils.getMacAddress(activity);
        } catch (Exception e) {}
        // The password sent with the Facebook welcome email comes from Utils.encryptPassword
        // applied to the Facebook user id with the argument 8.
        userPassword = Utils.encryptPassword(accessToken.getUserId(),8);
        AsyncTaskSendEmail send = new AsyncTaskSendEmail(activity, DishManager.getInstance());
        send.setUserMacAdd(userName)
                .setUserPromoCode(promoCode)
                .setUserInfo(userInfo)
                .setUserPassword(userPassword)
                .setMode(1)
                .execute(16);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void trackReferrer(Context context){
        String referrer = PreferencesHelper.getReferrer(context);
        String utmSource = PreferencesHelper.getReferrerUtmSource(context);
        String utmMedium = PreferencesHelper.getReferrerUtmMedium(context);
        String utmTerm = PreferencesHelper.getReferrerUtmTerm(context);
        String utmContent = PreferencesHelper.getReferrerUtmContent(context);
        String utCampaign = PreferencesHelper.getReferrerUtmCampaign(context);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("utm_source", utmSource);
        params.put("utm_medium", utmMedium);
        params.put("utm_term", utmTerm);
        params.put("utm_content", utmContent);
        params.put("utm_campaign", utCampaign);
        AnalyticsManager.initialize(context);
        // The label joins source and medium, for example "google / cpc". A missing value appears
        // as the text "null" through string concatenation.
        final String label = utmSource +" / "+ utmMedium;
        AnalyticsManager.trackEvent(referrer, params, label, "register", PrefManager.getDevice());
    }

    /**
     * Saves the referrer on the current user without waiting for the save to finish. Exceptions
     * are swallowed, so this step cannot change the registration result.
     */
    private void updateReferrer(Context context){
        try {
            String referrer = PreferencesHelper.getReferrer(context);
            if (!TextUtils.isEmpty(referrer)) {
                ParseUser user = manager.getCurrentUser();
                if (user != null) {
                    user.put("referrer", referrer);
                    user.saveInBackground();
                }
            }
        }catch(Exception e){}
    }
}
