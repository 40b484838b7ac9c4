/*
 * Lets the user search the web for dish images and hands one back to the caller as the activity
 * result. A keyword from the launching intent or the search box starts a SearchAsyncTask. That
 * task loads the API keys once into static fields, asks the Custom Search image API for ten
 * results at a time, and downloads each thumbnail to local storage. It then feeds the adapter
 * through progress updates on the UI thread. Tapping a row tagged with a String fetches the next
 * page, while tapping a SearchResult row runs DownloadFileAsyncTask for the full image and
 * finishes with that file's URI, or the thumbnail's URI on failure.
 */
package com.peldetia.android.cafe.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.customsearch.Customsearch;
import com.google.api.services.customsearch.model.Result;
import com.google.api.services.customsearch.model.Search;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class SearchImageActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView mListResult;
	EditText mEditSearch;
	TextView mTextError;
	/**
	 * Shared by the search task and the UI; its counter gives the start index of the next page and
	 * its count drives the result text.
	 */
	SearchItemAdapter mAdapter;
	/**
	 * Stays null when DishManager.getInstance() returns null, and searches then use the free key.
	 */
	CloudManager cloudManager;

	/**
	 * Returned by doInBackground when the API answers HTTP 400, so that onPostExecute treats the
	 * search as finished rather than failed.
	 */
	private static final String END_SEARCH = "End Search";
	static final String TAG = "Search";

	/**
	 * Timeouts in milliseconds for both download methods: 3 s to connect and 5 s per read.
	 */
	public static final int TIMEOUT_CONNECT = 3 * 1000;
	public static final int TIMEOUT_READ = 5 * 1000;

	/**
	 * Static, so they are loaded once per process by configure(); a null apiKeyPaid means they
	 * have not been loaded yet.
	 */
	private static String apiKeyPaid = null;
	private static String apiKey = null;
	private static String searchEngineID = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_search_dish_main);
		// With the orientation locked, a rotation does not recreate this activity while a task and
		// its progress dialog still refer to this instance.
		DishManager.lockScreenOrientation(this);
		DishManager dishManager = DishManager.getInstance();
		if( dishManager !=null) {
			cloudManager =dishManager.getCloudManager();
		}

		mEditSearch = (EditText) findViewById(R.id.editTextSearch);
		mTextError = (TextView) findViewById(R.id.textMsg);
		mListResult = (ListView) findViewById(R.id.listResult);
		mAdapter = new SearchItemAdapter(this);
		mListResult.setAdapter(mAdapter);
		mListResult.setOnItemClickListener(this);

		Intent intent = getIntent();
		// A non-empty keyword extra fills the search box and starts the search at once; passing a
		// null view is harmless because onClickSearch never reads it.
		if (intent != null && intent.getStringExtra("keyword") != null) {
			String kw = intent.getStringExtra("keyword");
			if (!TextUtils.isEmpty(kw)) {
				mEditSearch.setText(kw);
				onClickSearch(null);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		// The adapter's cache is cleared before the activity goes away.
		mAdapter.clearCache();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The row's tag decides the action: a String asks for more results for that keyword, and a
		// SearchResult picks an image.
		Object obj = view.getTag();
		if (obj instanceof String) {
			// A two-element array tells doInBackground to fetch the next page; only the second
			// element, the keyword, is read.
			TaskHelper.execute(getActivity(), new SearchAsyncTask(), new String[]{null,(String)obj});
		} else if (obj instanceof SearchResult) {
			final SearchResult result = (SearchResult) obj;
			DownloadFileAsyncTask task = new DownloadFileAsyncTask(this);
			// Both methods are called from the download task's doInBackground. Success and failure
			// both end with RESULT_OK and a file URI, but a cancelled download calls neither and
			// the activity stays open.
			task.setDownloadCallback(new DownloadFileAsyncTask.DownloadCallback() {
				@Override
				public void onSuccess(File downloadedFile) {
					result.setImageFile(downloadedFile);
					Uri imageUri = Uri.fromFile(downloadedFile);

					Intent resultIntent = new Intent();
					resultIntent.setData(imageUri);
					SearchImageActivity.this.setResult(RESULT_OK, resultIntent);
					SearchImageActivity.this.finish();
				}

				@Override
				public void onFail() {
					// Falls back to the thumbnail that was saved during the search.
					Uri thumbnailUri = Uri.fromFile(result.getThumbnailFile());

					Intent resultIntent = new Intent();
					resultIntent.setData(thumbnailUri);
					SearchImageActivity.this.setResult(RESULT_OK, resultIntent);
					SearchImageActivity.this.finish();
				}
			});
			task.execute(result.getImageUrl());

		}
	}

	/**
	 * Empty input only shows a hint in the message view and starts no search.
	 */
	public void onClickSearch(View v) {
		String text = mEditSearch.getText().toString();		
		if (TextUtils.isEmpty(text)) {
			mTextError.setText(getString(R.string.msg_enter_name_of_the_dish));
			return;
		}
		TaskHelper.execute(getActivity(), new SearchAsyncTask(), new String[]{text});
	}
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * A new client is built on each call, with a Referer header added to every request and the
	 * root URL taken from a host setting that defaults to the library's own root. It asks for up
	 * to 10 jpg images starting at the 1-based index start. The caller treats a null list as no
	 * items.
	 */
	public List<Result> getSearchImageResult(String keyword, String key, String id, Long start) throws IOException {

		HttpRequestInitializer hri = new HttpRequestInitializer() {

			@Override
			public void initialize(HttpRequest request) throws IOException {
				HttpHeaders headers = new HttpHeaders();
				headers.set("Referer", "https://www.dishbox.example");
				request.setHeaders(headers);
			}
		};

		Customsearch customsearch = new Customsearch.Builder(new NetHttpTransport(), new JacksonFactory(), hri)
				.setRootUrl(DishManager.getHostSetting(this, "pref_custom_search_url", Customsearch.DEFAULT_ROOT_URL))
				.setApplicationName(getActivity().getPackageName()).build();
		Customsearch.Cse.List list = customsearch.cse().list(keyword);
		list.setKey(key);
		list.setCx(id);
		list.setFileType("jpg");
		list.setSearchType("image");
		list.setNum(10l);
		list.setStart(start);
		Search search = list.execute();
		return search.getItems();
	}
	
	
	/**
	 * Params are either {keyword} for a new search or {ignored, keyword} for the next page. A
	 * non-empty progress string becomes the dialog text, and an empty one pushes new results to
	 * the adapter. The result string is null on success, otherwise a message that gets toasted.
	 */
	class SearchAsyncTask extends AsyncTask<String, String, String> {

		private ProgressDialog dialog = null;
		/**
		 * Filled in doInBackground and read under its own lock in updateAdapter on the UI thread.
		 */
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		/**
		 * Index of the next searchResults entry to hand to the adapter. At -1 the first entry goes
		 * in with update(..., false) and the rest with true. For example, with 3 results, entry 0
		 * goes in with false, entries 1 and 2 with true, and curCount ends at 3. The more-results
		 * path sets it to 0, so every entry is added with true.
		 */
		int curCount = -1;

		/**
		 * A null download stores nothing, so the next search fetches the keys again. A parse
		 * failure is rethrown as IOException, which doInBackground turns into an error message.
		 */
		void configure() throws IOException {
			if (apiKeyPaid == null) {
				final String url = DishManager.getHostSetting(SearchImageActivity.this, "pref_image_search_url",
						"https://www.dishbox.example") + "/public/script/appsearch.json";
				String data = Email.getData(url);
				if (data == null) {
					throw new IOException("Fail to get the token for web search!");
				} else {
					try {
						JSONObject jo = new JSONObject(data);
						apiKeyPaid = jo.getString("apiKeyPaid");
						apiKey = jo.getString("apiKey");
						searchEngineID = jo.getString("searchEngineID");
					} catch (Exception e) {
						throw new IOException("Fail to get the token for web search!" +
								" (" + e.getClass().getSimpleName() + ")");
					}
				}
			}
		}

		/**
		 * The paid key is chosen only for a logged-in user who has a plan object and whose plan
		 * has not expired.
		 */
		String getKey(boolean paid) {
			if (paid) return apiKeyPaid;
			else return apiKey;
		}

		String getSearchEngineId() {
			return searchEngineID;
		}
		
		@Override
		protected void onPreExecute() {

			final Activity activity = SearchImageActivity.this;
			dialog = new ProgressDialog(SearchImageActivity.this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.msg_searching));
			// The back key cannot close the dialog; only its Cancel button calls cancel(true),
			// after which onCancelled runs instead of onPostExecute.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.btnCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(true);
						}
					});
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if (dialog != null)
				dialog.dismiss();
			showToast(getString(R.string.msg_cancelled_by_user));
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// A partial wake lock keeps the CPU running through the network and file work while
			// the screen is off; the finally block releases it on every exit.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wl.acquire();
			try {
				configure();

				String keyword, apiKey;
				long start;

				// Next page: curCount = 0 makes every new result an append, and start follows the
				// adapter's counter, so a counter of 10 asks for results from 11.
				if( params.length == 2)
				{
					publishProgress(getString(R.string.text_more_result) + " " + params[1]);
					curCount = 0;
					keyword = params[1];
					start = mAdapter.getCounter() + 1;
					if(cloudManager == null || !cloudManager.isLogin()){
						apiKey = getKey(false);
					} else {
						if(cloudManager.getPlanObject() == null || MyPlan.isPlanExpired(SearchImageActivity.this, 0)){
							apiKey = getKey(false);
						} else {
							apiKey = getKey(true);
						}
					}
				}
				else {
					publishProgress(getString(R.string.text_searching_for) + " " + params[0]);
					keyword = params[0];
					start = 1;
					if(cloudManager == null || !cloudManager.isLogin()){
						apiKey = getKey(false);
					} else {
						if(cloudManager.getPlanObject() == null || MyPlan.isPlanExpired(SearchImageActivity.this, 0)){
							apiKey = getKey(false);
						} else {
							apiKey = getKey(true);
						}
					}
				}

				List<Result> list = getSearchImageResult(keyword, apiKey, getSearchEngineId(), start);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String str = sdf.format(new Date());
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						Result r = list.get(i);
						Result.Image image = r.getImage();
						if (image != null) {
							String msgProgress = "image " + (i + 1) + "/" + list.size();
							publishProgress(msgProgress);
							File storageDirectory;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
								// store images in the app cache instead of external storage,
								// so they are not accessible by other apps
								storageDirectory = getBaseContext().getCacheDir();
							else
								storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							
							File dishDir = new File(storageDirectory, "Dishbox");
							if( !dishDir.exists() )
								dishDir.mkdir();
							// The name comes from the hash of the thumbnail link, so the same link
							// always maps to the same file; an old copy is deleted so the download
							// writes a fresh file.
							File destination = new File(dishDir, "fz_"+image.getThumbnailLink().hashCode() + ".jpg");
							if( destination.exists() )
								destination.delete();
							// A thumbnail that fails to download is skipped without a message, so
							// a page can yield fewer than 10 results.
							String errMsg = downloadFile(SearchImageActivity.this, image.getThumbnailLink(), destination, msgProgress);
							if (errMsg == null ) {
								SearchResult res = new SearchResult(r);
								res.setThumbnailFile(destination);
								searchResults.add(res);
							}
						} else {
							Log.e(TAG, "No Image URl:" + r.getDisplayLink());
						}
						// Cancellation is checked after each result; the null returned here is
						// discarded because onCancelled runs instead.
						if (isCancelled()) return null;
						// The empty string makes onProgressUpdate push the results gathered so
						// far, so the list grows while the downloads go on.
						publishProgress("");
					}
					// The adapter receives the keyword for the next page; null is passed when the
					// API returned no items.
					mAdapter.setMoreResult(keyword);
				} else {
					mAdapter.setMoreResult(null);
					return null;
				}
			} catch (Exception e) {
				// HTTP 400 ends the search and clears the more-results keyword. Other API errors
				// return the API's own message when it has details, and everything else returns
				// the exception class and message.
				if(e instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException){
					GoogleJsonResponseException googleJsonResponseException = (GoogleJsonResponseException) e;
					if (googleJsonResponseException.getStatusCode() == 400) {
						mAdapter.setMoreResult(null);
						return END_SEARCH;
					} else if (googleJsonResponseException.getDetails() != null) {
						return googleJsonResponseException.getDetails().getMessage();
					}
				}
				return "Error!\n" + e.getClass().getName() + "\n[" + e.getMessage() + "]";
			} finally {
				if (wl.isHeld())
					wl.release();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			
			// A missing or empty first string means "refresh the list" rather than "show this
			// text".
			if(progress!=null && progress.length !=0 && !TextUtils.isEmpty(progress[0])){
				dialog.setMessage(progress[0]);
			}else{
				updateAdapter(null, false);
			}
		
			super.onProgressUpdate(progress);
		}

		/**
		 * The condition amounts to size <= 0. With no results, the view shows result, or "0
		 * result" when result is null. Otherwise only the entries from curCount onward are passed
		 * to the adapter.
		 */
		private void updateAdapter(String result, boolean isEnd) {
			synchronized (searchResults) {
				int size = searchResults.size();
				if (size<=0 && !(size>0 && isEnd)) {
					if( result == null)
						mTextError.setText("0 result" );
					else
						mTextError.setText(result);
				} else {
					if (curCount < 0) { // first result
						mAdapter.update(searchResults.get(0), false);
						curCount = 1;
					}
					for (; curCount < size; curCount++) {
						mAdapter.update(searchResults.get(curCount), true);
					}
					// Shows one less than the adapter's row count, so 11 rows display as "10
					// result(s)".
					mTextError.setText((mAdapter.getCount() - 1) + " result(s)");
				}
			}
			// Called on every update, so the list view redraws from the adapter's data.
			mAdapter.notifyDataSetInvalidated();
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-null result is toasted, END_SEARCH included. The adapter is then refreshed,
			// which adds results not yet pushed and shows the result text when the list is empty.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				showToast(result);
			}
			if (isCancelled()) {
				showToast(getString(R.string.msg_cancelled_by_user));
			} else if (END_SEARCH.equals(result)) {				
				updateAdapter(result, true);
			} else  {
				updateAdapter(result, false);
			}
			super.onPostExecute(result);
		}
		

		/**
		 * Works only with HTTPS URLs: the cast fails for others, and that exception is returned as
		 * an error text. The connection proceeds only if the SSL session is valid, isValidHostname
		 * accepts the host and the default verifier also passes. It returns null on success,
		 * otherwise a message. Progress is shown only when the length is known, e.g. 2048 of 8192
		 * bytes gives 25%. A cancellation returns early, leaving a partial file, and the finally
		 * block closes both streams and disconnects in every case.
		 */
		public String downloadFile(Context context, String urlPath, File destination, String progressText) {
			OutputStream fos = null;
			HttpsURLConnection urlConnection = null;
			InputStream in = null;
			try {
				URL url = new URL(urlPath);
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
				urlConnection.setReadTimeout(TIMEOUT_READ);
				urlConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						if(session.isValid()) {
							// allowed host and certificate matching the host
							return isValidHostname(hostname)
									&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
						} else return false;
					}
				});
				urlConnection.connect();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long total = 0;
					int fileLength = urlConnection.getContentLength();
					in = urlConnection.getInputStream();
					fos = new FileOutputStream(destination);
					byte[] buff = new byte[1024 * 4];
					int read;
					while ((read = in.read(buff)) != -1) {
						if (isCancelled())
							return "Cancelled by user.";
						total += read;
						if (fileLength > 0) {
							publishProgress(getString(R.string.text_downloading) + " " + (int)(total * 100 / fileLength) + "% \nof " + progressText);
						}
						fos.write(buff, 0, read);
					}
					Log.d(TAG, "size: " + total + ";url: " + urlPath );
				} else {
					return "Failed to download image! It returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
				}
				return null;
			} catch (Exception e) {
				return "Failed to download image! Error Msg:" + e.toString();
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (in != null)
						in.close();
				} catch (IOException e) {}
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Host suffixes accepted in addition to the app's own domain suffix.
	 */
	static String[] validHostName2 = new String[] {
		"gstatic.com"
	};

	/**
	 * Matches the lower-cased host by suffix; any other host is reported as a warning event and
	 * rejected.
	 */
	public static boolean isValidHostname(String hostname) {
		hostname = hostname.toLowerCase();
		if(hostname.endsWith("dishbox.example")) return true;
		for (String hn : validHostName2){
			if(hostname.endsWith(hn)) return true;
		}
		DishManager.eventWarning(TAG, "Unknown hostname : " + hostname);
		return false;
	}
	/**
	 * Downloads the full-size image for a chosen result behind a cancellable progress dialog. It
	 * always writes to the public Pictures subfolder, whatever the Android version, and reports
	 * through the callback from doInBackground. Its doInBackground always returns null, so
	 * onPostExecute shows no message toast.
	 */
	static class DownloadFileAsyncTask extends AsyncTask<String, String, String> {
		private Context context;
		private ProgressDialog dialog = null;
		private DownloadCallback callback;    // Callback to activity

		public interface DownloadCallback {
			void onSuccess(File downloadedFile);
			void onFail();
		}

		public DownloadFileAsyncTask(Context context) {
			super(); this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setMessage(context.getString(R.string.text_downloading));
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.btnCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(true);
						}
					});
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String urlPath = params[0];
			File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File dishDir = new File(storageDirectory, "Dishbox");
			if( !dishDir.exists() )
				dishDir.mkdir();
			// The name comes from the hash of the full image URL, so the file never collides with
			// thumbnails saved under their own link's hash.
			File destination = new File(dishDir, "fz_"+urlPath.hashCode() + ".jpg");
			if( destination.exists() )
				destination.delete();

			String errMsg = downloadFile(urlPath, destination, "image");
			// Every failure message contains "Failed" while "Cancelled by user." does not, so a
			// cancelled download calls neither callback method.
			if (errMsg != null && errMsg.contains("Failed")) {
				if (callback != null) {
					callback.onFail();
				}
			} else if( errMsg == null){
				if (callback != null) {
					callback.onSuccess(destination);
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Shows the percentage text sent by downloadFile.
			dialog.setMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(String message) {
			dismissDialog();
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			if (isCancelled()) {
				Toast.makeText(context, context.getString(R.string.msg_cancelled_by_user), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(message);
		}

		/**
		 * Dismissing after the window is gone can throw IllegalArgumentException, which is
		 * ignored; the field is set to null so later calls do nothing.
		 */
		public void dismissDialog() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (IllegalArgumentException ignored) {
			}
		}

		// Setter for the callback
		public void setDownloadCallback(DownloadCallback callback) {
			this.callback = callback;
		}

		/**
		 * Same streaming and progress logic as the search task's downloadFile, but it uses a plain
		 * HttpURLConnection, so both http and https URLs work and no host check is added.
		 */
		public String downloadFile(String urlPath, File destination, String progressText) {
			OutputStream fos = null;
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				URL url = new URL(urlPath);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
				urlConnection.setReadTimeout(TIMEOUT_READ);
				urlConnection.connect();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long total = 0;
					int fileLength = urlConnection.getContentLength();
					in = urlConnection.getInputStream();
					fos = new FileOutputStream(destination);
					byte[] buff = new byte[1024 * 4];
					int read;
					while ((read = in.read(buff)) != -1) {
						if (isCancelled())
							return "Cancelled by user.";
						total += read;
						if (fileLength > 0) {
							publishProgress(context.getString(R.string.text_downloading) + " " + (int)(total * 100 / fileLength)  + "% \nof " + progressText);
						}
						fos.write(buff, 0, read);
					}
					Log.d(TAG, "size: " + total + ";url: " + urlPath );
				} else {
					return "Failed to download image! It returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
				}
				return null;
			} catch (Exception e) {
				return "Failed to download image! Error Msg:" + e.toString();
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					// ignore 
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

	}

	/**
	 * Returns this activity itself, for calls that need an Activity or Context from inside the
	 * inner tasks.
	 */
	public Activity getActivity() {
		return this;
	}

}
