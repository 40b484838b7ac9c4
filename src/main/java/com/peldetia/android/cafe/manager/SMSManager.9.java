package com.peldetia.android.cafe.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {
	
	static SMSManager manager = null;
	
	String lastMessage = null;
	JSONObject lastMessageObj = null;
	String onlineSever = null;
	int onlineInterval = 10;

	/**
	 * lastMessageObj is set after the send, so it holds the payment even when the send only logged
	 * the message.
	 */
	private boolean send(Context context, Sender sender, String message, JSONObject payment) {
		boolean result = send(context, sender, message);
		this.lastMessageObj = payment;
		return result;
	}

	private boolean send(Context context, Sender sender, String message) {
		boolean validSent = false;
		if (!TextUtils.isEmpty(sender.phone)) {

			String num = sender.phone;
			Log.d("SMSManager", "SEND: num: "+num+"; message: " + message);
			DishManager.eventInfo("SMSManager", "Tel:"+num+"\nMsg:"+message);
			 //If message is too long messages to be sent back-to back
			SmsManager smsMgr = SmsManager.getDefault();
			ArrayList<String> parts = smsMgr.divideMessage(message);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (String part : parts) {
				Intent sentIntent = new Intent("com.peldetia.SMS_SENT");
				sentIntent.putExtra("msg", part);
				sentIntent.putExtra("number", num);
				// Every part uses request code 0 and flags 0, so the PendingIntents for all parts
				// and all sends share one identity. Their extras come from whichever intent first
				// created that PendingIntent, not from this part.
				sentIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));
				Intent deliveryIntent = new Intent("com.peldetia.SMS_DELIVERED");
				deliveryIntent.putExtra("msg", part);
				deliveryIntent.putExtra("number", num);
				deliveryIntents.add(PendingIntent.getBroadcast(context, 0, deliveryIntent, 0));
			}
			// Each part gets a sent intent and a delivery intent at the same index, so the lists
			// line up with parts. One broadcast per part is expected, not one per message.
			smsMgr.sendMultipartTextMessage(num, null, parts, sentIntents, deliveryIntents);
			//Record the message in the SMS sent box
			addMessageToSent(context, num, message);
			
			validSent = true;
			this.lastMessage = message;
			createError(message, null);

		} else {
			DishManager.eventInfo("SMSManager", sender.getSenderInfo()+"\nMsg:"+message);
			this.lastMessage = message;
			createError(message, null);
			validSent = true;
		}
		
		return validSent;
	}

	
	/**
	 * Content is "id,name" split on commas. Source "f" puts the id in facebook, "s" in phone and
	 * "i" in ip. Any other source leaves them all unset and only fills the name. Example: source
	 * "s" with "91234567, Ann" gives phone "91234567" and name "Ann".
	 */
	private static Sender tableInfo2Sender(TableInfo info) {
		if (info == null)
			return null;
		
		Sender sender = new Sender();
		String[] parts = info.getContent().split(",");
		if (parts.length >= 2)
			sender.name = parts[1].trim();
		if (info.getSource().compareTo("f") == 0) {
			if ( parts.length >= 1)
				sender.facebook = parts[0].trim();
		} else if (info.getSource().compareTo("s") == 0) {
			if (parts.length >= 1)
				sender.phone = parts[0].trim();
		} else if (info.getSource().compareTo("i") == 0) {
			if (parts.length >= 1)
				sender.ip = parts[0].trim();
		}
		return sender;
	}
	
	/**
	 * Only one virtual value-discount line is kept per order. An existing line is renamed in place
	 * and no new one is added. A new line takes the status of the last item iterated, or 0 for an
	 * empty order.
	 */
	public void addEberItemDiscount(Order order, String note, String price, double value) {
		OrderDetail detail;
		boolean found = false;
		int status = 0;
		for (Iterator<OrderDetail> iterator = order.getAll(false).iterator(); iterator.hasNext();) {
			detail = iterator.next();
			status = detail.getStatus();
			if (detail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
				detail.setDishName(note);
				detail.setQuantity(1);
				// This is one below Long.MAX_VALUE, so the discount line sorts after ordinary
				// items.
				detail.setDishSort(9223372036854775806L);
				detail.setStatus(status); //inherit from existing order item
				detail.setItemDiscountNote(note);
				found = true;
			}
		}
		
		if (found)
			return;
		
		OrderDetail discountDetail = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, price, value, System.currentTimeMillis());
		discountDetail.setDishName(note);
		discountDetail.setQuantity(1);
		discountDetail.setDishSort(9223372036854775806L);
		discountDetail.setStatus(status); //for new order item
		discountDetail.setItemDiscountNote(note);
		order.addDetailItemDiscount(discountDetail, false, false);
		// The discount now lives in the item line, so the order-level discount is zeroed to keep
		// it from applying twice.
		order.setDiscount(0);
		order.setPrintedDiscount(0);
	}
	

	/**
	 * Value is an amount subtracted from the price. The original price is saved first so that a
	 * later value of 0 can restore it. Items tagged "[ND]" in the dish or price name are never
	 * discounted.
	 */
	private void setItemDiscount(OrderDetail detail, String note, double value) {
		if (detail.getDishName() != null && detail.getDishName().contains("[ND]"))
			return;
		if (detail.getPriceName() != null && detail.getPriceName().contains("[ND]"))
			return;
		
		if (value == 0) {
			detail.setPriceValue(detail.getOriginalPriceVal(false));
			detail.setMessage("");
			detail.setItemDiscountNote("");
		} else {
			double originalPrice = detail.getOriginalPriceVal(false);
			// An original price of 0 is treated as not yet recorded, so the current price is used
			// instead.
			double price = (originalPrice == 0) ? detail.getPriceValue() : originalPrice;

			if (!detail.hasOriginalPriceVal(false) || (originalPrice == 0 && price > 0))
				detail.setOriginalPriceVal(price);

			if (price < 0) {
				DishManager.eventError("SMSManager", "Price("+Double.toString(price)+")is negative so cannot give discount");
			} else if (price == 0) {
				// A zero-priced item only takes a discount when the value is exactly 100. Any
				// other value leaves it unchanged.
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note);
					}
				}
			} else {
				// The result is not clamped, so a value above the price gives a negative price.
				// Example: price 5 with value 8 gives -3.
				detail.setPriceValue(price - value);
				// A note ending in "#" has that marker replaced by the amount, so "Promo#" with
				// value 2 becomes "Promo2". Otherwise the amount is appended after "#".
				if (note.endsWith("#")) {
					detail.setItemDiscountNote(note.substring(0, note.length()-1)+value);
				} else {
					detail.setItemDiscountNote(note+"#"+value);
				}
			}
		}
		//after setItemDiscountNote
		detail.setDirty(true);
	}
	
	/**
	 * Value is a percentage. 100 makes the item free, and 0 restores the original price. The note
	 * shows the percent, plus "@ original price" unless the dish is open-priced.
	 */
	private void setItemPercentageDiscount(OrderDetail detail, String note, double value) {
		if (detail.getDishName() != null && detail.getDishName().contains("[ND]"))
			return;
		if (detail.getPriceName() != null && detail.getPriceName().contains("[ND]"))
			return;
		
		if (value == 0) {
			detail.setPriceValue(detail.getOriginalPriceVal(false));
			detail.setMessage("");
			detail.setItemDiscountNote("");
		} else {
			double originalPrice = detail.getOriginalPriceVal(false);

			DishManager mgr = DishManager.getInstance();
			
			Dish dish = mgr.getDish(detail.getDishId());
			double price = (originalPrice == 0) ? detail.getPriceValue() : originalPrice;
			if (note.endsWith("#")) {
				detail.setItemDiscountNote(note.substring(0, note.length()-1));
			} else {
				detail.setItemDiscountNote(note + " (" + mgr.formatPercent(value) + ")");
			}
			
			if (!detail.hasOriginalPriceVal(false) || (originalPrice == 0 && price > 0))
				detail.setOriginalPriceVal(price);
			
			if (price < 0) {
				DishManager.eventError("SMSManager", "Price("+Double.toString(price)+")is negative so cannot give discount");
			} else if (price == 0) {
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note);
					}
				}
			} else {
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note+" @ "+mgr.formatPrice(price,false));
					}
				} else {
					// Example: price 20 with value 25 gives (100-25)*20/100 = 15, formatted by the
					// manager.
					detail.setPriceValue(mgr.getPriceFormatted(null, (100.0 - value) * price / 100.0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						String sOff = mgr.formatPercent(value);
						if (dish != null && dish.isOpen()) {
							detail.setItemDiscountNote(note+" "+sOff);
						} else {
							detail.setItemDiscountNote(note+" "+sOff+" @ "+mgr.formatPrice(price,false));
						}
					}
				}
			}
		}
		//after setItemDiscountNote
		detail.setDirty(true);
	}

	private String getDiscountNameByVoucher(Context context, Order order) {
		// Eber members see a fixed label. Everyone else sees the configured default discount name.
		boolean isEmember = order.getMember() != null && order.getMember() instanceof EberMember;
		
		if (isEmember) {
			return "Voucher Redeemed";
		} else {
			return PrefManager.getDiscountDefaultName(context);
		}
	}

	private void addErrorToSent(Context context, Sender sender, String message) {		
		if (!TextUtils.isEmpty(sender.facebook))
			DishManager.eventError("SMSManager", "FB:"+sender.name+"\nMsg:"+message);
		else
			DishManager.eventError("SMSManager", "SMS:"+sender.phone+"\nMsg:"+message);
	}

	//Record the message in the SMS sent box (only up to API 18)
	@SuppressWarnings("deprecation")
	private void addMessageToSent(Context context, String num, String message) {
		if (Build.VERSION.SDK_INT <= 18) {
			ContentValues value = new ContentValues();
			value.put("address", num);
			value.put("body", message);
			context.getContentResolver().insert(
					Uri.parse("content://sms/sent"), value);		
		}
	}

	private boolean receiver(Context context, Intent intent) {
		boolean anyFwd = false;
		Bundle b = intent.getExtras();
		if (b != null) { // Bundle exists
			try {
				// An intent without "pdus" makes pdusObj null. The catch below swallows the error
				// and returns false.
				Object[] pdusObj = (Object[]) b.get("pdus"); // Retrieve the pdus for the extra prop
				for (int i = 0; i < pdusObj.length; i++) { // Loop through the pdus to read message parts
					SmsMessage currentMessage = SmsMessage
							.createFromPdu((byte[]) pdusObj[i]); // Retrieve sms message from the pdu
					String senderNum = currentMessage
							.getDisplayOriginatingAddress(); // Retrieve sender number
					String message = currentMessage.getDisplayMessageBody(); // Retrieve message content
					Log.d("SMSManager", "RX: senderNum: " + senderNum + "; message: " + message);
					
					Sender sender = checkSender(context, senderNum, message);
					//Ignore if not authorized sender, otherwise fwd message
					if (sender.enable && !message.startsWith("From: ")) {
						
						// A sender caught as spam is logged and skipped without being forwarded or
						// parsed. The remaining PDUs are still processed.
						if (checkSpam(sender)) {
							addErrorToSent(context, sender, "Similar SMS has been received within a period of 2min. It is ignored.");
							continue;
						}
						
						fowardMsg(context, message, sender, null);
						
						// verify the message
						if (PrefManager.isSMSVerifyEnable(context)) {
							// Only the last message parsed decides the result, so an earlier true
							// can be overwritten by false.
							anyFwd = parseMsg(context, sender);
						}
						
					} else {
						addErrorToSent(context, sender, "The number is not allowed OR SPAM.");
					}
				}

			} catch (Exception e) {
				Log.e("SMSManager","Exception smsReceiver" + e, e);

			}
		}
		
		return anyFwd;
	}
	
	private String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
		        ContactsContract.PhoneLookup.DISPLAY_NAME, 
		        ContactsContract.PhoneLookup._ID};
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(contactUri, projection, null, null, null);
		String contactName = null;

		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		    	// A found contact can still have a null name, which gives the same null as no
		    	// match.
		    	if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))) {
		    		contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    	}
		    } else {
	            Log.v("SMSManager", "Contact Not Found @ " + phoneNumber);
		    }
		    cursor.close();
		}
		
		return contactName;
	}


	public static class SendEmail extends Thread {

		String fromEmail;
		String senderEmail;
		String subject;
		String content;
		
		public SendEmail(String senderEmail, String subject, String content) {
			this.fromEmail = null;
			this.senderEmail = senderEmail;
			this.subject = subject;
			// Content is stored with newlines turned into <br/> for the HTML body. A null content
			// throws here on the caller's thread.
			this.content = content.replace("\n", "<br/>");
		}
		
		public SendEmail(String fromEmail, String senderEmail, String subject, String content) {
			this.senderEmail = senderEmail;
			this.fromEmail = fromEmail;
			this.subject = subject;
			this.content = content.replace("\n", "<br/>");
		}

		@Override
		public void run() {
			
			if (!Email.postData(this.senderEmail, this.subject, this.content, fromEmail))
				DishManager.eventError("SMSManager", "Failed to forward the message (" + this.content + ") via email");
		}
		
	}
	
	
	private boolean fowardMsg(Context context, String message, Sender sender,
			String reply) {

		if (!TextUtils.isEmpty(PrefManager.getSMSForward(context))) {
			String forwardNum = PrefManager.getSMSForward(context);
			// The forward passes through checkSender like any other recipient, and the same "From:
			// " text is both checked and sent.
			Sender forwardSender = checkSender(context, forwardNum, "From: " + sender.getSenderInfo() + " " + '\n' + message);
			send(context, forwardSender, "From: " + sender.getSenderInfo() + " " + '\n' + message);
		}
		
		if (!TextUtils.isEmpty(PrefManager.getEmailForward(context))) {
			StringBuilder content = new StringBuilder();
			content.append("\nDate: " + new SimpleDateFormat("dd-MMM / HH:mm").format(new Date()));
			content.append("\nFrom: " + sender.getSenderInfo());
			
			content.append("\n============================\n");
			content.append(message);
			content.append("\n============================\n\n");
			if (!TextUtils.isEmpty(reply)) {
				content.append("\nReply:\n\n");
				content.append(reply);
			}
			
			// Email goes on its own thread, so a failure only logs an event and is not reported
			// back to the caller.
			new SendEmail(PrefManager.getEmailForward(context), "[WelneTia] Online Ordering", content.toString()).start();
		}
		
		if (PrefManager.isSMSPrintAll(context)) {
			
			String subject = "MessageResponse";
			
			// Only order printer 1 is used. When it isn't configured, nothing prints and nothing
			// is logged.
			PrinterSetting printer = PrefManager.getOrderPrinter(context, 1);
			
			if (printer != null) {
				StringBuilder content = new StringBuilder();
				content.append(subject);
				content.append('\n');
				content.append("\nDate: " + new SimpleDateFormat("dd-MMM / HH:mm").format(new Date()));
				content.append("\nFrom: " + sender.getSenderInfo());
				
				content.append("\n============================\n");
				content.append(message);
				content.append("\n============================\n\n");
				
				AsyncTaskPrinter2 print = new AsyncTaskPrinter2(null, context, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
					}

					@Override
					public void notifyFailure() {
						DishManager.eventError("SMSManager", "Failed to print the SMS!");
					}
					
				}, true, content.toString(), printer);
				
				print.autoPrint(context.getString(R.string.msg_printer_sms_not_setup));
			}
		}
		// This always returns true, whatever forwarding was done or failed.
		return true;
	}

	/**
	 * Put failures are ignored, so the result may lack "code" or "msg" and is never null.
	 */
	JSONObject setMessage(int code, String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("msg", msg);
		} catch (Exception e) {
			// NOT NEED TO KNOW
		}
		return result;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The unchecked cast lets checked throwables escape without a throws clause. The declared
		// return value is never produced.
		throw (T) thrown;
	}

	public class HttpResponseThread extends Thread {
		Socket socket;
		Context context = DishManager.getInstance().getContext();

		HttpResponseThread(Socket socket) {
			this.socket = socket;
		}
		
		PaymentDetail getPayment(JSONObject payment) {
			// The presence of "payment" gates the parse. Amount defaults to 0 and type to
			// "online", and the same amount fills both fields of set.
			if (payment.has("payment")) {
				PaymentDetail result = new PaymentDetail();
				try {
					double amount = payment.optDouble("amount", 0d);
					String type = payment.optString("type", "online");
					result.set(amount, amount, type);
					result.setTag(payment);
					return result;
				} catch (Exception e) {
					DishManager.eventError("SMSManager", "getPayment has encountered "+e.getClass().toString() + ":" + e.getMessage());
				}
			}
			return null;
		}
		
		String getPaymentNote(JSONObject payment) {
			if (payment.has("payment")) {
				try {
					String note = payment.optString("payment", null);
					return note;
				} catch (Exception e) {
					DishManager.eventError("SMSManager", "getPaymentNote has encountered "+e.getClass().toString() + ":" + e.getMessage());
				}
			}
			return null;
		}


	}	
	
	/**
	 * This is null until register has run.
	 */
	public static SMSManager getInstance() {
		return manager;
	}
	
	public static void register(Context context) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.peldetia.SMS_SENT");
        filter.addAction("com.peldetia.SMS_DELIVERED");

        filter.addAction("com.peldetia.android.online");
        
        // Each call replaces the static instance and registers another receiver. Earlier ones stay
        // registered.
        manager = new SMSManager(context);
        context.registerReceiver(manager, filter);
        
        manager.onlineSever = MyPlan.getPlanOption1Server(context);
        
        if (!TextUtils.isEmpty(manager.onlineSever)) {

        	manager.onlineInterval = MyPlan.getPlanOption1ServerInterval(context);
        	// Online polling starts only when a plan server is configured. Otherwise the interval
        	// keeps its default of 10.
        	manager.scheduleNextOnline(1);
        	DishManager.eventInfo("SMSManager", "Online Messaging is running!");
        	
        } else {
        	
        	DishManager.eventInfo("SMSManager", "TelegramBot and Online Ordering are not running!");
        }
	}

}
