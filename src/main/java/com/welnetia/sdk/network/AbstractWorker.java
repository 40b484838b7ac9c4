/*
 * Runs a peer-to-peer JSON messaging layer over TCP sockets, shared by the controller and client
 * roles that subclasses define. The constructor starts a WorkerRx thread, which listens on inPort
 * and gives each accepted socket its own WorkerRxHandler thread. That handler checks a two-byte
 * tag, reads a body framed according to the tag, and passes it to parseJSON or to the subclass's
 * parseCmd and parseBinaryCmd. parseJSON calls registerWorker, which links a ClientInfo to a
 * WorkerTxHandler on outPort. Outgoing messages go through sendWorkers, which queues them on the
 * WorkerTxHandler of every client that is not rejected. The requestShutDown flag, set during
 * shutdown, sends later errors and warnings to logcat instead of DishManager events unless debug
 * is on.
 */
package com.welnetia.sdk.network;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.setting.PrefManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWorker {
	private static final String TAG = "NetWorker";
	int inPort = -1;
	int outPort = -1;
	int timeout = 10000;
	WorkerRx workerRx = null;
	/**
	 * Set to true by WorkerRx.destroy and read by error and warning to quieten output during
	 * shutdown.
	 */
	boolean requestShutDown = false;

	public boolean isRequestShutdown() {
		return requestShutDown;
	}

	public void log(String tag, String message) {
		Log.d(TAG, tag + ":" + message);
	}

	public void message(String tag, String message) {
		DishManager.eventInfo(tag, message);
	}

	/**
	 * During shutdown, with debug off, the error goes only to logcat so it does not raise a
	 * user-visible event.
	 */
	public void error(String tag, String message) {
		if (requestShutDown && !PrefManager.isDebug())
			Log.e(tag, message);
		else
			DishManager.eventError(tag, message);
	}

	public void warning(String tag, String message) {
		if (requestShutDown && !PrefManager.isDebug())
			Log.w(tag, message);
		else
			DishManager.eventWarning(tag, message);
	}

	/**
	 * Runs on its own thread from sendWorkers, so the caller never blocks on the client list or
	 * the queues.
	 */
	private class WorkerTx implements Runnable {
		JSONObject obj;

		public WorkerTx(JSONObject object) {
			this.obj = object;
		}

		/**
		 * Only adds the object to each handler's queue and does not write to a socket itself.
		 * Clients with status REJECT, or with no tx handler yet, are skipped and get nothing.
		 */
		private void send() {
			List<ClientInfo> clients = ClientInfo.list();
			for (ClientInfo client : clients) {
				if (client != null && client.getStatus() != ClientInfo.STATUS.REJECT) {
					WorkerTxHandler th = client.getTxHandler();
					if (th != null) {
						log(TAG, "Adding message to WorkerTxHandler(" + client.getDeviceId()
								+ ") queue");
						client.getTxHandler().addQueue(obj);
					}
				}
			}
		}

		@Override
		public void run() {
			send();
		}
	}

	/**
	 * Serves exactly one accepted connection: one framed message in, one reply out, then the
	 * socket is closed by run.
	 */
	public class WorkerRxHandler implements Runnable {
		Socket sock = null;

		@SuppressWarnings("null")
		private void read() throws IOException, JSONException {
			File temp = null;
			String deviceId = null;
			boolean ping = false;
			int tag = -1;
			InputStream inputStream = null;
			OutputStream outputStream = null;

			// Timeout and buffer sizes come from preferences, so a slow peer fails with a socket
			// timeout rather than holding this thread forever.
			System.setProperty("http.keepAlive", "false");
			sock.setSoTimeout(PrefManager.getNetworkTimeout());
			sock.setSendBufferSize(PrefManager.getNetworkBufferSize());
			sock.setReceiveBufferSize(PrefManager.getNetworkBufferSize());

			inputStream = sock.getInputStream();
			outputStream = sock.getOutputStream();

			// The socket address is only a fallback; an "_ip" field in the payload replaces it
			// below.
			String ip = sock.getInetAddress().getHostAddress();
			try {
				log(TAG, ip + " waiting for data.");
				tag = inputStream.read();
				// The frame starts with two bytes, and the second must be the bitwise complement
				// of the first. For tag 25 the second byte must be 230, because (byte)230 is -26,
				// ~(-26) is 25, and 25 matches. A stream that ends early gives -1, and the left
				// side then becomes 255, which a byte can never equal, so the check throws.
				int tag2 = inputStream.read();
				// the second byte carries the complement of the tag
				if ((tag & 0xFF) != (byte) (~(byte) tag2 & 0xFF))
					throw new IOException("Invalid tag:" + tag + "," + tag2);
				// Tags 17 and 34 are refused with reply byte 2, and for 34 a second byte -3
				// follows. No body is read.
				if (tag == 17) {
					error(TAG, "Failed to communicate, please update the application to v259 or above.");
					Utils.sendByte(outputStream, 2);
				} else if (tag == 34) {
					error(TAG, "Failed to communicate, please update the application to v259 or above.");
					Utils.sendByte(outputStream, 2);
					Utils.sendByte(outputStream, -3);
				} else {
					// This branch decompresses a length-prefixed body and hands it to parseJSON.
					// The reply byte is 1 when parseJSON accepts the message, 2 when it rejects
					// it, and 3 when the text is not valid JSON.
					if (tag == 25) {
						byte[] bytes = Utils.readLengthBody(sock, inputStream, outputStream);
						String msg;
						if (tag == 25)
							msg = Utils.decompress(bytes);
						else
							msg = new String(bytes, "UTF-8");
						try {
							JSONObject json = new JSONObject(msg);
							ip = json.optString("_ip", ip);
							deviceId = json.optString("_device");
							// A "ping" key only stops the lastAction record below; the message is
							// still parsed in full.
							ping = json.has("ping");

							if (parseJSON(ip, json))
								Utils.sendByte(outputStream, 1);
							else
								Utils.sendByte(outputStream, 2);
						} catch (JSONException je) {
							Utils.sendByte(outputStream, 3);
							warning(TAG, deviceId + "," + ip + " has encountered JSONException: "
									+ je.getMessage());
						}
					} else if (tag == 42) {
						// The command branches reply with a payload rather than a status byte. For
						// tag 42 the subclass's parseCmd result goes back compressed.
						byte[] bytes = Utils.readLengthBodyCmd(sock, inputStream, outputStream);
						String msg;
						if (tag == 42)
							msg = Utils.decompress(bytes);
						else
							msg = new String(bytes, "UTF-8");
						JSONObject json = new JSONObject(msg);
						deviceId = json.optString("_device");
						ip = json.optString("_ip", ip);

						JSONObject ret = parseCmd(ip, json);
						if (tag == 42)
							Utils.sendCompressCmdReply(sock, inputStream, outputStream, ret);
						else
							Utils.sendCmdReply(sock, inputStream, outputStream, ret);
					} else if (tag == 68) {
						// Tags 68 and 71 read a plain or a compressed JSON request, and
						// parseBinaryCmd produces a file that is streamed back. The finally block
						// deletes that file even when sending it fails.
						byte[] bytes = Utils.readLengthBodyCmd(sock, inputStream, outputStream);
						JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
						deviceId = json.optString("_device");
						ip = json.optString("_ip", ip);

						try {
							temp = parseBinaryCmd(ip, json);
							Utils.sendCmdBinaryReply(sock, inputStream, outputStream, temp);
						} finally {
							if (temp != null)
								temp.delete();
						}
					} else if (tag == 71) {
						String msg = Utils.readLengthCompressBodyCmd(sock, inputStream,
								outputStream);

						JSONObject json = new JSONObject(msg);
						deviceId = json.optString("_device");
						ip = json.optString("_ip", ip);

						try {
							temp = parseBinaryCmd(ip, json);
							Utils.sendCmdBinaryReply(sock, inputStream, outputStream, temp);
						} finally {
							if (temp != null)
								temp.delete();
						}
					} else {
						throw new IOException("Received INVALID TAG:" + tag);
					}
				}

				// The receive is recorded against a known device; pings are left out. The early
				// return skips the "not found" warning.
				if (!TextUtils.isEmpty(deviceId)) {
					ClientInfo client = ClientInfo.searchByDeviceId(deviceId);
					if (client != null) {
						if (!ping)
							client.lastAction(ClientInfo.TYPE.RX, true, "Received Tag: "
									+ Integer.toString(tag));
						return;
					}

					warning(TAG, deviceId + "," + ip + " not found");
				} else if (PrefManager.isDebug()) {
					message(TAG, "Receive msg with tag " + tag + " without deviceId");
				}
			} catch (EOFException e) {
				warning(TAG, "Rx " + ip + " has encountered EOFException: " + e.getMessage());
			} catch (Exception e) {
				// Any other failure is recorded as a failed RX action on the client when the
				// device id is known, and otherwise logged with the IP.
				if (!TextUtils.isEmpty(deviceId)) {
					ClientInfo client = ClientInfo.searchByDeviceId(deviceId);
					if (client != null) {
						client.lastAction(ClientInfo.TYPE.RX, false, "Encountered "
								+ e.getClass().toString() + ": " + e.getMessage());
					} else {
						warning(TAG, "Rx1 " + ip + " has encountered " + e.getClass().toString()
								+ ": " + e.getMessage());
					}
				} else {
					warning(TAG, "Rx2 " + ip + " has encountered " + e.getClass().toString() + ": "
							+ e.getMessage());
				}
			} finally {
				// Both streams are closed whatever happened, and run then closes the socket
				// itself.
				inputStream.close();
				outputStream.close();
			}
		}

		public WorkerRxHandler(Socket sock) {
			super();
			this.sock = sock;
		}

		@Override
		public void run() {
			// IOException and JSONException from setup or from the tag check end up here as
			// errors; the socket is closed either way.
			try {
				read();
			} catch (IOException e) {
				error(TAG, "Encountered " + e.getClass().toString() + " while receiving data: "
						+ e.getMessage());
			} catch (JSONException e) {
				error(TAG,
						"Encountered " + e.getClass().toString() + " while parsing data: "
								+ e.getMessage());
			} finally {
				try {
					if (sock != null)
						sock.close();
				} catch (Exception e) {
					error(TAG,
							"Encountered " + e.getClass().toString() + " while closing connection: "
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Owns the listening socket. stop ends the accept loop, and shutdown becomes true once run
	 * returns.
	 */
	public class WorkerRx implements Runnable {
		ServerSocket socket = null;
		boolean stop = false;
		boolean shutdown = false;

		/**
		 * Blocks for the life of the server. If the port cannot be bound, it returns at once, and
		 * run still marks the worker as shut down.
		 */
		private void createSocket() {
			try {
				socket = new ServerSocket(inPort);
			} catch (IOException e) {
				error(TAG, "Encountered " + e.getClass().toString()
						+ " while starting the server: " + e.getMessage());
				return;
			}

			message(TAG, "Server has started...");
			while (!stop) {
				try {
					socket.setReuseAddress(true);
					// Listen for and accept a connection from a client
					Socket sock = socket.accept();
					log(TAG, "WorkerRx has received a new connection:"
							+ sock.getRemoteSocketAddress().toString());
					// Each connection gets its own named thread, so a slow peer cannot hold up
					// accept for the others.
					Thread t = new Thread(new WorkerRxHandler(sock));
					t.setName("WorkerRxHandler(" + sock.getRemoteSocketAddress().toString() + ")");
					t.start();
				} catch (IOException e) {
					error(TAG, "Encountered " + e.getClass().toString() + " while connecting: "
							+ e.getMessage());
				}
			}
		}

		/**
		 * stop must be set before the socket is closed: closing it makes the blocked accept throw,
		 * and the loop then sees stop and exits.
		 */
		public void destroy() {
			try {
				stop = true;
				requestShutDown = true;
				message(TAG, "Request to shutdown...");
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				error(TAG, "Encountered " + e.getClass().toString() + " while shutdown: "
						+ e.getMessage());
			}
		}

		public boolean isShutdown() {
			return shutdown;
		}

		@Override
		public void run() {
			// shutdown becomes true only after createSocket returns, that is, when the bind fails
			// or the accept loop stops.
			message(TAG, "Starting...");
			createSocket();
			shutdown = true;
			message(TAG, "Shutdown");
		}
	}

	public abstract String getDeviceId();

	public abstract String getDeviceName();

	public abstract JSONObject getInfo() throws Exception;

	public abstract boolean sendTableNotification(String ticker, int id, String desc, String title,
			String msg);

	public abstract boolean sendNotiLogout();

	public abstract WorkerQueueInterface getWorkerQueue(long lastOrder, long lastDish,
			long lastInventoryUpdateTime, long lastUsageUpdateTime);

	public abstract boolean isClient();

	public abstract JSONObject parseCmd(String ip, JSONObject commands);

	public abstract File parseBinaryCmd(String ip, JSONObject commands);

	public abstract boolean sendNotiSendLog(String email);

	public abstract boolean sendNotiUpdateApk(String url);

	/**
	 * The listener thread starts inside the constructor, so incoming messages can arrive before
	 * the subclass constructor finishes.
	 */
	public AbstractWorker(int in, int out, int timeout) {
		inPort = in;
		outPort = out;
		this.timeout = timeout;
		workerRx = new WorkerRx();
		Thread th = new Thread(workerRx);
		th.setName(TAG);
		th.start();
	}

	/**
	 * Returns true only when an action is recognised and handled. Messages with no action, or with
	 * an unknown one, return false and make the sender receive reply byte 2.
	 */
	public boolean parseJSON(String ip, JSONObject json) {
		DishManager dm = DishManager.getInstance();
		if (TextUtils.isEmpty(ip))
			ip = json.optString("_ip", "");

		String action = json.optString("_action");
		String deviceId = json.optString("_device");
		String deviceName = json.optString("_device_name");

		try {
			// Every message can carry shared preferences. Negative or missing values are ignored,
			// and any failure here is swallowed so that action handling still runs.
			if (dm != null && dm.getContext() != null) {
				long lastLockReport = json.optLong("pref_last_lock_report", -1);
				if (lastLockReport >= 0) {
					if (lastLockReport != PrefManager.getReportLock(dm.getContext())) {
						PrefManager.setReportLock(dm.getContext(), lastLockReport);
					}
				}
				int ver = json.optInt("pref_menu_ver", -1);
				if (ver >= 0) {
					dm.setControllerMenuVer(ver);
				}
				long planExpiry = json.optLong("planExpiry", -1);
				if (planExpiry > 0) {
					MyPlan.setPlanExpiryCache(dm.getContext(), planExpiry);
				}
			}
		} catch (Exception e1) {
			// do nothing
		}

		if (!TextUtils.isEmpty(action)) {
			// "client" registers or refreshes the sender with its last sync times, then stores its
			// battery, menu and app versions. It fails when registerWorker rejects the sender.
			if (action.compareTo("client") == 0) {
				long lastSyncOrderUpdateTime = json.optLong(
						"_lastSyncOrderUpdate");
				long lastSyncDishUpdateTime = json.optLong(
						"_lastSyncDishUpdate");
				long lastSyncInventoryUpdate = json.optLong(
						"_lastSyncInventoryUpdate");
				long lastSyncUsageUpdate = json.optLong(
						"_lastSyncUsageUpdate");
				ClientInfo client = registerWorker(ip, deviceId, deviceName, lastSyncOrderUpdateTime, lastSyncDishUpdateTime, lastSyncInventoryUpdate, lastSyncUsageUpdate);
				if (client != null) {
					// Store device status
					client.setBatteryLevel(json.optInt("battery_level", -1));
					client.setMenuVer(json.optInt("ver_code", -1));
					client.setAppVer(json.optInt("app_ver", -1));
				} else {
					warning(TAG, "Client(" + ip + ") is not registered.");
					return false;
				}

				return true;
			} else if (action.compareTo("controller") == 0) {
				registerWorker(ip, deviceId, deviceName, -1, -1, -1, -1);
				if (!isClient()) {
					warning(TAG, "Itself is a controller and not suppose to receive controller msg from " + deviceId + ", " + ip);
					return false;
				}
				return true;
			} else if (action.compareTo("broadCastTableNoti") == 0 && isClient()) {
				String republish = json.optString("_device_org");
				// skip current device
				if (republish != null && republish.compareTo(getDeviceId()) == 0)
					return true;

				String ticker = json.optString("noti_ticker");
				String title = json.optString("noti_title");
				String message = json.optString("noti_msg");
				int id = json.optInt("noti_id", 0);
				if (DishManager.getInstance() != null) {
					// A negative id carries a TableStatus in noti_msg. It replaces the stored
					// status only when it is newer, for example update time 200 over a stored 150,
					// and never when it is older or equal.
					if (id < 0) {
						// id < 0 for table status notification
						TableStatus ts = null;
						try {
							ts = new TableStatus(new JSONObject(message));
							TableStatus lts = dm.getHashTableStatus(ts.getTableInfo().getTableNo());
							if (lts == null || lts.getUpdateTime() < ts.getUpdateTime()) {
								dm.setHashTableStatus(ts);
							}
						} catch (JSONException e) {
							error(TAG, "Receive invalid BROADCAST_TABLE_NOTIFICATION"
									+ ":" + message);
						}
					} else if (id == 0) {
						// simple notification
						dm.getNoti().showNotificationTable(ticker, title, message);
					} else { // id > 0 for self defined request
						dm.getNoti().showNotificationRemoteRequest(id, ticker, title, message);
					}
					return true;
				} else
					error(TAG, "DishManager is null and not ready for showNotificationTable");
			} else if (action.compareTo("broadCastEmailLog") == 0 && isClient()) {
				String email = json.optString("email");
				if (!TextUtils.isEmpty(email)) {
					message("LogManager", "Sending Log");
					Email.sendLog(false, email);
				}
				return true;
			} else if (action.compareTo("broadCastInstallApk") == 0 && isClient()) {
				String url = json.optString("apkUrl");
				// The result of the APK update decides the reply; a missing URL is still accepted.
				if (!TextUtils.isEmpty(url))
					return dm.getUI().updateApk(true, dm.getApplicationContext(), url);
				return true;
			} else if (action.compareTo("broadCastLogout") == 0 && isClient()) {
				dm.logout();
				if (dm.getNoti() != null)
					dm.getNoti().clearTableNotification();
				return true;
			}
		}

		return false;
	}

	public void parsePING(String device) {
		log(TAG, "Rx PING from worker:" + device);
	}

	/**
	 * Tx handlers are torn down for every known client, not only the connected ones.
	 */
	public void destroy() {
		message(TAG, "shutdown in progress...");
		requestShutDown = false;

		if (workerRx != null) {
			workerRx.destroy();
		}

		List<ClientInfo> clients = ClientInfo.list();
		for (ClientInfo c : clients) {
			if (c.getTxHandler() != null)
				c.getTxHandler().destory();
		}
	}

	public boolean isShutdown() {
		if (workerRx.isShutdown())
			return true;
		else
			return false;
	}

	/**
	 * Finds or creates the ClientInfo for a sender and makes sure it has a tx handler whose queue
	 * starts from the given sync times. A lookup uses the device id; when the id is empty it falls
	 * back to the IP, and the id becomes "unknown".
	 */
	public ClientInfo registerWorker(String ip, String deviceId, String deviceName,
			long lastSyncOrderUpdateTime, long lastSyncDishUpdateTime, 
			long lastSyncInventoryUpdateTime, long lastSyncUsageUpdateTime) {
		ClientInfo clientByDevice = null;
		ClientInfo clientByIP = null;
		if (!TextUtils.isEmpty(deviceId)) {
			clientByDevice = ClientInfo.searchByDeviceId(deviceId);
		} else {
			clientByIP = ClientInfo.searchByAddress(ip);
			deviceId = "unknown";
		}

		if (clientByDevice != null && clientByIP != null
				&& clientByIP.getDeviceId().compareTo(clientByDevice.getDeviceId()) != 0) {
			if (clientByIP.getTxHandler() != null)
				clientByIP.getTxHandler().destory();
			clientByIP.setAddress("");
			clientByIP = null;
		}

		// On a client, the first sender becomes the controller: an IP match is adopted or a new
		// entry is added. For example, device "A" with no controller yet gives ClientInfo.add("A",
		// ip) and setController. Later senders are accepted only when their id equals the stored
		// controller's id.
		if (isClient()) {
			Client c = (Client) this;
			ClientInfo ci = c.getController();
			if (ci == null) {
				if (clientByDevice == null && clientByIP != null) {
					clientByIP.setDeviceId(deviceId);
					clientByDevice = clientByIP;
				} else if (clientByDevice == null) {
					clientByDevice = ClientInfo.add(deviceId, ip);
				}
				ci = clientByDevice;
				c.setController(ci);
			} else {
				if (TextUtils.isEmpty(deviceId) || ci == null)
					return null;
				else {
					if (!TextUtils.isEmpty(ci.getDeviceId())
							&& deviceId.compareTo(ci.getDeviceId()) == 0)
						clientByDevice = ci;
					if (clientByDevice == null)
						return null;
				}
			}
		} else {
			// A controller answers only devices that are already known, so it never creates
			// entries here.
			if (clientByDevice == null)
				return null;
		}

		// A new tx handler starts with a queue built from the sender's sync times. An existing
		// handler has its queue reset to those times, and on a controller the client's address is
		// also updated to the sender's current IP.
		if (clientByDevice.getTxHandler() == null) {
			DishManager.eventInfo("ClientInfo", clientByDevice.getAddress() + ", LastRemoteOrderSyncTime"
					+ Long.toString(lastSyncOrderUpdateTime) + ", LastRemoteDishSyncTime"
					+ Long.toString(lastSyncDishUpdateTime));
			
			new WorkerTxHandler(clientByDevice, outPort, getWorkerQueue(lastSyncOrderUpdateTime,
					lastSyncDishUpdateTime, lastSyncInventoryUpdateTime, lastSyncUsageUpdateTime));
		} else {
			if (!PrefManager.isClient())
				clientByDevice.setAddress(ip);
			clientByDevice.getTxHandler().orderQueue.reset(lastSyncOrderUpdateTime,
					lastSyncDishUpdateTime, lastSyncInventoryUpdateTime, lastSyncUsageUpdateTime);
		}

		if (clientByDevice != null && deviceName != null) {
			clientByDevice.setDeviceName(deviceName);
		}
		return clientByDevice;
	}

	public int getNumWorkers() {
		return ClientInfo.list().size();
	}

	/**
	 * Counts entries whose isConnected is true, while getNumWorkers counts every entry, including
	 * rejected ones.
	 */
	public int getActiveWorkers() {
		int num = 0;

		List<ClientInfo> clients = ClientInfo.list();
		for (ClientInfo c : clients) {
			if (c.isConnected())
				num += 1;
		}

		return num;
	}

	public void sendWorkers(JSONObject obj) {
		new Thread(new WorkerTx(obj)).start();
	}

	/**
	 * Returns true once the info is queued, not when it is delivered. With ping set, receivers
	 * skip recording the action. If getInfo throws, network observers are notified with null and
	 * false is returned.
	 */
	public boolean sendInfo(boolean ping) {
		try {
			log(TAG, "Sending info to all attached workers(" + getNumWorkers() + ")");
			JSONObject info = getInfo();
			if (info != null && ping)
				info.put("ping", true);
			sendWorkers(info);
			return true;
		} catch (Exception e) {
			error(TAG, "Encountered " + e.getClass().getName() + " while sending ping:"
					+ e.getMessage());
			if (DishManager.getInstance() != null)
				DishManager.getInstance().notifyNetworkObserver(null);
		}
		return false;
	}
}
