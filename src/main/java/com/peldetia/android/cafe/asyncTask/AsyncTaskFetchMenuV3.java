/*
 * Runs one background job behind a modal progress dialog, in one of two modes picked by the
 * constructor. With no selected feed it reads a feed list from a URL made of a stored preference,
 * the code and ".rss", and hands the list to the listener. With a selected feed it may first send
 * feedback, then copies the feed's archive from the network or from bundled assets into a cache
 * file and imports it, either as app data or as a JSON list of dishes or inventory transactions.
 * Background steps report text through publishProgress, which replaces the dialog message, and
 * onPostExecute dismisses the dialog and routes the result string to the listener. askCode shows a
 * dialog that starts the list mode for a typed code.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.helper.RssFeed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is an error message: null or empty means success. The Integer parameters are
 * not read by doInBackground.
 */
public class AsyncTaskFetchMenuV3 extends AsyncTask<Integer, String, String> {
    /**
     * onFetchError receives the error text and rssCode as the action, which is null for tasks
     * built with a selected feed.
     */
    public interface AsyncTaskFetchMenuV3Listener {
        public void onFetchCompleted(List<RssFeed> feeds);
        public void onImportSuccess(RssFeed feed);
        public void onFetchError(String errorMsg, String action);
    }

    private ProgressDialog dialog;
    private AsyncTaskFetchMenuV3Listener mListener;
    /**
     * Filled only in list mode by doInBackground and handed to onFetchCompleted in onPostExecute.
     */
    List<RssFeed> feed = null;
    Activity activity;
    RssFeed selectedFeed;
    String rssCode;
    static final String TAG = "ImportManager";
    boolean enableOther;
    /**
     * Sent to the cloud before the download, but only when not offline and non-empty.
     */
    private String mFeedback;
    /**
     * Chooses the asset copy over the HTTP download in import mode.
     */
    private boolean mOffline;

    public static final String DEFAULT_RSS_CODE = "menuv3";
    /**
     * Holds a single listener, so a second call replaces the first.
     */
    public void addAsyncTaskFetchMenuV3Listener(AsyncTaskFetchMenuV3Listener listener) {
        mListener = listener;
    }

    /**
     * List mode with DEFAULT_RSS_CODE as the feed name.
     */
    public AsyncTaskFetchMenuV3(Activity activity) {
        this.activity = activity;
        selectedFeed = null;
        rssCode = DEFAULT_RSS_CODE;
        enableOther = true;
    }

    /**
     * Import mode: selectedFeed non-null makes doInBackground download and import instead of
     * listing, and rssCode stays null.
     */
    public AsyncTaskFetchMenuV3(Activity activity, RssFeed selectedFeed, String feedback, boolean isOffline) {
        rssCode = null;
        enableOther = false;
        this.activity = activity;
        this.selectedFeed = selectedFeed;
        mFeedback = feedback;
        mOffline = isOffline;
    }

    /**
     * List mode for a custom code, as started by askCode.
     */
    public AsyncTaskFetchMenuV3(Activity activity, String rssCode) {
        enableOther = false;
        this.activity = activity;
        this.selectedFeed = null;
        this.rssCode = rssCode;
        mOffline = false;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is not cancelable, so the back button does not close it; cancellation comes
        // only through cancel() on the task, which the copy loops check.
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage("Preparing");
        dialog.setCancelable(false);
        dialog.show();

        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // After cancel() this runs instead of onPostExecute, so the dialog must be closed here and
        // no listener method is called.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showToast(activity.getString(R.string.msg_cancelled));

        super.onCancelled();
    }

