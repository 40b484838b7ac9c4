/*
 * Hosts a coupon redemption web page in a WebView and prints the coupon that the page reports.
 * Navigation and permission grants are limited to one fixed host. onCreate sets up the WebView,
 * adds the stored id to the base URL and loads it. loadUrl shows a progress dialog, and
 * onPageFinished dismisses it. A QR scan returns in onActivityResult, which reloads the base URL
 * with the scanned code added. The coupon field links the JavaScript bridge to printing: it stays
 * null until the page calls save, each call replaces it, and onClickPrint prints whatever it
 * holds.
 */
package com.peldetia.android.cafe.v3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

public class LazadaRemption extends Activity {

	DishManager manager = null;

	private WebView webView;

	final Activity activity = this;

	private ValueCallback<Uri> mUploadMessage;
	public Uri  imageUri;
	private final static int FILECHOOSER_RESULTCODE = 2888;

	private IntentIntegrator qrScan;

	private Uri mCapturedImageURI = null;

    ProgressDialog progressDialog = null;

    /**
     * Base page address built in onCreate. A scanned code is appended to it, so it must be set
     * before a scan result arrives.
     */
    String url = null;

    static final String   TAG = "LazadaRemption";

    /**
     * Latest coupon sent by the page bridge. It is null until save is called, and onClickPrint
     * checks it before printing.
     */
    CouponObj coupon = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout inflates with it.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }

		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.browse_lazada);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		manager = DishManager.getInstance();

		
		// All WebView and scanner setup runs only when a manager instance exists. Otherwise
		// webView and qrScan stay null and no page loads.
		if (manager != null){
			manager.resumeCustomerDisplay(this);

	        qrScan = new IntentIntegrator(this);
	        qrScan.setBeepEnabled(true);
	        qrScan.setOrientationLocked(true);
	        
			webView = (WebView) findViewById(R.id.webView);
		    
			// Grants a page's resource requests only when the origin's host equals the fixed host,
			// and denies all others. startWebView later installs an identical client that replaces
			// this one.
			webView.setWebChromeClient(new WebChromeClient(){
	            
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	            @Override
	            public void onPermissionRequest(final  PermissionRequest request) {
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                        if ("lazada.pos-vendor.example".equals(request.getOrigin().getHost())) {
	                            request.grant(request.getResources());
	                        } else {
	                            request.deny();
	                        }
	                    }

	            }
			 });
			
			if(webView != null && webView.getSettings() != null) {
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setSupportZoom(true);

				webView.getSettings().setAllowFileAccessFromFileURLs(true);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // With enhanced security on, JavaScript is off. The page then cannot call the
                // bridge added below, so save never runs and printing reports that no coupon
                // exists.
                if( DishManager.getEnhancedSecurity() == true){
                    webView.getSettings().setJavaScriptEnabled(false);
                } else {
                    webView.getSettings().setJavaScriptEnabled(true);
                }

                webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		    
			    webView.getSettings().setAllowFileAccess(true);
	
			    webView.getSettings().setLoadWithOverviewMode(true);
			    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			    webView.setScrollbarFadingEnabled(false);

                webView.getSettings().setAllowFileAccess(true);

			    
				// Only methods annotated with JavascriptInterface, here save, are callable from
				// page scripts under this name.
				webView.addJavascriptInterface(new WebAppInterface(this), "WelneTia");
			}
			
			String storeid = PrefManager.getLazada(this);
			// startWebView must run before loadUrl, so the first load already uses the client that
			// dismisses the dialog and keeps in-host links in the view.
			startWebView();

			url = "https://lazada.pos-vendor.example/index.php?agent=welnetia";

			// A stored id "42" gives ...?agent=welnetia&id=42. A null or empty id leaves the base
			// URL unchanged.
			if(!TextUtils.isEmpty(storeid)){
				url +="&id=" + storeid;
			}

			loadUrl(url);
		}
	}
	
	
	@Override
	public void onResume() {
		// webView is null when no manager was available in onCreate.
		if(webView != null){
			webView.onResume();
		}
		super.onResume();
	}
	
	/**
	 * Each call creates a new dialog and overwrites the field. onPageFinished dismisses whichever
	 * dialog the field holds at that moment.
	 */
	void loadUrl(final String newUrl){
		progressDialog = new ProgressDialog(LazadaRemption.this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();

		webView.loadUrl(newUrl);
	}
	
	private void startWebView() { 
		  webView.setWebViewClient(new WebViewClient() { 
			  
		    //If you will not use this method url links are opeen in new browser not in webview		    
		    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
                // URLs on the fixed host load inside this view. Any other URL, including one with
                // no host, goes to an external ACTION_VIEW activity, and a failure to start it is
                // only printed. Returning true stops the WebView from loading the URL itself.
                if ("lazada.pos-vendor.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        LazadaRemption.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
		        return true;
		    } 
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
                try {
                    // Clearing the field after dismissing means a later page finish finds no
                    // dialog to act on.
                    if ((LazadaRemption.this.progressDialog != null) && LazadaRemption.this.progressDialog.isShowing() ) {
                        LazadaRemption.this.progressDialog.dismiss();
                        LazadaRemption.this.progressDialog = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
		    }
		 
		    public void onLoadResource(WebView view, String url) {
		    }
		});
		  
		  webView.setWebChromeClient(new WebChromeClient(){
        
		    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final  PermissionRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if ("lazada.pos-vendor.example".equals(request.getOrigin().getHost())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }

            }

		 });
		  
		} 
	
	
	//CLOSE UI   
    public void onClickBack(View v) {
    	finish();
	}

    /**
     * Bridge object that page scripts call. The WebView invokes its methods on its own thread, not
     * the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void save(String coupon, String store, String name, String contact, String others) {
			// Replaces any earlier coupon, so only the latest save gets printed.
			LazadaRemption.this.coupon = new CouponObj(coupon, store, name, contact, others);

            Toast.makeText(mContext, "Save Coupon:" + coupon + "\nStore name:" + store, Toast.LENGTH_SHORT).show();
        }
    }

    class CouponObj {
    	String coupon;
    	String store;
    	String name;
    	String contact;
    	String others;

    	public CouponObj(String coupon, String store, String name, String contact, String others){
    		this.coupon = coupon;
			this.store = store;
			this.name = name;
			this.contact = contact;
			this.others = others;
		}

		/**
		 * Each non-empty field adds a line that begins with a newline. For example, coupon "A1"
		 * and store "S" with the rest empty give "\nCoupon: A1\nStore: S". If all fields are
		 * empty, the result is an empty string.
		 */
		public String print(){
			StringBuilder sb = new StringBuilder();

			if(!TextUtils.isEmpty(coupon)){
				sb.append("\nCoupon: " + coupon);
			}

            if(!TextUtils.isEmpty(store)){
                sb.append("\nStore: " + store);
            }

			if(!TextUtils.isEmpty(name)){
				sb.append("\nName: " + name);
			}

			if(!TextUtils.isEmpty(contact)){
				sb.append("\nContact: " + contact);
			}

			if(!TextUtils.isEmpty(others)){
				sb.append("\nOthers: " + others);
			}

			return sb.toString();
		}
	}


    @Override
    public void onBackPressed() {
        // The back key first steps back through page history, and closes the activity only when no
        // history remains.
        if (webView != null && webView.canGoBack()) {

            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickScan(View v) {
        // Opens the scanner with the beep and orientation settings from onCreate. The result comes
        // back through onActivityResult.
        qrScan.initiateScan();
    }

    public void onClickPrint(View v){
    	if(coupon == null){
    		AlertUtils.showToast(LazadaRemption.this, "No Coupon has been redeemed for this session!");
		}else{
			// Only the one configured receipt printer is used. When none is set, nothing prints
			// and no message is shown.
			List<PrinterSetting> listPrinter = new ArrayList<PrinterSetting>();
	        PrinterSetting printer = PrefManager.getReceiptPrinter(this);
	        if (printer != null) {
	            listPrinter.add(printer);
	            (new AsyncTaskPrinter2((Activity) LazadaRemption.this, LazadaRemption.this, new OnCompleteListener() {
	                @Override
	                public void notifySuccess() {
	                    AlertUtils.showToast(LazadaRemption.this, "Coupon has been printed");
	                }

	                @Override
	                public void notifyFailure() {
	                }

	            }, coupon.print(), listPrinter)).autoPrint(getString(R.string.msg_printer_has_not_been_setup));
	        }
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // parseActivityResult returns null for results not from the scanner, which go to the
        // default handling. A cancelled scan gives null contents. A scan of "X9" loads url plus
        // "&coupon_code=X9".
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
            	Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
            } else {
                // handle scan result
            	String couponCode = scanResult.getContents();
	    		
	    		loadUrl(url + "&coupon_code=" + couponCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
}
