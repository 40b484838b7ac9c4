/*
 * Runs one card payment on an Adyen terminal over the local Terminal API as a background task,
 * then writes the outcome into an order. The constructor takes the endpoint from a '#'-separated
 * terminal string and the merchant, POI and key settings from the plan. doInBackground first sends
 * a transaction status request for the order's reference and sends a new payment only when that
 * check finds no approved earlier payment and reports no error other than NOT_FOUND. onPostExecute
 * routes the JSON or plain-text result to onSuccess or onFail. A static map of service IDs per
 * reference lets a retry's status check find the last payment sent.
 */
package com.peldetia.android.cafe.payment.Adyen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.enums.Environment;
import com.adyen.model.nexo.AmountsReq;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageReference;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.PaymentTransaction;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusRequest;
import com.adyen.model.nexo.TransactionStatusResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with Adyen payment provider.
 */
public class AsyncAdyenMakePaymentLocal extends AsyncTask<Integer, String, String> {

	final static String TAG = "AsyncAdyenMakePaymentLocal";

	Activity activity;
	ImageView imageProgress;
	TextView textProgress;
	ProgressDialog dialog;
	String terminal;
	Order order;
	String paymentName;
	double amount;
	Intent intent;
	
	String URL = "";
	String MERCHANT_ACCOUNT = "";
	String ENVIRONMENT = "";
	String POIID = "";
	String CURRENCY = "";
	String SECURITY_KEY_IDENTIFIER = "";
	String SECURITY_KEY_PASSPHRASE = "";
	int SECURITY_KEY_VERSION = 1;
	int port = 8888;
	/**
	 * Reference shared by the status check, the payment's sale transaction ID and the receipt
	 * notes; it is built in doInBackground and is null until then.
	 */
	String refId = null;
	/**
	 * Receipt number of the order being paid; it becomes the last part of refId.
	 */
	long receiptNo = 0;
	int SERVER_TIMEOUT = 5;
	AtomicBoolean respond;
	/**
	 * Set to true once the terminal has answered in a way that yields a JSON result; onPostExecute
	 * parses the result as JSON only when this is true.
	 */
	boolean success;
	String msg;

