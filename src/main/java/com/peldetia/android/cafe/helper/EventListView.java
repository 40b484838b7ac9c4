/*
 * Activity that browses the stored event log, filters it and exports it by email. On the first
 * resume it opens a cursor over all events and binds it to a SimpleCursorAdapter; later resumes
 * reset the search and refilter. Every filter pass queries with the current search text and the
 * error, warning and info toggles, then posts result counts to the status text through a
 * main-thread handler. The email menu item writes all events to a text file in Downloads and
 * shares it through a FileProvider URI.
 */
package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Event;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.EventDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventListView extends Activity {

	static String TAG = "EventListView";

	ListView listView;
	/**
	 * Null until the first successful onResume; its null state decides whether the list still has
	 * to be built.
	 */
	private EventDataSource dbSource = null;

	private TextView textViewResult = null;
	ToggleButton tbInfo;
	ToggleButton tbWarning;
	ToggleButton tbError;
	
	EditText editTextSearch = null;
	/**
	 * Last search text, kept so that toggling a level button refilters with the same text.
	 */
	String searchText = "";

	public static final String EXTRA_NAME_FILTER = "filter";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.event);
		DishManager.lockScreenOrientation(this);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
    	AnalyticsManager.reportActivityStart(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

		try {
			DishManager instance = DishManager.getInstance();
			// Without a live DishManager the event source is unavailable, so the screen closes
			// instead of showing an empty list.
			if (null == instance || instance.isDestory()) {
                finish();
				return;
            }
			instance.resumeCustomerDisplay(this);

			textViewResult = (TextView)findViewById(R.id.textFilterResult);
			textViewResult.setText("loading...");

			// Opening the log clears any pending event notification.
			instance.getNoti().clearEventNotification();

			// The first resume builds the adapter. dataAdapter exists whenever dbSource is
			// non-null, so later resumes only reset the search and rerun the filter to pick up new
			// events.
			if (null == dbSource) {
				dbSource = instance.getEventDataSource();
				displayListView();
			} else {
				searchText = "";
				dataAdapter.getFilter().filter(searchText);
			}
		} catch (Exception e) {
			// Any failure while loading closes the activity rather than leaving a half-built list.
			Log.e(TAG, "onResume encountered " + e.getClass().toString() + ":" + e.getMessage(), e);
			finish();
		}
	}

    @Override
	protected void onStop() {
		super.onStop();
    	AnalyticsManager.reportActivityStop(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_log, menu);

		// The search field is the action view of the search item; its text changes go to
		// textWatcher, which refilters the list.
		editTextSearch = (EditText) (menu.findItem(R.id.action_search)
				.getActionView());
		editTextSearch.addTextChangedListener(textWatcher);
        
		menu.findItem(R.id.action_search).setOnActionExpandListener(
				new MenuItem.OnActionExpandListener() {
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Clearing the text fires the watcher with an empty string, which restores
						// the unfiltered list before the keyboard is hidden.
						editTextSearch.setText("");
						// The window token exists only once the list view is attached, so the
						// keyboard is hidden only in that case.
						if (null != listView
								&& null != listView.getApplicationWindowToken()) {
							InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(
									listView.getApplicationWindowToken(), 0);
						}
						return true;
					}

					public boolean onMenuItemActionExpand(MenuItem item) {
						editTextSearch.requestFocus();
						// Clearing on expand also restarts filtering from an empty search.
						editTextSearch.setText("");
						InputMethodManager imm = (InputMethodManager) 
					            getSystemService(INPUT_METHOD_SERVICE);
				        imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
						return true;
					}
				});
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_email:
				onClickEmail(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	static final int PRINT_PROGRESS = 1;

	/**
	 * Bound to the main looper because filter queries run on the Filter's worker thread, and only
	 * the main thread may update textViewResult.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PRINT_PROGRESS:
					String progress = (String) msg.obj;
					textViewResult.setText(progress);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Can be called from the filter's worker thread; the text update itself runs later on the main
	 * thread through mHandler.
	 */
	private void printProgress(String progress) {
		Message messege = new Message();
		messege.obj = progress;
		messege.what = PRINT_PROGRESS;
		mHandler.sendMessage(messege);
	}

	private SimpleCursorAdapter dataAdapter;
	private void displayListView() {

		// Initial cursor with no search text and all three levels included, in the same error,
		// warning, info order that runQuery passes.
		Cursor cursor = dbSource.getCursor(null, true, true, true);

		printProgress(getString(R.string.msg_search_item_num_result, cursor.getCount()));

		// SimpleCursorAdapter pairs columns[i] with to[i], so allColumns must list id, level, tag,
		// message and date in this order. CustomViewBinder relies on level at index 1 and date at
		// index 4.
		String[] columns = dbSource.allColumns;
		int[] to = new int[] { R.id.textViewId, R.id.textViewLevel,
				R.id.textViewTag, R.id.textViewMsg, R.id.textViewDate };

		dataAdapter = new SimpleCursorAdapter(this, R.layout.event_item,
				cursor, columns, to, 0);
		dataAdapter.setViewBinder(new CustomViewBinder());
		listView = (ListView) findViewById(R.id.listViewEvent);
		listView.setAdapter(dataAdapter);
		
		dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
            	printProgress(getString(R.string.msg_finding_progress));
            	Cursor c = dbSource.getCursor(constraint.toString(),
            			tbError.isChecked(), tbWarning.isChecked(), tbInfo.isChecked());
				printProgress(getString(R.string.msg_search_item_num_result, c.getCount()));
                return c;
            }
        }); 
		
		tbInfo = (ToggleButton) findViewById(R.id.toggleButtonInfo);
		tbWarning = (ToggleButton) findViewById(R.id.toggleButtonWarning);
		tbError = (ToggleButton) findViewById(R.id.toggleButtonError);
		
		// One listener shared by all three toggles; any change reruns the filter with the stored
		// search text.
		onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dataAdapter.getFilter().filter(searchText);
			}
		};
		
		tbError.setOnCheckedChangeListener(onCheckedChangeListener);
		tbInfo.setOnCheckedChangeListener(onCheckedChangeListener);
		tbWarning.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Stored first so later toggle changes reuse this text.
			searchText = s.toString();
			dataAdapter.getFilter().filter(s.toString());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	
	/**
	 * Custom binding for the level and date columns. Returning false for other columns lets the
	 * adapter set their text normally.
	 */
	class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (columnIndex == 1) {
				int value = cursor.getInt(1);
				TextView tv = (TextView) view;
				Resources resources = view.getResources();
				// Level codes: 0 is error (red), 1 is warning (orange), 2 is info (light grey).
				// Any other value sets neither text nor color.
				switch (value) {
				case 0:
					tv.setBackgroundColor(resources.getColor(R.color.red_v2));
					tv.setText(resources.getString(R.string.tag_error));
					break;
				case 1:
					tv.setBackgroundColor(resources.getColor(R.color.orange_v2));
					tv.setText(resources.getString(R.string.tag_warning));
					break;
				case 2:
					tv.setBackgroundColor(resources.getColor(R.color.light_grey_v2));
					tv.setText(resources.getString(R.string.tag_info));
					break;
				}

				// In dark mode the level text is forced to white.
				if (PrefManager.getEnableDarkMode(EventListView.this.getApplication())) {
					tv.setTextColor(EventListView.this.getApplicationContext().getResources()
							.getColor(R.color.white));
				}

				return true;
			} else if (columnIndex == 4) {

				// Column 4 holds the creation time in epoch milliseconds.
				long value = cursor.getLong(4);
				TextView tv = (TextView) view.findViewById(R.id.textViewDate);

				showCreatedTime(tv, value);

				return true;
			}
			return false; 
		}
	}

	void showCreatedTime(TextView tv, long timeInMillis) {
		// Two-digit month and day, a bar, then 24-hour time with seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd|HH:mm:ss");
		Date resultdate = new Date();
		resultdate.setTime(timeInMillis);

		String text = dateFormat.format(resultdate);

		tv.setText(getString(R.string.created_text, text));
	}
	
	/**
	 * Writes the event log to a file in Downloads and offers it for sending by e-mail.
	 * @param v
	 */
	public void onClickEmail(View v) {
		// When checkFZCode returns true for this code, a coming-soon toast is shown instead of the
		// export.
		if (MyPlan.checkFZCode(this, "solutiondetails")) {
			showToast(getString(R.string.msg_coming_soon));
			return;
		}

		// success stays true only when the source exists and returns a non-empty list; otherwise
		// the "Empty Log!" toast is shown.
		boolean success = true;

		List<Event> list = null;
    	if (null != (this.dbSource))
    		list = this.dbSource.list(null);

        // ensure there is data
        if (null != list)
        	success &= true;
        else 
        	success &= false;
        
        if (null != list) {
	        if (list.size() > 0) 
	        	success &= true;
	        else 
	        	success &= false;
        }
        
        if (success) {
        	String destination = "log@mail.example";

        	// The same timestamp goes into the subject and the file name, so the file is named
        	// welnetia_log, then the timestamp with dots in the time part, then .txt.
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
			String formattedDate = dateFormat.format(new java.util.Date());
        	final String subject = "[WelneTia] Log Report - " + formattedDate;

			String logFileName = "welnetia_log";
			String fileExtension = ".txt";
			String filename = logFileName + formattedDate + fileExtension;
			File posLog;

			try {
				File pathFile = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (TextUtils.isEmpty(pathFile.getAbsolutePath())) {
					DishManager.eventError(TAG, "Has failed to create folder");
					return;
				}

				posLog = new File(pathFile, filename);
				if (TextUtils.isEmpty(posLog.getAbsolutePath())) {
					DishManager.eventError(TAG,"Has failed to create file");
					return;
				}

				// Header lines for device and app version come first, then one line per event as
				// date|level|tag|message, with the level written as its numeric code.
				final PrintWriter out = new PrintWriter(new FileWriter(posLog));
				out.append("Log Event Report\n");
				out.append("Device: " + PrefManager.getDevice() + "\n");

				try {
					String versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					out.append("App Ver: " + versionName + "\n");
				} catch (PackageManager.NameNotFoundException e) {
					out.append("App Ver: Not defined\n");
				}

				for (Event event : list) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
					String dateString = df.format(new Date(event.getCreateTime()));

			    	out.append(dateString + "|" + event.getLevel() + "|" + event.getTag() + "|" + event.getMsg() + "\n");
				}
				// The file is flushed and closed before it is shared, so the receiving app reads
				// the complete content.
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				String errorMessage = "FileNotFoundException while saving the log:" + e.getMessage();
				showToast(errorMessage);
				return;
			} catch (IOException e) {
				String errorMessage = "IOException while saving the log:" + e.getMessage();
				showToast(errorMessage);
				return;
			}

			try {
				// The authority must match a FileProvider registered for the app, otherwise
				// getUriForFile throws and the catch below shows the error toast.
				Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.peldetia.android.fileprovider", posLog);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{destination});
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				intent.putExtra(Intent.EXTRA_TEXT, "Please refer to the attachment for the log.");
				// The message/rfc822 type makes the chooser offer email clients.
				intent.setType("message/rfc822");

				Intent chooser = Intent.createChooser(intent, "Choose an Email client :");
				startActivity(chooser);
			} catch (Exception e) {
				String errorMessage = "Has encountered " + e.getClass().toString() + ":" + e.getMessage();
				showToast(errorMessage);
			}

        } else {
			String errorMessage = "Empty Log!";
			showToast(errorMessage);
        }
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
