/*
 * Hosts a membership web page in a WebView and turns the page's callbacks into result codes for
 * the activity that started it. onCreate reads the launching extras. When "register" is true, it
 * opens the customer creation page keyed by the plan's client id. Otherwise it builds a query from
 * receipt, amount, user and contact extras, and loads it only when a client id is present. The
 * page reports redemptions, link, unlink and point issuance through eberCallback, which fills an
 * Intent, calls setResult with one of the four constants and finishes. Navigation and permissions
 * are limited to one fixed host, and a progress dialog covers each load until onPageFinished.
 */
package com.peldetia.android.cafe.v3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Membership extends Activity {

	DishManager manager = null;
    
    /**
     * These values are passed to setResult as result codes, not request codes. 400 means a
     * redemption, 401 issued points, 402 unlink and 403 link.
     */
    public static final int EBER_MEMBERSHIP_REQUEST = 400;
    public static final int EBER_ISSUE_POINT_REQUEST = 401;
    public static final int EBER_MEMBERSHIP_UNLINK = 402;
    public static final int EBER_MEMBERSHIP_LINK = 403;

	private WebView webView;

	final Activity activity = this;

	private ValueCallback<Uri> mUploadMessage;
	public Uri  imageUri;
    /**
     * Set from the "register" extra; when true, onCreate loads the customer creation page.
     */
    private boolean isRegister=false;

	private final static int FILECHOOSER_RESULTCODE = 2888;

	private IntentIntegrator qrScan;

	private Uri mCapturedImageURI = null;

    ProgressDialog progressDialog = null;

    String url = null;

    static final String   TAG = "Membership";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }

		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.browse_membership);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		manager = DishManager.getInstance();

		
		// All setup, including page loading, is skipped when no manager instance exists, which
		// leaves webView and qrScan null.
		if (manager != null){
			manager.resumeCustomerDisplay(this);

	        qrScan = new IntentIntegrator(this);
	        qrScan.setBeepEnabled(true);
	        qrScan.setOrientationLocked(true);
	        
			webView = (WebView) findViewById(R.id.webView);
		    
			// Grants resource requests only to the fixed host's origin and denies all others.
			// startWebView replaces this client with an identical one.
			webView.setWebChromeClient(new WebChromeClient(){
	            
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	            @Override
	            public void onPermissionRequest(final  PermissionRequest request) {
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                        if ("eber.pos-vendor.example".equals(request.getOrigin().getHost())) {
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

                // With JavaScript off, the page cannot reach eberCallback. No result is then set,
                // and the activity closes only through back.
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

			    
				webView.addJavascriptInterface(new WebAppInterface(this), "WelneTia");
			}
			
			// This device setting is sent to the page as the posid parameter.
			String storeid = PrefManager.getDevice();
			Bundle bundle = getIntent().getExtras();

            // The key's presence alone selects the registration path. If the key is present but
            // false, startWebView runs and no page is loaded.
            if (bundle != null && bundle.containsKey("register")) {

                if (bundle.containsKey("register")) {
                    isRegister = bundle.getBoolean("register");
                }
                startWebView();
                if (isRegister) {
                    url = "https://eber.pos-vendor.example/customer/create";

                    // A CloudManager is created and getPlanManager called before the plan's client
                    // id is read. The id is appended unencoded, so "abc" gives
                    // .../customer/create?clientid=abc.
                    new CloudManager(activity, DishManager.getInstance()).getPlanManager();
                    String publicKey = MyPlan.getPlanOption1EberID(activity);


                    url += "?clientid=" + publicKey;
                    loadUrl(url);
                }
            }else if(bundle!=null)
            {
                // getLong yields 0 when receiptNo is absent. The other extras are read as strings
                // and are null when absent.
                long receiptNo = bundle.getLong("receiptNo");
                String amount = bundle.getString("amount");
                String addedCoupons = bundle.getString("addedCoupons");
                String IssuePointTransID = bundle.getString("transaction_id");
                String user = bundle.getString("role");
                String clientID = bundle.getString("clientID");
                String phone = bundle.getString("phone");
                String phone_code = bundle.getString("phone_code");
                String email = bundle.getString("email");
                String isLink = bundle.getString("isLink");
                startWebView();

                // Without a client id no page is loaded, which leaves an empty view.
                if(!TextUtils.isEmpty(clientID)){
                    url = "https://eber.pos-vendor.example/?receiptno=" + receiptNo
                            + "&agent=welnetia" + "&amount=" + Uri.encode(amount) + "&posid=" + Uri.encode(storeid) + "&user=" + Uri.encode(user) + "&clientid=" + Uri.encode(clientID) + "&addedCoupons=" + Uri.encode(addedCoupons)+
                            "&issuePointTransactionId="+Uri.encode(IssuePointTransID)+"&isLink="+Uri.encode(isLink);
                    // The phone pair is added only when phone and phone_code are both non-null,
                    // non-empty and not the text "null". For example, "91234567" and "65" add
                    // &phone=91234567&phone_code=65. Email uses the same test on its own.
                    if (phone!=null&&!phone.equals("null")&&!phone.equals("")&&phone_code!=null&&!phone_code.equals("")&&!phone_code.equals("null"))
                        url += "&phone=" + Uri.encode(phone)+"&phone_code="+Uri.encode(phone_code);
                    if (email!=null&&!email.equals("null")&&!email.equals(""))
                        url += "&email=" + Uri.encode(email);
                    Log.v("url",String.valueOf(url));
                    loadUrl(url);
                }

            }
		}
	}
	
	
	@Override
	public void onResume() {
		if(webView != null){
			webView.onResume();
		}
		super.onResume();
	}
	
	/**
	 * Each call creates a new dialog and overwrites the field. onPageFinished dismisses whichever
	 * dialog the field holds when a page finishes.
	 */
	void loadUrl(final String newUrl){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();

		webView.loadUrl(newUrl);
	}
	
	private void startWebView() { 
		  webView.setWebViewClient(new WebViewClient() { 
			  
		    //If you will not use this method url links are opeen in new browser not in webview		    
		    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
                // Only URLs on the fixed host load inside the view. Others, including URLs without
                // a host, go to an external ACTION_VIEW activity, and a launch failure is only
                // printed. Returning true means the WebView never loads the URL itself.
                if ("eber.pos-vendor.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        Membership.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
		        return true;
		    } 

         @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }

		    @Override
		    public void onPageFinished(WebView view, String url) {
                try {
                    // Clearing the field after dismissing means a later page finish does nothing.
                    if ((Membership.this.progressDialog != null) && Membership.this.progressDialog.isShowing() ) {
                            Membership.this.progressDialog.dismiss();
                            Membership.this.progressDialog = null;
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
                        if ("eber.pos-vendor.example".equals(request.getOrigin().getHost())) {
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
     * Bridge whose annotated method page scripts call. The WebView invokes it on its own thread,
     * not the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void eberCallback(String requestTYPE,String member, String data) throws JSONException {

            JSONObject jsonObject=new JSONObject(data);
            Log.d("EBERMEMBERresp",String.valueOf(jsonObject));

            // Branch order matters. "redeem" is tested first, then "unlink" before "link" because
            // "unlink" also contains "link". A type matching none reaches the issue_point test,
            // which reads "path" and throws if it is missing.
            if(requestTYPE.trim().contains("redeem")) {

                // Methods containing "amount" or "card" take an integer amount, and "percentage"
                // takes a percentage sent under the same discount_amount key. Any other method
                // sets no result and leaves the activity open.
                String type = jsonObject.getString("pos_redeem_method");
                Intent redeemIntent = new Intent();

                if (type.contains("amount")||type.contains("card")) {
                   // optInt gives 0 for a missing or non-numeric value, and 0 is rejected with a
                   // toast. A value of 15 passes. The getString calls below throw if any field is
                   // missing, so no partial result is returned.
                   int amount = jsonObject.optInt("pos_redeem_amount", 0);
                    if (amount > 0) {

                        redeemIntent.putExtra("discount_type", type);
                        redeemIntent.putExtra("discount_amount", amount);
                        redeemIntent.putExtra("discount_sku", jsonObject.getString("pos_redeem_sku"));
                        redeemIntent.putExtra("discount_name", jsonObject.getString("redeem_name"));
                        redeemIntent.putExtra("discount_category", jsonObject.getString("pos_redeem_category"));
                        redeemIntent.putExtra("stackable", jsonObject.getString("pos_redeem_extra"));
                        redeemIntent.putExtra("redeem_code", jsonObject.getString("redeem_code"));
                        redeemIntent.putExtra("member", member);
                        redeemIntent.putExtra("dataresult",jsonObject.getString("data"));
                       // setResult followed by finish returns the intent to the caller with code
                       // 400.
                       Membership.this.setResult(EBER_MEMBERSHIP_REQUEST, redeemIntent);
                       Membership.this.finish();
                    } else {
                        Toast.makeText(mContext, "Invalid Coupon !! Try another one", Toast.LENGTH_LONG).show();
                    }

                } else if (type.contains("percentage")) {
                    // A value of 10 is sent as discount_amount=10. The caller tells it apart from
                    // a money amount only by discount_type.
                    int percentange = jsonObject.optInt("pos_redeem_percentage", 0);
                    if (percentange > 0) {

                        redeemIntent.putExtra("discount_type", type);
                        redeemIntent.putExtra("discount_amount", percentange);
                        redeemIntent.putExtra("redeem_code", jsonObject.getString("redeem_code"));
                        redeemIntent.putExtra("discount_sku", jsonObject.getString("pos_redeem_sku"));
                        redeemIntent.putExtra("discount_category", jsonObject.getString("pos_redeem_category"));
                        redeemIntent.putExtra("stackable", jsonObject.getString("pos_redeem_extra"));
                        redeemIntent.putExtra("discount_name", jsonObject.getString("redeem_name"));
                        redeemIntent.putExtra("member", member);
                        redeemIntent.putExtra("dataresult",jsonObject.getString("data"));
                        Membership.this.setResult(EBER_MEMBERSHIP_REQUEST, redeemIntent);
                        Membership.this.finish();
                    } else {
                        Toast.makeText(mContext, "Invalid Coupon !! Try another one", Toast.LENGTH_LONG).show();
                    }

                }
            } else if((requestTYPE.contains("unlink"))){

                // The unlink and link results carry only the member string, under codes 402 and
                // 403.
                Intent unlinkIntent = new Intent();
                unlinkIntent.putExtra("member", member);
                Membership.this.setResult(EBER_MEMBERSHIP_UNLINK, unlinkIntent);
                Membership.this.finish();
            }else if((requestTYPE.contains("link"))){

                Intent linkIntent = new Intent();
                linkIntent.putExtra("member", member);
                Membership.this.setResult(EBER_MEMBERSHIP_LINK, linkIntent);
                Membership.this.finish();
            } else if((jsonObject.getString("path").equals("issue_point"))){

                // The amount is read as a string for the toast and as a double for the extra.
                // getDouble throws if it is not numeric; "5" becomes 5.0.
                String amount = jsonObject.getString("amount");
                Intent issuePointIntent = new Intent();
                issuePointIntent.putExtra("member", member);
                issuePointIntent.putExtra("dataresult",jsonObject.getString("data"));
                issuePointIntent.putExtra("amount",jsonObject.getDouble("amount"));

                Toast.makeText(mContext, "Successfully Added "+amount, Toast.LENGTH_LONG).show();
                Membership.this.setResult(EBER_ISSUE_POINT_REQUEST, issuePointIntent);
                Membership.this.finish();
            }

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

    /**
     * Opens the scanner with the settings from onCreate. The result arrives in onActivityResult.
     */
    public void onClickScan(View v) {
        qrScan.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // parseActivityResult returns null for results not from the scanner, and a cancelled scan
        // gives null contents.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
            	Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
            } else {
                // handle scan result
            	String couponCode = scanResult.getContents();
	    		
	    		// The code is appended only when a page URL was built. A scan of "Q1" reloads url
	    		// plus "&coupon_code=Q1", which works for both URL forms because each already has
	    		// a query.
	    		if (url != null) {
	    			loadUrl(url + "&coupon_code=" + couponCode);
	    		}
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
}
