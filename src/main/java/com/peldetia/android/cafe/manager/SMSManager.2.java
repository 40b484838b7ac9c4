package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.ExpiredLinkHashMap;
import com.peldetia.android.cafe.manager.data.JSONMap;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Pineapple.Pref;
import com.welnetia.sdk.CRM.Pineapple.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportCloud;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * Receives order messages. The two processWelneTia overloads share the onlineBusy guard, so at
 * most one of them processes orders at any moment.
 */
public class SMSManager extends BroadcastReceiver {
	static LinkedHashMap<String, Long> spam = new ExpiredLinkHashMap(5000L);
	public static long lastSuccessfullyCheck = 0;

	/**
	 * Returns 0 when neither the date nor the time can be used. With a date but no time, the
	 * result is midnight of that day. With a time but no date, the result is that time on the day
	 * of the timestamp.
	 */
	static long getTimestamp(long timestamp, String date, String time) {
		Calendar mydate = Calendar.getInstance();
		mydate.setTimeInMillis(timestamp);
		mydate.set(Calendar.SECOND, 0);
		Calendar tmpdate = null;

		if (!TextUtils.isEmpty(date)) {
			String day = date.trim().toLowerCase();
			// Any text from "(" onward is dropped, so "16 jan 2013 (wed)" parses as "16 jan 2013".
			if (day.contains("(")) {
				int pos = day.indexOf("(");
				day = day.substring(0, pos).trim();
			}
			// "now" and "today" keep the given day
			if (!day.contains("now") && !day.contains("today")) {
				if (day.contains("tomorrow")) {
					mydate.add(Calendar.DATE, 1);
				} else if (day.matches(".*[a-zA-Z]+.*")) {
					try {
						// Format type 01 16 jan 2013
						day = day.trim();
						mydate = setDay(mydate,
								new SimpleDateFormat("dd MMM yyyy").parse(day));
					} catch (Exception e) {
						try {
							// Format type 01 16 january 2013
							mydate = setDay(mydate,
									new SimpleDateFormat("dd MMMM yyyy")
											.parse(day));
						} catch (Exception e1) {
							DishManager.eventWarning("SMSManager", "Encountered "
									+ e1.getClass().getSimpleName()
									+ "when decode date (" + date + "): "
									+ e1.getMessage());
							// A null date here makes the time branch below throw, and that
							// exception is caught there. The method then returns 0 unless the time
							// is "now", in which case tmpdate is set to null.
							mydate = null;
						}
					}
				} else {
					try {
						// Format type 1 2013-02-01
						day = day.replaceAll("/", "-").trim();
						mydate = setDay(mydate,
								new SimpleDateFormat("yyyy-MM-dd").parse(day));
					} catch (Exception e) {
						try {
							mydate = setDay(mydate,
									new SimpleDateFormat("yyyy-M-dd").parse(day));
						} catch (Exception e1) {
							DishManager.eventWarning("SMSManager", "Encountered "
									+ e1.getClass().getSimpleName()
									+ "when decode date (" + date + "): "
									+ e1.getMessage());
							mydate = null;
						}
					}
				}
			}
		}
		if (!TextUtils.isEmpty(time)) {
			if (!time.toLowerCase().contains("now")) {
				try {
					String t = time.trim().toLowerCase();
					// Only the start of a range is used, so "7:30pm-9pm" gives 19:30.
					if (t.contains("-")) {
						int pos = t.indexOf("-");
						t = t.substring(0, pos).trim();
					}
					boolean ispm = t.contains("pm");
					t = t.replaceAll("pm", "");
					t = t.replaceAll("am", "");
					t = t.replaceAll(":", ".");
					String temp[] = t.split("\\.");
					int hour = temp.length >= 1 ? Integer.parseInt(temp[0]) : 0;
					int min = temp.length >= 2 ? Integer.parseInt(temp[1]) : 0;
					// The pm flag adds 12 only below hour 12, so "12pm" stays at 12:00 and
					// "1.15pm" becomes 13:15.
					mydate.set(Calendar.HOUR_OF_DAY, ispm && hour < 12 ? hour + 12 : hour);
					mydate.set(Calendar.MINUTE, min);
					tmpdate = mydate;
				} catch (Exception e) {
					DishManager.eventWarning("SMSManager", "Encountered "
							+ e.getClass().getSimpleName()
							+ "when decode time (" + time + "): "
							+ e.getMessage());
				}
			} else
				tmpdate = mydate;
		} else if (mydate != null) {
			mydate.set(Calendar.HOUR_OF_DAY, 0);
			mydate.set(Calendar.MINUTE, 0);
			tmpdate = mydate;
		}
		
		if (tmpdate == null)
			return 0;
		return tmpdate.getTimeInMillis();
	}

