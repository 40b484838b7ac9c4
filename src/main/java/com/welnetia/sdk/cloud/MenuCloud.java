/*
 * Synchronises the device's dish menu with Parse storage in one of several modes read from
 * preferences: push the local menu, pull a master device's menu (or a local menu.json), or run a
 * two-way sync that needs a passcode to unlock. MenuCloud holds the Parse helpers that upload
 * files and images, find the newest menuDevice records for a controller and save a new record. The
 * inner AsyncTaskUploadMenu runs the sync either as a background task with a progress dialog or
 * synchronously. Pulling fetches the menu file over HTTP, decompresses it when needed and imports
 * preferences, names, inventory and dishes, deleting local dishes missing from the import when
 * cleanUp holds. A syncBusy flag on DishManager admits one sync at a time, and the stored
 * last-sync time tells callers whether a run succeeded.
 */
package com.welnetia.sdk.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.Remote;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MenuCloud {
    /**
     * Log and event tag shared by every message in this file, including those from the inner task.
     */
    static final String TAG = "MenuSync";

    CloudManager cloudManager;

    /**
     * Taken from cloudManager.manager when constructed, so both fields refer to the same manager
     * for the life of this object.
     */
    DishManager dishManager;

    public MenuCloud(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
        this.dishManager = cloudManager.manager;
    }

    /**
     * Result of getMenuObject: menuObject is the newest stored record, or a new unsaved one when
     * none was found; lObjects holds up to ten records, newest first, and is null in the unsaved
     * case.
     */
    public class MenuParseObject {
        ParseObject menuObject;
        List<ParseObject> lObjects;
    }

    /**
     * Parse class name of the stored menu records and a key name; the field names written in
     * saveMenu are plain literals.
     */
    public interface Key
    {
        String MENU_DEVICE_OBJ = "menuDevice";

        String PICTURES = "pictures";
    }

    /**
     * Uploads the JSON text as an uncompressed text/plain file and blocks until saved. Bytes come
     * from String.getBytes(), so they use the platform default charset. Parse errors are logged
     * and rethrown to the caller.
     */
    public ParseFile saveJSONObject(JSONObject json, String filename) throws ParseException {
        try {
            byte[] data = json.toString().getBytes();
            ParseFile file = new ParseFile(filename, data, "text/plain");
            file.save();
            return file;
        } catch (ParseException e) {
            DishManager.eventError(TAG, "SaveJSONObject ParseException:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Compresses the string with Utils.compress and uploads it as application/zip; uploadMenu uses
     * this when the master sync version is 1 or more, and downloadMenu decompresses such files
     * when menuFileVer is not 0. A compression IOException is logged and rethrown as a
     * ParseException with OTHER_CAUSE, so callers only handle one exception type.
     */
    public ParseFile saveString(String jstring, String filename) throws ParseException {
        try {
            byte[] data = Utils.compress(jstring);
            ParseFile file = new ParseFile(filename, data, "application/zip");
            file.save();
            return file;
        } catch (ParseException e) {
            DishManager.eventError(TAG, "saveString ParseException:" + e.getMessage());
            throw e;
        }catch (IOException e) {
            DishManager.eventError(TAG, "saveString IOException during compress:" + e.getMessage());
            throw new ParseException(ParseException.OTHER_CAUSE, "IOException during compress:" + e.getMessage());
        }
    }

    /**
     * Writes the JSON to a temporary file in the cache directory and uploads the file rather than
     * an in-memory array. The finally block closes the writer again, which is harmless after the
     * first close, and deletes the temp file whether the upload worked or not. Any non-Parse
     * failure is logged and wrapped in a ParseException with code 999; a Parse failure logs the
     * character count written.
     */
    public ParseFile saveJSONObjectV2(JSONObject json, String filename) throws ParseException {
        int length = 0;
        File file = null;
        OutputStreamWriter streamWriter = null;
        try {
            file = File.createTempFile(filename, null, dishManager.getContext().getCacheDir());
            FileOutputStream fos = new FileOutputStream(file);
            streamWriter = new OutputStreamWriter(fos);

            String jsondata = json.toString();
            length = jsondata.length();
            streamWriter.write(jsondata);
            streamWriter.close();

            ParseFile parseFile = new ParseFile(file, "text/plain");
            parseFile.save();
            return parseFile;
        } catch (ParseException e) {
            DishManager.eventError(TAG, "SaveJSONObject filesize(" + length + ") ParseException:" + e.getMessage());
            throw e;
        } catch (Exception e) {
            DishManager.eventError(TAG, "SaveJSONObject " + e.getClass().toString() + ":" + e.getMessage());
            throw new ParseException(999, "SaveJSONObject " + e.getClass().toString() + ":" + e.getMessage());
        } finally {
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException ignored) {
                }
            }
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Uploads the image behind a file URI and returns the saved file, or null when the file does
     * not exist or no thumbnail can be made. imageName appears only in the error event.
     */
    public ParseFile saveImage(Picture picture, Uri imageURI, String imageName) throws Exception {
        File imgFile = new  File(imageURI.getPath());

        try{
            if (!imgFile.exists()) {
                Log.e(TAG, "SaveImage file not exist:" + imageURI.toString());
                return null;
            }

            // Files over 1,000,000 bytes, or any file in debug mode, are replaced by the cached
            // thumbnail re-encoded as JPEG at quality 100; smaller files are uploaded as they are.
            if(PrefManager.isDebug() || imgFile.length() > 1000000) {
                Bitmap bm = DishManager.getInstance().getImageThumbCache(imageURI, true, true);
                if (bm == null) {
                    return null;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] imgData = stream.toByteArray();
                ParseFile file = new ParseFile(imgData, "image/jpeg");
                file.save();
                return file;
            }

            ParseFile file = new ParseFile(imgFile, "image/jpeg");
            file.save();
            return file;
        } catch (ParseException e) {
            Log.e(TAG, "SaveImage ParseException:" + e.getMessage(), e);
            DishManager.eventError(TAG, "SaveImage (" + imageURI.getPath() +
                    ", " + imageName + ") ParseException:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Finds the menu records whose controller equals deviceName, newest update first, at most ten.
     * A ParseException is swallowed and treated as no records. With no records, checkAppVersion
     * true yields null, while false yields a holder with a new unsaved menuDevice object, so
     * callers passing false never get a null holder or a null menuObject.
     */
    public MenuParseObject getMenuObject(String deviceName, boolean checkAppVersion)
    {
        ParseQuery query = ParseQuery.getQuery(Key.MENU_DEVICE_OBJ);

        query.whereEqualTo("controller", deviceName);
        query.addDescendingOrder("updatedAt");
        query.setLimit(10);
        List<ParseObject> lObjects;
        MenuParseObject parseObject = new MenuParseObject();
        try {
            lObjects = query.find();
            if(lObjects.size() >= 1) {
                parseObject.lObjects = lObjects;
                parseObject.menuObject = lObjects.get(0);
                return parseObject;
            }
        } catch (ParseException e) {
        }

        if(checkAppVersion) return null;

        parseObject.menuObject = new ParseObject(Key.MENU_DEVICE_OBJ);
        parseObject.lObjects = null;

        return parseObject;
    }

    /**
     * Builds a fresh menuDevice record with the menu file, picture map, version numbers, owner,
     * plan time and passcode, and saves it. When parseObject is given, its object id is reused so
     * that record is overwritten instead of a new one being added.
     */
    public void saveMenu(Context context, ParseObject parseObject, ParseFile menuFile, Map<String, ParseFile> menuPictureMap,
                         String passcode) throws ParseException {
        ParseObject menuDevice = new ParseObject(Key.MENU_DEVICE_OBJ);
        menuDevice.put("controller", PrefManager.getDevice());
        menuDevice.put("uploadBy", PrefManager.getDevice());
        menuDevice.put("appVer", (PrefManager.getAppVerCode()));
        menuDevice.put("menuFileVer", PrefManager.getMasterCloudSyncVer(context));
        menuDevice.put("menuFile", menuFile);
        menuDevice.put("menuPictureMap", menuPictureMap);
        menuDevice.put("menuVer", PrefManager.getMenuCloudVer(context));
        menuDevice.put("owner", cloudManager.getCurrentUser().getObjectId());
        menuDevice.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());

        // An empty or null passcode is stored as the empty string, so the field always exists on
        // saved records and getPasscode later returns "" rather than null.
        if(TextUtils.isEmpty(passcode))
        {
            menuDevice.put("passcode", "");
        }
        else {
            menuDevice.put("passcode", passcode);
        }

        // ACL comes from CloudManager with arguments true and false; its meaning is set by that
        // method.
        menuDevice.setACL(cloudManager.getParseACL(true, false));

        if(parseObject != null)
        {
            menuDevice.setObjectId(parseObject.getObjectId());
        }
        // If overwriting the chosen record fails, the id is cleared and the save retried once as a
        // new record; a failure on that retry, or any failure when no record was chosen,
        // propagates.
        try {
            menuDevice.save();
        }catch (Exception e)
        {
            if(parseObject == null)
            {
                throw e;
            }
            menuDevice.setObjectId(null);
            menuDevice.save();
        }
    }
    
    /**
     * Runs the sync as a background task through TaskHelper with a progress dialog; lockMenu
     * becomes the task argument, and the listener is told the outcome in onPostExecute.
     */
    public void upload(Activity activity, OnCompleteListener listener, Boolean lockMenu, String passcode) {
        TaskHelper.execute(activity, new AsyncTaskUploadMenu(activity,
                listener, passcode), new Boolean[]{lockMenu});
    }

    /**
     * Runs the sync on the calling thread with no dialog or listener and returns whether it
     * worked. Success means the stored last-sync time changed to a non-zero value, since sync only
     * writes it when no upload error occurred and no early return or exception cut the run short.
     * Example: started at 1000 ms and the stored time becomes 4500, so 3500 ms is logged.
     */
    public boolean upload(Context context, Boolean lockMenu, String passcode) {
        try {
            long oriSyncTime = PrefManager.getMenuCloudLastSyncTime(context);
            long syncTime = System.currentTimeMillis();
            AsyncTaskUploadMenu asyncTask = new AsyncTaskUploadMenu(context, passcode);
            String ret = asyncTask.sync(DishManager.getInstance(), lockMenu);

            long newSyncTime = PrefManager.getMenuCloudLastSyncTime(context);
            if (newSyncTime == 0 || newSyncTime == oriSyncTime) {
                DishManager.eventInfo(TAG, "Cloud Sync Error:" + ret);
                return false;
            }

            DishManager.eventInfo(TAG, "Cloud Sync Success, time taken( " + (newSyncTime - syncTime) + "ms), msg:" + ret);
            return true;
        } catch (Exception e) {
            // Any exception is logged and stored as a crash report, then reported as failure
            // instead of being thrown.
            DishManager.eventError(TAG, "upload Encountered " + e.getClass().toString() + ":" + e.getMessage());
            PrefManager.setCrashReportDetails(context, Thread.currentThread(), e);
            return false;
        }
    }

    /**
     * Carries one sync run. The Activity constructor is for execute, which shows a dialog in
     * onPreExecute; the Context constructor leaves activity and listener null and is used by
     * calling sync directly.
     */
    private class AsyncTaskUploadMenu extends AsyncTask<Boolean, String, String> {

        boolean isCancel = false;

        /**
         * Set by uploadMenu when an image or JSON step fails; sync then leaves the last-sync time
         * unchanged, which is how both upload methods detect failure.
         */
        boolean uploadError = false;

        /**
         * Last-sync time read before the run; onPostExecute compares it with the stored time to
         * choose success or failure.
         */
        long oriSyncTime;

        Context context;
        Activity activity;
        AlertDialog dialog;

        private OnCompleteListener onCompleteListener;

        String passcode;

        public AsyncTaskUploadMenu(Activity activity, OnCompleteListener onCompleteListener, String passcode) {
            this.activity = activity;
            // The application context is kept for preferences, files and system services, while
            // activity is used only to build the dialog.
            this.context = activity.getApplicationContext();
            this.onCompleteListener = onCompleteListener;
            this.passcode = passcode;
        }

        public AsyncTaskUploadMenu(Context context, String passcode) {
            activity = null;
            this.context = context;
            this.onCompleteListener = null;

            this.passcode = passcode;
        }


        /**
         * Shows a non-cancellable dialog, titled by whether a master controller id is set, and
         * records the starting last-sync time before the background work begins.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (TextUtils.isEmpty(PrefManager.getMasterCloudSyncControllerID(context))) {
                builder.setTitle("EMenu Cloud Sync");
            } else {
                builder.setTitle("EMenu Cloud Sync with Master");
            }
            builder.setMessage("Checking with Cloud...");
            oriSyncTime = PrefManager.getMenuCloudLastSyncTime(context);
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
            super.onPreExecute();

        }

        /**
         * Reads the optional lock flag, checks that DishManager and its CloudManager exist and
         * runs sync. With no argument, menuLock stays false rather than null, so the two-way modes
         * still apply and report a lock state. Exceptions become a crash report plus a user
         * message, so the task always returns text for onPostExecute.
         */
        @Override
        protected String doInBackground(Boolean... lockMenu) {
            DishManager manager = DishManager.getInstance();
            try {
                Boolean menuLock = new Boolean(false);

                if (lockMenu != null && lockMenu.length >= 1) {
                    menuLock = lockMenu[0];
                }

                if (manager == null || manager.getCloudManager() == null) {
                    return "System is not ready! Please try again later.";
                }

                return sync(manager, menuLock);
            } catch (Exception e) {
                if (manager != null) {
                    PrefManager.setCrashReportDetails(manager.getContext(), Thread.currentThread(), e);
                }
                return "Something bad has happened during sync!\n" + e.getMessage();
            }
        }

        /**
         * Runs one sync in the mode from preferences and returns a message for the user, or null.
         * compareAndSet admits one sync at a time on the shared DishManager; a second caller gets
         * the busy message at once. Mode 1 pushes, modes 2 and 3 pull, mode -2 and other modes of
         * 0 or less sync both ways; larger modes do nothing but record the sync time. Early
         * returns inside the try skip that update, and the finally always clears syncBusy.
         */
        public String sync(DishManager manager, Boolean menuLock) throws Exception{
            String ret = null;
            if(manager.syncBusy.compareAndSet(false, true))
            {
                try {

                    int cloudSyncMode = PrefManager.getMasterColudSyncMode(context);

                    if (cloudSyncMode == 1)
                    {
                        // upload the local menu only
                        MenuParseObject parseObject = getMenuObject(PrefManager.getDevice(), false);
                        ParseObject menuObject = null;
                        if (parseObject != null) {
                            menuObject = parseObject.menuObject;
                        }

                        // A record without menuVer counts as version 0, so a local version other
                        // than 0 triggers an upload.
                        int ver = 0;
                        if (menuObject != null && menuObject.has("menuVer")) {
                            ver = menuObject.getInt("menuVer");
                        }

                        // Only equality is tested, so a cloud version above or below the local one
                        // leads to an upload. An empty result from uploadMenu is replaced by the
                        // update message; non-empty results such as errors or the success text are
                        // passed through.
                        if (ver == PrefManager.getMenuCloudVer(context)) {
                            ret = "The cloud version is the latest Ver " + ver;
                        } else {
                            ret = uploadMenu(parseObject, menuObject, dishManager.listDish());
                            if (TextUtils.isEmpty(ret)) {
                                ret = "The cloud version has been updated to Ver " + PrefManager.getMenuCloudVer(context);
                            }
                        }
                    }
                    else if (cloudSyncMode == 2 || cloudSyncMode == 3)
                    {
                        // download from the master, or from a local menu.json
                        String deviceName = PrefManager.getMasterCloudSyncControllerID(context);
                        if (TextUtils.isEmpty(deviceName)) {
                            ret = "Error: The master control station id is not defined!";
                        }
                        else if (deviceName.compareToIgnoreCase("local") == 0) {
                            int nVer = PrefManager.getMenuCloudVer(context);

                            File folder = null;
                            // On Android 11 (API 30) and later the app cache directory is used,
                            // earlier versions use external storage; both get the WelneTia/Menu
                            // subfolder.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                folder = context.getCacheDir();
                            } else {
                                folder = Environment.getExternalStorageDirectory();
                            }
                            folder = new File(folder + File.separator + "WelneTia");
                            folder = new File(folder + File.separator + "Menu");
                            if (folder.exists()) {
                                File f = new File(folder + File.separator + "menu.json");
                                if (f.exists()) {
                                    // The file is imported with resetMenu true and the
                                    // configuration from preferences, and no picture map is used.
                                    String err = downloadMenu(f, true, null, null);
                                    if (!TextUtils.isEmpty(err)) {
                                        return err;
                                    } else {
                                        // After a good import the local version goes up by one and
                                        // the file is renamed with that version, e.g. version 4
                                        // becomes 5 and the file menu.json.5, so the next run
                                        // reports menu.json not found until a new one is placed
                                        // there.
                                        int nNewVer = nVer + 1;
                                        PrefManager.setMenuCloudVer(context, nNewVer);
                                        f.renameTo(new File(folder + File.separator + "menu.json." + nNewVer));

                                        ret = "EMenu on client has been updated to Ver " + nNewVer;
                                    }
                                } else {
                                    return "Menu.json is not found at folder: " + folder.getAbsolutePath();
                                }
                            }
                            else
                            {
                                return "Menu Folder not found: " + folder.getAbsolutePath();
                            }
                        }
                        else
                        {
                            // Passing true gives null when the master has no records or the query
                            // fails, which is reported as master not found.
                            MenuParseObject parseObject = getMenuObject(deviceName, true);
                            ParseObject menuObject = null;
                            if (parseObject != null) {
                                menuObject = parseObject.menuObject;
                            }

                            if (menuObject == null) {
                                ret = "Master EMenu not found! The Master Controller ID is " + deviceName;
                            } else {
                                int remoteVer = menuObject.getInt("menuVer");
                                // Any difference from the local version, higher or lower, triggers
                                // a full import with resetMenu true; afterwards the local version
                                // is set to the master's version exactly, with no increment.
                                if (remoteVer != PrefManager.getMenuCloudVer(context)) {
                                    Map<String, ParseFile> mapImages;

                                    if (menuObject.has("menuPictureMap")) {
                                        mapImages = menuObject.getMap("menuPictureMap");
                                    } else {
                                        mapImages = null;
                                    }

                                    ret = downloadMenu(menuObject, true, null, mapImages);
                                    if (!TextUtils.isEmpty(ret)) {
                                        return ret;
                                    }
                                    PrefManager.setMenuCloudVer(context, remoteVer);
                                    ret = "EMenu on client has been updated to Ver " + remoteVer;
                                } else {
                                    ret = "EMenu on client is already updated Ver " + remoteVer;
                                }
                            }
                        }
                    }
                    else if (cloudSyncMode == -2)
                    {
                        // two-way sync, unlocking the menu needs the passcode kept on the cloud
                        String deviceName = PrefManager.getMasterCloudSyncControllerID(context);
                        // A set master id makes this a major sync against the master's records;
                        // without one, the device's own records are used.
                        Boolean majorSync = new Boolean(false);
                        if (TextUtils.isEmpty(deviceName)) {
                            deviceName = PrefManager.getDevice();
                        } else {
                            majorSync = new Boolean(true);
                        }

                        MenuParseObject parseObject = getMenuObject(deviceName, false);

                        // Unlocking, meaning the device is locked and false was requested, needs
                        // the passcode on the newest cloud record when one is set. The comparison
                        // is exact and case-sensitive; a null menuLock or a request to stay locked
                        // skips this check.
                        boolean isLocked = PrefManager.isMenuLock(context);
                        if (menuLock != null && isLocked && !menuLock) {
                            String cloudPasscode = getPasscode(parseObject);
                            if (!TextUtils.isEmpty(cloudPasscode)) {
                                if (TextUtils.isEmpty(passcode)) {
                                    return "Error: Passcode is required to unlock.";
                                }
                                if (cloudPasscode.compareTo(passcode) != 0) {
                                    return "Error: Passcode not matched.";
                                }
                            }
                        }

                        ParseObject menuObject = null;
                        if (parseObject != null) {
                            menuObject = parseObject.menuObject;
                        }

                        int ver = 0;
                        // Pull
                        if (majorSync) {
                            if (menuObject != null && menuObject.has("menuVer")) {
                                ver = PrefManager.getMenuCloudVer(context);
                            } else {
                                return "EMenu on Cloud Master is not available";
                            }
                        } else {
                            if (menuObject != null && menuObject.has("menuVer")) {
                                ver = menuObject.getInt("menuVer");
                            }
                        }


                        // Parsed as (majorSync && ver != 0) || ver > local. Example without a
                        // master: cloud 7, local 5 pulls and sets local to 8; cloud 3, local 5
                        // skips the pull and falls through to a push. With a master and local 5,
                        // it pulls and local becomes 6.
                        if (majorSync && ver != 0 || ver > PrefManager.getMenuCloudVer(context)) {
                            Map<String, ParseFile> mapImages;

                            if (menuObject.has("menuPictureMap")) {
                                mapImages = menuObject.getMap("menuPictureMap");
                            } else {
                                mapImages = null;
                            }

                            // Fixed configuration, so the user list, payment list and promotion
                            // list preferences are always taken from the cloud in this mode.
                            ret = downloadMenu(menuObject, majorSync, "user;payment;promotion", mapImages);
                            if (!TextUtils.isEmpty(ret)) {
                                return ret;
                            }
                            int oldVer = PrefManager.getMenuCloudVer(context);
                            int newVer = ver + 1;
                            DishManager.eventInfo(TAG, "Cloud Sync success " + oldVer + " -> " + newVer);
                            PrefManager.setMenuCloudVer(context, newVer);
                        } else {
                            // With equal versions, the push is skipped only if the record's
                            // menuFileVer is 2 or more; otherwise ret stays empty and the menu is
                            // uploaded again. getMenuObject was called with false, so menuObject
                            // is not null here.
                            if (ver == PrefManager.getMenuCloudVer(context)) {

                                int ver2 = 0;
                                if (menuObject.has("menuFileVer")) {
                                    ver2 = menuObject.getInt("menuFileVer");
                                }

                                if(ver2 >= 2) {
                                    ret = "EMenu on both Cloud and Device are Updated.";
                                }
                            }
                        }

                        // Push
                        if(TextUtils.isEmpty(ret))
                        {
                            ret = uploadMenu(parseObject, menuObject, dishManager.listDish());
                        }
                        // A lock request that differs from the stored state is saved and the
                        // device record updated on the cloud. A null menuLock leaves the lock
                        // state as it is and adds no prefix to the message.
                        if(menuLock != null && menuLock.booleanValue() != PrefManager.isMenuLock(context)) {
                            PrefManager.setMenuLock(context, menuLock);
                            MyDevice.updateMyDeviceToCloud(manager.getCloudManager(), true, false);
                        }

                        if(menuLock != null) {
                            if (menuLock) {
                                ret = "Editing of EMenu on this device has been DISABLED.\n" + ret;
                            } else {
                                ret = "Editing of EMenu on this device has been ENABLED.\n" + ret;
                            }
                        }
                    }
                    else if (cloudSyncMode <= 0)
                    {
                        // two-way sync
                        String deviceName = PrefManager.getMasterCloudSyncControllerID(context);
                        Boolean majorSync = new Boolean(false);
                        if (TextUtils.isEmpty(deviceName)) {
                            deviceName = PrefManager.getDevice();
                        } else {
                            majorSync = new Boolean(true);
                        }

                        MenuParseObject parseObject = null;
                        parseObject = getMenuObject(deviceName, false);
                        ParseObject menuObject = null;
                        if (parseObject != null) {
                            menuObject = parseObject.menuObject;
                        }

                        int ver = 0;
                        // Pull
                        if(majorSync)
                        {
                            if (menuObject != null && menuObject.has("menuVer")) {
                                ver = PrefManager.getMenuCloudVer(context);
                            }
                            else
                            {
                                return "EMenu on Cloud Master is not available";
                            }
                        }
                        else {
                            if (menuObject != null && menuObject.has("menuVer")) {
                                ver = menuObject.getInt("menuVer");
                            }
                        }

                        // Same decision as in mode -2, e.g. cloud 7, local 5 pulls and sets local
                        // to 8. Here the import uses the configuration from preferences, and equal
                        // versions always skip the push, with no menuFileVer check.
                        if (majorSync && ver != 0 || ver > PrefManager.getMenuCloudVer(context)) {
                            Map<String, ParseFile> mapImages;

                            if (menuObject.has("menuPictureMap")) {
                                mapImages = menuObject.getMap("menuPictureMap");
                            } else {
                                mapImages = null;
                            }

                            ret = downloadMenu(menuObject, majorSync, null, mapImages);
                            if (!TextUtils.isEmpty(ret)) {
                                return ret;
                            } else {
                                PrefManager.setMenuCloudVer(context, (ver+1));
                            }
                        } else {
                            if (ver == PrefManager.getMenuCloudVer(context)) {
                                ret = "EMenu on both Cloud and Device are Updated.";
                            }
                        }

                        // Push
                        if(TextUtils.isEmpty(ret))
                        {
                            ret = uploadMenu(parseObject, menuObject, dishManager.listDish());
                        }
                        if(menuLock != null && menuLock.booleanValue() != PrefManager.isMenuLock(context)) {
                            PrefManager.setMenuLock(context, menuLock);
                            MyDevice.updateMyDeviceToCloud(manager.getCloudManager(), true, false);
                        }

                        if(menuLock != null) {
                            if (menuLock) {
                                ret = "Editing of EMenu on this device has been DISABLED.\n" + ret;
                            } else {
                                ret = "Editing of EMenu on this device has been ENABLED.\n" + ret;
                            }
                        }
                    }
                    // Reached only when no return or exception left the try early; uploadError
                    // from uploadMenu also holds back the timestamp, which both upload paths read
                    // as failure.
                    if (!uploadError) {
                        PrefManager.setMenuCloudLastSyncTime(context, System.currentTimeMillis());
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }
                finally {
                    manager.syncBusy.set(false);
                }
            }
            else
            {
                ret = "Sync is busy now! Please try again later.";
            }

            return ret;
        }
        
        /**
         * Downloads the record's menu file to a temp file in the cache directory, then imports it.
         * menuFileVer 0 means plain JSON text; any other value means the compressed form written
         * by saveString. A download error message skips the import. The temp file is deleted in
         * every case, and null or empty means success.
         */
        public String downloadMenu(ParseObject menuObject,boolean resetMenu, String configuration,
                                   Map<String, ParseFile> mapImages){
            String msg = "";

            String fileUrl = menuObject.getParseFile("menuFile").getUrl();

            File file = new File(context.getCacheDir(), "temp_" + System.currentTimeMillis());
            publishProgress("Downloading the EMenu...");
            msg = downloadFile(context, fileUrl, file, "Downloading the EMenu - ");

            if (TextUtils.isEmpty(msg)) {
                int ver = 0;
                if (menuObject.has("menuFileVer")) {
                    ver = menuObject.getInt("menuFileVer");
                }

                if (ver == 0) {
                    msg = extractJSON(file, resetMenu, configuration, mapImages);
                } else {
                    msg = extractCompressJSON(file, resetMenu, configuration, mapImages);
                }
            }

            file.delete();
            return msg;
        }

        /**
         * Imports a plain JSON menu file directly from disk, used for the local menu.json path.
         */
        public String downloadMenu(File menuFile, boolean resetMenu, String configuration,
                                   Map<String, ParseFile> mapImages){
            String msg = "";

            msg = extractJSON(menuFile, resetMenu, configuration, mapImages);

            return msg;
        }

        /**
         * Reads the whole file into memory in 8192-byte chunks, decompresses it with
         * Utils.decompress, parses it and imports it. Any failure becomes an "Encountered ..."
         * message; a missing file returns null without importing anything.
         */
        private String extractCompressJSON(File menuFile, boolean resetMenu, String configuration,
                                  Map<String, ParseFile> mapImages)
        {
            String msg = null;
            if(menuFile.exists())
            {
                FileInputStream instream = null;
                ByteArrayOutputStream outstream = null;
                try {
                    instream = new FileInputStream(menuFile);
                    outstream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = instream.read(buffer)) != -1) {
                        outstream.write(buffer, 0, len);
                    }

                    byte[] compressed = outstream.toByteArray();
                    instream.close();
                    outstream.close();

                    String data = Utils.decompress(compressed);
                    JSONObject jsonData = new JSONObject(data);
                    return extractJSON(jsonData, resetMenu, configuration, mapImages);
                } catch (Exception e) {
                    Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
                    msg =  "Encountered " + e.getClass().toString() + ":" + e.getMessage();
                } finally
                {
                    if(instream != null) {
                        try {
                            instream.close();
                        } catch (IOException e) {
                        }
                    }
                    if(outstream != null)
                    {
                        try {
                            outstream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return msg;
        }

        /**
         * Reads the file as UTF-8 line by line and joins the lines without separators; JSON treats
         * line breaks only as whitespace between tokens, so the parsed object is the same. Errors
         * become a message and a missing file returns null.
         */
        private String extractJSON(File menuFile, boolean resetMenu, String configuration,
                                  Map<String, ParseFile> mapImages)
        {
            String msg = null;
            if(menuFile.exists())
            {
                FileInputStream instream = null;
                BufferedReader reader = null;
                try {
                    instream = new FileInputStream(menuFile);
                    reader = new BufferedReader(new InputStreamReader(instream,"UTF-8"));
                    // do reading, usually loop until end of file reading
                    StringBuilder sb = new StringBuilder();
                    String mLine;
                    while ((mLine = reader.readLine()) != null) {
                        sb.append(mLine);
                    }
                    reader.close();
                    instream.close();

                    JSONObject jsonData = new JSONObject(sb.toString());

                    return extractJSON(jsonData, resetMenu, configuration, mapImages);
                } catch (Exception e) {
                    Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
                    msg =  "Encountered " + e.getClass().toString() + ":" + e.getMessage();
                } finally
                {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if(instream != null)
                    {
                        try {
                            instream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return msg;
        }

        /**
         * Applies a downloaded menu in order: preferences, name list, inventory, then dishes. The
         * configuration string picks, by substring match, which of user, payment and promotion
         * preferences to copy. Returns null on success, or an unsupported-format message when
         * list_dish is absent, even though any preferences and lists present have already been
         * applied.
         */
        private String extractJSON(JSONObject jsonData, boolean resetMenu, String configuration,
                                  Map<String, ParseFile> mapImages) throws JSONException {
            String msg = "";

            DishManager manager = DishManager.getInstance();

            if(TextUtils.isEmpty(configuration)) {
                configuration = PrefManager.getMasterCloudSyncConfiguration(context);
            }

            SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();

            // cleanUp defaults to true; it is passed to the name and inventory imports and, for
            // dishes, makes local dishes missing from the import be deleted after the loop.
            boolean cleanup = true;
            if(jsonData.has("cleanUp")){
                try {
                    cleanup = jsonData.optBoolean("cleanUp", true);
                }catch(Exception e)
                {
                    DishManager.eventError(TAG, "Encountered error when reading cleanUp");
                }
            }

            if (jsonData.has("appPreference")) {
                JSONObject jsonPref = jsonData.getJSONObject("appPreference");

                if (configuration.contains("user")) {

                    // user list
                    if (jsonPref.has("pref_user_list")) {
                        PrefManager.setPrefFromJSONString(
                                "pref_user_list", editor, jsonPref);
                        DishManager.eventInfo(TAG, "User list has been updated");
                    }
                }

                if (configuration.contains("payment")) {
                    if (jsonPref.has("pref_payment_array")) {
                        PrefManager.setPrefForPayment(context, editor, jsonPref);
                        DishManager.eventInfo(TAG, "Payment list has been updated");
                    }
                }

                if (configuration.contains("promotion")) {
                    // promotion
                    if (jsonPref.has("pref_catgory_master_list")) {
                        PrefManager.setPrefFromJSONString(
                                "pref_catgory_master_list", editor, jsonPref);
                        DishManager.eventInfo(TAG, "Promotion list has been updated");
                    }
                }

                // The remaining preferences are applied through setPref from the same JSON; the
                // editor commit then writes the selected entries, and the category master list is
                // rebuilt from the result.
                PrefManager.setPref(manager.getContext(), jsonPref);

                editor.commit();

                manager.initCategoryMaster();
            }

            if (jsonData.has("list_name")) {
                JSONArray jArrayName = jsonData.getJSONArray("list_name");
                new Remote(dishManager.getContext()).remoteImport(jArrayName, cleanup, new OnProgressListener() {
                    @Override
                    public void notifyProgress(String message) {
                        publishProgress(message);
                    }

                    @Override
                    public void notifyProgress(int curProgress, int totalProgress) {

                    }
                });
            }

            if (jsonData.has("list_inventory")) {
                JSONArray jsons = jsonData.getJSONArray("list_inventory");
                dishManager.getInventoryDataSource().remoteImport(jsons, cleanup, new OnProgressListener() {

                    @Override
                    public void notifyProgress(String message) {
                        publishProgress(message);
                    }

                    @Override
                    public void notifyProgress(int curProgress, int totalProgress) {
                    }
                });
            }

            // Dish
            if (jsonData.has("list_dish")) {

                JSONArray jArrayDish = jsonData.getJSONArray("list_dish");

                int totalLength = jArrayDish.length();
                int oldEnd = manager.listDish().size();

                PrefManager.getMasterColudSyncMode(manager.getContext());

                // Holds ids of dishes kept or imported in this run; it detects repeated ids in the
                // array and decides which local dishes cleanup deletes.
                HashSet<Long> setIDs = new HashSet<Long>();

                int nUpdate = 0;
                int nDelete = 0;
                int nNew = 0;
                Dish dish = null;
                JSONObject json = null;
                for (int i = 0; i < totalLength; i++) {
                    publishProgress("Decoding the item " + Integer.toString(i + 1) + "/" + Integer.toString(totalLength));

                    json = jArrayDish.getJSONObject(i);

                    // A missing id stays -1. An id seen earlier in this array is removed from the
                    // JSON and set to -1, so the second entry is imported as a new dish rather
                    // than overwriting the first.
                    long id = -1;
                    if (json.has("id")) {
                        id = json.getInt("id");
                        // a repeated id is imported as a new item
                        if(setIDs.contains(id))
                        {
                            json.remove("id");
                            id = -1;
                        }
                    }
                    try {

                        // action defaults to 0. Whatever the JSON says, an entry with no matching
                        // local dish is forced to 2, so it is imported as new.
                        int nAction = 0;

                        if(json.has("action"))
                        {
                            nAction = json.getInt("action");
                        }

                        dish = dishManager.getDish(id);
                        if(dish == null) {
                            nAction = 2;
                        }

                        if(PrefManager.isDebug()) {
                            if (dish != null) {
                                DishManager.eventInfo(TAG, "Dish " + dish.getName() + ", action: " + nAction);
                            } else {
                                DishManager.eventInfo(TAG, "Dish " + " ID" + id + ", action: " + nAction);
                            }
                        }

                        // action 1 with a positive id deletes the local dish and moves on; that id
                        // is not added to setIDs, and a missing dish is only logged.
                        if(nAction == 1 && id > 0)
                        {
                            if(dish != null) {
                                DishManager.eventWarning(TAG, "Remove item (" + id + ") " + dish.getName());
                                dishManager.deleteDish(dish);
                                nDelete++;
                            }
                            else
                            {
                                DishManager.eventWarning(TAG, "Item with ID " + id + " is not found.");
                            }
                            continue;
                        }

                        // Reset mode reimports every entry except one that is marked open while
                        // the local dish is also open; that dish is left untouched but still added
                        // to setIDs, so cleanup keeps it.
                        if(resetMenu) {

                            boolean refreshImage = true;
                            String imageUrl = null;
                            if(dish != null)
                            {
                                imageUrl = dish.getPictureURL();
                                if(json.has("open")) {
                                    if (json.getBoolean("open") && dish.isOpen()) {
                                        refreshImage = false;
                                    }
                                }
                            }

                            if (refreshImage) {
                                File file = null;
                                if (json.has("picture_url") && !json.getString("picture_url").isEmpty()) {
                                    String newImageUrl = json.getString("picture_url");

                                    boolean pictureOverride = json.optBoolean("picture_override", false);
                                    // Same non-empty URL as the local dish and no
                                    // picture_override: the image is not downloaded and no picture
                                    // is set in the JSON, and imageUrl carries the URL into the
                                    // import.
                                    if(!TextUtils.isEmpty(imageUrl) && !pictureOverride && (newImageUrl.compareTo(imageUrl) == 0))
                                    {
                                        DishManager.eventInfo(TAG, "Dish (" + id + ") image url is the same " + imageUrl);
                                    }
                                    else {
                                        // The image is downloaded when there is no local dish, no
                                        // local URL, no local pictures or a different URL;
                                        // otherwise the first local picture's URI string is put
                                        // into the JSON and no folder is given to the import.
                                        boolean imageChanged = (dish == null || TextUtils.isEmpty(dish.getPictureURL()) || TextUtils.isEmpty(newImageUrl)
                                                || dish.getListPictures() == null || dish.getListPictures().isEmpty()
                                                || newImageUrl.compareTo(dish.getPictureURL()) != 0);
                                        if (imageChanged) {
                                            String fileName = "temp_" + System.currentTimeMillis();
                                            file = context.getCacheDir();
                                            File fo = new File(file, fileName);

                                            String message = "Updating image " + Integer.toString(i + 1) + "/" + Integer.toString(totalLength);
                                            publishProgress(message);

                                            if (PrefManager.isDebug()) {
                                                DishManager.eventInfo(TAG, "Downloading(" + newImageUrl + ") image for "
                                                        + json.getString("name"));
                                            }

                                            // The image goes to a temp_<millis> file in the cache
                                            // directory, and only that bare name is put in
                                            // "picture", with the cache directory passed to
                                            // importDishException as the folder. A download error
                                            // is logged but the dish is still imported with that
                                            // name.
                                            msg = downloadFile(context, newImageUrl, fo, message + " ");

                                            if(!TextUtils.isEmpty(msg)) {
                                                DishManager.eventError(TAG, "Error download the image: " + newImageUrl + " for item: " + json.toString());
                                            }

                                            json.put("picture", fileName);
                                        } else {
                                            if(PrefManager.isDebug()) {
                                                DishManager.eventInfo(TAG, "Reuse (" + newImageUrl + ") image for "
                                                        + json.getString("name"));
                                            }

                                            Picture picture = dish.getListPictures().get(0);
                                            json.put("picture", picture.getImage(context).toString());
                                        }
                                    }
                                    imageUrl = newImageUrl;
                                } else {
                                    imageUrl = "";
                                }

                                // Counts are taken before the import, so a dish whose import then
                                // throws still counts as new or updated; the exception is only
                                // logged.
                                if (dish == null) {
                                    nNew++;
                                } else {
                                    nUpdate++;
                                }
                                try {
                                    dish = Dish.importDishException(manager, json, file, imageUrl);
                                } catch (Exception e) {
                                    DishManager.eventError(TAG, "Error while import dish: " + e.getMessage()
                                            + " for item: " + json.toString());
                                }
                            }
                        }
                        else
                        {
                            // Outside reset mode, images are fetched only for action 2 or 4, using
                            // the same reuse rule as above; the dish itself is imported only when
                            // action is above 0, so action 0 leaves an existing dish untouched but
                            // keeps it in setIDs.
                            File file = null;
                            String imageUrl = null;
                            if(nAction == 2 || nAction == 4) {
                                if (json.has("picture_url")
                                        && !json.getString("picture_url").isEmpty()) {
                                    String fileName = "";

                                    imageUrl = json.getString("picture_url");

                                    if (dish == null
                                            || TextUtils.isEmpty(dish.getPictureURL()) || TextUtils.isEmpty(imageUrl)
                                            || dish.getListPictures() == null || dish.getListPictures().isEmpty()
                                            || imageUrl.compareTo(dish.getPictureURL()) != 0) {
                                        fileName = "temp_" + System.currentTimeMillis();
                                        file = context.getCacheDir();
                                        File fo = new File(file, fileName);
                                        String message = "Updating image " + Integer.toString(i + 1) + "/" + Integer.toString(totalLength);
                                        publishProgress(message);

                                        if (PrefManager.isDebug()) {
                                            DishManager.eventInfo(TAG, "Downloading(" + imageUrl + ") image for "
                                                    + json.getString("name"));
                                        }

                                        msg = downloadFile(context, imageUrl, fo, message + " ");

                                        if(!TextUtils.isEmpty(msg)) {
                                            DishManager.eventError(TAG, "Error download the image: " + imageUrl + " for item: " + json.toString());
                                        }

                                        json.put("picture", fileName);
                                    } else {
                                        fileName = dish.getListPictures().get(0).getImage(context).toString();
                                        json.put("picture", fileName);
                                        if(PrefManager.isDebug()) {
                                            DishManager.eventInfo(TAG, "Reuse (" + imageUrl + ") image for "
                                                    + json.getString("name") + " => " + fileName);
                                        }
                                    }
                                }
                            }

                            // For a new entry whose id is negative the id field is dropped before
                            // import; otherwise a missing local dish is only logged in debug mode.
                            if(nAction == 2 && json.has("id")
                                    && id < 0)
                            {
                                json.remove("id");
                            }
                            else if(dish == null)
                            {
                                if(PrefManager.isDebug()) {
                                    DishManager.eventInfo(TAG, "Not found for item id " + id +
                                            ":" + json.toString());
                                }
                            }

                            if(nAction > 0) {
                                if(dish == null)
                                {
                                    nNew++;
                                }
                                else {
                                    nUpdate++;
                                }
                                try {
                                    dish = Dish.importDishException(manager, json, file, imageUrl);
                                } catch (Exception e) {
                                    DishManager.eventError(TAG, "Error while import dish: " + e.getMessage()
                                            + " for item: " + json.toString());
                                }
                            }
                        }
                        // dish is the imported result, or the local dish when no import took
                        // place, so its id marks it as kept.
                        if(dish != null)
                        {
                            setIDs.add(new Long(dish.getId()));
                        }
                    } catch (Exception e) {
                        if(json != null) {
                            DishManager.eventWarning(TAG, "Encountered error(" + e.getClass().toString() + ":" + e.getMessage() +
                                    ") when sync item:" + json.toString());
                        }
                        else
                        {
                            DishManager.eventWarning(TAG, "Encountered error(" + e.getClass().toString() + ":" + e.getMessage() +
                                    ") when sync item (null).");
                        }
                    }
                }

                // Deletes every local dish whose id was not kept or imported in this run. Walking
                // from the last index down means removing an entry, should it shorten this list,
                // does not shift entries not yet visited.
                if(cleanup) {
                    try
                    {
                        List<Dish> lDishes = manager.listDish();
                        Dish scanDish;
                        if(lDishes != null)
                        {
                            for (int i = lDishes.size() - 1; i >= 0; i--) {
                                scanDish = lDishes.get(i);
                                if(scanDish == null)
                                {
                                    continue;
                                }

                                long scanID = scanDish.getId();
                                if (!setIDs.contains(scanID)) {
                                    DishManager.eventWarning(TAG, "Delete the dish by id - " + scanDish.getName() + " ("
                                            + + scanDish.getId() + ")");

                                    manager.deleteDish(scanDish);
                                    nDelete++;
                                }
                            }
                        }
                    }catch(Exception e)
                    {
                        DishManager.eventWarning(TAG, "Encountered error(" + e.getClass().toString() + ":" + e.getMessage() +
                                ") when cleaning item");
                    }
                }

                DishManager.eventInfo(TAG, "Total Item Count (local/cloud): " + oldEnd + "/" + totalLength);
                DishManager.eventInfo(TAG, "Total Item New/Update/Delete: " + nNew + "/" + nUpdate + "/" + nDelete);

                PrefManager.setMenuVer(context, false);
                msg = null;
            }
            else {
                msg = "EMenu format is not supported!";
            }

            return msg;
        }

        /**
         * Picks which stored record the next upload overwrites: walking the newest-first list, it
         * returns the third record uploaded by this device, by case-insensitive match on uploadBy.
         * With fewer than three such records it returns null and saveMenu creates a new one, so
         * each device settles at about three records among the newest.
         */
        ParseObject getRevision(MenuParseObject object)
        {
            int revision = 0;
            if(object !=null && object.lObjects !=null && !object.lObjects.isEmpty()) {
                List<ParseObject> lObjects= object.lObjects;
                String deviceName = PrefManager.getDevice();

                for(ParseObject parseObject : lObjects)
                {
                    if(parseObject.has("uploadBy")
                            && parseObject.getString("uploadBy").compareToIgnoreCase(deviceName)==0) {
                        revision++;
                        if(revision == 3)
                        {
                            return parseObject;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Reads the passcode from the newest record; null when there is no record or no passcode
         * field, "" when saveMenu stored an empty one.
         */
        String getPasscode(MenuParseObject object)
        {
            if(object != null && object.menuObject != null && object.menuObject.containsKey("passcode"))
            {
                return object.menuObject.getString("passcode");
            }

            return null;
        };

        /**
         * Uploads each dish's first picture and exports every dish into a JSON menu, adds
         * preferences, inventory and names in most modes, uploads that file and saves a new menu
         * record. Returns a user message; image or JSON failures set uploadError and stop early,
         * and other failures are thrown. The saved passcode is the one on the newest existing
         * record, not the passcode given to this task.
         */
        public String uploadMenu(MenuParseObject parseObject, ParseObject menuObject,
                                 List<Dish> lDish) throws ParseException{
            String msg = null;

            ParseFile fileThumbnail;
            Map<String, ParseFile> menuPictureMap = new HashMap<String, ParseFile>();

            ParseObject object = getRevision(parseObject);

            JSONArray jArrayMenu = new JSONArray();

            JSONObject appPref;

            int totalCount = lDish.size();
            Map<String, ParseFile> existPictures;
            // The previous record's picture map, keyed by image file name without extension, lets
            // images already on the cloud be reused without uploading again.
            if(menuObject != null && menuObject.has("menuPictureMap")) {
                existPictures = menuObject.getMap("menuPictureMap");
            }
            else
            {
                existPictures = null;
            }

            int i = 0;
            for(Dish dish : lDish)
            {
                try {
                    i++;
                    publishProgress("Upload image " + Integer.toString(i) + "/" + Integer.toString(totalCount));

                    Picture picture = dish.getPicture(0);
                    // A picture whose thumbnail cannot be loaded is treated as no picture, so the
                    // dish is exported without an image URL.
                    if(picture != null) {
                        Bitmap bitmap = dishManager.getImageThumbIgnoreDefault(picture, true);
                        if(bitmap == null)
                        {
                            picture = null;
                        }
                    }
                    fileThumbnail = null;
                    if (picture != null) {
                        try {
                            boolean uploadSuccess = false;
                            int retry = 0;
                            Uri uri = picture.getImage(context);
                            String uriStr = uri.getPath();
                            String imageURL = Picture.removeFileExt(uri.getLastPathSegment());

                            ParseFile obj = null;
                            if(existPictures != null && existPictures.containsKey(imageURL))
                            {
                                obj = existPictures.get(imageURL);
                            }

                            if(obj == null)
                            {
                                // Up to three upload attempts; when all throw, the whole upload
                                // stops with uploadError set. A null result from saveImage counts
                                // as success but leaves the dish without a URL or map entry.
                                do{
                                    try {
                                        fileThumbnail = saveImage(picture, uri,
                                                "pic_" + Long.toString(dish.getId()) + ".jpg");
                                        uploadSuccess = true;
                                    }catch (Exception e)
                                    {
                                        retry++;
                                    }
                                }while(!uploadSuccess && retry < 3);
                                if(!uploadSuccess)
                                {
                                    msg =  "Encountered error while uploading the image! "
                                            + "Please try again later.";
                                    uploadError = true;
                                    return msg;
                                }
                            }
                            else
                            {
                                fileThumbnail = obj;
                            }

                            if (fileThumbnail != null) {
                                menuPictureMap.put(imageURL, fileThumbnail);
                            }
                        } catch (Exception e) {
                            DishManager.eventError(TAG, "Encountered " + e.getClass().toString() + " upload Image " + dish.getName());
                        }
                    }
                    try {
                        if (fileThumbnail != null) {
                            jArrayMenu.put(dish.export(context, fileThumbnail.getUrl()));
                        } else {
                            jArrayMenu.put(dish.export(context, null));
                        }
                    } catch (JSONException e) {
                        msg =  "Encountered JSONException while upload EMenu";
                        DishManager.eventError(TAG, msg + " " + dish.getName());
                    }
                } catch (Exception e) {
                    msg =  "Encountered " + e.getClass().toString() + " while upload EMenu";
                    DishManager.eventError(TAG, msg + " " + dish.getName());
                    throw e;
                }
            }

            if (jArrayMenu.length() > 0) {
                JSONObject json = new JSONObject();
                try {
                    json.putOpt("list_dish", jArrayMenu);
                    int cloudSyncMode = PrefManager.getMasterColudSyncMode(context);
                    // Preferences, inventory and the name list are included for mode 0 and up and
                    // for mode -2; other negative modes upload dishes only.
                    if (cloudSyncMode >= 0
                        || cloudSyncMode == -2) {
                        appPref = new JSONObject();
                        PrefManager.getPref(context, appPref, false);
                        json.putOpt("appPreference", appPref);

                        JSONArray jsons = dishManager.getInventoryDataSource().remoteExport();
                        if (jsons != null) {
                            json.putOpt("list_inventory", jsons);
                        }

                        jArrayMenu = new Remote(dishManager.getContext()).remoteExport();
                        if (jArrayMenu != null) {
                            json.putOpt("list_name", jArrayMenu);
                        }
                    }
                } catch (JSONException e) {
                    msg =  "Encountered JSONException while upload EMenu";
                    DishManager.eventError(TAG, msg);
                    uploadError = true;
                    return msg;
                }

                publishProgress("Updating EMenu to cloud...");

                ParseFile file = null;
                // The file format follows the master sync version: 1 or more gives a compressed
                // welnetia.zip, otherwise plain menu.txt. saveMenu stores that version as
                // menuFileVer, which tells downloadMenu how to read the file back.
                if (PrefManager.getMasterCloudSyncVer(context) >= 1) {
                    file = saveString(json.toString(), "welnetia.zip");
                } else {
                    file = saveJSONObject(json, "menu.txt");
                }

                saveMenu(context, object, file, menuPictureMap, getPasscode(parseObject));

                msg = "EMenu has been synced successfully!";
            }
            else
            {
                // No dish was exported, so nothing is uploaded; uploadError is not set, so sync
                // still records the sync time.
                msg = "Empty EMenu!";
            }

            return msg;
        }

        /**
         * Downloads a URL into a file while holding a partial wake lock, returning null on success
         * or an error message. Only HTTP 200 is accepted, so an error page is never saved as the
         * file. The finally block closes the streams, disconnects and releases the wake lock on
         * every path, including cancel.
         */
        public String downloadFile(Context context, String downloadUrl, File fo, String message)
        {
            String msg = null;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();

            HttpURLConnection connection = null;
            OutputStream output = null;
            InputStream input = null;

            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    DishManager.eventError(TAG, "[downloadFile][url:" + downloadUrl + "] - It returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    msg = "Failed to sync EMenu! It returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                } else {
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(fo);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != - 1) {
                        // allow canceling
                        if (isCancelled()) {
                            return "Cancelled by user.";
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                        {
                            // Percent is computed only when the server sent a length; e.g. 2048 of
                            // 8192 bytes gives 25%. The long total avoids overflow in total * 100.
                            publishProgress(message + (int) (total * 100 / fileLength) + "%");
                        }
                        output.write(data, 0, count);
                    }

                    return null;
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "[downloadFile][url:" + downloadUrl + "] - Failed to sync EMenu! Error Msg:" + e.toString());
                msg = "Failed to sync EMenu! Error Msg:" + e.toString();
            } finally {
                try
                {
                    if (output != null) output.close();
                    if (input != null) input.close();
                }
                catch (IOException ignored) { }

                if (connection != null) connection.disconnect();
                wakeLock.release();
            }

            return msg;
        }

        /**
         * Shows the newest progress text in the dialog. With no dialog, as on the direct sync
         * path, updates are ignored.
         */
        @Override
        protected void onProgressUpdate(String... progress) {

            if(dialog != null) {
                dialog.setMessage(progress[0]);
                super.onProgressUpdate(progress);
            }
        }

        /**
         * Dismisses the dialog and shows any message as a toast. With a message, the listener gets
         * success only when the stored last-sync time changed since onPreExecute, otherwise
         * failure; a null message counts as success.
         */
        @Override
        protected void onPostExecute(String msg) {
            try {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch (Exception e)
            {

            }
            if(msg != null)
            {
                Toast.makeText(dishManager.getContext(), msg, Toast.LENGTH_LONG).show();
                DishManager.eventInfo(TAG, msg);

                if(onCompleteListener !=null)
                {
                    if (PrefManager.getMenuCloudLastSyncTime(context) != oriSyncTime) {
                        onCompleteListener.notifySuccess();
                    } else {
                        onCompleteListener.notifyFailure();
                    }
                }
            }
            else
            {
                if(onCompleteListener !=null)
                {
                    onCompleteListener.notifySuccess();
                }
            }

            super.onPostExecute(msg);
        }
    }
}
