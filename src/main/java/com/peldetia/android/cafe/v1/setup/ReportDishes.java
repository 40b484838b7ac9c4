/*
 * Shows a one-business-day report of top dishes and inventory in a WebView, lets the user step
 * back through earlier days, and prints a text version of the dish summary. onCreate wraps the
 * shared DishManager in a ReportLocal and starts UpdateAsyncTask. Its background step computes the
 * day's from/to window from the opening hour and minute, scopes reportManager to that window, and
 * fills the HTML template (or plain summaries) into report. The UI step then loads report into the
 * WebView. daysAgo is the state shared by the day button, the report builder and the print path.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.util.ReportLanguage;

import java.io.InputStream;
import java.util.Calendar;

public class ReportDishes extends SetupActivityAbstract implements PermissionsDispatcher.IPermissionChecker {
	/**
	 * Logged as the event name in onStart.
	 */
	static String TAG = "ReportDishes";
	 
	 /**
	  * Returned unchanged by isAdmin.
	  */
	 public boolean admin = true;
	 private DishManager manager = null;	
	 private ReportLocal reportManager = null;	
	 /**
	  * Written on the background thread by getReport and read on the UI thread by load; while
	  * null, load shows a fixed empty-report message.
	  */
	 StringBuilder report = null;
	 WebView textReport ;

	/**
	 * 0 selects the current business day, and 1 to 6 select earlier days; onClickReportDay wraps
	 * it back to 0 after 6.
	 */
	int daysAgo = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);

		// Runs before setContentView so the inflated layout picks up the dark theme.
		if(PrefManager.getEnableDarkMode(this))
			setTheme(android.R.style.Theme_Holo);
		
		setContentView(R.layout.setup_report_sales_v2);
				
		manager = DishManager.getInstance();
		
		// With no manager nothing is built; onResume then closes the screen.
		if(manager != null) {
			manager.resumeCustomerDisplay(this);		
			template = ReportLanguage.getTemplateHtml(this,"sampleV11.html");
			
			reportManager = new ReportLocal(manager);
			
			textReport = (WebView) this.findViewById(R.id.webViewReport);

			// JavaScript is turned on only when the template is accepted by setTemplate.
			if (reportManager.setTemplate(this, this.template)) {					
				textReport.getSettings().setJavaScriptEnabled(true);
			} else {
				textReport.getSettings().setJavaScriptEnabled(false);
			}
			
			textReport.getSettings().setSupportZoom(true);
						
			// Starts the first report load; onClickReportDay starts the same task again for each
			// day change.
			TaskHelper.execute(this.getActivity(), new UpdateAsyncTask(), 0);
		}

	}
	
	
	String  template;  
	/**
	 * Sizes the buffer from available() and reads it in one call, decoding with the platform
	 * default charset. Any exception leaves the result as the empty string.
	 */
	private String getTemplateHtml( String templateFileName) {
		String html = "";

		try {
			InputStream input = manager.getContext().getAssets()
					.open(templateFileName);

			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			// byte buffer into a string
			html = new String(buffer);

		} catch (Exception e) {
		}

		return html;
	}
		/**
		 * Called on the UI thread from UpdateAsyncTask.onPostExecute, after getReport has set
		 * report.
		 */
		private void load()
		{					

			if(report != null ) {
				textReport.loadDataWithBaseURL(null, report.toString(), "text/html", "UTF-8",null);					
			} else
				textReport.loadDataWithBaseURL(null, "Report is Empty!", "text/html", "UTF-8",null);				
		}
	
		private void loadBackground() {

			getReport(daysAgo);		
		
		}
		
		/**
		 * For past days, the window starts at the opening time of the business day holding the
		 * moment daysAgo days back. With opening 10:00, now 08:30 and daysAgo 1, yesterday 08:30
		 * is before opening, so the window runs from two days ago 10:00 to yesterday 10:00.
		 */
		private void getReport(int daysAgo) {

			Calendar calFrom = Calendar.getInstance();
			Calendar calTo = Calendar.getInstance();

			if (daysAgo > 0) {
				Calendar calActual = Calendar.getInstance();
				calActual.add(Calendar.DAY_OF_WEEK, -daysAgo);
 
				calFrom = Calendar.getInstance();
				calFrom.setTimeInMillis(calActual.getTimeInMillis());				
				
				int openingHour = PrefManager.getOpeningHour(this);
				int openingMin = PrefManager.getOpeningMin(this);
				
				// check opening hours
				if (calFrom.get(Calendar.HOUR_OF_DAY) < openingHour) {
					calFrom.add(Calendar.DAY_OF_WEEK, -1);
				} else if (calFrom.get(Calendar.HOUR_OF_DAY) == openingHour) {
					if (calFrom.get(Calendar.MINUTE) < openingMin) 
						calFrom.add(Calendar.DAY_OF_WEEK, -1);
				}
				
				calFrom.set(Calendar.MINUTE, openingMin);
				calFrom.set(Calendar.HOUR_OF_DAY, openingHour);
				calFrom.set(Calendar.SECOND, 0);
				calFrom.set(Calendar.MILLISECOND, 0);

				calTo = Calendar.getInstance();
				calTo.setTime(calFrom.getTime());
				calTo.add(Calendar.DAY_OF_WEEK, 1);
				// This minute and the next cancel out, leaving calTo exactly one calendar day
				// after calFrom.
				calTo.add(Calendar.MINUTE, -1);
				calTo.add(Calendar.MINUTE, 1);
				
			} else {
				// For today, the window ends at the opening minute of the next hour. For example,
				// with opening 10:30 and now 14:10, the window is 10:30 to 15:30. At 09:00, calFrom
				// (10:30 today) is still after now, so calFrom moves back to yesterday
				// 10:30.
				long countFrom = System.currentTimeMillis();
												
				// check opening hour
				int openinghour = PrefManager.getOpeningHour(this);
				int openingMin = PrefManager.getOpeningMin(this);

				calTo.setTimeInMillis(countFrom);
				// next hour
				calTo.add(Calendar.HOUR_OF_DAY, 1);				
				calTo.set(Calendar.MINUTE, openingMin);
				
				calFrom.setTimeInMillis(countFrom);
				calFrom.set(Calendar.HOUR_OF_DAY, openinghour);
				calFrom.set(Calendar.MINUTE, openingMin);
				calFrom.set(Calendar.SECOND, 0);
				calFrom.set(Calendar.MILLISECOND, 0);
						
				// adjust day
				if (calFrom.getTimeInMillis() > countFrom) {
					calFrom.add(Calendar.DAY_OF_WEEK, -1);
				}
				
			}

			// Replaces reportManager with one scoped to the window, passing the end first. Later
			// calls here and in onClickPrint use this scoped instance.
			reportManager = reportManager.getManager(calTo, calFrom, -1);
		
				if(!TextUtils.isEmpty(template)){
					String html = new String(template);

					// sales summary
					String tag_Sales = "<!--start-sales-summary-report-->";
					String tag_Sales2 = "<!--end-sales-summary-report-->";
					// Swaps the text from the start marker up to, but not including, the end
					// marker, so the end marker stays in the page. If either marker is missing,
					// indexOf gives -1 and substring throws.
					html = html.replace(html.substring(html.indexOf(tag_Sales), html.indexOf(tag_Sales2)),
							reportManager.getTopDishesSummary());
					
					// inventory summary
					tag_Sales = "<!--start-inventory-summary-report-->";
					tag_Sales2 = "<!--end-inventory-summary-report-->";
					html = html.replace(html.substring(html.indexOf(tag_Sales), html.indexOf(tag_Sales2)),
							reportManager.getInventorySummary());

					report = new StringBuilder(html);
				} else {
				  // Without a template, the inventory summary is appended directly onto the
				  // builder returned for the dish summary.
				  report = reportManager.getTopDishesSummary();
			      report.append(reportManager.getInventorySummary());
				}
			
			// Also keeps the finished report as the WebView's tag.
			textReport.setTag(report);
			
		}
	
	
	/**
	 * The text comes from reportManager as last scoped by getReport, formatted to the printer's
	 * column count from getCol.
	 */
	private void onClickPrint(PrinterSetting printersetting, final String printerName) {
		 
		Calendar calFrom = Calendar.getInstance();
		Calendar calTo = Calendar.getInstance();
		
		// check opening hour
		int openingHour = PrefManager.getOpeningHour(this);
		int openingMin = PrefManager.getOpeningMin(this);

		if (daysAgo > 0) {
			Calendar calActual = Calendar.getInstance();
			calActual.add(Calendar.DAY_OF_WEEK, -daysAgo);
 
			calFrom = Calendar.getInstance();
			calFrom.setTimeInMillis(calActual.getTimeInMillis());
			
			// check opening hours
			if (calFrom.get(Calendar.HOUR_OF_DAY) < openingHour) {
				calFrom.add(Calendar.DAY_OF_WEEK, -1);
			} else if (calFrom.get(Calendar.HOUR_OF_DAY) == openingHour) {
				if (calFrom.get(Calendar.MINUTE) < openingMin) 
					calFrom.add(Calendar.DAY_OF_WEEK, -1);
			}

			calFrom.set(Calendar.MINUTE, openingMin);
			calFrom.set(Calendar.HOUR_OF_DAY, openingHour);
			calFrom.set(Calendar.SECOND, 0);
			calFrom.set(Calendar.MILLISECOND, 0);

			calTo = Calendar.getInstance();
			calTo.setTime(calFrom.getTime()); 
			calTo.add(Calendar.DAY_OF_WEEK, 1);
			calTo.add(Calendar.MINUTE, -1);
			calTo.add(Calendar.MINUTE, 1);
			
		} else {
			long countFrom = System.currentTimeMillis();
			
			calTo.setTimeInMillis(countFrom);
			// next hour
			calTo.add(Calendar.HOUR_OF_DAY, 1);				
			calTo.set(Calendar.MINUTE, openingMin);
			
						
			calFrom.setTimeInMillis(countFrom);
			calFrom.set(Calendar.HOUR_OF_DAY, openingHour);
			calFrom.set(Calendar.MINUTE, openingMin);
			calFrom.set(Calendar.SECOND, 0);
			calFrom.set(Calendar.MILLISECOND, 0);
	
			
			// adjust day
			if (calFrom.getTimeInMillis() >= calTo.getTimeInMillis()) {
				calFrom.add(Calendar.DAY_OF_WEEK, -1);
			}
			
		}

		StringBuilder printReport = reportManager.getTopDishesSummaryText(printersetting.getCol());

		// autoPrint is given the message to show when the named printer is not set up. On success
		// a toast names the printer; failure shows nothing.
		new AsyncTaskPrinter2(this,this,new OnCompleteListener() {
			
			@Override
			public void notifySuccess() { 				
				showToast(getString(R.string.msg_report_printed_via_printer,printerName));
			}
			
			@Override
			public void notifyFailure() { 
			}
		},false,printReport.toString(),printersetting).autoPrint(getString(R.string.msg_printer_for_has_not_been_setup,printerName));
		
		
	}
	
	public void onClickPrintViaReportPrinter(View view) {
		onClickPrint(PrefManager.getPaidPrinter(this), "Report Printer");
	}

	public void onClickPrintViaBillingPrinter(View view) {
		onClickPrint(PrefManager.getReceiptPrinter(this), "Receipt Printer");
	}

	
	public void onClickReportDay(View view) {
		// Without a cloud login for the daily sales report plan, the day is left unchanged.
		if (!manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_daily_sales_report), true))
			return;
		
		
		// Cycles through the days: from 6, the count reaches 7, is reset to 0, and today's report
		// is announced.
		daysAgo++;
		if (daysAgo == 7) {
			daysAgo = 0;
			showToast(getString(R.string.msg_show_today_report));
		} else
    		showToast(String.format(getString(R.string.msg_show_report_day_ago), daysAgo));
		
		TaskHelper.execute(this.getActivity(), new UpdateAsyncTask(), 0);

	}

	
	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {

	        // Inflate the menu items for use in the action bar
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.action_setup_report_dishes, menu);
	        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 

	        // Handlers get a null view, which they ignore. action_printer_1 maps to the receipt
	        // printer and action_printer_2 to the report printer.
	        switch (item.getItemId()) {
	        case R.id.action_prev_day:
	            onClickReportDay(null);
	            return true;
	        case R.id.action_printer_1:
	            onClickPrintViaBillingPrinter(null);
	            return true;
	        case R.id.action_printer_2:
	        	onClickPrintViaReportPrinter(null);
	        	return true;
	
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }

	@Override
	protected void onStart() {
		super.onStart();
        DishManager.logEvent(TAG);
	    AnalyticsManager.reportActivityStart(this);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A missing or destroyed manager means shared state is gone, so the user is told to
		// restart and the screen closes.
		if(manager == null || manager.isDestory()){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {				
			manager.resumeCustomerDisplay(this);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	/**
	 * Expects params in the order email, dish, recipe. The progress dialog cannot be dismissed by
	 * tapping outside it; only its Cancel button closes it.
	 */
	class EmailAsyncTask extends AsyncTask<String, String, Boolean> 
	{
		private ProgressDialog dialog;
		Boolean isCancel = false;

		@Override
		protected void onPreExecute() {
			
			dialog = new ProgressDialog(ReportDishes.this);
			dialog.setMessage(getString(R.string.msg_preparing_to_send));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			
			 dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.button_cancel),
		                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Cancel only closes the dialog; the post in doInBackground still runs to
		            	// completion.
		            	isCancel = true;
		                dialog.dismiss();
		            }
		        });
			 
			 dialog.show(); 
			 
			 super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String email = params[0];
			String dish = params[1];
			String recipe = params[2];
			
			publishProgress(email);
			
			return Email.postData(email, dish, recipe, null);			
			
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
					
			if(dialog != null && values != null && values.length > 0) {
				dialog.setMessage(getString(R.string.msg_sending_report_to) + " " + values[0] + "...");
			}

			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// After a cancel, the dialog is already gone, so neither a dismiss nor an error toast
			// follows.
			if(!isCancel) {
				dialog.dismiss();
				if(!result) {
					showToast(getString(R.string.msg_error_failed_send_email));
				}
			}

			super.onPostExecute(result);
		}
		
	} 

	
	@Override
	public void onBackPressed() {
		  finish();
	}

	/**
	 * Creates the dispatcher once, on first request, and reuses it afterwards.
	 */
	private PermissionsDispatcher createPermissionDispatcher() {
		if (permissionsDispatcher == null) {
			permissionsDispatcher = new PermissionsDispatcher(this);
		}
		return permissionsDispatcher;
	}

	private PermissionsDispatcher permissionsDispatcher;

	

	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
				int[] grantResults) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}




	 @Override
	public void showToast(String msg) {
		 Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	 }


	 @Override
	public boolean isAdmin() {
		return admin;
	}

	 @Override
	public void askPermissions() {
		
		
	};
	 
	/**
	 * Gives the inner tasks and TaskHelper the outer activity instance.
	 */
	Activity getActivity() {
		return  ReportDishes.this;
	}

	 
	 
	 /**
	  * Shows a blocking, non-cancelable loading dialog, builds the report off the UI thread, then
	  * loads it and dismisses the dialog.
	  */
	 class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> 
		{
			Dialog dialog;
			
			int selection = 0;

			public UpdateAsyncTask() {
			}
			
			@Override
			protected void onPreExecute() {
												
				dialog = ProgressDialog.show(ReportDishes.this, null, getString(R.string.msg_loading), false, false);
															
				
				dialog.show();
				
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Integer... params) {																		
				
				// Heavy report building happens here, so the UI thread is not blocked while
				// summaries are computed.
				loadBackground();				
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String url) {
				
				load();
				
				dialog.dismiss();
				super.onPostExecute(url);
			}
			
		}

}
