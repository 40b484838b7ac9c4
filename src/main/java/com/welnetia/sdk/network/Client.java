/*
 * Acts as the client side of a controller link: each request method builds a JSON command with an
 * "_action" key, sends it through the controller's transmit handler and turns the reply into a
 * value. Most of them fall back to -1, null or false when no controller is set, the reply is null,
 * or an exception occurs. The controller is the shared state; it is set through setController and
 * read fresh by each request. getControllerInfo performs the handshake that marks the controller
 * granted or rejected and triggers the throttled preference refresh. Incoming JSON the base worker
 * does not handle is passed on to the WorkerHelper, and outgoing order data is queued by
 * ClientWorkerQueue.
 */
package com.welnetia.sdk.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.io.File;
import java.net.SocketException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client extends AbstractWorker {

	/**
	 * Milliseconds that must pass after an applied preference fetch before
	 * updatePrefFromController contacts the controller again.
	 */
	private static long INTERVAL_UPDATE_PREF_FROM_CONTROLLER = 43200000; // 12 hours
	private static String TAG = "NetClient";
	
	WorkerHelper activity;	
	String controllerAddress;
	ClientInfo controllerInfo;
	/**
	 * Starts true so the first failure of getControllerInfo or updateInventoryTransaction is
	 * logged as an error; later failures in a row only go to the debug log until getControllerInfo
	 * succeeds again.
	 */
	boolean lastSuccess = true;
	/**
	 * Time of the last applied preference fetch; 0 means none yet and forces the next fetch.
	 */
	long lastUpdatePrefFromController = 0;
	DishManager manager;
	String device;
	String deviceName;
	
	/**
	 * Stores the collaborators and registers the controller address with the base worker, passing
	 * null and -1 for the other registration arguments.
	 */
	public Client(DishManager manager, WorkerHelper activity, int inPort,
			int outPort, String controllerAddress, String device, String deviceName) {
		super(inPort, outPort, 0);
		this.manager = manager;
		this.activity = activity;
		this.device = device;
		this.controllerAddress = controllerAddress;
		this.deviceName = deviceName;
		registerWorker(controllerAddress, null, null, -1, -1, -1, -1);
	}

	@Override
	public boolean isClient() {
		return true;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public ClientInfo getController() {
		return controllerInfo;
	}

	public void updateDish(Dish dish) {
	}

	@Override
	public File parseBinaryCmd(final String cmd, JSONObject obj) {
		return null;
	}

	@Override
	public boolean sendNotiLogout() {
		return false;
	}

	@Override
	public boolean sendNotiSendLog(String to) {
		return false;
	}

	@Override
	public boolean sendNotiUpdateApk(final String apkUrl) {
		return false;
	}

	@Override
	public boolean sendTableNotification(final String floorId,
			final int tableId, final String tickerName,
			final String notiTitle, final String notiContent) {
		// The send runs on its own thread, so the caller gets true at once whether or not the
		// controller is reachable or accepts the command; failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Read when the thread runs, not when the method is called, so a controller set or
				// cleared in between is the one used.
				ClientInfo controllerInfo = getController();
				if (controllerInfo != null) {
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("_action", "broadCastTableNoti");
						jobj.put("_device", getDeviceId());
						if (getDeviceName() != null)
							jobj.put("_device_name", getDeviceName());
						jobj.put("noti_id", tableId);
						jobj.put("noti_ticker", tickerName);
						jobj.put("noti_title", notiTitle);
						jobj.put("noti_msg", notiContent);
						controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());
					} catch (Exception e) {
						error(TAG, "sendTableNotification encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
					}
				}
			}
		}).start();
		return true;
	}

	/**
	 * Shared by every request method; while it is null they send nothing and return their failure
	 * value, except getUserInfoFromController, which throws.
	 */
	public void setController(ClientInfo controllerInfo) {
		this.controllerInfo = controllerInfo;
	}

	/**
	 * Forces the next updatePrefFromController call to fetch, bypassing the 12-hour throttle.
	 */
	public void resetLastUpdateFromController() {
		lastUpdatePrefFromController = 0;
	}
	
	/**
	 * Returns true only when the fetch is skipped as too recent; a fetch that runs returns false
	 * even when the preferences were applied.
	 */
	public boolean updatePrefFromController() {
		ClientInfo controllerInfo = getController();
		long now = System.currentTimeMillis();
		if (controllerInfo != null) {
			// Skips when a fetch was applied before, the clock has not gone back past it, and at
			// most the interval has passed: with last = 1,000,000 and now = 44,200,000 the gap is
			// exactly 43,200,000 and it skips, while one millisecond later it fetches. A clock set
			// back before the last fetch also fetches.
			if (lastUpdatePrefFromController != 0 && lastUpdatePrefFromController <= now && now - lastUpdatePrefFromController <= INTERVAL_UPDATE_PREF_FROM_CONTROLLER) {
				Log.d(TAG, "SKIP updatePrefFromController:" + lastUpdatePrefFromController);
				return true;
			}
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getPref");
				JSONObject rsp = controllerInfo.getTxHandler()
						.sendCmd(jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					// Read before setPref so that a deletion time changed by the controller can be
					// detected.
					long getlastDeletedTransaction = PrefManager.getlastDeletedTransaction(manager.getContext());
					if (PrefManager.setPref(manager.getContext(), rsp)) {
						// The throttle only restarts when setPref reports success, so a reply that
						// is not applied is fetched again on the next call.
						lastUpdatePrefFromController = now;
						if (PrefManager.getlastDeletedTransaction(manager.getContext()) != getlastDeletedTransaction) {
							// Prunes local orders up to the new deletion time only when the
							// controller moved it.
							manager.getOrderDataSource().deleteByTime(PrefManager.getlastDeletedTransaction(manager.getContext()), PrefManager.getReportPendingRemove(manager.getContext()));
						}
					}
				} else {
					// A null reply is treated as a lost link and the network is reset; exceptions
					// are only logged.
					error(TAG, "updatePrefFromController has failed");
					if (manager.getConnectionManager() != null)
						manager.getConnectionManager().resetNetwork();
				}
			} catch (Exception e) {
				error(TAG,
						"updatePrefFromController encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns the controller's next order number, or -1 when there is no controller, the reply is
	 * null or lacks a numeric "order" value; positive numbers are also stored locally.
	 */
	public synchronized long getOrderNoFromController() {
		long ret = -1;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getNextOrderNo");
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					ret = rsp.getLong("order");
					if (ret > 0)
						PrefManager.setOrderNo(manager, ret);
				} else
					warning(TAG, "getOrderNoFromController has failed");
			} catch (Exception e) {
				error(TAG,
						"getOrderNoFromController encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Returns true as soon as any non-null reply arrives, without checking its content; every
	 * other path returns false.
	 */
	public synchronized boolean sendOpenCashDrawer(String deviceID, String deviceName,  String user, int openType, long openTimeStamp) {
		
		boolean ret = false;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "openCashDrawer");
				jobj.put("user_info", user);
				jobj.put("_device", deviceID);
				jobj.put("_device_name", deviceName);
				jobj.put("openTtype", openType);
				jobj.put("openTimestamp", openTimeStamp);
				
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout());
				if (rsp != null)
					return true;
				warning(TAG, "sendOpenCashDrawer has failed");		
			} catch (Exception e) {
				error(TAG, "sendOpenCashDrawer encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
			}
		}
		
		return ret;

	}

	
	/**
	 * Throws ErrorException with code 0 when there is no controller or the reply is null, and code
	 * 1 wrapping any other failure; a reply without "user_info" returns null rather than throwing.
	 */
	public synchronized User getUserInfoFromController() throws ErrorException, JSONException {
		User ret = null;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerUserInfo");
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					if(rsp.has("user_info") && rsp.get("user_info") != null){
						// The value may arrive as a nested object or as JSON text; String.valueOf
						// followed by new JSONObject handles both.
						String user_info = String.valueOf(rsp.get("user_info")); 
						JSONObject json = new JSONObject(user_info); 
						ret = new User(json);
						if (user_info != null)
							Log.d("==setClientUserInfo", user_info);
					}
					return ret;
				} else
					throw new ErrorException(0, "Failed to get the current active user from Control Station");
			} catch (Exception e) {
				// The ErrorException thrown for a null reply inside the try lands here too, so it
				// is rethrown unchanged instead of being wrapped with code 1.
				if (e instanceof ErrorException)
					throw (ErrorException)e;
				else
					throw new ErrorException(1,
								"Failed to get the current active user from Control Station " + e.getClass().toString() + ":"
								+ e.getMessage());
			}
		}
		throw new ErrorException(0, "Failed to get the current active user from Control Station");
	
	}

	/**
	 * Sends the caller's details and returns the controller's "menu_url_info" string; a missing
	 * key raises JSONException, which is logged and gives null.
	 */
	public synchronized String getPrintQRCodeUrlFromController(String details) {
		String ret = null;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerPrintQrUrl");
				jobj.put("details", details);
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					ret = rsp.getString("menu_url_info");
					if(ret != null){
						return ret;
					}
				} else
					warning(TAG, "getUrlFromController has failed");
			} catch (Exception e) {
				error(TAG,
						"getUrlFromController encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
			}
		}
		return null;
	}