	public AsyncAdyenMakePaymentLocal(Activity activity, String terminal, ImageView imageProgress,
			TextView textProgress, Intent intent, Order order, String paymentName, double amount) {

		// The terminal string is split on '#'; index 0 is ignored, 1 is the URL, 2 the port and 3
		// the timeout. For example, "A#host#8443#30" gives URL "host", port 8443 and timeout 30. A
		// part that does not parse keeps its default (8888 and 5).
		if (!TextUtils.isEmpty(terminal)) {
			String[] words = terminal.split("#");
			if (words.length>1) this.URL = words[1];
			if (words.length>2) { try { this.port = Integer.parseInt(words[2]); } catch (Exception e) {} };
			if (words.length>3) { try { this.SERVER_TIMEOUT = Integer.parseInt(words[3]); } catch (Exception e) {} };
		}
		// The built-in client setting overrides any URL from the terminal string with the loopback
		// address.
		if(PrefManager.getBuildInClient(activity)) this.URL = "https://127.0.0.1";
		this.activity = activity;
		this.imageProgress = imageProgress;
		this.textProgress = textProgress;
		this.terminal = terminal;
		this.order = order;
		this.paymentName = paymentName;
		this.amount = amount;
		this.intent = intent;
		this.respond = new AtomicBoolean(false);
		this.success = false;
		this.msg = null;
		
		// Client devices read the Adyen settings from one set of plan getters and other devices
		// from the plan-level getters. Empty values are rejected later, in doInBackground, not
		// here.
		if(PrefManager.isClient()){
			this.MERCHANT_ACCOUNT = MyPlan.getAdyenPaymentMerchantAccount(activity);
			this.ENVIRONMENT = MyPlan.getAdyenPaymentEnvironment(activity);
			this.POIID = MyPlan.getAdyenPaymentPoiid(activity);
			this.CURRENCY = MyPlan.getAdyenPaymentCurrency(activity);
			this.SECURITY_KEY_IDENTIFIER = MyPlan.getAdyenPaymentSecurityKeyIdentifier(activity);
			this.SECURITY_KEY_PASSPHRASE = MyPlan.getAdyenPaymentSecurityKeyPassphrase(activity);
			this.SECURITY_KEY_VERSION = MyPlan.getAdyenPaymentSecurityVersion(activity);
		}else{
			this.MERCHANT_ACCOUNT = MyPlan.getPlanAdyenPaymentMerchantAccount(activity);
			this.ENVIRONMENT = MyPlan.getPlanAdyenPaymentEnvironment(activity);
			this.POIID = MyPlan.getPlanAdyenPaymentPoiid(activity);
			this.CURRENCY = MyPlan.getPlanAdyenPaymentCurrency(activity);
			this.SECURITY_KEY_IDENTIFIER = MyPlan.getPlanAdyenPaymentSecurityKeyIdentifier(activity);
			this.SECURITY_KEY_PASSPHRASE = MyPlan.getPlanAdyenPaymentSecurityKeyPassphrase(activity);
			this.SECURITY_KEY_VERSION = MyPlan.getPlanAdyenPaymentSecurityKeyVersion(activity);
		}
		if (PrefManager.isDebug()){
			DishManager.eventInfo(TAG, "URL: " + this.URL);
			DishManager.eventInfo(TAG, "PORT: " + this.port);
			DishManager.eventInfo(TAG, "SERVER_TIMEOUT: " + this.SERVER_TIMEOUT);
			DishManager.eventInfo(TAG, "MERCHANT_ACCOUNT: " + this.MERCHANT_ACCOUNT);
			DishManager.eventInfo(TAG, "ENVIRONMENT: " + this.ENVIRONMENT);
			DishManager.eventInfo(TAG, "POIID: " + this.POIID);
			DishManager.eventInfo(TAG, "CURRENCY: " + this.CURRENCY);
			DishManager.eventInfo(TAG, "SECURITY_KEY_IDENTIFIER: " + this.SECURITY_KEY_IDENTIFIER);
			// the passphrase itself is never written to the log
			DishManager.eventInfo(TAG, "SECURITY_KEY_PASSPHRASE: " + (TextUtils.isEmpty(this.SECURITY_KEY_PASSPHRASE) ? "" : "********"));
			DishManager.eventInfo(TAG, "SECURITY_KEY_VERSION: " + this.SECURITY_KEY_VERSION);
		}
	}

	/**
	 * An AsyncTask instance can execute only once, so each retry from onFail runs a new task built
	 * from the same arguments. imageProgress is passed as null.
	 */
	@Override
	public AsyncAdyenMakePaymentLocal clone() {
		return new AsyncAdyenMakePaymentLocal(activity, terminal, null, textProgress, intent, order, paymentName,
				amount);
	}

	/**
	 * 62 symbols, matching the bound given to nextInt in randomString(int).
	 */
	static final String BASE62_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	static SecureRandom rnd = new SecureRandom();

	// Service ID of the last payment sent for each refId, so a later status check can find it
	static Map<String, String> lastServiceIDs = new ConcurrentHashMap<>();