	/**
	 * Returns null when the key is missing or its integer value is 0. When decPlace is not -1, the
	 * stored integer is scaled down by decPlace decimal places, so 1250 with decPlace 2 gives
	 * 12.5. A decPlace of -1 reads the value as a double as-is.
	 */
	Double getAmount(DishManager mm, JSONObject jObj, String key, int decPlace) {
		if (jObj.has(key)) {
			if (decPlace == -1)
				return jObj.optDouble(key, 0);
			else {
				int val;
				val = jObj.optInt(key, 0);
				if (val == 0)
					return null;

				if (val != 0) {
					Double amount = new Double(val);
					for (int i = 0; i < decPlace; ++i)
						amount /= 10;
					return amount;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Same scaling for a string. Parse exceptions propagate to the caller.
	 */
	Double getAmount(String val, int decPlace) {
		if (decPlace == -1)
			return Double.parseDouble(val);

		int value = Integer.parseInt(val);
		Double amount = new Double(value);
		for (int i = 0; i < decPlace; ++i)
			amount /= 10;
		return amount;
	}

	static public String generateReceiptLink(Context context, DishManager mm,
			Order order) {
		// The text receipt is wrapped in a standalone HTML page and uploaded. Returns null when
		// there is no receipt text.
		String bodyorg = (String) getReceipt(context, mm, order, 1, 48, false);
		if (!TextUtils.isEmpty(bodyorg)) {
			String title = PrefManager.getReceiptHeader(context);
			if (!TextUtils.isEmpty(title)) {
				// Only the first non-blank line of the receipt header is used as the page title.
				for (String line : title.split("\n")) {
					title = line.trim();
					if (!TextUtils.isEmpty(title))
						break;
				}
			}
			String body = bodyorg;
			// The body is extracted only when "<body>" appears after position 0. Otherwise the
			// whole text is embedded as-is.
			if (bodyorg.indexOf("<body>") > 0 && bodyorg.indexOf("</body>") > 0)
				body = body.substring(bodyorg.indexOf("<body>") + 6,
						bodyorg.indexOf("</body>"));
			// The file name is the device id followed by the current time in milliseconds
			// multiplied by 1000.
			String filename = PrefManager.getDevice()
					+ System.currentTimeMillis() * 1000L;
			bodyorg = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
					+ "<link rel=\"shortcut icon\" href=\"https://www.welnetia.com/public/img/favicon.png\"/>"
					+ "<title>"
					+ title
					+ "</title>"
					+ "<meta name=\"og:title\" content=\""
					+ title
					+ "\"/>"
					+ "<meta name=\"og:type\" content=\"Restaurant Supply\"/>"
					+ "<meta name=\"og:site_name\" content=\""
					+ title
					+ "\"/>"
					+ "<meta charset=\"utf-8\">"
					+ "</head><body>"
					+ body.replace("\n", "<br>")
					+ "</body></html>";
			return Email.uploadFile(true, filename + ".html", "html", bodyorg);

		} else {
			return null;
		}
	}

	static public String generateReceiptBitmapLink(Context context,
			DishManager mm, Order order) {
		Bitmap bodyorg = (Bitmap) getReceipt(context, mm, order, 2, 576, false);
		if (bodyorg != null) {
			String filename = PrefManager.getDevice()
					+ System.currentTimeMillis() * 1000L;
			return Email.uploadFile(true, filename, bodyorg);
		} else {
			return null;
		}
	}

	static AtomicBoolean onlineBusy = null;

	/**
	 * Processes a single pushed order. Returns 1 on success, 0 when another run holds the busy
	 * flag, and -1 on an error or when onlineBusy is not initialized.
	 */
	public int processWelneTia(Context context, String key,
			JSONObject jsonuserdata, boolean syncDevice, String threadName) {

		// onlineBusy starts as null and must be set to an AtomicBoolean elsewhere before any
		// processing. Until then the call fails with -1.
		if (onlineBusy == null) {
			DishManager.eventError("SMSManager", "Online not initialized");
			return -1;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		// getAndSet claims the busy flag atomically, so a second caller returns 0 without touching
		// any orders. The finally block releases the flag on both the success and the error paths.
		if (!onlineBusy.getAndSet(true)) {
			long currentCheck = 0;
			try {
				int membership = MyPlan.getPlanMembership(context);
				Setup setup = null;
				if (membership == 10
						|| membership == 11
						|| membership == 100)
					setup = (new Pref(context)).getSetup();
				int verification = PrefManager.getOnlineVerification(context);
				long membertagexpired = 0;
				if (verification == 2)
					membertagexpired = PrefManager.getOnlineTagExpiredTime(context);

				boolean rejectAutoIfNotInTable = PrefManager
						.getOnlineRejectOrderNotInTablelist(context);
				int onlineBookMark = PrefManager.getOnlineBookmark(context);
				int autodecline = PrefManager
						.getOnlineAutoAccept2(context);
				
				currentCheck = System.currentTimeMillis();
				long expiredTime = PrefManager.getOnlineExpiredTime(context);
				DishManager mm = DishManager.getInstance();
				if (PrefManager.getOnlineWelneTiaLastTransaction(context) == 0)
					PrefManager.getOpeningTimeOfTheDay(context, true);
				if (mm.getCloudManager().getReportManager() != null) {
					String title = PrefManager.getReceiptHeader(context);
					if (!TextUtils.isEmpty(title)) {
						for (String line : title.split("\n")) {
							title = line.trim();
							if (!TextUtils.isEmpty(title))
								break;
						}
					}
					if (TextUtils.isEmpty(title))
						title = "ZapsOrder";
					if (jsonuserdata.has("key"))
						DishManager.eventInfo("SMSManager", "Start:"
								+ jsonuserdata.get("key"));

					Online online = new Online();
					online.processOrder(//
							mm, //
							context, //
							setup, //
							title, //
							sdf, //
							verification, //
							membertagexpired, //
							new ParseJsonObject(jsonuserdata, key), //
							currentCheck, //
							expiredTime, //
							false, //
							rejectAutoIfNotInTable, //
							onlineBookMark, //
							false, //
							autodecline //
					);
				} else
					throw new ErrorException(-700,
							"The cloud manager is not ready!");

				lastSuccessfullyCheck = System.currentTimeMillis();
				PrefManager
						.setOnlineWelneTiaLastSuccess(context, currentCheck);

			} catch (Exception e) {
				DishManager.eventError("SMSManager",
						"processWelneTia has encountered "
								+ e.getClass().toString() + ":" + e.getMessage());
				AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null,
						context,
						null,
						false,
						"####################\n\n"
								+ "WelneTia Online Error\n==============\n\n"
								+ "Date/Time: "
								+ sdf.format(new Date(System.currentTimeMillis()))
								+ "\n\n"
								+ "Error:\n"
								+ e.getClass().toString()
								+ "\n\n"
								+ "Details:\n"
								+ e.getMessage()
								+ "\n\n\n"
								+ e.getStackTrace()[0].toString()
								+ "\n"
								+ e.getStackTrace()[1].toString()
								+ "####################",
						PrefManager.getReceiptPrinter(context));
				if (printer.hasNetworkPrinterAttached())
					printer.printNow();
				return -1;
			} finally {
				onlineBusy.set(false);
			}
			return 1;
		} else {
			Log.e("SMSManager", "processWelneTia is busy - called by " + threadName);
			return 0;
		}

	}

	/**
	 * Polls the report manager for orders pending since the last transaction time. Returns true on
	 * success or when the list is null, and false when busy, uninitialized or failing. A thread
	 * name containing "reset" clears the last transaction time first, so the poll restarts from
	 * the opening time of the day.
	 */
	public boolean processWelneTia(Context context, String threadName) {
		if (onlineBusy == null) {
			DishManager.eventError("SMSManager", "Online not initialized");
			return false;
		}
		int membership = MyPlan.getPlanMembership(context);
		Setup setup = null;
		if (membership == 10
				|| membership == 11
				|| membership == 100)
			setup = (new Pref(context)).getSetup();

		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		int verification = PrefManager.getOnlineVerification(context);
		long membertagexpired = 0;
		if (verification == 2)
			membertagexpired = PrefManager.getOnlineTagExpiredTime(context);
		boolean rejectAutoIfNotInTable = PrefManager
				.getOnlineRejectOrderNotInTablelist(context);
		int onlineBookMark = PrefManager.getOnlineBookmark(context);
		int autodecline = PrefManager
				.getOnlineAutoAccept2(context);
		if (!onlineBusy.getAndSet(true)) {
			long currentCheck = 0;
			try {
				if (threadName.toLowerCase().contains("reset"))
					PrefManager.setOnlineWelneTiaLastTransaction(context, 0);

				currentCheck = System.currentTimeMillis();
				PrefManager.getOnlineWelneTiaLastSuccess(context);
				long expiredTime = PrefManager.getOnlineExpiredTime(context);
				DishManager mm = DishManager.getInstance();
				long lastTransactionTime = PrefManager
						.getOnlineWelneTiaLastTransaction(context);
				if (lastTransactionTime == 0)
					lastTransactionTime = PrefManager.getOpeningTimeOfTheDay(context, true);
				ReportCloud report = mm.getCloudManager()
						.getReportManager();
				if (report != null) {
					List<ParseObject> list = report
							.getListOrderPending(lastTransactionTime);
					// A null list is not an error. In that case the last-success time is left
					// unchanged.
					if (list != null) {
						String title = PrefManager.getReceiptHeader(context);
						if (!TextUtils.isEmpty(title)) {
							for (String line : title.split("\n")) {
								title = line.trim();
								if (!TextUtils.isEmpty(title))
									break;
							}
						}
						if (TextUtils.isEmpty(title))
							title = "ZapsOrder";
						for (ParseObject jobj : list) {
							if (jobj.has("key")) {
								DishManager
										.eventInfo("SMSManager", "lastTransactionTime: "
												+ lastTransactionTime);
								DishManager.eventInfo("SMSManager", "Start:"
										+ jobj.get("key"));
							}

							Online online = new Online();
							online.processOrder(//
									mm, //
									context, //
									setup, //
									title, //
									sdf, //
									verification, //
									membertagexpired, //
									new ParseJsonObject(report, jobj), //
									currentCheck, //
									expiredTime, //
									true, //
									rejectAutoIfNotInTable, //
									onlineBookMark, //
									false, //
									autodecline //
							);
						}

						// The last-success time is stored as currentCheck, the moment the run
						// began, not the moment it ended.
						lastSuccessfullyCheck = System.currentTimeMillis();
						PrefManager
								.setOnlineWelneTiaLastSuccess(context, currentCheck);
					}
				} else
					throw new ErrorException(-700,
							"The cloud manager is not ready!");

			} catch (Exception e) {
				DishManager.eventError("SMSManager",
						"processWelneTia has encountered "
								+ e.getClass().toString() + ":" + e.getMessage());
				AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null,
						context,
						null,
						false,
						"####################\n\n"
								+ "WelneTia Online Error\n==============\n\n"
								+ "Date/Time: "
								+ sdf.format(new Date(System.currentTimeMillis()))
								+ "\n\n"
								+ "Error:\n"
								+ e.getClass().toString()
								+ "\n\n"
								+ "Details:\n"
								+ e.getMessage()
								+ "\n\n\n"
								+ e.getStackTrace()[0].toString()
								+ "\n"
								+ e.getStackTrace()[1].toString()
								+ "####################",
						PrefManager.getReceiptPrinter(context));
				if (printer.hasNetworkPrinterAttached())
					printer.printNow();
				return false;
			} finally {
				onlineBusy.set(false);
			}
			return true;
		} else {
			Log.e("SMSManager", "processWelneTia is busy");
			return false;
		}
	}

	List<String> stringAslist(String[] from) {
		// Create a List from String Array elements
		
		List<String> to = new ArrayList<String>();
		for(String aItem : from)
			to.add(aItem);
		return to;
	}
	
	/*
	 * Merges consecutive "key qty [tag]" entries with the same key and tag
	 * by summing their quantities.
	 */
	List<String> preOrderCheck(String into, boolean noCombine) {
		List<String> items = null;

		if (into == null)
			return null;

		items = stringAslist(into.split(","));

		// A single item, or noCombine set, returns the split list unchanged. A null input returns
		// null.
		if (items != null && items.size() == 1 || noCombine)
			return items;

		List<String> aNewItems = null;
		try {
			int i = 0, amount1, amount2;
			String key1, key2, tag1, tag2;
			aNewItems = new ArrayList<String>();

			for (i = 0; i < items.size(); ) {

				// Each item has the form "key [qty [tag]]". A missing qty counts as 1, and the tag
				// is everything after the second space.
				String[] fItem = items.get(i).trim().split(" ", 3);

				key1 = fItem[0].trim();
				amount1 = 1;
				tag1 = "";

				if (fItem.length > 1) {
					amount1 = Integer.parseInt(fItem[1]);
					tag1 = fItem.length > 2 ? fItem[2].trim() : "";
				}

				// Only adjacent runs are merged. For example, "a 1,a 2,b 1,a 1" gives "a 3", "b
				// 1", "a 1".
				for (i += 1; i < items.size(); ) {
					String[] sItem = items.get(i).trim().split(" ", 3);

					key2 = sItem[0].trim();
					amount2 = 1;
					tag2 = "";

					if (sItem.length > 1) {
						amount2 = Integer.parseInt(sItem[1]);
						tag2 = sItem.length > 2 ? sItem[2].trim() : "";
					}

					if (key1.compareTo(key2) == 0 && tag1.compareTo(tag2) == 0) {
						amount1 += amount2;
						i += 1;
					} else {
						break;
					}
				}


				if (TextUtils.isEmpty(tag1))
					aNewItems.add(String.format("%s %d", key1, amount1));
				else
					aNewItems.add(String.format("%s %d %s", key1, amount1, tag1));
			}

			return aNewItems;
		} catch (Exception e) {
			DishManager.eventError("SMSManager",
					"preOrderCheck has encountered "
							+ e.getClass().toString() + ": " + e.getMessage());
		}

		return items;
	}

	/**
	 * Returns true when the message should be dropped. An accepted message records its arrival
	 * time under sender.toString().
	 */
	private boolean checkSpam(Sender sender) {
		Long last = new Long(System.currentTimeMillis());
		if (spam.containsKey(sender.toString())) {

			// A sender counts as spam when its previous message came less than 5000 ms ago. For
			// example, a message at t=12000 after one at t=9000 is rejected. A rejected message
			// does not refresh the stored time, so the window runs from the last accepted message.
			if (spam.get(sender.toString()) + 5 * 1000 > last) {

				return true;
			}
		}
		spam.put(sender.toString(), last);
		return false;
	}

	/**
	 * A "user" field identifies the sender by ip, otherwise name and email are used. Parsing runs
	 * on a new thread, so true only means the message was handed off.
	 */
	public boolean firebaseMessaging(JSONMap jmap) {
		try {
			final Sender sender = new Sender();
			if (jmap.containsKey("user"))
				sender.ip = jmap.get("user");
			else {
				sender.name = jmap.get("name");
				sender.facebook = jmap.get("email");
			}

			if (jmap.containsKey("authKey"))
				sender.setAPIKey(jmap.get("authKey"));

			sender.enable = true;
			sender.message = jmap.get("key");
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					parseMsg(DishManager.getInstance().getContext(), sender);
				}

			});
			t.start();
			return true;
		} catch (Exception e) {
			DishManager.eventError("SMSManager",
					"firebaseMessaging has encountered "
							+ e.getClass().toString() + ": " + e.getMessage());
		}
		return false;
	}
}