/**
 * Returns the controller's clock info text for the user, or null when it is absent, empty or the
 * request fails.
 */
public synchronized String getClockInfoFromController(String username) {
		
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {

			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerClockInfo");
				jobj.put("username", username);

				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());

				if (rsp != null) {
					// A JSON null is mapped to null here, because String.valueOf would turn it
					// into the non-empty text "null".
					String userInfo = rsp.isNull("clock_info") ? null : String.valueOf(rsp.get("clock_info"));
					if(!TextUtils.isEmpty(userInfo)){
						return userInfo;		
					}
					else
						return null;
				} else
					warning(TAG, "getClockInfoFromController has failed");
			} catch (Exception e) {
				error(TAG,"getClockInfoFromController encountered " + e.getClass().toString() + ":" + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Returns the "floor" value as text, or null when there is no controller, the reply is null or
	 * the key is missing.
	 */
	public synchronized String getFloorSettingFromController() {
		
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getFloorData");
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					String userInfo = String.valueOf(rsp.get("floor"));
					return userInfo;
				} else
					return null;
			} catch (Exception e) {
				error(TAG,"getFloorSettingFromController encountered " + e.getClass().toString() + ":"+ e.getMessage());
			}
			return null;
		}
		return null;
	}

	
	
	/**
	 * True only when the reply's "clock_in_info" string is non-empty; a null reply, a missing key
	 * or an exception all give false, so false does not tell a refused clock-in from a failed
	 * request.
	 */
	public synchronized boolean getClockInFromController(String username) {
		
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerClockIn");
				jobj.put("username", username);

				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());

				if (rsp != null) {
					String user_out_info = rsp.getString("clock_in_info");
					if(!TextUtils.isEmpty(user_out_info))
						return true;
					else
						return false;
				} 
			} catch (Exception e) {
				error(TAG,"getClockInInfoFromController encountered " + e.getClass().toString() + ":" + e.getMessage());
			}
		}
		return false;
	}
	/**
	 * Same rule as getClockInFromController, but reads "user_out_info".
	 */
	public synchronized boolean getClockOutFromController(String username) {
		
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerClockOut");
				jobj.put("username", username);

				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());

				if (rsp != null) {
					String user_out_info = rsp.getString("user_out_info");
					if(!TextUtils.isEmpty(user_out_info))
						return true;
					else
						return false;
				} 
			} catch (Exception e) {
				error(TAG,"getClockOutInfoFromController encountered " + e.getClass().toString() + ":" + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * True only when the reply holds "user_password" as true; getBoolean also accepts the strings
	 * "true" and "false" and throws for anything else, which is logged and returns false.
	 */
	public synchronized boolean getPasswordChangeStatusFromController(String username,String password) {
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getControllerPasswordStatus");
				jobj.put("username", username);
				jobj.put("password", password);
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());

				if (rsp != null) {
					Boolean isPasswordChange = rsp.getBoolean("user_password");
					if(isPasswordChange == true){
						return true;
					}
					return false;					
				} else
					warning(TAG, "PasswordChnageFromController has failed");
			} catch (Exception e) {
				error(TAG,"PasswordChangeFromController encountered " + e.getClass().toString() + ":"+ e.getMessage());
			}
		}
		return false;
	}


	/**
	 * Any non-null reply logs this device out; the reply's content is not examined.
	 */
	public synchronized void autologout() {
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getAutoLogoutUser");

				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());

				if (rsp != null) {
					manager.logout();
				} else
					warning(TAG, "AutoLogoutFromController has failed");
			} catch (Exception e) {
				error(TAG,"AutoLogoutFromController encountered " + e.getClass().toString() + ":" + e.getMessage());
			}
		}
	}
	
	/**
	 * Mirrors getOrderNoFromController for the "receipt" value, storing it locally only when
	 * positive.
	 */
	public synchronized long getReceiptNoFromController() {
		long ret = -1;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getNextReceiptNo");
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					ret = rsp.getLong("receipt");
					if (ret > 0)
						PrefManager.setReceiptNo(manager, ret);			
				} else
					warning(TAG, "getReceiptNoFromController has failed");
			} catch (Exception e) {
				error(TAG,
						"getReceiptNoFromController encountered "
								+ e.getClass().toString() + ":"
								+ e.getMessage());
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the controller's menu version code or -1; as in updatePrefFromController, a null
	 * reply also resets the network.
	 */
	public int getMenuVerFromController() {
		int ret = -1;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_action", "getMenuVer");
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout());
				if (rsp != null) {
					ret = rsp.getInt("ver_code");
					return ret;
				} else {
					error(TAG, "getMenuVerFromController has failed");
					if (manager.getConnectionManager() != null)
						manager.getConnectionManager().resetNetwork();
				}
			} catch (Exception e) {
				error(TAG,"getMenuVerFromController encountered " + e.getClass().toString() + ":" + e.getMessage());
			}
		}
		return ret;
	}
	
	/**
	 * Requests the menu archive into f. When pictures exist locally the request carries
	 * "_MenuPictures": their names, or an empty array when bOnlyMenu is set; with no local
	 * pictures the key is left out.
	 */
	public File getMenuZipFileV2(File f, boolean bOnlyMenu, OnProgressListener progressListener) {
		File ret = null;
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put("_action", "getMenuZipBinaryV2");
				List<String> pictures = Picture.listPictures(manager.getContext());
				if (pictures != null && !pictures.isEmpty()) {
					JSONArray array = new JSONArray();
					if (!bOnlyMenu) {
						for (String name: pictures) {
							array.put(name);
						}
					}
					jsonRequest.put("_MenuPictures", array);
				}
			} catch (Exception e) {
				return null;
			}
			int i = 0;
			// Breaking at i == 2 limits this to three attempts (i = 0, 1, 2), whether each fails
			// with a null result or an exception; after the third, the null result is returned.
			while (i <= 3) {
				try {
					ret = controllerInfo.getTxHandler().sendCmdRxBinary(jsonRequest, f, 0, progressListener);
					if (ret != null)
						return ret;
					if (i==2)
						break;
				} catch (Exception e) {
					error(TAG, "[" + i + "] getMenuZipFileV2 encountered " + e.getClass().toString() + ":" + e.getMessage());
					if (i==2)
						break;
				}
				i++;
			}
		}
		return ret;
	}	
	/**
	 * Sends listSend with twice the network timeout. When the reply has "listInventoryUsage",
	 * listSend is refilled in place with the records the controller returns and returned; any
	 * other outcome returns null.
	 */
	public List<InventoryTransaction> updateInventoryTransaction(InventoryTransactionHelper db, List<InventoryTransaction> listSend) {
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			try {
				JSONObject jobj = Utils.getListTransactionDetailAsObject(listSend);
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(
						jobj, PrefManager.getNetworkTimeout() * 2);
				if (rsp != null) {
					if (rsp.has("listInventoryUsage")) {
						JSONArray array = rsp.getJSONArray("listInventoryUsage");
						listSend.clear();
						for (int i=0; i < array.length(); i++) {
							InventoryTransaction data = new InventoryTransaction();
							data.fromJSON(array.getJSONObject(i));
							// Records flagged as deleted are removed locally and always reported
							// back; others are reported only when save succeeds.
							if (data.getDelete() > 0) {
								db.delete(data, false, false);
								listSend.add(data);
							} else if (db.save(data, true))
								listSend.add(data);
						}
						return listSend;
					}
				} 
			} catch (Exception e) {
				Log.d(TAG,"updateInventoryTransaction encountered " + e.getClass().toString() + ":" + e.getMessage(), e);
				if (lastSuccess)
					error(TAG,"updateInventoryTransaction encountered " + e.getClass().toString() + ":" + e.getMessage());
				lastSuccess = false;
			}
		}
		return null;
	}
	/**
	 * Performs the handshake: sends this device's address, id, app version and name under the
	 * getInfo action with a doubled timeout, then records on the controller whether it granted or
	 * rejected this device.
	 */
	public JSONObject getControllerInfo(boolean bResetUpdateTime) {
		if (bResetUpdateTime)
			resetLastUpdateFromController();
		ClientInfo controllerInfo = getController();
		if (controllerInfo != null) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("_ip", Utils.GetLocalIpAddress(true));
				jobj.put("_device", getDeviceId());
				jobj.put("_action", "getInfo");
				jobj.put("app_ver", PrefManager.getAppVerCode());
				if (!TextUtils.isEmpty(getDeviceName()))
					jobj.put("_device_name", getDeviceName());
				JSONObject rsp = controllerInfo.getTxHandler().sendCmd(jobj, PrefManager.getNetworkTimeout()*2);
				if (rsp != null) {
					// Any "error" key, whatever its value, counts as a rejection; the preference
					// refresh only happens on a grant.
					if (rsp.has("error")) {
						controllerInfo.setStatus(ClientInfo.STATUS.REJECT);
						controllerInfo.incCountError();
					} else {
						controllerInfo.setStatus(ClientInfo.STATUS.GRANT);
						if (rsp.has("_device")) {
							controllerInfo.setDeviceId(rsp.getString("_device"));
							if (rsp.has("_device_name"))
								controllerInfo.setDeviceName(rsp.getString("_device_name"));

						}
						updatePrefFromController();
						controllerInfo.incCountSuccess();
					}
					// Saved on both grant and rejection so the status and counters persist.
					controllerInfo.save();
					
					// Constructs a transmit handler for the controller on outPort with a fresh
					// client queue when none is attached.
					if (controllerInfo.getTxHandler() == null) {
						new WorkerTxHandler(
								controllerInfo, outPort,
								getWorkerQueue(-1, -1, -1, -1));

					}
					// Restoring the flag re-enables error-level logging for the next failure.
					lastSuccess = true;
					return rsp;
				}
				warning(TAG, "getControllerInfo has failed");
				lastSuccess = false;
				
				if (manager.getConnectionManager() != null)
					manager.getConnectionManager().resetNetwork();
			} catch (Exception e) {
				Log.d(TAG,"getControllerInfo encountered " + e.getClass().toString() + ":" + e.getMessage(), e);
				if (lastSuccess)
					error(TAG,"getControllerInfo encountered " + e.getClass().toString() + ":" + e.getMessage());
				lastSuccess = false;
			}
		}
		return null;
	}

	/**
	 * The four time arguments are ignored; each call builds a new ClientWorkerQueue that reads its
	 * position from PrefManager.
	 */
	@Override
	public WorkerQueueInterface getWorkerQueue(long menuUpdateTime, long orderUpdateTime, long orderDetailUpdateTime, long inventoryUsageTime) {
		return new ClientWorkerQueue(manager.getContext(), manager);
	}

	/**
	 * Commands that reach the client this way get an empty reply object.
	 */
	@Override
	public JSONObject parseCmd(String cmd, JSONObject obj) {
		JSONObject ret = new JSONObject();
		return ret;
	}

	@Override
	public boolean isShutdown() {
		if (super.isShutdown())
			return true;
		else
			return false;
	}

	@Override
	public String getDeviceId() {
		return device;
	}

	/**
	 * The base worker gets the first chance to handle the message; only what it declines is passed
	 * to the WorkerHelper, and false is returned when there is none.
	 */
	@Override
	public boolean parseJSON(String cmd, JSONObject obj) {
		if (!super.parseJSON(cmd, obj)) {
			if (activity != null)
				return activity.parseJSON(cmd, obj);
			else
				return false;
		}
		return true;
	}

	/**
	 * Builds this client's status snapshot under the "client" action: last sync times for orders,
	 * dishes, inventory and usage, battery level, menu and app versions, local address, and device
	 * id and name.
	 */
	@Override
	public JSONObject getInfo() throws JSONException, SocketException {
		Context context = manager.getContext();
		
		JSONObject jobj = new JSONObject();
		jobj.put("_action", "client");
		jobj.put("_lastSyncOrderUpdate", manager.getOrderDataSource().getLastSyncTime(false));
		jobj.put("_lastLocalOrderUpdate", PrefManager.getClientLastSyncTime(context));
		jobj.put("_lastSyncDishUpdate", manager.getDishLastSyncTime(false));
		jobj.put("_lastSyncInventoryUpdate", manager.getInventoryLastModifyTime(false));
		jobj.put("_lastSyncUsageUpdate", manager.getInventoryUsageLastModifyTime(false));
		jobj.put("battery_level", PrefManager.getBatteryLevel(context));
		jobj.put("ver_code", PrefManager.getMenuVer(context));
		jobj.put("app_ver", PrefManager.getAppVerCode());
		jobj.put("_ip", Utils.GetLocalIpAddress(true));
		jobj.put("_device", getDeviceId());
		if (getDeviceName() != null)
			jobj.put("_device_name", getDeviceName());
		return jobj;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}
}
