/*
 * Runs one card-terminal payment or refund as a screen started for result. The static makePayment,
 * checkMakePayment and refundPayment helpers pick a target by a substring of the lowercased
 * terminal name. They store the order on the DishManager singleton and start this or a sibling
 * activity, passing the action, terminal, amount or transaction id as extras. onNewIntent reads
 * those extras and dispatches to one onClick method per terminal kind, or shows a chooser layout
 * for a bare nets terminal. Most onClick methods swap in a loading layout, block the back key,
 * show an animation or a page in the WebView, and hand the views, intent and current order to an
 * asynchronous terminal task. Caught exceptions in the dispatch and launch paths are logged, shown
 * as a toast, reported as a fail result code, and end the screen.
 */
package com.peldetia.android.cafe.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CRM.Pineapple.PineappleActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenMakePaymentLocal;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenMakePaymentOnline;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenRefundPaymentLocal;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenRefundPaymentOnline;
import com.peldetia.android.cafe.payment.Cashdro.AsyncCashdroTerminal;
import com.peldetia.android.cafe.payment.Grab.GrabActivity;
import com.peldetia.android.cafe.payment.IPay88.IPay88Activity;
import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;
import com.peldetia.android.cafe.payment.NetsTerminal.data.NetsPurchase;
import com.peldetia.android.cafe.payment.T05.AsyncT05Terminal;
import com.peldetia.android.cafe.payment.T05Intent.T05DeepLinkingPayment;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.network.Utils;

public class PaymentActivity extends Activity {
	/**
	 * Tag passed to DishManager.eventError so errors logged here can be told apart.
	 */
	static final String TAG = "PaymentActivity";
	
	/**
	 * Intent actions and extra keys shared by the static launch helpers and onNewIntent; a caller
	 * and this screen must use the same strings.
	 */
	public static final String ACTION_PAYMENT = "payment";
	public static final String TERMINAL = "terminal";
	public static final String PAYMENT_TYPE = "type";
	public static final String AMOUNT = "amount";

	public static final String PROVIDER = "provider";
	public static final String PAYMENT_ID = "payment_id";
	public static final String PAYMENT_NAME = "payment_name";

	public static final String ACTION_REFUND = "refund";
	public static final String TRANSACTION_ID = "transactionID";
	
	/**
	 * Result codes set through setResult; payment and refund outcomes use different pairs, so a
	 * caller can tell which flow ended.
	 */
	public static int PAYMENT_RESULT_CODE_SUCCESS = 1;
	public static int PAYMENT_RESULT_CODE_FAIL = 0;

	public static int PAYMENT_REFUND_RESULT_CODE_SUCCESS = 2;
	public static int PAYMENT_REFUND_RESULT_CODE_FAIL = 3;

	public static int PAYMENT_RETURN_CODE_1 = 8888881;
	public static int PAYMENT_RETURN_CODE_2 = 8888882;
	public static int PAYMENT_RETURN_CODE_3 = 8888883;
	public static int PAYMENT_RETURN_CODE_4 = 8888884;
	public static int PAYMENT_RETURN_CODE_5 = 8888885;
	public static int PAYMENT_RETURN_CODE_6 = 8888886;
	
	public static int PAYMENT_REFUND_CODE_1 = 8888887;
	
	TextView textProgress;
	ImageView imageProgress;
	WebView webProgress;
	ProgressBar progressBar;
	
	/**
	 * The launching intent; it is handed to every terminal task and returned with setResult, so
	 * whatever extras it holds go back to the caller.
	 */
	Intent intent;
	Order curOrder;
	DishManager manager;

	double amount;
	String paymentType;
	String terminal;
	
	/**
	 * Set only by onClickT05DeepLinking and read in onActivityResult, which needs it to route the
	 * returned result.
	 */
	T05DeepLinkingPayment t05DeepLinkingPayment = null; 
	String transactionId;
	
