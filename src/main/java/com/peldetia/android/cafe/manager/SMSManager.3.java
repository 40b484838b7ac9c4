package com.peldetia.android.cafe.manager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.ExpiredLinkHashMap;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.setting.PrefManager;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver
{
	// transaction id -> receipt no, kept for 30 minutes
	static LinkedHashMap<String, Long> tranMap = new ExpiredLinkHashMap(30*60*1000L);
	// transaction ids still being processed, kept for 10 minutes
	static LinkedHashMap<String, Long> pendingMap = new ExpiredLinkHashMap(10*60*1000L);

	static SMSManager manager= null;
	Messaging messageManager = null;

	TelegramManager telegramManager = null;

	String onlineSever = null;
	int onlineInterval = 10; //seconds
	int onlineTempInterval = 0; //seconds
	long startOnlineTempInterval = 0; //msec

	public JSONObject takeOnlineOrder(Context ctx, DishManager dishManager, JSONObject jsonObject, boolean option, String info1,
			String info2, int number, String info3, String info4, PaymentDetail paymentDetail, String info5, JSONArray jsonArray, long value, int extra) {
		String tranId = null;
		try {
			if (jsonObject.has("tran_id")) {
				try {
					tranId = jsonObject.getString("tran_id");
				} catch (Exception e) {
				}
				if (!TextUtils.isEmpty(tranId)) {
					pendingMap.put(tranId, System.currentTimeMillis());
				}
			}

			final Order order = takeOrderJson(ctx, dishManager, option, info1, info2, number, info3, info4, paymentDetail, info5, jsonArray, value, extra);
			final JSONObject result;
			if (order != null) {
				result = setMessage(1, DishManager.formatOrderNo(order.getReceiptNo()));
				if (!TextUtils.isEmpty(tranId)) {
					tranMap.put(tranId, order.getReceiptNo());
					DishManager.eventInfo("SMSManager", "tran_id:" + tranId + " , order No:" + order.getReceiptNo());
				}
			} else {
				result = setMessage(2, "Empty Order");
			}
			return result;
		} catch (ErrorException e) {
			return setMessage(e.code, e.msg);
		} catch (Exception e) {
			return setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
		} finally {
			if (!TextUtils.isEmpty(tranId)) {
				pendingMap.remove(tranId);
			}
		}
	}

	private boolean cancelOrder(Context ctx, DishManager dishManager, Sender sender, String strOrderNo) {
		try {
			final long orderNo = Long.parseLong(strOrderNo);
			final List<OrderDetail> orderList = dishManager.getOrderDataSource().getOrderList(orderNo);

			if (orderList.isEmpty()) {
				final String msg = "No order has been found for Order No " + strOrderNo + ".";
				this.send(ctx, sender, msg);
				return false;
			} else {
				final StringBuilder success = new StringBuilder();
				boolean isAllow = true;
				boolean isOwner = true;

				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("<h1>#Order No: " + orderNo +"</h1>");
				} else {
					success.append("#Order No: " + orderNo);
				}

				//check whether it's cancencellable
				for ( OrderDetail order : orderList) {
					if (sender.compareInfo(order.getTableNo()) == false) {
						isOwner = false;
						isAllow = false;
						break;
					}

					if (order.getStatus() >= 2) {
						isAllow = false;
						break;
					}

					order.setStatus(8);
					order.setDirty(true);
				}

				if (!isAllow) {
					if (!isOwner) {
						success.append("\nCancel is not allowed because only owner can do it.");
					}
					else {
						success.append("\nCancel is not allowed because your order has already been processed.");
					}
					if (TextUtils.isEmpty(sender.ip) == false) {
						success.append("\n\n<a href=\"/welnetia?check " + orderNo + "\">[ Check Status ]</a>");
					} else {
						success.append("\nTo check status, reply <check " + orderNo + ">");
					}
				} else {
					final int count = orderList.size();
					for (int i=0; i< count; i++) {
						final OrderDetail order = orderList.get(i);
						order.setStatus(8);
						order.setDirty(true);

						//last order
						if (i == count - 1)
							dishManager.updateOrder(order, false, true, true);
						else
							dishManager.updateOrder(order, false, false, true);
					}
					success.append("\nYour order has been cancelled.");

					//print out
					final AsyncTaskPrinter2 asyncTaskPrinter2 = new AsyncTaskPrinter2(null, ctx, null, true, orderList, -1,  null);
					if (asyncTaskPrinter2.hasNetworkPrinterAttached()) {
						final String strResult = asyncTaskPrinter2.printNow();
						if (TextUtils.isEmpty(strResult) == false) {
							this.addErrorToSent(ctx, sender, "Printer\n" + strResult);
						}
					}

				}
				this.send(ctx, sender, success.toString());
			}
		} catch (Exception e) {
			final String msg = "Invalid Order No (" + strOrderNo + ").";
			this.send(ctx, sender, msg);
			return false;
		}

		return true;
	}

	private boolean checkOrder(Context ctx, DishManager dishManager, Sender sender, String strOrderNo) {
		try {
			final long orderNo = Long.parseLong(strOrderNo);
			final List<OrderDetail> orderList = dishManager.getOrderDataSource().getOrderList(orderNo);

			if (orderList.isEmpty()) {
				final String msg = "No order has been found for Order No " + strOrderNo + ".";
				this.send(ctx, sender, msg);
				return false;
			} else {
				final StringBuilder success = new StringBuilder();
				boolean isOwner = true;

				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("<h1>#Order No: " + orderNo +"</h1>");
				} else {
					success.append("#Order No: " + orderNo);
				}

				for (OrderDetail order : orderList ) {
					if (sender.compareInfo(order.getTableNo())) {
						if (TextUtils.isEmpty(sender.ip) == false) {
							success.append("<p>" + OrderDetail.convertStatusToShortString_v2(order.getStatus()) + " - " + order.getDishName() + "</p>");
						} else {
							success.append("\n" + OrderDetail.convertStatusToShortString_v2(order.getStatus()) + " - " + order.getDishName());
						}
					} else {
						isOwner = false;
						break;
					}
				}//end for all

				if (!isOwner) {
					final String msg = "Order No: " + orderNo + "\n" + "Check status failed because you are not the owner!";
					this.send(ctx, sender, msg.toString());
					return true;
				}
				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("\n\n<a href=\"/welnetia?check " + orderNo + "\">[ Refresh ]</a>");
				}
				this.send(ctx, sender, success.toString());
			}

		} catch (Exception e) {
			final String msg = "Invalid Order No (" + strOrderNo + ").";
			this.send(ctx, sender, msg);
			return false;
		}
		return true;
	}


	private String printTime(final int totalMin) {
		final int h = totalMin / 60, m = totalMin % 60;
		return String.format("%d:%02d", h, m);
	}

	void addSetItem(final OrderDetail item, final Dish it, int qty, double set_price, String set_comment) {
		double price = item.getPriceValue();
		final StringBuilder nameBuilder = new StringBuilder();
		final StringBuilder preNameBuilder = new StringBuilder();
		final StringBuilder sufNameBuilder = new StringBuilder();
		final StringBuilder set_comment_builder = new StringBuilder();

		set_comment_builder.append(item.getComment(true, false));
		if (item.getPriceValue() > 0) {

	        final String [] preName = item.getDishName().split("\n");

	        if (preName[0].compareTo("-") != 0) {
	        	nameBuilder.append(preName[0]);
	        }
	        if (preName.length > 1) {
	        	if (preName[1].compareTo("-") != 0)
	        		preNameBuilder.append(preName[1]);
	        	if (preName.length > 2) {
	        		if (preName[2].compareTo("-") != 0)
	        			sufNameBuilder.append(preName[2]);
	        	}
        	}
		}

        final String [] sufName = it.getName().split("\n");
        if (sufName[0].compareTo("-") != 0) {
	        for (int i=0; i< qty; i++)
	        	nameBuilder.append(sufName[0]);
        }
        if (sufName.length > 1) {
        	if (sufName[1].compareTo("-") != 0) {
        		if (qty == 1)
        			preNameBuilder.append(sufName[1]);
        		else {
        			for (int i=0; i< qty; i++)
        				preNameBuilder.append(sufName[1]);
        		}
        	}
        	if (sufName.length > 2) {
        		if (sufName[2].compareTo("-") != 0) {
        			for (int i=0; i< qty; i++)
        				sufNameBuilder.append(sufName[2]);
        		}
        	}
        }

       	if (set_comment_builder.length() != 0)
    		set_comment_builder.append(", ");
        set_comment_builder.append(set_comment);

        price = price + (qty * set_price);

        if (preNameBuilder.length() > 0) {
        	nameBuilder.append("\n" + preNameBuilder.toString());
        	if (sufNameBuilder.length() > 0)
        		nameBuilder.append("\n" + sufNameBuilder.toString());
        }
        else if (sufNameBuilder.length() > 0) {
        	nameBuilder.append("\n-\n" + sufNameBuilder.toString());
        }

        item.setDishName(nameBuilder.toString());
        item.setPriceValue(price);
        item.setComment(set_comment_builder.toString());
	}

	public int getPollingInterval()
	{
		if (System.currentTimeMillis() - this.startOnlineTempInterval > 5*60000) {
			this.resetPollingInterval();
		}

		if (this.onlineTempInterval > 0)
			return this.onlineTempInterval;

		return this.onlineInterval;
	}

	public void setPollingIntervalTemp(int interval)
	{
		this.onlineTempInterval = interval;
		this.startOnlineTempInterval = System.currentTimeMillis();
	}

	public void resetPollingInterval()
	{
		this.startOnlineTempInterval = 0;
		this.onlineTempInterval = 0;
	}

	private void scheduleNextOnline(int interval)
	{
		final DishManager dishManager = DishManager.getInstance();
		if (dishManager == null)
			return;
		final Context ctx = dishManager.getApplicationContext();

		final long startTimeMilis = System.currentTimeMillis();
		final Intent intent = new Intent();
		intent.setAction("com.peldetia.android.online");

		PendingIntent sender;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sender = PendingIntent.getBroadcast(ctx, 34567890, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			sender = PendingIntent.getBroadcast(ctx, 34567890, intent, 0);
		}

		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTimeMilis);
		cal.add(Calendar.MILLISECOND, getPollingInterval() * 1000 * interval);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		Log.d("SMSManager", "Next online is scheduled sec later:" + this.onlineInterval);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final DishManager dishManager = DishManager.getInstance();

		if (dishManager == null || (intent != null && intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)) {
			if (dishManager == null) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						Log.d("SMSManager", "Receive ACTION_BOOT_COMPLETED Intent");
						Intent startIntent = new Intent(context, DishManager.class);
						context.startService(startIntent);
					}
				});
				t.start();
			}
			return;
		}

		if (intent != null ) {
			// com.peldetia.android.online
			if (intent.getAction().compareTo("com.peldetia.android.online") == 0) {

				final Thread t = new Thread(new Runnable() {
					public void run() {
						int nextWakeup = 1;
						try {
							if (!TextUtils.isEmpty(onlineSever)
									&& SMSManager.this.messageManager.processMessage(onlineSever, "Timer") == 0)
								nextWakeup = 2;

							if (SMSManager.this.telegramManager != null && SMSManager.this.telegramManager.telegram != null)
								SMSManager.this.telegramManager.sendTelegramUpdate(SMSManager.manager);

						} catch (final Exception e) {
							DishManager.eventError("SMSManager", "onReceive has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
						} finally {
							SMSManager.this.scheduleNextOnline(nextWakeup);
						}
					}
				});

				t.setName("OnlineMessaging");
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else {
				if (intent.getAction().compareTo("com.peldetia.SMS_SENT") == 0) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.d("SMSManager", "SMS SENT");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Log.e("SMSManager", "SMS GENERIC_FAILURE");
						DishManager.eventError("SMSManager", "SMS GENERIC_FAILURE");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.e("SMSManager", "SMS RADIO_OFF");
						DishManager.eventError("SMSManager", "SMS RADIO_OFF");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Log.e("SMSManager", "SMS NULL_PDU");
						DishManager.eventError("SMSManager", "SMS NULL_PDU");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Log.e("SMSManager", "SMS NO_SERVICE");
						DishManager.eventError("SMSManager", "SMS NO_SERVIC");
						break;
					}
					return;
				}
				if (intent.getAction().compareTo("com.peldetia.SMS_DELIVERED") == 0) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.d("SMSManager", "SMS delivered");
						break;
					case Activity.RESULT_CANCELED:
						Log.e("SMSManager", "SMS not delivered");
						DishManager.eventError("SMSManager", "SMS not delivered");
						break;
					}
					return;
				}
				if (intent.getAction().compareTo("com.peldetia.PARSE_PUSH") == 0) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
						final String controler = jsonObject.getString("controller");
						final String key = jsonObject.getString("key");
						final String fbname = jsonObject.getString("fbName");
						final String userid = jsonObject.getString("fbId");

						if (PrefManager.isDebug())
							Log.d("SMSManager", "Rx Notification:" + jsonObject.toString());
						if (controler.compareTo(PrefManager.getDevice()) == 0) {
							final Sender sender = new Sender();
							sender.facebook = userid;
							sender.name = fbname;
							sender.enable = true;

							sender.message = key;
							new Thread(new Runnable() {
								@Override
								public void run() {
									SMSManager.this.parseMsg(context, sender);
								}
							}).start();
						}
					}catch(Exception e) {
						if (jsonObject != null)
							DishManager.eventError("SMSManager", "Error while parsing data from PUSH:" + jsonObject.toString());
						else
							DishManager.eventError("SMSManager", "Error while parsing data from PUSH: null");
					}
					return;
				}
			}

		}

		if (PrefManager.isClient())
			return;
		
		Thread t = new Thread(new Runnable() {
			public void run() {

				if (intent != null && intent.getAction() != null &&  
						intent.getAction().compareTo("android.provider.Telephony.SMS_RECEIVED") == 0) {
					if (PrefManager.isSMSVerifyEnable(context)) {
						SMSManager.this.receiver(context, intent);
					}
				}
			}
		});
		t.start();
	}

	private Sender checkSender(Context context, String number, String msg) {

		// check if no-trust sender
		boolean bAccept = false;
		String strAccept = PrefManager.getSMSAcceptNumber(context);

		if (TextUtils.isEmpty(strAccept) == false) {
			final String any[] = strAccept.split(",");
			for (int i=0; i< any.length; i++) {
				String tmp = any[i].trim();
				if (!TextUtils.isEmpty(tmp) && number.startsWith(tmp)) {
					bAccept = true;
					break;
				}
			}
		} else {
			bAccept = true;
		}

		final Sender sender = new Sender();
		sender.phone = number;

		if (bAccept) {
			sender.name = getContactName(context, number);

			if (TextUtils.isEmpty(sender.name) == false && sender.name.compareTo(number) == 0) {
				sender.name = null;
			}

			final String strBlocked = PrefManager.getSMSBlock(context);

			if (TextUtils.isEmpty(strBlocked) == false) {
				final String []any = strBlocked.split(",");
				final String tempName = (sender.name != null)?sender.name.toLowerCase() : null;

				for (int i=0; i< any.length; i++) {
					String temp = any[i].trim();
					if (!TextUtils.isEmpty(temp)) {

						temp = temp.toLowerCase();
						if (number.startsWith(temp) || (tempName != null && tempName.startsWith(temp))) {
							bAccept = false;
							break;
						}
					}
				}
			}
		} else {
			sender.name = null;
		}

		sender.enable = bAccept;
		sender.message = msg;
		return sender;
	}

}