	/**
	 * Builds a random base-62 string of the given length; it is used where a service ID must
	 * differ on every call.
	 */
	static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(BASE62_ALPHABET.charAt(rnd.nextInt(62)));
		}
		return sb.toString();
	}

	/**
	 * Builds a deterministic ID from a string. It takes the MD5 digest of the UTF-8 bytes, writes
	 * it as hex and truncates the result to length characters. The same refId therefore always
	 * gives the same first service ID, which lets a status check on a later run reference an
	 * earlier payment. The text is appended once per digest byte, so it is 16 copies long before
	 * the cut.
	 */
	static String randomString(String string, int length) throws NoSuchAlgorithmException {
		
		byte[] bytesOfMessage = EncodingUtils.getBytes(string, "UTF8");
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < thedigest.length; i++) {
			// pad for leading zero bytes and the first non-zero byte of the digest
			for (byte b1 : thedigest) {
				if (b1 == 0) {
					sb.append("00");
					continue;
				}
				// Holds only for bytes 1 to 15. Negative bytes fail the test because of sign
				// extension, and they already print two hex digits.
				if ((b1 & 0xF) == b1) sb.append("0");
				break;
			}
			// BigInteger with signum 1 treats the digest as unsigned. Its hex form drops leading
			// zeros, which the padding above restores.
			BigInteger bigInt = new BigInteger(1, thedigest);
		    sb.append( bigInt.toString(16));
		}
		// With length 10 this is the first 10 hex characters. A length beyond the built string
		// would throw StringIndexOutOfBoundsException.
		return sb.toString().substring(0, length);
	}

	/**
	 * Decodes the terminal's AdditionalResponse. It returns null when the text is not valid Base64
	 * or not a JSON object, so callers must check for null.
	 */
	static JSONObject convertBase64ToObject(String base64) {
        JSONObject jsonObj = null;
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			String text = new String(data);
			jsonObj = new JSONObject(text);
		} catch (JSONException el) {
		} catch (IllegalArgumentException el) {
		}
		return jsonObj;
	}

	/**
	 * Marks the task active for isActive(). It shows a blocking, non-cancelable dialog only when
	 * no progress TextView was given; otherwise it writes the status into that view.
	 */
	@Override
	protected void onPreExecute() {
		isActive = true;
		if(textProgress == null){
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);
			dialog.setMessage("Checking Adyen Terminal...");
			dialog.show();
		}else{
			textProgress.setText("Checking Adyen Terminal...");
		}
		super.onPreExecute();
	}

	/**
	 * Returns either a JSON string with "status" plus result or message fields, or a plain message
	 * or null on exceptions. onPostExecute tells these apart using the success flag.
	 */
	@Override
	protected String doInBackground(Integer... params) {
		
    	// An order without a final receipt number reuses its temporary one, or draws a new one and
    	// stores it on the order. A retry of the same order therefore keeps the same receiptNo,
    	// refId and derived service ID.
    	if(order.getReceiptNo() == 0){
    		if(order.getTempReceiptNo() != 0){
    			receiptNo = order.getTempReceiptNo();
    		}else {
    			DishManager engine = DishManager.getInstance();
        		// Plain text, not JSON. With success still false, onPostExecute reports it as
        		// "Terminal Error:" followed by this text.
        		if(engine == null) return "WelneTia is not ready! Not able to issue receipt no.";
    			receiptNo = engine.getNextReceiptNo();
    			order.setTempReceiptNo(receiptNo);
    		}
    	}else {
    		receiptNo = order.getReceiptNo();
		}
	
		// Each missing setting returns a "failed" JSON while success stays false. onPostExecute
		// then shows "Terminal Error:" followed by the whole JSON text.
		try {
			if (MERCHANT_ACCOUNT.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No Merchant Account");
				return json.toString();
			}

			if (ENVIRONMENT.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No Environment");
				return json.toString();
			}

			if (POIID.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No POIID");
				return json.toString();
			}

			if (CURRENCY.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No CURRENCY");
				return json.toString();
			}

			if (SECURITY_KEY_IDENTIFIER.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No Security Key Identifier");
				return json.toString();
			}

			if (SECURITY_KEY_PASSPHRASE.equals("")) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "No Key Passphrase");
				return json.toString();
			}

			// Only the exact value "LIVE" selects live mode, the live certificate and the live
			// environment; any other non-empty value means test.
			Boolean isLive = false;
			if(this.ENVIRONMENT.equals("LIVE")  ) isLive = true;

			// Rounds to whole cents, for example 12.5 becomes 1250. The cents value is used only
			// in refId and in the result JSON.
			Integer transactionAmount = Integer.valueOf((int) Math.round(amount * 100));	// Convert to Cents
			
			// The reference is the first 8 characters of the device ID, the cents and the
			// formatted receipt number. A device ID shorter than 8 characters throws here, and the
			// generic catch returns the exception message.
			refId = PrefManager.getDevice().substring(0, 8) + "-" + transactionAmount.toString() + "-" + DishManager.formatOrderNo(receiptNo);

			Config config = new Config();
			config.setMerchantAccount(MERCHANT_ACCOUNT);
			// The stream is closed in finally after the certificate has been handed to the config,
			// including when setTerminalCertificate throws.
			InputStream certStream = activity.getAssets()
					.open(isLive ? "adyen-terminalfleet-live.pem" : "adyen-terminalfleet-test.pem");
			try {
				config.setTerminalCertificate(certStream);
			} finally {
				certStream.close();
			}
			config.setTerminalApiLocalEndpoint(URL);
			Client client = new Client(config);
			client.setEnvironment(isLive ? Environment.LIVE : Environment.TEST, null);
			TerminalLocalAPI terminalApi = new TerminalLocalAPI(client);

			// The same key encrypts both the status request and the payment request sent through
			// terminalApi.
			SecurityKey securityKey = new SecurityKey();
			securityKey.setAdyenCryptoVersion(1);
			securityKey.setKeyIdentifier(this.SECURITY_KEY_IDENTIFIER);
			securityKey.setPassphrase(this.SECURITY_KEY_PASSPHRASE);
			securityKey.setKeyVersion(this.SECURITY_KEY_VERSION);

			String saleID = PrefManager.getDevice();
			// serviceID is derived from refId for the payment, while the status request gets its
			// own random serviceVerifyID.
			String serviceID = randomString(refId, 10);
			String serviceVerifyID = randomString(10);
			String txID = refId;

			//
			// SaleToPOIRequest for Verify
			// ===================================================================================
			SaleToPOIRequest requestPaymentVerify = new SaleToPOIRequest();
			SaleToPOIRequest requestVerify = new SaleToPOIRequest();

			// This header goes on the payment request. It is attached now and rewritten with a new
			// service ID if the status check finds a payment that was not approved.
			MessageHeader header = new MessageHeader();
			header.setProtocolVersion("3.0");
			header.setMessageClass(MessageClassType.SERVICE);
			header.setMessageCategory(MessageCategoryType.PAYMENT);
			header.setMessageType(MessageType.REQUEST);
			header.setSaleID(saleID);
			header.setServiceID(serviceID);
			header.setPOIID(this.POIID);
			requestPaymentVerify.setMessageHeader(header);

			DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Payment] saleID: " + saleID);
			DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Payment] serviceID: " + serviceID);

			MessageHeader headerVerify = new MessageHeader();
			headerVerify.setProtocolVersion("3.0");
			headerVerify.setMessageClass(MessageClassType.SERVICE);
			headerVerify.setMessageCategory(MessageCategoryType.TRANSACTION_STATUS);
			headerVerify.setMessageType(MessageType.REQUEST);
			headerVerify.setSaleID(saleID);
			headerVerify.setServiceID(serviceVerifyID);
			headerVerify.setPOIID(this.POIID);
			requestVerify.setMessageHeader(headerVerify);

			TransactionStatusRequest transactionStatusRequest = new TransactionStatusRequest();
			transactionStatusRequest.setReceiptReprintFlag(true);

			transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CASHIER_RECEIPT);
			transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CUSTOMER_RECEIPT);

			// Parameters to identify original transaction

			MessageReference messageReference = new MessageReference();
			messageReference.setSaleID(saleID);
			// Points the status check at the service ID of the last payment sent for this refId in
			// this process. Otherwise it uses the hash-derived ID, which equals the one a first
			// attempt with the same refId would have used.
			messageReference.setServiceID(lastServiceIDs.containsKey(refId) ? lastServiceIDs.get(refId) : serviceID);
			messageReference.setMessageCategory(MessageCategoryType.PAYMENT);
			transactionStatusRequest.setMessageReference(messageReference);
			requestVerify.setTransactionStatusRequest(transactionStatusRequest);

			TerminalAPIRequest terminalApiRequest = new TerminalAPIRequest();
			terminalApiRequest.setSaleToPOIRequest(requestVerify);

			DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Verify Payment] saleID: " + saleID);
			DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Verify Payment] serviceVerifyID: " + serviceVerifyID);

			//
			// SaleToPOIResponse for Verify
			// ===================================================================================
			TerminalAPIResponse terminalApiResponse = terminalApi.request(terminalApiRequest, securityKey);
			SaleToPOIResponse responsePaymentVerify = terminalApiResponse.getSaleToPOIResponse();

			// A null SaleToPOIResponse is reported as a timeout, and success stays false.
			if (responsePaymentVerify == null) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "Timeout - No response from Terminal");
				return json.toString();
			}

			TransactionStatusResponse transactionStatusResponse = responsePaymentVerify.getTransactionStatusResponse();
			Response statusResponse = transactionStatusResponse.getResponse();
			// The result enum is turned into lower-case text so it can be compared with "success"
			// and "failure".
			String status = String.valueOf(statusResponse.getResult()).toLowerCase();
			
			DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] Result: " + statusResponse.getResult().toString());

			// The status request itself succeeded, so the terminal found the referenced payment;
			// its repeated payment response decides what happens next.
			if (status.equals("success")) {
				success = true;
				PaymentResponse paymentVerifyResponse = transactionStatusResponse.getRepeatedMessageResponse()
						.getRepeatedResponseMessageBody().getPaymentResponse();
				String transactionID = paymentVerifyResponse.getPOIData().getPOITransactionID().getTransactionID();

				Response verifyResponse = paymentVerifyResponse.getResponse();
				DishManager.eventInfo(TAG,
						"ResponseVerify [Verify Payment] Result: " + verifyResponse.getResult().toString());
				DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] AdditionalResponse: "
						+ verifyResponse.getAdditionalResponse().toString());

				String verifyStatus = String.valueOf(verifyResponse.getResult()).toLowerCase();

				// The earlier payment was approved, so its details are returned and no second
				// payment is sent.
				if (verifyStatus.equals("success")) {
					JSONObject json = new JSONObject();
					json.put("status", status);
					json.put("customOrderId", refId);
					json.put("transactionId", transactionID);
					json.put("amountInCents", transactionAmount);

					// Card details come from the Base64 JSON in AdditionalResponse. Each field is
					// added only when its key exists.
					JSONObject additionalResponse = convertBase64ToObject(verifyResponse.getAdditionalResponse());
					if (additionalResponse != null && additionalResponse.has("additionalData")) {
						JSONObject additionalData = additionalResponse.getJSONObject("additionalData");
						// Underscores become spaces and the text is upper-cased, for example
						// "some_method" becomes "SOME METHOD".
						if (additionalData.has("paymentMethod"))
							json.put("paymentType", additionalData.getString("paymentMethod").replace("_", " ").toUpperCase());
						if (additionalData.has("cardSummary"))
							json.put("pan", "*****" + additionalData.getString("cardSummary"));
						if (additionalData.has("txdate") && additionalData.has("txtime"))
							json.put("date", additionalData.getString("txdate") + " "
									+ additionalData.getString("txtime"));
					}					
					return json.toString();
					
				} else if (verifyStatus.equals("failure")) {
					DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] ErrorCondition: "
							+ verifyResponse.getErrorCondition().toString());
				}

				// Re-create service
				serviceID = randomString(10);

				// The earlier payment was found but not approved, so the new payment needs a fresh
				// random service ID distinct from the one already used.
				header.setProtocolVersion("3.0");
				header.setMessageClass(MessageClassType.SERVICE);
				header.setMessageCategory(MessageCategoryType.PAYMENT);
				header.setMessageType(MessageType.REQUEST);
				header.setSaleID(saleID);
				header.setServiceID(serviceID);
				header.setPOIID(this.POIID);
				requestPaymentVerify.setMessageHeader(header);
				DishManager.eventInfo(TAG, "Retry Create new Service ID: " + serviceID);
			} else {
				Response verifyResponse = transactionStatusResponse.getResponse();
				ErrorConditionType errorCondition = verifyResponse.getErrorCondition();
				DishManager.eventInfo(TAG,
						"ResponseVerify [Verify Payment] Result: " + verifyResponse.getResult().toString());
				DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] AdditionalResponse: "
						+ verifyResponse.getAdditionalResponse().toString());
				// NOT_FOUND means no earlier payment exists for the reference, so control falls
				// through to a new payment. Any other error returns its status with success set,
				// and onFail shows the message.
				if (errorCondition.toString().equals("NOT_FOUND")) {
					// Original transaction not found, so continue to Payment
				} else {
					// Unexpected error, so return without Payment
					success = true;
					JSONObject json = new JSONObject();
					json.put("status", status);
					json.put("message", "" + verifyResponse.getAdditionalResponse());
					return json.toString();
				}
			}

			// The sale transaction ID is refId, and the timestamp is the current local time.
			PaymentRequest paymentRequest = new PaymentRequest();
			SaleData saleData = new SaleData();
			TransactionIdentification saleTransactionID = new TransactionIdentification();
			saleTransactionID.setTransactionID(txID);
			GregorianCalendar cal = new GregorianCalendar();
			saleTransactionID.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
			saleData.setSaleTransactionID(saleTransactionID);
			paymentRequest.setSaleData(saleData);
			PaymentTransaction paymentTransaction = new PaymentTransaction();
			AmountsReq amountsReq = new AmountsReq();
			amountsReq.setCurrency(this.CURRENCY);
			// The requested amount is sent in major units as given, not in the cents computed
			// above.
			amountsReq.setRequestedAmount(BigDecimal.valueOf(amount));
			paymentTransaction.setAmountsReq(amountsReq);
			paymentRequest.setPaymentTransaction(paymentTransaction);
			requestPaymentVerify.setPaymentRequest(paymentRequest);
			
			terminalApiRequest = new TerminalAPIRequest();
			terminalApiRequest.setSaleToPOIRequest(requestPaymentVerify);

			DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Payment]: " + requestPaymentVerify.toString());

			//
			// SaleToPOIResponse for Payment
			// ===================================================================================
			lastServiceIDs.put(refId, serviceID);
			// The map entry is written before the request goes out, so a later retry's status
			// check references this service ID even if this call throws or times out.
			terminalApiResponse = terminalApi.request(terminalApiRequest, securityKey);
			
			// Set before the response is checked, so even the timeout JSON below is parsed as JSON
			// in onPostExecute and its message is shown.
			success = true;
			
			SaleToPOIResponse responsePayment = terminalApiResponse.getSaleToPOIResponse();

			if (responsePayment == null) {
				JSONObject json = new JSONObject();
				json.put("status", "failed");
				json.put("message", "Timeout - No response from Terminal");
				return json.toString();
			}
			PaymentResponse paymentResponse = responsePayment.getPaymentResponse();
			
			Response response = paymentResponse.getResponse();
			
			DishManager.eventInfo(TAG, "ResponseVerify [Payment] Result: " + response.getResult().toString());
			DishManager.eventInfo(TAG,
					"ResponseVerify [Payment] AdditionalResponse: " + response.getAdditionalResponse().toString());

			// status now holds the payment's own result and replaces the status check's value.
			status = String.valueOf(response.getResult()).toLowerCase();

			if (status.equals("success")) {
				String transactionID = paymentResponse.getPOIData().getPOITransactionID().getTransactionID();

				JSONObject json = new JSONObject();
				json.put("status", status);
				json.put("customOrderId", refId);
				json.put("transactionId", transactionID);
				json.put("amountInCents", transactionAmount);

				JSONObject additionalResponse = convertBase64ToObject(response.getAdditionalResponse());
				if (additionalResponse != null && additionalResponse.has("additionalData")) {
					JSONObject additionalData = additionalResponse.getJSONObject("additionalData");
					if (additionalData.has("paymentMethod"))
						json.put("paymentType", additionalData.getString("paymentMethod").replace("_", " ").toUpperCase());
					if (additionalData.has("cardSummary"))
						json.put("pan", "*****" + additionalData.getString("cardSummary"));
					if (additionalData.has("txdate") && additionalData.has("txtime"))
						json.put("date",
								additionalData.getString("txdate") + " " + additionalData.getString("txtime"));
				}
				return json.toString();
				
			} else if (status.equals("failure")) {
				DishManager.eventInfo(TAG,
						"ResponseVerify [Payment] ErrorCondition: " + response.getErrorCondition().toString());
			}
			
			// Every non-success result, including "failure", returns the status and the raw
			// AdditionalResponse as the message.
			JSONObject json = new JSONObject();
			json.put("status", status);
			json.put("message", "" + response.getAdditionalResponse());
			return json.toString();

		} catch (DatatypeConfigurationException e) {
			// Each catch returns the exception message. When success is still false, onPostExecute
			// shows it as "Terminal Error:"; a null message shows the closed-connection text
			// instead.
			DishManager.eventError(TAG, "DatatypeConfigurationException has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			return e.getMessage();
		} catch (CertificateException e) {
			DishManager.eventError(TAG, "CertificateException has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			return e.getMessage();
		} catch (FileNotFoundException e) {
			DishManager.eventError(TAG, "FileNotFoundException has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			return e.getMessage();
		} catch (Exception e) {
			DishManager.eventError(TAG, "Exception has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			return e.getMessage();
		}		
	}

	/**
	 * Static, so it is shared by all instances. It is true from onPreExecute until the end of
	 * onPostExecute.
	 */
	static boolean isActive;

	public static boolean isActive() {
		return isActive;
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog exists only when onPreExecute created it. A success flag with non-empty text
		// means the result is JSON, and its "status" chooses between onSuccess and onFail.
		if(dialog != null) dialog.dismiss();
		try {
			
			// A true success flag with a result that is not JSON throws here, and the catch below
			// reports the exception's class and message.
			if(success && !TextUtils.isEmpty(result)){
				JSONObject json = new JSONObject(result);
				if (json.getString("status").compareTo("success") == 0) {
					DishManager.eventInfo(TAG, "Success:" + json.getString("transactionId"));
	    			onSuccess(activity, json);
				}else{
	    			onFail(this, activity, "Terminal Error:" + json.getString("message"));
				}
			}else{
				// Plain-text results, such as exception messages or the receipt-number error, are
				// shown as they are; a null result means no text came back.
				if(result != null){ 
	    			onFail(this, activity, "Terminal Error:" + result);
				} else {
	    			onFail(this, activity, "The connection to the terminal has closed without any respond.");
				}
			}
	    } catch (Exception e) {
	    	onFail(this, activity, e.getClass().getSimpleName() + ":" + e.getMessage());
	    }
	    // Cleared after either handler runs. onSuccess and onFail finish the activity or show a
	    // dialog before this point.
	    isActive = false;
	}
	
	/**
	 * Records an approved payment on the order and returns the success code to the calling
	 * activity. The amount recorded is the one given to the constructor, not a value read back
	 * from the terminal.
	 */
	public void onSuccess(Activity activity, JSONObject json){

		String provider = "";
		double fAmount = amount;
		String account = "";
		StringBuilder notes = new StringBuilder();
		boolean found = false;
		TerminalPaymentData payment = null;

		try {

			// Missing keys give empty strings, so a result without card details still records a
			// payment with an empty provider and account.
			provider = json.optString("paymentType", "").toUpperCase();

			// prepare Payment data
			payment = new TerminalPaymentData(new JSONObject());
			// An exception inside this block is logged and leaves a partly filled payment. If that
			// payment object exists, it is still added to the order below.
			payment.setProvider("adyenlocal");
			payment.setAllowReopen(false);
			payment.setUser(PrefManager.getActorInfo(activity));
			
			payment.setStatus("APPROVED");
			
			account = json.optString("pan", "");
			// For example, provider "VISA" and pan "*****1234" give "VISA: *****1234".
			account = provider + ": " + account;
			payment.setAccount(account);
			notes.append( "\n"+payment.getAccount());
			
			payment.setAmount(DishManager.getInstance().formatPrice(fAmount, false));
			notes.append( "\nAMT: "+ DishManager.getInstance().formatPrice(fAmount, true));
			
			payment.setReceiptNo(json.optString("customOrderId", ""));
			
			payment.setTranDate(json.optString("date", ""));
			notes.append( "\nTIME: "+payment.getTranDate());
			
			payment.setTranId(json.optString("transactionId", ""));
			notes.append( "\nTRAN ID: "+payment.getTranId());
			
			String approvalCode = json.optString("approvalCode", "");
			if(!TextUtils.isEmpty(approvalCode)) notes.append( "\nAPPROVAL CODE: "+approvalCode);
			if(!TextUtils.isEmpty(refId)) notes.append( "\nREF ID: "+refId);
			payment.setUser(PrefManager.getActorInfo(activity));
			
		} catch (Exception e) {
			DishManager.eventError(TAG, "onSuccess  has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		
		// A non-empty provider becomes a suffix, for example paymentName "Card" turns into "Card
		// (VISA)".
		if (!TextUtils.isEmpty(provider)) {
			provider = String.format(" (%s)", provider);
		}

		// Only the first paid-mode entry whose type matches paymentName is updated and renamed; if
		// none matches, a new entry is added.
		for (PaymentDetail pd : order.getPaidMode().getList()) {
			if (pd.getType().compareType(paymentName)) {
				pd.setAmount(fAmount, fAmount);
				pd.getType().set(paymentName + provider);
				found = true;
				break;
			}
		}

		if (!found) {
			order.getPaidMode().add(paymentName + provider, fAmount, fAmount);
		}

		if (payment != null) {
			order.addPaymentTerminal(payment);
		}
		
		// The notes hold the account, amount, time, transaction ID and reference. They are written
		// as the order's special note, and the order is marked dirty so the change is kept.
		order.setSpecialNote(notes.toString(), true);
		order.setDirty(true);

		AlertUtils.showToast(activity, "Payment Success\n"+notes.toString());
		
		// Ends the payment screen and hands the caller's intent back with the success code.
		activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
		activity.finish();
	}
	
	/**
	 * Cashier users get a dialog to cancel or retry. Everyone else, or any call with a null task
	 * or no engine, gets a toast and the failure result at once.
	 */
	public void onFail(AsyncAdyenMakePaymentLocal terminal, Activity activity, String msg){
		
		DishManager engine = DishManager.getInstance();
		
		if(terminal == null || engine == null || !engine.isUserCashier()){
			
			AlertUtils.showToast(activity, "Payment Declined: " + msg);
			activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
			activity.finish();
			
		}else{

			// The positive button is Cancel and the neutral button is Retry. Cancel finishes the
			// activity with the failure code.
			MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(activity);
			dialogBuilder.setMessageTitle("Adyen Terminal Error").setMessageMessage2(msg)
					.setPositiveText(activity.getString(R.string.button_cancel)).setNeutralText("Retry")
					.addMessageDialogListener(dialogBuilder.new MessageDialogListener() {
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {
							AlertUtils.showToast(activity, "Payment Declined: " + msg);
							activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, AsyncAdyenMakePaymentLocal.this.intent);
							activity.finish();
						}
			
						@Override
						public void onNegativeClick(DialogInterface dialog, int which) {
							terminal.clone().execute(new Integer[]{Integer.valueOf(2)});
						}
			
						@Override
						public void onNeutralClick(DialogInterface dialog, int which) {
							// Retry runs a clone, because this task has already executed. The
							// clone keeps the same order, so it reuses the temporary receipt
							// number and refId and begins with the status check.
							terminal.clone().execute(new Integer[]{Integer.valueOf(0)});
						}
					}).create().show();			
		}
	}

}
