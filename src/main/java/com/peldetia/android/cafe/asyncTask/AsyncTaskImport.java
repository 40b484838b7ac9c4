/*
 * Downloads sample menu data in two passes of the same task class and imports it. A task with no
 * selected feed reads an RSS list from a base URL held in preferences plus a code, then shows a
 * pick list on the UI thread. Picking an entry starts a second task that carries that feed,
 * downloads the linked file into the cache directory and imports it either as app data or as JSON
 * dishes or inventory transactions. Each step reports a String: null or empty means success,
 * anything else is an error text shown as a toast. A progress dialog opened in onPreExecute shows
 * messages sent through publishProgress and offers cancel, and the OnCompleteListener is notified
 * only after a successful import in download mode.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.peldetia.android.cafe.v1.setup.SetupConfigMenu;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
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
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskImport extends AsyncTask<Integer, String, String> {
	/**
	 * Tag for the debug log written when extractJSON catches an exception.
	 */
	static final String TAG = "ImportManager";

	Activity activity;
	/**
	 * Filled by doInBackground in list mode and read by onPostExecute to build the pick dialog; it
	 * stays null in download mode.
	 */
	List<RssFeed> feed = null;
    RssFeed selectedFeed; // set when a feed has been picked for download,
                          // otherwise it's null and the feed list is fetched first
    OnCompleteListener onCompleteListener;
    /**
     * Created in onPreExecute, then dismissed either by onCancelled or by dismissDialog, which
     * also sets it to null.
     */
    private ProgressDialog dialog;
    /**
     * Appended to the base feed URL with ".rss", so "menuv3" gives base + "menuv3.rss"; only list
     * mode reads it.
     */
    String rssCode;
    
    /**
     * When true, the pick dialog gets an extra button that opens askCode; only the two-argument
     * constructor sets it.
     */
    boolean enableOther = false;
    
    /**
     * List mode with the default code and the enter-code button enabled.
     */
    public AsyncTaskImport(Activity activity, OnCompleteListener onCompleteListener) {
        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        this.selectedFeed = null;        
        this.rssCode = "menuv3";
        this.enableOther = true;
    }

    /**
     * Download mode, used only from the pick dialog; rssCode stays null and enableOther stays
     * false, neither of which download mode reads.
     */
    private AsyncTaskImport(Activity activity, OnCompleteListener onCompleteListener, RssFeed feed) {
        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        this.selectedFeed = feed;
    }

    /**
     * List mode for a code typed in askCode; enableOther stays false, so the resulting pick dialog
     * offers no further code entry.
     */
    public AsyncTaskImport(Activity activity, OnCompleteListener onCompleteListener, String code) {
        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        this.selectedFeed = null;
        this.rssCode = code;
    }

    /**
     * The dialog ignores back presses and outside touches, so its cancel button is the only way
     * out; cancel(true) makes the task run onCancelled instead of onPostExecute, and the download
     * loop polls isCancelled to stop early.
     */
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage("");
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getText(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(true);
                    }
                });
        dialog.show();
        super.onPreExecute();
    }

    /**
     * onPostExecute is skipped after cancellation, so the dialog has to be dismissed here as well.
     */
    protected void onCancelled() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showToast(activity.getString(R.string.msg_cancelled));

    	super.onCancelled();
    }

    /**
     * Runs off the UI thread and returns null on success or a message; which branch runs depends
     * on whether selectedFeed was set by the constructor.
     */
    protected String doInBackground(Integer... params) {
        // if there's no selected feed, we are in cloud import
    	if(selectedFeed == null) {
            publishProgress(activity.getString(R.string.progress_get_menu_cloud));
            // The local list hides the field and is copied into it only when non-empty.
            List<RssFeed> feed = RssFeed.read(
                    PrefManager.getDefaultSharedPreferences(activity).getString("pref_menu_feed_url", "https://menu-feed.example/rss/")+rssCode+".rss");
            // A null or empty list counts as an error, so the pick dialog never opens without
            // choices.
            if ((feed != null) && (feed.size() != 0)) {
                this.feed = feed;
                return null;

            } else {
                return activity.getString(R.string.error_list_sample_menu);
            }

        } else { // we are in menu download mode
            // The millisecond suffix keeps names distinct between runs. The file is deleted once
            // the download has been handled.
            File file = new File(activity.getCacheDir(), "temp_"
                    + System.currentTimeMillis());
            publishProgress(activity.getString(R.string.text_downloading)
                    + " " + selectedFeed.headline);
            // downloadFile returns null on success, so extraction runs only when the full file was
            // written.
            String strError = downloadFile(activity, selectedFeed.link, file);
            if (strError == null) {
                publishProgress(activity.getString(R.string.progress_extract_menu));
                // A null type or "menu" (any case) goes to the app data import and "json" goes to
                // extractJSON; any other type imports nothing and strError stays null.
                if ((selectedFeed.type == null) || selectedFeed.type.compareToIgnoreCase("menu") == 0) {
                    boolean forceUpdate = false;
                    try {
                        // Any numeric action other than 1 forces the update, e.g. "2" gives true
                        // and "1" gives false; a null or non-numeric action throws
                        // NumberFormatException and leaves it false.
                        if (Integer.parseInt(selectedFeed.action) != 1) {
                            forceUpdate = true;
                        }
                    } catch (NumberFormatException e) {

                    }
                    strError = extractMenu(file, forceUpdate);
                } else if (selectedFeed.type.compareToIgnoreCase("json") == 0) {
                    strError = extractJSON(file);
                }
            }
       
            // Reached on success and on failure alike, so the temp file never outlives the task
            // unless deletion itself fails.
            file.delete();
            return strError;
        }
    }

    protected void onProgressUpdate(String... progress) {
        // Runs on the UI thread; only the first string of each publishProgress call is shown.
        dialog.setMessage(progress[0]);
        super.onProgressUpdate(progress);
    }

    /**
     * An error text wins; otherwise list mode opens the picker and download mode reports
     * completion.
     */
    protected void onPostExecute(final String result) {
        dismissDialog();
        if (!TextUtils.isEmpty(result)) {
            // something failed, show the error
            showToast(result);
        } else if(selectedFeed == null) {
            onShowPickMenuDialog(feed);
        } else {
        	showToast(activity.getString(R.string.dialog_import_demo_data_completed));
            onCompleteListener.notifySuccess();
        }

        super.onPostExecute(result);
    }
    
    /**
     * Dismissing a dialog whose window is no longer attached can throw IllegalArgumentException;
     * it is swallowed so onPostExecute carries on.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException e) {

        }
    }

    private void showToast(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
    }

    
    /**
     * Returns null on success or a fixed error text; DishManager is reset only after a successful
     * import, and the cache directory is cleared in every case.
     */
    private String extractMenu(File file, boolean forceUpdate) {
        String message = null;
        try {
            boolean success = FileHelper.importAppData(activity,
                    file.getAbsolutePath(), forceUpdate, false, false);
            if (!success) {
                message = activity.getString(R.string.import_demo_error_import);
            } else {
                DishManager.getInstance().reset(false, true, false);
            }

        } catch (ConcurrentModificationException e) {
            message = activity.getString(R.string.import_demo_error_import);

        } catch (Exception e) {
            message = activity.getString(R.string.import_demo_error_import);

        } finally {
            FileHelper.clearCacheDir(activity);
        }

        return message;
    }

    /**
     * Reads the whole file as UTF-8, parses it as one JSON object and imports the first recognised
     * list; if both keys exist, only list_dish is processed.
     */
    private String extractJSON(File file) {
        if (file.exists()) {
            FileInputStream fileInputStream=null;
            BufferedReader bufferedReader=null;
            try {
                fileInputStream = new FileInputStream(file);
                bufferedReader=new BufferedReader(new InputStreamReader(fileInputStream,"UTF-8"));
                StringBuilder sb=new StringBuilder();
                String line=null;
                // readLine strips line terminators, so the lines are joined without separators
                // before parsing.
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line);
                JSONObject jobj= new JSONObject(sb.toString());   
                DishManager dm = DishManager.getInstance();
                if (jobj.has("list_dish")) {
                	JSONArray ja_dish = jobj.getJSONArray("list_dish");
                	String result = null;
                	for (int i = 0, count = ja_dish.length(); i < count; i++) {
                		// Counts from 1, so three dishes show "1 out of 3" through "3 out of 3";
                		// the first non-empty result stops the loop while earlier dishes stay
                		// imported.
                		publishProgress("Importing dish " + Integer.toString(i + 1) + " out of " + Integer.toString(count));
                		result = Dish.importDish(dm, ja_dish.getJSONObject(i), null, true);
                		if (!TextUtils.isEmpty(result)) {
                			return result;
                		}
                	}
                	return null;
                } else if (jobj.has("list_inventory_transaction")) {
                	JSONArray ja_trans = jobj.getJSONArray("list_inventory_transaction");
                	String result = null;
                	for (int i = 0, count = ja_trans.length(); i < count; i++) {
                		// Same stop-on-first-error rule as the dish loop.
                		publishProgress("Importing inventory transaction " + Integer.toString(i + 1) + " out of " + Integer.toString(count));
                		result = InventoryTransaction.importTransaction(dm, ja_trans.getJSONObject(i));
                		if (!TextUtils.isEmpty(result)) {
                			return result;
                		}
                	}
                	return null;
                }
                // An object with neither list key is reported as unsupported.
                return "JSON is not supported!";
            } catch (Exception e) {
            	Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
            	return "Encountered " + e.getClass().toString() + ":" + e.getMessage();
            } finally {
            	// Each close has its own try so a failure on one still lets the other run.
            	if (bufferedReader != null) {
            		try {
            			bufferedReader.close();
            		} catch (IOException e) {}
            	}
            	if (fileInputStream != null) {
            		try {
            			fileInputStream.close();
            		} catch (IOException e) {}
            	}
            }
        }
        // A missing file returns null, which the caller treats as success.
        return null;
	}
    
    /**
     * Headlines are added in feed order, so the index the dialog reports maps straight back to
     * feed.get(which).
     */
    private void onShowPickMenuDialog(final List<RssFeed> feed) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (RssFeed f : feed) {
            list.add(f.headline);
        }
        CharSequence[] choices = list.toArray(new CharSequence[list.size()]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_select_menu_to_import))
            .setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
    	        @Override
                public void onClick(DialogInterface dialog, int which) {
    	            if(which >= 0) {
    	                RssFeed rssFeed = feed.get(which);
    	        		
    	        		// For either setup screen, tutorial and action are parsed onto its fields;
    	        		// if either parse fails both are set to 0, even when tutorial alone had
    	        		// parsed.
    	        		if (activity != null && activity instanceof SetupConfigMenu) {
    	        			try {
    	        				((SetupConfigMenu)activity).mTutorialId = Integer.parseInt(rssFeed.tutorial);
    	        				((SetupConfigMenu)activity).mSampleMenuAction = Integer.parseInt(rssFeed.action);
                            } catch (NumberFormatException e) {
                                ((SetupConfigMenu)activity).mTutorialId = 0;
                                ((SetupConfigMenu)activity).mSampleMenuAction = 0;
                            }
    	        		}
    	        		if(activity != null && activity instanceof SetupConfigMenuLoginV3) {
    	        			try {
    	        				((SetupConfigMenuLoginV3)activity).mTutorialId = Integer.parseInt(rssFeed.tutorial);
    	        				((SetupConfigMenuLoginV3)activity).mSampleMenuAction = Integer.parseInt(rssFeed.action);
                            } catch (NumberFormatException e) {
                                ((SetupConfigMenuLoginV3)activity).mTutorialId = 0;
                                ((SetupConfigMenuLoginV3)activity).mSampleMenuAction = 0;
                            }
    	        		}
                        // Starts a fresh task in download mode, since one AsyncTask instance can
                        // run only once.
                        TaskHelper.execute(activity, new AsyncTaskImport(activity, onCompleteListener, rssFeed), new Integer[]{0} );
                    }
    	            // Closes the picker whether or not an item index was valid.
    	            dialog.dismiss();
                }
            });
    	
    	// Only the default list mode offers code entry, which keeps a code-started list from
    	// chaining into another prompt.
    	if (this.enableOther) {
    		builder.setPositiveButton(R.string.button_enter_code, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	askCode(activity, onCompleteListener);
                }
            });
    	}
    	
    	builder.setCancelable(true);
        // Skips showing the picker when the activity is closing, since the dialog would have no
        // live window.
        if (!activity.isFinishing()) {
            builder.create().show();
        }
	}
    
    /**
     * Holds a partial wake lock for the whole transfer and releases it in finally on every return
     * path, including the cancel and HTTP error returns.
     */
    public String downloadFile(Context context, String filePath, File desFile) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            getClass().getName());
        wl.acquire();
    
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            URL url = new URL(filePath);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Failed to download menu from zCloud! It returned HTTP "
                        + conn.getResponseCode() + " " + conn.getResponseMessage();
            }
    
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = conn.getContentLength();
    
            // download the file
            input = conn.getInputStream();
            output = new FileOutputStream(desFile);
    
            // Copies in 4096-byte chunks so memory stays flat regardless of file size.
            byte data[] = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                // allow canceling from the progress dialog
                if (isCancelled()) {
                    // The partial file is left for doInBackground to delete; after cancellation
                    // onCancelled runs, so this text is not shown.
                    return "Cancelled by user.";
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // total is a long so total * 100 cannot overflow; e.g. 2048 of 8192 bytes
                    // gives 25%.
                    publishProgress(activity.getString(R.string.text_downloading)
                            + " " + (int) (total * 100 / fileLength) + "%");
                }
                output.write(data, 0, count);
            }
            
        } catch (Exception e) {
            // Covers bad URLs, connection failures and write errors alike.
            return "Failed to download menu from Cloud! Error Msg:" + e.toString();

        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {}

            if (conn != null)
                conn.disconnect();

            wl.release();
        }

        // null tells doInBackground the whole body was written.
        return null;
    }
    
    /**
     * Static so the pick dialog and other screens can open code entry without a running task.
     */
    public static void askCode(final Activity act, final OnCompleteListener onCompleteListener) {
    	  AlertDialog.Builder builder = new AlertDialog.Builder(act);
    	  builder.setTitle(R.string.title_cloud_import);
    	  
    	  LayoutInflater inflater = act.getLayoutInflater();
    	  View layout = inflater.inflate(R.layout.dialog_cloud_import, null);
    	  builder.setView(layout);
    	  final EditText code = (EditText) layout.findViewById(R.id.editTextCode);

    	  builder.setCancelable(true);
    	  builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) {
    			  // An empty code just closes the dialog without starting a task.
    			  if (!TextUtils.isEmpty(code.getText().toString())) {
    				  TaskHelper.execute(act, new AsyncTaskImport(act, onCompleteListener, code.getText().toString()), new Integer[]{0} );
    			  }
    		  }
    	  });
    	  // Opens ImportExportActivity in export mode so the user can save current data before
    	  // importing.
    	  builder.setNeutralButton(R.string.button_backup, new DialogInterface.OnClickListener() {
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) {
    			  Intent intent = new Intent(act, ImportExportActivity.class);
    			  intent.putExtra ("type", "export");
    			  act.startActivity(intent);
    		  }
    	  });
    	  // No action is needed; the builder closes the dialog after the click.
    	  builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) {

    		  }
    	  });

    	  Dialog dialog = builder.create();
    	  if (dialog != null) {
    		  // Shows the keyboard right away so the code can be typed without tapping the field.
    		  dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		  dialog.show();
    	  }
    }
}