    @Override
    protected String doInBackground(Integer... params) {
        String errorMsg = null;

        // No selected feed means list mode.
        if(selectedFeed == null){
            publishProgress(activity.getString(R.string.progress_get_menu_cloud));
            // For example, code "menuv3" gives the preference's base text followed by
            // "menuv3.rss".
            feed = RssFeed.read(PrefManager.getDefaultSharedPreferences(activity).getString("pref_menu_feed_url", "https://menu-host.example/rss/") + rssCode + ".rss");
            // A null or empty list is reported as an error, not as an empty success.
            if (feed != null && feed.size() != 0) {
                return null;
            } else {
                return activity.getString(R.string.error_list_sample_menu);
            }
        } else {
            // Feedback failures, including exceptions, are only shown as progress text and never
            // stop the download that follows.
            if (!mOffline && !TextUtils.isEmpty(mFeedback)) {
                publishProgress("Updating feedback");
                DishManager mDishManager = DishManager.getInstance();
                if (mDishManager != null) {
                    try {
                        boolean success = mDishManager.getCloudManager().updateFeedback(mFeedback, PreferencesHelper.getReferrer(activity));
                        if (success) {
                            publishProgress("Update feedback successfully");
                        } else {
                            publishProgress("Update feedback has error");
                        }
                    } catch (Exception e) {
                        publishProgress("Update feedback has error");

                    }
                }
            }
            publishProgress(activity.getString(R.string.text_downloading) + " " + this.selectedFeed.headline);

            // A timestamped name keeps each run's file separate; the menu import path calls
            // FileHelper.clearCacheDir afterwards.
            File tempFile = new File(this.activity.getCacheDir(), "temp_" + System.currentTimeMillis());

            // The feed link is used as a URL online, or as an asset name offline.
            if (!mOffline) {
                errorMsg = downloadFile(this.activity, this.selectedFeed.link, tempFile);
            } else {
                errorMsg = downloadFileFromAssets(this.activity, this.selectedFeed.link, tempFile);
            }

            if (errorMsg == null) {
                publishProgress(activity.getString(R.string.progress_extract_menu));
                // A null type is handled as a menu archive.
                if (selectedFeed.type == null || selectedFeed.type.compareToIgnoreCase("menu") == 0) {
                    boolean ignoreBackup = false;
                    try {
                        // Action "1" keeps ignoreBackup false, any other number sets it true, and
                        // non-numeric text (or null, which parseInt also rejects with
                        // NumberFormatException) leaves it false.
                        int intAction = Integer.parseInt(selectedFeed.action);
                        ignoreBackup = (intAction != 1);
                    } catch (NumberFormatException ex) {
                    }
                    return extractMenu(tempFile, ignoreBackup);
                } else if (selectedFeed.type.compareToIgnoreCase("json") == 0) {
                    errorMsg = extractJSON(tempFile);
                }
            }
        }
        return errorMsg;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first published string is shown; every call in this class passes one.
        dialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        // The dialog is closed before any callback, so listeners can show their own UI.
        dismissDialog();
        // An empty string is treated like null, as success.
        if(!TextUtils.isEmpty(errorMsg)){
            if(null != mListener){
                mListener.onFetchError(errorMsg, rssCode);
            }
        } else {
            // selectedFeed tells the two modes apart here as in doInBackground.
            if(selectedFeed == null){
                if(null != mListener){
                    mListener.onFetchCompleted(feed);
                }
            } else {
                // The toast is shown before the listener runs.
                showToast(activity.getString(R.string.dialog_import_demo_data_completed));
                if(null != mListener){
                    mListener.onImportSuccess(selectedFeed);
                }
            }
        }
        super.onPostExecute(errorMsg);
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached,
     * so that exception is swallowed; the field is cleared only after a dismiss.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Any failure or exception from importAppData yields the same import_demo_error_import
     * message. On success the DishManager is reset with the flags shown. The cache directory is
     * cleared whether the import worked or not.
     */
    private String extractMenu(File fileName, boolean ignoreBackup) {
        String errorMsg = null;
        try {
            if (!FileHelper.importAppData(activity, fileName.getAbsolutePath(), ignoreBackup, false, false)) {
                errorMsg = activity.getString(R.string.import_demo_error_import);
            } else {
                DishManager.getInstance().reset(false, true, false);
            }
        } catch (ConcurrentModificationException ex) {
            errorMsg = activity.getString(R.string.import_demo_error_import);
        } catch (Exception ex) {
            errorMsg = activity.getString(R.string.import_demo_error_import);
        } finally {
            FileHelper.clearCacheDir(activity);
        }
        return errorMsg;
    }

    /**
     * Reads the whole file as UTF-8 and joins the lines with no separator before parsing it as one
     * JSON object.
     */
    private String extractJSON(File fileName) {

        String errorMsg = null;
        if (!fileName.exists())
            return null;
        FileInputStream inputstream = null;
        BufferedReader reader = null;
        try {
            inputstream = new FileInputStream(fileName);
            reader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));

            String line = "";
            StringBuilder buffer = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            JSONObject jsonObject = new JSONObject(buffer.toString());
            DishManager dishManager = DishManager.getInstance();
            // list_dish is checked first, so a file holding both keys imports only dishes.
            if (jsonObject.has("list_dish")) {
                JSONArray list_dish = jsonObject.getJSONArray("list_dish");
                int length = list_dish.length();
                int nCount = 0;
                // nCount++ inside the call fetches the current index before advancing, so 3
                // entries show "Importing dish 1 out of 3" to "3 out of 3". The loop stops at the
                // first non-empty error, and later entries are not imported.
                while (nCount < length) {
                    publishProgress("Importing dish " + Integer.toString(nCount + 1) + " out of " + Integer.toString(length));
                    errorMsg = Dish.importDish(dishManager, list_dish.getJSONObject(nCount++), null, true);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        break;
                    }
                }
            } else if (jsonObject.has("list_inventory_transaction")) {
                JSONArray list_transactions = jsonObject.getJSONArray("list_inventory_transaction");
                int length = list_transactions.length();

                int nCount = 0;
                while (nCount < length) {
                    publishProgress("Importing inventory transaction " + Integer.toString(nCount + 1) + " out of " + Integer.toString(length));
                    errorMsg = InventoryTransaction.importTransaction(dishManager, list_transactions.getJSONObject(nCount++));
                    if (!TextUtils.isEmpty(errorMsg)) {
                        break;
                    }
                }
            } else {
                errorMsg = "JSON is not supported!";
            }

        } catch (Exception ex) {
            Log.d(TAG, ex.getClass().toString() + ":" + ex.getMessage(), ex);
            errorMsg = "Encountered " + ex.getClass().toString() + ":" + ex.getMessage();
        } finally {
            // Closing the reader also closes the wrapped stream; the second close is harmless.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        }
        return errorMsg;
    }
    /**
     * Copies the asset sample_menu/<action>.zip into cacheFile in 4096-byte chunks while a partial
     * wake lock keeps the CPU running, and returns null on success or an error text.
     */
    public String downloadFileFromAssets(Context context,
                                         String action, File cacheFile) {
        InputStream input = null;
        OutputStream output = null;
        String errMsg = null;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());

        wl.acquire();
        try {
            input = context.getAssets().open("sample_menu/" + action + ".zip");
            output = new FileOutputStream(cacheFile);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    errMsg = "Cancelled by user.";
                    return errMsg;
                }

                // A fixed text is published per chunk because the asset length is not looked up.
                publishProgress("getting...");
                output.write(data, 0, count);
            }
        } catch (Exception ex) {
            errMsg = "Failed to get menu from Local! Error Msg:" + ex.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            wl.release();
        }
        return errMsg;
    }
    /**
     * Fetches the URL given as action into cacheFile with a partial wake lock held, returning null
     * on success or an error text.
     */
    public String downloadFile(Context context, String action, File cacheFile) {
        InputStream input = null;
        OutputStream output = null;
        String errMsg = null;
        HttpURLConnection connection = null;

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());

        wl.acquire();
        try {
            URL url = new URL(action);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errMsg = "Failed to download menu from zCloud! It returned HTTP "
                        + connection.getResponseCode() + " "
                        + connection.getResponseMessage();
                return errMsg;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(cacheFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    errMsg = "Cancelled by user.";
                    return errMsg;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress(activity.getString(R.string.text_downloading) + " " + (int) (total * 100 / fileLength) + "%");
                output.write(data, 0, count);
            }
        } catch (Exception ex) {
            errMsg = "Failed to download menu from Cloud! Error Msg:" + ex.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            // Disconnect runs on every path, including early returns and exceptions.
            if (connection != null)
                connection.disconnect();

            wl.release();
        }
        return errMsg;
    }
    /**
     * Shows a code-entry dialog; confirming with a non-empty code starts a list-mode task for that
     * code.
     */
    public static void askCode(final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.title_cloud_import);
        LayoutInflater inflater = act.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_cloud_import, null);
        builder.setView(dialogLayout);

        final EditText code = (EditText) dialogLayout.findViewById(R.id.editTextCode);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // An empty code closes the dialog without starting a task.
                if (!TextUtils.isEmpty(code.getText().toString())) {
                    AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(act, code.getText().toString());
                    // The activity receives callbacks only if it implements the listener
                    // interface.
                    if (act instanceof AsyncTaskFetchMenuV3Listener) {
                        task.addAsyncTaskFetchMenuV3Listener((AsyncTaskFetchMenuV3Listener) act);
                    }
                    // The Integer argument is not read by doInBackground.
                    TaskHelper.execute(act, task, new Integer[]{0});
                }
            }
        });

        // Opens ImportExportActivity with type "export" so data can be saved before importing.
        builder.setNeutralButton(R.string.button_backup, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent2 = new Intent(act, ImportExportActivity.class);
                intent2.putExtra("type", "export");
                act.startActivity(intent2);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            // Keeps the keyboard open for typing the code.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }
}
