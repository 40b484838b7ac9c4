/*
 * Acts as the controller end of a local device network: it answers JSON commands from client
 * devices, serves app data as zip files and broadcasts notifications through sendWorkers. parseCmd
 * and parseBinaryCmd dispatch on the _action field to DishManager, PrefManager and the user and
 * employee stores, while parseJSON falls back to the WorkerHelper when the base worker declines a
 * message. A connection request (GET_INFO) can block its thread on a UI permission dialog. isBusy
 * lets one dialog run at a time, and result carries the dialog's answer back to the waiting
 * thread.
 */
package com.welnetia.sdk.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.Constants.Action;
import com.welnetia.sdk.network.Constants.Name;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends AbstractWorker{

	private static String TAG = "NetController";
	/**
	 * Source of context, UI, notifications and stored data for every handler; it is dereferenced
	 * throughout without a null check.
	 */
	DishManager dishManager;
	/**
	 * Fallback for JSON the base worker does not consume. It may be null, and then such messages
	 * come back as unhandled.
	 */
	WorkerHelper activity;
	String deviceId;
	String deviceName;
	/**
	 * Holds the permission dialog's answer and is also the monitor the asking thread waits on.
	 * Every call of showDialogAskPermission shares it.
	 */
	AtomicBoolean result = new AtomicBoolean(false);
	/**
	 * True while a permission dialog is in progress. It keeps a second dialog from starting until
	 * the first one ends.
	 */
	AtomicBoolean isBusy = new AtomicBoolean(false);
	public Controller(DishManager dm, WorkerHelper activityInterface, int txTimeout, int rxTimeout, String deviceId, String deviceName){
		super(txTimeout, rxTimeout, 0);
		dishManager = dm;
		activity = activityInterface;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
	}
	
	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public boolean parseJSON(String tag, JSONObject data)
	{
		// The base class gets the first chance. The helper is asked only when the base declines,
		// and false is returned when there is no helper.
		if(!super.parseJSON(tag, data))
		{
			if (activity != null)
				return activity.parseJSON(tag, data);
		}
		else
			return true;
		return false;
	}


	@Override
	public boolean isShutdown() {
		if(super.isShutdown())
			return true;
		return false;
	}

	@Override
	public boolean isClient() {
		// Marks this worker as the controller side of the network.
		return false;
	}
	
	@Override
	public JSONObject getInfo() throws JSONException, SocketException{
		// Describes this controller to peers: its action, local IP, device id, menu version, last
		// report lock and cached plan expiry. The device name key is added only when a name is
		// set.
		JSONObject info = new JSONObject();
		info.put(Name.ACTION, Action.CONTROLLER);
		info.put(Name.IP, Utils.GetLocalIpAddress(true));
		info.put(Name.DEVICE, getDeviceId());
		info.put("pref_menu_ver", PrefManager.getMenuVer(dishManager.getContext()));
		// The report lock is sent as 0 when reporting is not locked.
		if (PrefManager.isReportLock(dishManager.getContext()))
			info.put("pref_last_lock_report", PrefManager.getReportLock(dishManager.getContext()));
		else info.put("pref_last_lock_report", 0);
		info.put("planExpiry", MyPlan.getPlanExpiryCache(dishManager));
		if (getDeviceName() != null)
			info.put(Name.DEVICE_NAME, getDeviceName());
		return info;
	}
	
	@Override
	public WorkerQueueInterface getWorkerQueue(long rxTimeout, long txTimeout, long maxRetry, long interval) {
		// Builds a new queue on each call, sharing this controller's DishManager.
		return new ControllerWorkerQueue(dishManager, rxTimeout, txTimeout, maxRetry, interval);
	}

	/**
	 * Posts the permission dialog to the UI thread with the shared result flag. The calling thread
	 * then waits on that flag's monitor until something notifies it, and the method returns the
	 * flag's value. On interrupt it logs the interruption and returns whatever value the flag
	 * holds at that point.
	 */
	private boolean showDialogAskPermission(final Activity activity, final ClientInfo deviceInfo){
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dishManager.getUI().askPermission(activity, deviceInfo, result);
			}
			
		});
		// Object.wait needs this monitor held, so whoever answers the dialog has to notify on the
		// same object.
		synchronized (result) {
			try {
				result.wait();
			} catch (InterruptedException e) {
				error(TAG, "AskPermission encountered InterruptedException:" + e.getMessage());
			}
		}
		return result.get();
	}
	
	@Override
	public File parseBinaryCmd(String address, JSONObject cmd) {
		try{
			String action = cmd.optString(Name.ACTION);
			if (TextUtils.isEmpty(action))
				return null;
			if (action.compareTo(Action.GET_MENU_ZIP_FILE) == 0){
				Context context = dishManager.getContext();
				String pathName = context.getCacheDir().getAbsolutePath();
				String backupName = "fz_backup_" +  System.currentTimeMillis() + ".zip";
				if (FileHelper.exportAppData(context, pathName, backupName, false)){//getCacheDir
					return new File(pathName, backupName);
				}
			}else if (action.compareTo(Action.GET_MENU_ZIP_FILE_V2) == 0){
				Context context = dishManager.getContext();
				// A HashSet drops duplicate picture names. A request without the key exports with
				// an empty set.
				HashSet<String> menuPics = new HashSet<String>();
				if (cmd.has(Name.MENU_PICTURES)){
					JSONArray pictures = cmd.getJSONArray(Name.MENU_PICTURES);
					for (int i = 0 ; i < pictures.length(); i++){
						menuPics.add(pictures.getString(i));
					}
				}
				String pathName = context.getCacheDir().getAbsolutePath();
				String backupName = "fz_backup_" +  System.currentTimeMillis() + ".zip";
				if (FileHelper.exportAppDataV2(context, pathName, backupName, false, menuPics)){//getCacheDir
					return new File(pathName, backupName);
				}
			}
		}catch(Exception e){
			error(TAG, "Encountered " + e.getClass().toString() + " while parseBinaryCmd:" + e.getMessage());
		}
		return null;
	}
	
	@Override
	public boolean sendTableNotification(String deviceOrigin, 
			int customID, String tickerText, String contentTitle, String contentText){
		try{
			JSONObject cmd = new JSONObject();
			cmd.put(Name.ACTION, Action.BROADCAST_TABLE_NOTIFICATION);
			cmd.put(Name.DEVICE, getDeviceId());
			if (deviceOrigin != null)
				cmd.put(Name.DEVICE_ORGIN, deviceOrigin);
			if (getDeviceName() != null)
				cmd.put(Name.DEVICE_NAME, getDeviceName());
			cmd.put(Name.NOTIFICATION_CUSTOMER_ID, customID);
			cmd.put(Name.NOTIFICATION_TICKER, tickerText);
			cmd.put(Name.NOTIFICATION_TITLE, contentTitle);
			cmd.put(Name.NOTIFICATION_MSG, contentText);
			sendWorkers(cmd);
			return true;
		}catch(Exception e){
			error(TAG, "Encountered " + e.getClass().toString() + " while sendTableNotification:" + e.getMessage());
		}
		return false;
	}
	
	@Override
	public boolean sendNotiSendLog(String email){
		try{
			JSONObject cmd = new JSONObject();
			cmd.put(Name.ACTION, Action.BROADCAST_EMAIL_LOG);
			cmd.put(Name.DEVICE, getDeviceId());
			if (getDeviceName() != null)
				cmd.put(Name.DEVICE_NAME, getDeviceName());
			cmd.put(Name.NOTIFICATION_EMAIL, email);
			sendWorkers(cmd);
			return true;
		}catch(Exception e){
			error(TAG, "Encountered " + e.getClass().toString() + " while sendNotiSendLog:" + e.getMessage());
		}
		return false;
	}
	
	@Override
	public boolean sendNotiUpdateApk(String apkUrl){
		try{
			JSONObject cmd = new JSONObject();
			cmd.put(Name.ACTION, Action.BROADCAST_INSTALL_APK);
			cmd.put(Name.DEVICE, getDeviceId());
			if (getDeviceName() != null)
				cmd.put(Name.DEVICE_NAME, getDeviceName());
			cmd.put(Name.NOTIFICATION_APK, apkUrl);
			sendWorkers(cmd);
			return true;
		}catch(Exception e){
			error(TAG, "Encountered " + e.getClass().toString() + " while sendNotiSendLog:" + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean sendNotiLogout(){
		try{
			JSONObject cmd = new JSONObject();
			cmd.put(Name.ACTION, Action.BROADCAST_LOGOUT);
			cmd.put(Name.DEVICE, getDeviceId());
			if (getDeviceName() != null)
				cmd.put(Name.DEVICE_NAME, getDeviceName());
			sendWorkers(cmd);
			return true;
		}catch(Exception e){
			error(TAG, "Encountered " + e.getClass().toString() + " while sendNotiSendLog:" + e.getMessage());
		}
		return false;
	}
	
	@Override
	public JSONObject parseCmd(String address, JSONObject cmd) {
		JSONObject reply = new JSONObject();
		try {
			String action = cmd.optString(Name.ACTION);
			if (TextUtils.isEmpty(action))
				return reply;
			if (action.compareTo(Action.BROADCAST_TABLE_NOTIFICATION) == 0){
				String tickerText = cmd.optString(Name.NOTIFICATION_TICKER);
				String contentTitle = cmd.optString(Name.NOTIFICATION_TITLE);
				String contentText = cmd.optString(Name.NOTIFICATION_MSG);
				String deviceFrom = cmd.optString(Name.DEVICE);
				int customerId = cmd.optInt(Name.NOTIFICATION_CUSTOMER_ID, 0);
				// The id picks the handling: below 0 it is a table status update, 0 shows a table
				// notification, and above 0 shows a remote request under that id.
				if (customerId < 0){
					// a negative id carries a table status in the message
					try {
						TableStatus ts = new TableStatus(new JSONObject(contentText));
						TableStatus currentTs = dishManager.getHashTableStatus(ts.getTableInfo().getTableNo());
                        // Keeps the newest status per table. With a stored update time of 1000, an
                        // incoming 900 is dropped and an incoming 1200 replaces it. A table with
                        // no stored status always takes the incoming one.
                        if ( currentTs == null || currentTs.getUpdateTime() < ts.getUpdateTime())
						    dishManager.setHashTableStatus(ts);
					}catch (JSONException e){
						error(TAG, "Receive invalid BROADCAST_TABLE_NOTIFICATION:" + contentText);
					}
				}else if (customerId == 0){
					dishManager.getNoti().showNotificationTable(tickerText, contentTitle, contentText);
				}else{
					dishManager.getNoti().showNotificationRemoteRequest(customerId, tickerText, contentTitle, contentText);
				}
				// Every notification received, whatever its id, is sent again through sendWorkers
				// with the sender recorded as the origin.
				sendTableNotification(deviceFrom,customerId, tickerText, contentTitle, contentText);
			}else if (action.compareTo(Action.OPEN_CASH_DRAWER) == 0) {
				String user = cmd.optString(Name.USER_INFO);
				String deviceid = cmd.optString(Name.DEVICE);
				String devicename = cmd.optString(Name.DEVICE_NAME);

				// Missing fields default to 0. Nothing is added to the reply beyond the common
				// tail.
				long openTimestamp = cmd.optLong(Name.OPEN_TIMESTAMP, 0L);
				int openType = cmd.optInt(Name.OPEN_TYPE, 0);

				dishManager.saveOpenCashDrawer(deviceid, devicename, user, openType, openTimestamp);
			}else if (action.compareTo(Action.GET_MENU_VER) == 0){
				reply.put(Name.ACTION, Action.REPLY_MENU_VER);
				reply.put(Name.VER_CODE, PrefManager.getMenuVer(dishManager.getContext()));
			}else if (action.compareTo(Action.GET_PREF) == 0){
				reply.put(Name.ACTION, Action.REPLY_PREF);
				PrefManager.getPref(dishManager.getContext(), reply, false);
			}else if (action.compareTo(Action.GET_NEXT_ORDER_NO) == 0){
				long orderNo = dishManager.getNextOrderNo();
				reply.put(Name.ACTION, Action.REPLY_ORDER_NO);
				reply.put(Action.ORDER_DETAILS, orderNo);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_USERINFO) == 0){
				User userinfo = dishManager.getControlDeviceUserInfo();
				reply.put(Name.ACTION, Action.REPLY_USERINFO);
				// No user_info key is sent when the controller has no user.
				if (userinfo != null)
					reply.putOpt(Name.USER_INFO, userinfo);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_FLOOR_DATA) == 0){
				reply.put(Name.FLOOR, PrefManager.getFloor(FacebookSdk.getApplicationContext()));
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_PRINTQRURL) == 0){
				// getString throws when details is missing, so the request ends in the outer catch
				// with an error reply. A null URL leaves menu_url_info out.
				String dateTime = cmd.getString(Name.DETAILS);
				String url = dishManager.getPrintQrUrl(dateTime);
				reply.put(Name.ACTION, Action.REPLY_PRINTQRURL);
				reply.putOpt(Name.MENU_URL_INFO, url);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_ClOCKINFO) == 0){
				String userId = cmd.getString(Name.USERNAME);
				Employee e=new Employee(FacebookSdk.getApplicationContext(), userId);
				String clockInfo = e.getLastActionInfo().toJSON();
				reply.put(Name.ACTION, Action.REPLY_CLOCKINFO);
				if (TextUtils.isEmpty(clockInfo)){
					reply.putOpt(Name.CLOCK_INFO, "");
				}else{
					reply.putOpt(Name.CLOCK_INFO, clockInfo);
				}
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_ClOCKIN) == 0){
				String userId = cmd.getString(Name.USERNAME);
		        User u = null;
		        // The user is clocked in only when the name is non-empty and found. Otherwise
		        // clock_in_info is an empty string; for a found user it holds getUserID(true).
		        if (!TextUtils.isEmpty(userId)) {
		            u = new Users(FacebookSdk.getApplicationContext()).findId(userId);

		            if (u != null) {
			           Employee e=new Employee(FacebookSdk.getApplicationContext(), userId);
			           e.clockIn(u);
			           dishManager.getControlDeviceClockIn(u);
		            }
		        }
				reply.put(Name.ACTION, Action.REPLY_CLOCKIN);
				if(u==null) {
					reply.putOpt(Name.CLOCK_IN_INFO,"");
				}
				else {
					 reply.putOpt(Name.CLOCK_IN_INFO,u.getUserID(true));
				}
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_ClOCKOUT) == 0){
				String userId = cmd.getString(Name.USERNAME);
		        User u = null;
		        // Mirrors the clock-in branch, clocking the user out instead.
		        if (!TextUtils.isEmpty(userId)) {
		            u = new Users(FacebookSdk.getApplicationContext()).findId(userId);
		            if (u != null) {
		               Employee e=new Employee(FacebookSdk.getApplicationContext(), userId);
			           e.clockOut(u);
			           dishManager.getControlDeviceClockOut(u);
		            }
		        }
				reply.put(Name.ACTION, Action.REPLY_CLOCKOUT);
				if(u==null) {
					reply.putOpt(Name.CLOCK_OUT_INFO,"");
				}
				else {
					 reply.putOpt(Name.CLOCK_OUT_INFO,u.getUserID(true));
				}
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_AUTO_LOGOUT_USER) == 0){
				dishManager.autoLogoutFromClientToController();
				reply.put(Name.ACTION, Action.REPLY_AUTO_LOGOUT_USER);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_PASSWORD_STATUS) == 0){
				String username = cmd.getString(Name.USERNAME);
				String password = cmd.getString(Name.PASSWORD);
				// The Boolean result of setting the password is returned as user_password.
				Boolean pass = dishManager.setPasswordThroughClient(username,password);
				reply.put(Name.ACTION, Action.REPLY_PASSWORD_STATUS);
				reply.put(Name.USER_PASSWORD,pass);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}

			else if (action.compareTo(Action.GET_NEXT_RECEIPT_NO) == 0){
				long receiptNo = dishManager.getNextReceiptNo();
				reply.put(Name.ACTION, Action.REPLY_RECEIPT_NO);
				reply.put("receipt", receiptNo);
				reply.put(Name.TIMESTAMP, System.currentTimeMillis());
			}else if (action.compareTo(Action.GET_INFO) == 0){
				boolean reject = false;
				boolean valid = true;
				// A missing device id throws here, before any client record changes, and the
				// request ends in the outer catch.
				String deviceId = cmd.getString(Name.DEVICE);
				String deviceName = cmd.optString(Name.DEVICE_NAME);
				int appVer = cmd.optInt(Name.APP_VER, -1);
				ClientInfo deviceInfo = ClientInfo.searchByDeviceId(deviceId);
				// Frees the requesting address. If a record with a different device id holds this
				// address, its sender is destroyed and its address cleared. A record that matches
				// both id and address is left alone.
				ClientInfo sameIpInfo = ClientInfo.searchByAddress(address);
				if (deviceInfo != null && sameIpInfo != null){
					if (sameIpInfo.getDeviceId().compareTo(deviceInfo.getDeviceId()) != 0){
						if (sameIpInfo.getTxHandler() != null)
							sameIpInfo.getTxHandler().destory();
						sameIpInfo.setAddress("");
					}
				}else if (sameIpInfo != null){
					if (sameIpInfo.getTxHandler() != null)
						sameIpInfo.getTxHandler().destory();
					sameIpInfo.setAddress("");
				}				
				// An unknown device is registered under the requesting address.
				if (deviceInfo == null)
					deviceInfo = ClientInfo.add(deviceId, address);
				if (deviceName != null)
					deviceInfo.setDeviceName(deviceName);
				deviceInfo.setAppVer(appVer);
				// status 1: granted, status 0: rejected
				if (deviceInfo.getStatus() != 1){
					Activity activity = dishManager.getCurrentActivity();
					if (activity != null){
						int maxClient = MyPlan.getPlanDevices(activity);
						// A device refused earlier is turned away again without a dialog (UI
						// string 42).
						if (deviceInfo.getStatus() == 0){
							reject = true;
							reply.put(Name.ERROR, dishManager.getUI().getString(42));
							error(TAG, "Rejected Client(" + address + ") connection request is rejected previously by Controller.");
						}else if (maxClient >= 0 && ClientInfo.getClientCount(1) >= maxClient - 1){
							reject = true;
							reply.put(Name.ERROR, dishManager.getUI().getString(41));
							error(TAG, "Rejected Client(" + address + ") connection request as number of devices have exceeded the limit. Please upgrade the plan.");
						}else{
							// A thread that finds isBusy already true waits on its monitor until
							// the current holder clears the flag and notifies.
							synchronized (isBusy) {
								while (isBusy.getAndSet(true))
									isBusy.wait();
							}
							try {
								// The status is checked again after the wait. If it became 0 in
								// the meantime, the dialog is skipped and the request counts as
								// refused.
								if (deviceInfo.getStatus() != 0){
									valid = showDialogAskPermission(activity, deviceInfo);
								}else{
									valid = false;
								}
							} finally {
								// The flag is cleared in finally, so an exception from the dialog
								// does not leave later requests waiting forever. notify wakes one
								// waiter, which then claims the flag.
								synchronized(isBusy){
									isBusy.set(false);
									isBusy.notify();
								}
							}
						}
					}else{
						// With no foreground activity no dialog can be shown, so a device not yet
						// granted is refused (UI string 40).
						reject = true;
						reply.put(Name.ERROR, dishManager.getUI().getString(40));
						message(TAG, "Rejected Client(" + address + ") connection: Controller is not active");
					}
				}
				// A device already granted skips the checks above and arrives here with valid
				// true. Its record is saved again without changing its join time.
				if (!reject){
					if (valid){
						reply.put(Name.DEVICE, getDeviceId());
						if (deviceInfo.getStatus() != 1){
							deviceInfo.setTimeJoin(System.currentTimeMillis());
							deviceInfo.setStatus(1);
							deviceInfo.save();
							message(TAG, "Granted Client(" + address + ") connection");
						}else
							deviceInfo.save();
					}else{
						// A refusal from the dialog is stored as status 0, so later requests from
						// this device are refused without a dialog.
						deviceInfo.setStatus(0);
						deviceInfo.save();
						reply.put(Name.ERROR, dishManager.getUI().getString(42));
						message(TAG, "Rejected Client(" + address + ") connection: This client has been rejected.");
					}
				}
				// The observer is notified and the menu version is added whatever the outcome, so
				// refused clients receive it too.
				dishManager.notifyNetworkObserver(null);
				reply.put(Name.VER_CODE, PrefManager.getMenuVer(dishManager.getContext()));
			}else if (action.compareTo(Action.LIST_INVENTORY_USAGE_DETAILS) == 0){
				// Saves each transaction sent and echoes back only the ones saved, with modify set
				// to 0; when none is saved the reply has no list. An entry that is not a JSON
				// object stops the loop, leaving earlier entries saved, and the reply then carries
				// an error instead of the list.
				try {
					List<InventoryTransaction> listUsage = new ArrayList<InventoryTransaction>();
					JSONArray list = cmd.getJSONArray(Action.LIST_INVENTORY_USAGE_DETAILS);
					for (int i = 0 ; i < list.length(); i++){
						InventoryTransaction tr = new InventoryTransaction();
						tr.fromJSON(list.getJSONObject(i));
						if (dishManager.getInventoryDataSource().getTransactionDataSource().save(tr, true)){
							listUsage.add(tr);
						}
					}
					if (!listUsage.isEmpty()){
						JSONArray remoteList = new JSONArray();
						for (InventoryTransaction tr : listUsage){
							tr.setModify(0L);
							remoteList.put(tr.toJSON());
						}
						reply.put(Action.LIST_INVENTORY_USAGE_DETAILS, remoteList);
					}
				}catch(JSONException e){
					message(TAG, "Failed to parse command save inventory transaction");
					reply.put(Name.ERROR, "Failed to parse command save inventory transaction");
				}
			}
			// Runs after every branch, so the reply's action ends up as REPLY_INFO with a new
			// timestamp, replacing any action and timestamp a branch set.
			reply.put(Name.ACTION, Action.REPLY_INFO);
			reply.put(Name.TIMESTAMP, System.currentTimeMillis());
		}catch(Exception e){
			try{
				// The cause is put in the reply so the client can see it. A failure to put it is
				// ignored, and the log line below still records the cause.
				reply.put(Name.ERROR, "Encountered " + e.getClass().toString() + " while parseCmd:" + e.getMessage());
			}catch(Exception e1){
			}
			error(TAG, "Encountered " + e.getClass().toString() + " while parseCmd:" + e.getMessage());
		}
		return reply;
	}
}