	/**
	 * Checked by onBackPressed; each launch method clears it before starting a terminal so the
	 * back key cannot leave mid-transaction.
	 */
	boolean allowExit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_terminal);
		imageProgress = (ImageView)findViewById(R.id.imageProgress);
		textProgress = (TextView)findViewById(R.id.textProgress);
		webProgress = (WebView)findViewById(R.id.webProgress);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// The screen depends on the DishManager singleton for the current order; without it the
		// screen closes at once with no result set.
		if ((manager = DishManager.getInstance()) != null) {
			// The first intent goes through the same dispatch as later intents, so launch and
			// re-delivery behave alike.
			onNewIntent(getIntent());
		} else {
			finish();
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copied to a local before the null check so the check and the call see the same object.
		T05DeepLinkingPayment t05DeepLinkingPayment = this.t05DeepLinkingPayment;
		if(null != t05DeepLinkingPayment) {
			// The deep-link helper returns true once it has handled this result, and only then
			// does the screen close; other results are ignored here.
			if (t05DeepLinkingPayment.onActivityResult(this, requestCode, resultCode, data)) {
				finish();
			}
		}
	}
    
	public void onClickNetsOnly(View view) {
		try {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_nets).setVisibility(View.GONE);
			
			String type = paymentType;
			// A null view means the call came from onNewIntent rather than a tap on the chooser,
			// so the type label is only suffixed when the user picked the option.
			if (view != null) {
				type = paymentType + " (NETS)";
			}
			
			allowExit = false;
			showGif("nets_only.gif");
			
			// The int passed to NetsPurchase selects the purchase variant; the four NETS entry
			// points pass 1, 3, 4 and 2, and onClickPaywave reuses 1.
			new AsyncNetsTerminal(PaymentActivity.this, terminal, imageProgress, textProgress, 
					new NetsPurchase(intent, terminal, 1, manager.getCurOrder(), type, amount)).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickFlashpay(View view) {
		try {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_nets).setVisibility(View.GONE);
			
			allowExit = false;
			String type = paymentType;
			if (view != null) {
				type = paymentType + " (Flashpay)";
			}
			
			showGif("nets_flashpay.gif");
			new AsyncNetsTerminal(PaymentActivity.this, terminal, imageProgress, textProgress, 
					new NetsPurchase(intent, terminal, 3, manager.getCurOrder(), type, amount)).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickBack(View view) {
		finish();
	}
	
	public void onClickPaywave(View view) {
		// Unlike onClickNetsOnly, the layout switch here sits outside the try, so an exception
		// from it is not turned into a fail result.
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			
			String type = paymentType;
			if (view != null) {
				type = paymentType + " (NETS)";
			}
			
			showGif("nets_only.gif");
			new AsyncNetsTerminal(PaymentActivity.this, terminal, imageProgress, textProgress, 
					new NetsPurchase(intent, terminal, 1, manager.getCurOrder(), type, amount)).execute(0);
		
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickCashcard(View view) {
		// Only shows a toast; the screen stays open and allowExit is left unchanged.
		AlertUtils.showToast(PaymentActivity.this, "Payment by Cash Card Service is Not Available Yet!");
	}
	
	public void onClickCreditcard(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);

		try {
			allowExit = false;
			String type = paymentType;
			if (view != null) {
				type = paymentType + " (Credit Card)";
			}
			
			showGif("nets_only.gif");
			new AsyncNetsTerminal(PaymentActivity.this, terminal, imageProgress, textProgress, 
					new NetsPurchase(intent, terminal, 4, manager.getCurOrder(), type, amount)).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickQR(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			String type = paymentType;
			if (view != null) {
				type = paymentType + " (NETS QR)";
			}
			
			showGif("nets_qr.gif");
			new AsyncNetsTerminal(PaymentActivity.this, terminal, imageProgress, textProgress, 
					new NetsPurchase(intent, terminal, 2, manager.getCurOrder(), type, amount)).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}

	public void onClickT05(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			
			showGif("t05.gif");
			// No suffix is appended to paymentType on this path, whether or not a view is passed.
			new AsyncT05Terminal(PaymentActivity.this, terminal, imageProgress, textProgress, intent, manager.getCurOrder(), paymentType, amount).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickCashdro(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			// The local name shadows the terminal field, so the field is read as this.terminal.
			AsyncCashdroTerminal terminal = new AsyncCashdroTerminal(PaymentActivity.this, this.terminal, imageProgress, textProgress, intent, manager.getCurOrder(), paymentType, amount);
			// The task is built before execute so its page URL can be loaded into the WebView
			// first.
			showWeb(terminal.getShowUrl());
			terminal.execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	private void onClickT05DeepLinking(View view) {

		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);

		try {
			allowExit = false;
			showGif("t05.gif");
			// Kept in a field because the payment result arrives later through onActivityResult.
			t05DeepLinkingPayment=  new T05DeepLinkingPayment(this,intent, terminal,manager.getCurOrder(),amount,paymentType);
			// An empty or null string means the request was started; any text is an error to show
			// before failing.
			String error = t05DeepLinkingPayment.requestPayment();
				if (!TextUtils.isEmpty(error)) {
					AlertUtils.showToast(PaymentActivity.this,error);
					setResult(PAYMENT_RESULT_CODE_FAIL, intent);
					finish();
				}

		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			// Unlike the other launch paths, the toast shows the exception class and message
			// instead of pointing to the log.
			AlertUtils.showToast(PaymentActivity.this, "Encountered " + e.getClass().toString() + ": " + e.getMessage());
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickAdyenOnline(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			showGif("adyen.jpeg");
			new AsyncAdyenMakePaymentOnline(PaymentActivity.this, terminal, imageProgress, textProgress, intent, manager.getCurOrder(), paymentType, amount).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickAdyenLocal(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			showGif("adyen.jpeg");
			new AsyncAdyenMakePaymentLocal(PaymentActivity.this, terminal, imageProgress, textProgress, intent, manager.getCurOrder(), paymentType, amount).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickAdyenLocalRefund(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			showGif("adyen.jpeg");
			// Refunds pass the stored transactionId instead of an amount; on failure they use the
			// refund fail code.
			new AsyncAdyenRefundPaymentLocal(PaymentActivity.this, terminal, imageProgress, textProgress, intent, manager.getCurOrder(), transactionId).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_REFUND_RESULT_CODE_FAIL, intent);
			finish();
		}
	}
	
	public void onClickAdyenCloudRefund(View view) {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_nets).setVisibility(View.GONE);
		
		try {
			allowExit = false;
			showGif("adyen.jpeg");
			new AsyncAdyenRefundPaymentOnline(PaymentActivity.this, terminal, imageProgress, textProgress, intent, manager.getCurOrder(), transactionId).execute(0);
		} catch (Exception e) {
			DishManager.eventError(TAG, e.getClass().toString() + ": " + e.getMessage());
			AlertUtils.showToast(PaymentActivity.this, "Please check the log, has encountered error!");
			setResult(PAYMENT_REFUND_RESULT_CODE_FAIL, intent);
			finish();
		}
	}

	public void onClickCancel(View view) {
		// Forwards the tap to the static cancel handler on AsyncCashdroTerminal.
		AsyncCashdroTerminal.onClickCancel(view);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			try {
				// A null action throws, which the catch below turns into a fail result.
				if (intent.getAction().compareTo(ACTION_PAYMENT) == 0) {
					this.intent = intent;
					amount = intent.getDoubleExtra(AMOUNT, 0);
					paymentType = intent.getStringExtra(PAYMENT_TYPE);
					// A missing terminal extra also throws here; the name is lowercased once, so
					// the later contains checks compare lowercase text.
					terminal = intent.getStringExtra(TERMINAL).toLowerCase();
					curOrder = manager.getCurOrder();
					// Order matters: every specific name is tested before a shorter name it
					// contains. "t05d" is tested before "t05", and "netsflash", "netsqr",
					// "netscredit" and "netsonly" before "nets". For example, "NETSQR" becomes
					// "netsqr" and goes to onClickQR, while "nets" alone shows the chooser.
					if (terminal.toLowerCase().contains("t05d")) {
						onClickT05DeepLinking(null);
					} else if (terminal.toLowerCase().contains("t05")) {
						onClickT05(null);
					} else if (terminal.toLowerCase().contains("cashdro")) {
						onClickCashdro(null);
					} else if (terminal.contains("netsflash")) {
						onClickFlashpay(null);
					} else if (terminal.contains("netsqr")) {
						onClickQR(null);
					} else if (terminal.contains("netscredit")) {
						onClickCreditcard(null);
					} else if (terminal.contains("netsonly")) {
						onClickNetsOnly(null);
					} else if (terminal.contains("nets")) {
						// A bare nets terminal hides the loading layout and waits for the user to
						// tap an option; those taps pass a view, so the type gets a suffix.
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						findViewById(R.id.layout_nets).setVisibility(View.VISIBLE);
					} else if (terminal.toLowerCase().contains("adyenonline")) {
						onClickAdyenOnline(null);
					} else if (terminal.toLowerCase().contains("adyenlocal")) {
						onClickAdyenLocal(null);
					} else {
						setResult(PAYMENT_RESULT_CODE_FAIL, intent);
						finish();
					}
				} else if (intent.getAction().compareTo(ACTION_REFUND) == 0) {
					this.intent = intent;
					terminal = intent.getStringExtra(TERMINAL).toLowerCase();
					transactionId = intent.getStringExtra(TRANSACTION_ID);
					curOrder = manager.getCurOrder();
					// The two checks are independent ifs, so a name containing both "adyenlocal"
					// and "adyenonline" would start both refund tasks.
					if (terminal.toLowerCase().contains("adyenlocal")) {
						onClickAdyenLocalRefund(null);
					}
					if (terminal.toLowerCase().contains("adyenonline")) {
						onClickAdyenCloudRefund(null);
					}
					// A terminal matching neither refund kind closes the screen with the refund
					// fail code.
					if (!terminal.contains("adyenlocal") && !terminal.contains("adyenonline")) {
						setResult(PAYMENT_REFUND_RESULT_CODE_FAIL, intent);
						finish();
					}
				} else {
					// Any other action reports success only if curOrder was set by an earlier
					// payment or refund intent; on a first intent it is still null, so this
					// reports failure.
					if (curOrder != null) {
						setResult(PAYMENT_RESULT_CODE_SUCCESS, intent);
					} else {
						AlertUtils.showToast(PaymentActivity.this, "Nothing to Process");
						setResult(PAYMENT_RESULT_CODE_FAIL, intent);
					}
					finish();
				}
				// Returning here skips super.onNewIntent; the super call runs only for a null
				// intent or after the catch block.
				return;
			} catch (Exception e) {
				// Uses the intent argument, not the field, since the field may not have been
				// assigned yet.
				setResult(PAYMENT_RESULT_CODE_FAIL, intent);
				DishManager.eventError(TAG, "onNewIntent has encountered " + e.getClass().toString() + ":" + e.getMessage());
				AlertUtils.showToast(PaymentActivity.this, 
						"Payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
				finish();
			}
		} 
		super.onNewIntent(intent);
	}

	/**
	 * Loads a bundled asset into the WebView in place of the spinner and image; any exception is
	 * ignored, leaving the views as they were.
	 */
	public void showGif(String assets) {
		try {
			progressBar.setVisibility(View.GONE);
			imageProgress.setVisibility(View.GONE);
			webProgress.setVisibility(View.VISIBLE);
			webProgress.loadUrl("file:///android_asset/" + assets);
			// Overview mode with a wide viewport scales the asset to fit the view.
			webProgress.getSettings().setLoadWithOverviewMode(true);
			webProgress.getSettings().setUseWideViewPort(true);
		} catch (Exception e) {
		}
	}

	public void showWeb(String url) {
		try {
			progressBar.setVisibility(View.GONE);
			imageProgress.setVisibility(View.GONE);
			webProgress.setVisibility(View.VISIBLE);
			webProgress.getSettings().setLoadWithOverviewMode(true);
			webProgress.getSettings().setUseWideViewPort(true);

			// Scripts and the SSL-tolerant client are only enabled for pages on the local subnet
			String localIp = Utils.GetLocalIpAddress(true);
			if (!TextUtils.isEmpty(localIp)) {
				// The scheme is removed so the match starts at the host.
				String currentUrl = url.replace("https://", "").replace("http://", "");
				String localProfix = localIp.substring(0, localIp.lastIndexOf("."));
				if (currentUrl.startsWith(localProfix)) {
					webProgress.getSettings().setJavaScriptEnabled(true);
					webProgress.getSettings().setDomStorageEnabled(true);
					webProgress.getSettings().setAppCacheEnabled(true);
					// The SSL-tolerant client is set up unless enhanced security is on and the URL
					// is https; when enhanced security is off it is used for https too.
					if (!DishManager.getEnhancedSecurity() || !url.toLowerCase().startsWith("https")) {
						webProgress.setWebViewClient(new SSLTolerentWebViewClient());
					}
				}
			}
			// Loads the page whether or not it matched; pages that don't match keep the WebView's
			// default settings and client.
			webProgress.loadUrl(url);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key does nothing unless allowExit is true.
		if (allowExit) {
			super.onBackPressed();
		}
	}
	
	//static call
	public static boolean makePayment(Activity activity, int requestCode, String terminal, Order order, String paymentType, double amount) {
		try {
			String t = terminal.toLowerCase();
			// Terminals handled by this screen are checked first, so a name containing one of
			// these words never reaches the grab, ipay88 or pineapple branches.
			if (t.contains("nets") || t.contains("t05") || t.contains("cashdro") || t.contains("adyen")) {
				DishManager.getInstance().setCurOrder(order); 
				Intent intent = new Intent(activity, PaymentActivity.class);
				intent.setAction(ACTION_PAYMENT);
				intent.putExtra(PAYMENT_TYPE, paymentType);
				// The terminal extra keeps the caller's original case; onNewIntent lowercases it.
				intent.putExtra(TERMINAL, terminal);
				intent.putExtra(AMOUNT, amount);
				activity.startActivityForResult(intent, requestCode);
				return true;
			} else if (t.contains("grab")) {
				DishManager.getInstance().setCurOrder(order);
				Intent intent = new Intent(activity, GrabActivity.class);
				intent.setAction(ACTION_PAYMENT);
				intent.putExtra(PAYMENT_TYPE, paymentType);
				intent.putExtra(TERMINAL, terminal);
				intent.putExtra(AMOUNT, amount);
				activity.startActivityForResult(intent, requestCode);
				return true;
			} else if (t.contains("ipay88")) {
				// terminal may carry "#<payment id>#<payment name>"
				String[] paras = t.split("#");
				String id = null;
				if (paras.length >= 3) {
					id = paras[1];
					t = paras[2];
				}
				DishManager.getInstance().setCurOrder(order);
				Intent intent = new Intent(activity, IPay88Activity.class);
				intent.setAction(ACTION_PAYMENT);
				intent.putExtra(PAYMENT_TYPE, paymentType);
				// With fewer than three parts, no id or name extra is added and the full terminal
				// string alone reaches IPay88Activity.
				if(!TextUtils.isEmpty(id)) {
					intent.putExtra(PAYMENT_ID, id);
					intent.putExtra(PAYMENT_NAME, t);
				}
				// Always sends the full original terminal string, even when an id and name were
				// split out of it.
				intent.putExtra(TERMINAL, terminal);
				intent.putExtra(AMOUNT, amount);
				activity.startActivityForResult(intent, requestCode);
				return true;
			} else if (t.contains("pineapple")) {
				DishManager.getInstance().setCurOrder(order);
				Intent intent = new Intent(activity, PineappleActivity.class);
				intent.setAction(ACTION_PAYMENT);
				intent.putExtra(PAYMENT_TYPE, paymentType);
				intent.putExtra(TERMINAL, terminal);
				intent.putExtra(AMOUNT, amount);
				activity.startActivityForResult(intent, requestCode);
				return true;
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Make payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
			AlertUtils.showToast(activity, 
					"Make payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
		}
		return false;
	}
	
	//static call
	public static boolean checkMakePayment(Activity activity, String terminal) {
		try {
			String t = terminal.toLowerCase();
			if (t.contains("nets") || t.contains("t05") || t.contains("cashdro") || t.contains("adyen")) {
				return true;
			} else if (t.contains("grab")) {
				return true;
			} else if (t.contains("ebuyscan")) {
				return true;
			} else if (t.contains("ebuy")) {
				return true;
			} else if (t.contains("ipay88")) {
				return true;
			} else if (t.contains("pineapple")) {
				return true;
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Make payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
			AlertUtils.showToast(activity, 
					"Make payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
		}
		return false;
	}

	//static call
	public static boolean refundPayment(Activity activity, int requestCode, String terminal, Order order, String transactionId) {
		try {
			String t = terminal.toLowerCase();
			// Only names containing "adyen" start a refund; any other terminal returns false with
			// no activity started.
			if (t.contains("adyen")) {
				DishManager.getInstance().setCurOrder(order); 
				Intent intent = new Intent(activity, PaymentActivity.class);
				intent.setAction(ACTION_REFUND);
				intent.putExtra(TERMINAL, terminal);
				intent.putExtra(TRANSACTION_ID, transactionId);
				activity.startActivityForResult(intent, requestCode);
				return true;
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Refund payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
			AlertUtils.showToast(activity, 
					"Refund payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
		}
		return false;
	}

	/**
	 * Used only for pages on the local subnet. Per instance, it asks the user once about an SSL
	 * error; after the user picks continue, later errors on the same client proceed without a
	 * prompt.
	 */
	private class SSLTolerentWebViewClient extends WebViewClient {
        boolean sslAccepted = false;

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Each showWeb call that matches makes a new client, so acceptance does not carry over
            // to the next page loaded through showWeb.
            if (!sslAccepted) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);

                String message = "SSL Certificate error.";
                // Error kinds not listed keep the generic message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }

                message += " Do you want to continue anyway?";
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);

                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recorded before proceeding so later errors on this client are accepted
                        // without another dialog.
                        sslAccepted = true;
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stops the load; sslAccepted stays false, so the next error
                        // asks again.
                        handler.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                handler.proceed();
            }
        }
    }
}
