package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportCloud;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.Remote;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes the menu as the online (QR code) menu: uploads the dish pictures not yet online,
 * sends the menu with the online-store settings to the cloud and keeps the returned menu link in
 * the preferences. It runs as an AsyncTask from the screens, with an optional progress dialog, or
 * directly on the caller's thread through execute(DishManager), as the remote sync command does.
 */
public class AsyncTaskPublishQRMenu extends AsyncTask<String, String, String> {
    static final String TAG = "PublishQRMenu";

    private Context context;
    private Activity activity;
    private boolean showProgress;
    private boolean finish;
    private OnCompleteListener onCompleteListener;
    private ProgressDialog dialog = null;
    private boolean running = false;

    /**
     * Link of the published menu; null until a publish has succeeded.
     */
    private String url = null;

    /**
     * @param showProgress shows a progress dialog and the result as a toast, when the context is
     *                     an Activity
     * @param finish       closes the activity once the task has ended
     */
    public AsyncTaskPublishQRMenu(Context context, boolean showProgress, boolean finish, OnCompleteListener onCompleteListener) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.showProgress = showProgress;
        this.finish = finish;
        this.onCompleteListener = onCompleteListener;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Publishes on the calling thread, which must not be the UI thread. Returns null on success or
     * the error text; on success getUrl() gives the link and onSuccess() stores it.
     */
    public String execute(DishManager manager) {
        return publish(manager);
    }

    /**
     * Keeps the published link as the online menu link.
     */
    public void onSuccess() {
        if (!TextUtils.isEmpty(url)) {
            PrefManager.setOnlineMenuUrl(context, url);
        }
        DishManager.eventInfo(TAG, "Menu has been published: " + url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        if (showProgress && activity != null && !activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.msg_publish_online));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return publish(DishManager.getInstance());
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (dialog != null && dialog.isShowing() && values.length > 0) {
            dialog.setMessage(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //window already gone
            }
        }
        if (error == null && !TextUtils.isEmpty(url)) {
            onSuccess();
            if (showProgress && activity != null) {
                Toast.makeText(activity, activity.getString(R.string.title_publish_online) + "\n" + url, Toast.LENGTH_LONG).show();
            }
            if (onCompleteListener != null) {
                onCompleteListener.notifySuccess();
            }
        } else {
            DishManager.eventError(TAG, "Publish menu has failed: " + error);
            if (showProgress && activity != null && error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        }
        if (finish && activity != null) {
            activity.finish();
        }
        super.onPostExecute(error);
    }

    private void progress(String message) {
        if (running) {
            publishProgress(message);
        }
    }

    /**
     * Returns null on success, otherwise the reason.
     */
    String publish(DishManager manager) {
        url = null;
        if (manager == null) {
            return "WelneTia is not ready!";
        }
        if (PrefManager.isClient()) {
            return context.getString(R.string.msg_publish_the_menu);
        }
        if (MyPlan.getPlanWebsiteMenu(context) == 0) {
            return context.getString(R.string.noti_text_online_channels, MyPlan.getPlanName(context));
        }
        CloudManager cloudManager = manager.getCloudManager();
        if (cloudManager == null || cloudManager.getCurrentUser() == null || cloudManager.getReportManager() == null) {
            return context.getString(R.string.dialog_login_to_acess_feature_message);
        }
        ReportCloud report = cloudManager.getReportManager();
        try {
            // Pictures already online are reused by their file name, as the cloud menu sync does.
            Map<String, ParseFile> existPictures = null;
            ParseObject menuObject = report.getMenuObject();
            if (menuObject != null && menuObject.has(ReportCloud.Key.MENU_PICTURE_MAP)) {
                existPictures = menuObject.getMap(ReportCloud.Key.MENU_PICTURE_MAP);
            }

            Map<String, ParseFile> pictureMap = new HashMap<String, ParseFile>();
            JSONArray jArrayMenu = new JSONArray();
            List<Dish> lDish = manager.listDish();
            int i = 0;
            for (Dish dish : lDish) {
                i++;
                progress("Upload image " + i + "/" + lDish.size());
                ParseFile picFile = uploadPicture(manager, report, dish, existPictures, pictureMap);
                jArrayMenu.put(dish.export(context, picFile != null ? picFile.getUrl() : null));
            }

            JSONObject json = new JSONObject();
            json.putOpt(Dish.KEY.LIST_DISHES, jArrayMenu);
            JSONObject appPref = new JSONObject();
            PrefManager.getPref(context, appPref, false);
            json.putOpt("appPreference", appPref);
            JSONArray names = new Remote(context).remoteExport();
            if (names != null) {
                json.putOpt(Dish.KEY.LIST_NAME, names);
            }

            progress(context.getString(R.string.msg_publish_online));
            int publishModifier = PrefManager.getOnlinePublishModifier(context);
            // 0 hides modifiers, 1 shows them, 2 shows them and picks the defaults automatically.
            int modifierType = publishModifier == 1 && PrefManager.getOnlineAutoModifier(context) == 1 ? 2 : publishModifier;

            String result = report.saveMenu(context, json, pictureMap,
                    PrefManager.getWebsiteTheme(context),
                    PrefManager.getFirebaseMessageToken(context),
                    Integer.toString(PrefManager.getOnlineLanguage(context)),
                    PrefManager.isOnlineOrdering(context) ? PrefManager.getOnlineOrderingHttpEndPoint(context) : "",
                    PrefManager.getOnlineTagExpiredTime(context),
                    Integer.toString(PrefManager.getOnlineSideMenu(context)),
                    PrefManager.onlineVerificationCodeGet(context),
                    PrefManager.getOnlineOperatingTime(context),
                    PrefManager.getOnlineSocial(context),
                    getPineappleId(),
                    null, null, null,
                    PrefManager.getOnlineMenu(context),
                    PrefManager.getOnlineAnimation(context),
                    PrefManager.getOnlineTakeaway(context),
                    PrefManager.getOnlineRemarks(context),
                    getInfo(report),
                    modifierType,
                    PrefManager.getOnlineTransferTable(context),
                    PrefManager.getOnlineCheckOrder(context),
                    PrefManager.getOnlineCheckBill(context));
            if (TextUtils.isEmpty(result)) {
                return "No menu link has been returned";
            }
            url = result;
            return null;
        } catch (Exception e) {
            DishManager.eventError(TAG, "Publish menu has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * The dish's first picture online, uploaded unless a picture of the same file name is there
     * already, and added to pictureMap under that name; null for a dish without a picture or when
     * the upload fails.
     */
    ParseFile uploadPicture(DishManager manager, ReportCloud report, Dish dish, Map<String, ParseFile> existPictures,
                            Map<String, ParseFile> pictureMap) {
        Picture picture = dish.getPicture(0);
        if (picture == null || manager.getImageThumbIgnoreDefault(picture, true) == null) {
            return null;
        }
        try {
            Uri uri = picture.getImage(context);
            String imageName = Picture.removeFileExt(uri.getLastPathSegment());
            ParseFile file = existPictures != null ? existPictures.get(imageName) : null;
            if (file == null) {
                file = report.saveImage(uri, "pic_" + Long.toString(dish.getId()) + ".jpg");
            }
            if (file != null) {
                pictureMap.put(imageName, file);
            }
            return file;
        } catch (Exception e) {
            DishManager.eventError(TAG, "Encountered " + e.getClass().getSimpleName() + " upload image " + dish.getName());
            return null;
        }
    }

    /**
     * Restaurant details shown on the menu page: header, footer, contact and address links, QR
     * header and, when the receipt logo file exists, the uploaded logo.
     */
    String getInfo(ReportCloud report) {
        JSONObject info = new JSONObject();
        try {
            String header = PrefManager.getOnlineMenuHeader(context);
            if (header == null) {
                header = PrefManager.getReceiptHeader(context);
            }
            String footer = PrefManager.getOnlineMenuFooter(context);
            if (footer == null) {
                footer = PrefManager.getReceiptFooter(context);
            }
            info.putOpt("header", header);
            info.putOpt("footer", footer);
            info.putOpt("contact", PrefManager.getOnlineMenuContactUrl(context));
            info.putOpt("address", PrefManager.getOnlineMenuAddressUrl(context));
            info.putOpt("qr_header", PrefManager.getQRCodeHeader(context));
            String logo = PrefManager.getReceiptLogo(context);
            if (!TextUtils.isEmpty(logo)) {
                Uri uri = Uri.parse(logo);
                File file = new File(uri.getPath());
                if (file.exists() && file.isFile()) {
                    ParseFile logoFile = report.saveImage(uri, "logo.jpg");
                    if (logoFile != null) {
                        info.putOpt("logo", logoFile.getUrl());
                    }
                }
            }
        } catch (Exception e) {
            DishManager.eventWarning(TAG, "Restaurant info has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return info.toString();
    }

    /**
     * Owner id of the linked Pineapple membership, or null when none is linked.
     */
    String getPineappleId() {
        String id = new com.welnetia.sdk.CRM.Pineapple.Pref(context.getApplicationContext()).getSetup().getOwner(false);
        return TextUtils.isEmpty(id) ? null : id;
    }
}
