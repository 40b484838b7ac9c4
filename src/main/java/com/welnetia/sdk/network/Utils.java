package com.welnetia.sdk.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.network.Constants.Action;
import com.welnetia.sdk.network.Constants.Tag;
import com.welnetia.sdk.setting.PrefManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network helpers: the socket framing shared by AbstractWorker (receiver) and WorkerTxHandler
 * (sender), the batch messages the worker queues send, and device/network information.
 *
 * A frame is a tag byte, its bitwise complement, a 4-byte big-endian body length and the body.
 * Compressed bodies are GZIP of the UTF-8 text. A one-way JSON message (tag JSON or
 * COMPRESS_JSON) is answered with a single byte: ACK, NACK or ERR. A command is answered with a
 * reply frame (JSON_CMD_REPLY or COMPRESS_JSON_CMD_REPLY); a binary command is answered with a
 * JSON_CMD_REPLY frame whose body is the file, or with a bare NACK tag when there is no file.
 */
public class Utils {
	static final String TAG = "NetUtils";

	/**
	 * Upper bound for a frame body read into memory; a larger length is taken as a corrupt header.
	 */
	static final int MAX_BODY_LENGTH = 256 * 1024 * 1024;
	static final int BUFFER_SIZE = 8192;

	/* ---------------------------------------------------------------- framing */

	public static void sendByte(OutputStream os, int value) throws IOException {
		os.write(value);
		os.flush();
	}

	private static void writeTag(OutputStream os, int tag) throws IOException {
		os.write(tag & 0xFF);
		os.write(~tag & 0xFF);
	}

	private static void writeFrame(OutputStream os, int tag, byte[] body) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		writeTag(dos, tag);
		dos.writeInt(body.length);
		dos.write(body);
		dos.flush();
	}

	/**
	 * Reads the 4-byte length header. A negative length, or one above max, is answered with ERR on
	 * os (when given) and fails the read.
	 */
	private static int readLength(Socket sock, DataInputStream dis, OutputStream os, int max) throws IOException {
		int length = dis.readInt();
		if (length < 0 || length > max) {
			if (os != null)
				sendByte(os, Tag.ERR);
			throw new IOException("Invalid body length " + length + " from " + remote(sock));
		}
		return length;
	}

	private static byte[] readBody(Socket sock, InputStream is, OutputStream os) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		int length = readLength(sock, dis, os, MAX_BODY_LENGTH);
		byte[] body = new byte[length];
		try {
			dis.readFully(body);
		} catch (EOFException e) {
			throw new EOFException("Connection closed by " + remote(sock) + " after a partial body of "
					+ length + " bytes");
		}
		return body;
	}

	private static String remote(Socket sock) {
		if (sock == null || sock.getInetAddress() == null)
			return "unknown";
		return sock.getInetAddress().getHostAddress();
	}

	/**
	 * Waits for the one-byte answer to a JSON message. NACK means the receiver rejected the
	 * message, ERR that it could not decode it; a closed connection is reported as a
	 * SocketException so that the sender retries on a new socket.
	 */
	private static void readAck(Socket sock, InputStream is) throws IOException, DecodeException, NoAckException {
		int ack = is.read();
		if (ack == Tag.ACK)
			return;
		if (ack == Tag.NACK)
			throw new NoAckException("NACK from " + remote(sock));
		if (ack == Tag.ERR)
			throw new DecodeException("Decode error reported by " + remote(sock));
		if (ack < 0)
			throw new SocketException("Connection closed by " + remote(sock) + " before ACK");
		throw new IOException("Unknown ACK " + ack + " from " + remote(sock));
	}

	private static byte[] toBytes(JSONObject json) throws IOException {
		return json.toString().getBytes("UTF-8");
	}

	public static void sendJSON(Socket sock, InputStream is, OutputStream os, JSONObject json)
			throws IOException, DecodeException, NoAckException {
		writeFrame(os, Tag.JSON, toBytes(json));
		readAck(sock, is);
	}

	public static void sendCompressJSON(Socket sock, InputStream is, OutputStream os, JSONObject json)
			throws IOException, DecodeException, NoAckException {
		writeFrame(os, Tag.COMPRESS_JSON, compress(json.toString()));
		readAck(sock, is);
	}

	public static void sendCmd(Socket sock, InputStream is, OutputStream os, JSONObject json) throws IOException {
		writeFrame(os, Tag.JSON_CMD, toBytes(json));
	}

	public static void sendCompressCmd(Socket sock, InputStream is, OutputStream os, JSONObject json) throws IOException {
		writeFrame(os, Tag.COMPRESS_JSON_CMD, compress(json.toString()));
	}

	public static void sendCompressBinaryCmd(Socket sock, InputStream is, OutputStream os, JSONObject json) throws IOException {
		writeFrame(os, Tag.COMPRESS_BINARY_CMD, compress(json.toString()));
	}

	/**
	 * A null reply is sent as a bare NACK tag, which the requester reports as an unknown tag.
	 */
	public static void sendCmdReply(Socket sock, InputStream is, OutputStream os, JSONObject json) throws IOException {
		if (json == null) {
			writeTag(os, Tag.NACK);
			os.flush();
			return;
		}
		writeFrame(os, Tag.JSON_CMD_REPLY, toBytes(json));
	}

	public static void sendCompressCmdReply(Socket sock, InputStream is, OutputStream os, JSONObject json) throws IOException {
		if (json == null) {
			writeTag(os, Tag.NACK);
			os.flush();
			return;
		}
		writeFrame(os, Tag.COMPRESS_JSON_CMD_REPLY, compress(json.toString()));
	}

	/**
	 * Streams the file as the body of a JSON_CMD_REPLY frame. A null or missing file, or one too
	 * large for the 4-byte length, is answered with a bare NACK tag.
	 */
	public static void sendCmdBinaryReply(Socket sock, InputStream is, OutputStream os, File file) throws IOException {
		if (file == null || !file.isFile() || file.length() > Integer.MAX_VALUE) {
			writeTag(os, Tag.NACK);
			os.flush();
			return;
		}
		DataOutputStream dos = new DataOutputStream(os);
		writeTag(dos, Tag.JSON_CMD_REPLY);
		dos.writeInt((int) file.length());
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
		} finally {
			fis.close();
		}
		dos.flush();
	}

	/**
	 * Body of a one-way JSON message; the caller answers with ACK, NACK or ERR once it has parsed
	 * it.
	 */
	public static byte[] readLengthBody(Socket sock, InputStream is, OutputStream os) throws IOException {
		return readBody(sock, is, os);
	}

	/**
	 * Body of a command or of a command reply.
	 */
	public static byte[] readLengthBodyCmd(Socket sock, InputStream is, OutputStream os) throws IOException {
		return readBody(sock, is, os);
	}

	public static String readLengthCompressBodyCmd(Socket sock, InputStream is, OutputStream os) throws IOException {
		return decompress(readBody(sock, is, os));
	}

	/**
	 * Streams a binary reply body into buffer, reporting bytes received out of the total. Returns
	 * buffer once the whole body is written.
	 */
	public static File readLengthBodyBinary(Socket sock, InputStream is, File buffer, OnProgressListener listener)
			throws IOException {
		DataInputStream dis = new DataInputStream(is);
		int length = readLength(sock, dis, null, Integer.MAX_VALUE);
		FileOutputStream fos = new FileOutputStream(buffer);
		try {
			byte[] data = new byte[BUFFER_SIZE];
			int done = 0;
			while (done < length) {
				int len = dis.read(data, 0, Math.min(data.length, length - done));
				if (len < 0)
					throw new EOFException("Connection closed by " + remote(sock) + " after " + done
							+ " of " + length + " bytes");
				fos.write(data, 0, len);
				done += len;
				if (listener != null)
					listener.notifyProgress(done, length);
			}
			fos.flush();
		} finally {
			fos.close();
		}
		return buffer;
	}

	/* ------------------------------------------------------------ compression */

	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		try {
			gzip.write(text.getBytes("UTF-8"));
		} finally {
			gzip.close();
		}
		return bos.toByteArray();
	}

	public static String decompress(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = gzip.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			gzip.close();
		}
		return bos.toString("UTF-8");
	}

	/* --------------------------------------------------------- batch messages */

	/**
	 * {"_action": "listOrder", "listOrder": [...]}, read by ConnectionManager.parseJSON.
	 */
	public static JSONObject getListOrderDetailAsObject(List<OrderDetail> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (OrderDetail item : list) {
			array.put(item.toJSON());
		}
		return getListAsObject(Action.LIST_ORDER_DETAILS, array);
	}

	/**
	 * {"_action": "listInventory", "listInventory": [...]}, read by ConnectionManager.parseJSON.
	 */
	public static JSONObject getListInventoryDetailAsObject(List<Inventory> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Inventory item : list) {
			array.put(item.toJSON());
		}
		return getListAsObject(Action.LIST_INVENTORY_DETAILS, array);
	}

	/**
	 * {"_action": "listInventoryUsage", "listInventoryUsage": [...]}, read by
	 * ConnectionManager.parseJSON and, as a command, by Controller.parseCmd.
	 */
	public static JSONObject getListTransactionDetailAsObject(List<InventoryTransaction> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (InventoryTransaction item : list) {
			array.put(item.toJSON());
		}
		return getListAsObject(Action.LIST_INVENTORY_USAGE_DETAILS, array);
	}

	private static JSONObject getListAsObject(String action, JSONArray array) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(Constants.Name.ACTION, action);
		json.put(action, array);
		return json;
	}

	/* ------------------------------------------------------ device and network */

	/**
	 * First address of an active, non-loopback interface: IPv4 when useIPv4 is true, otherwise IPv6
	 * without its zone suffix. Returns null when there is none.
	 */
	public static String GetLocalIpAddress(boolean useIPv4) throws SocketException {
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface intf : interfaces) {
			if (intf.isLoopback() || !intf.isUp())
				continue;
			for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
				if (addr.isLoopbackAddress())
					continue;
				if (useIPv4 && addr instanceof Inet4Address)
					return addr.getHostAddress();
				if (!useIPv4 && addr instanceof Inet6Address) {
					String host = addr.getHostAddress();
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		}
		return null;
	}

	/**
	 * Every interface that is up with its addresses, e.g. "wlan0: 192.168.1.5, fe80::1; lo:
	 * 127.0.0.1".
	 */
	public static String GetLocalNetwork() throws SocketException {
		StringBuilder sb = new StringBuilder();
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface intf : interfaces) {
			if (!intf.isUp())
				continue;
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(intf.getName()).append(": ");
			boolean first = true;
			for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
				if (!first)
					sb.append(", ");
				sb.append(addr.getHostAddress());
				first = false;
			}
		}
		return sb.toString();
	}

	private static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return null;
		return wifiManager.getConnectionInfo();
	}

	/**
	 * SSID of the connected Wi-Fi without the surrounding quotes, or null when not connected or
	 * the SSID is hidden from the app.
	 */
	public static String getWifiName(Context context) {
		WifiInfo info = getWifiInfo(context);
		if (info == null)
			return null;
		String ssid = info.getSSID();
		if (TextUtils.isEmpty(ssid) || ssid.compareTo(WifiManager.UNKNOWN_SSID) == 0)
			return null;
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public static boolean getWifiHidden(Context context) {
		WifiInfo info = getWifiInfo(context);
		return info != null && info.getHiddenSSID();
	}

	/**
	 * Wi-Fi IPv4 address in dotted form, or null when Wi-Fi has no address. WifiInfo gives it in
	 * little-endian order, so the low byte is the first octet.
	 */
	public static String getWifiIp(Context context) {
		WifiInfo info = getWifiInfo(context);
		if (info == null || info.getIpAddress() == 0)
			return null;
		int ip = info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	/**
	 * Hardware address of wlan0 as "AA:BB:CC:DD:EE:FF". Falls back to the address WifiInfo
	 * reports, and returns null when neither is available.
	 */
	public static String getMacAddress(Context context) {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0)
						sb.append(':');
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			// fall back to WifiInfo
		}
		WifiInfo info = getWifiInfo(context);
		return info != null ? info.getMacAddress() : null;
	}

	/**
	 * The device serial; where the platform denies it to the app, Build.SERIAL (often "unknown").
	 */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return Build.getSerial();
			} catch (SecurityException e) {
				// no permission to read it
			}
		}
		return Build.SERIAL;
	}

	/**
	 * A readable device name such as "Samsung SM-T580"; the manufacturer is left out when the
	 * model already starts with it.
	 */
	public static String getDevice() {
		String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		String model = Build.MODEL != null ? Build.MODEL : "";
		String name;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
			name = model;
		else
			name = manufacturer + " " + model;
		name = name.trim();
		if (name.length() == 0)
			return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Derives a fixed password from an id: the first length hex digits of its SHA-256 digest. The
	 * same id and length always give the same password.
	 */
	public static String encryptPassword(String text, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.length() > length ? sb.substring(0, length) : sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A few lines describing this device's network for error messages: mode, local IP, Wi-Fi name
	 * and IP, and the controller address a client uses. Never throws.
	 */
	public static String getNetworkDebugInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Mode: ").append(PrefManager.isClient() ? "Client" : "Controller");
		try {
			sb.append("\nIP: ").append(GetLocalIpAddress(true));
		} catch (Exception e) {
			sb.append("\nIP: ").append(e.getClass().getSimpleName());
		}
		if (context != null) {
			try {
				sb.append("\nWiFi: ").append(getWifiName(context));
				sb.append("\nWiFi IP: ").append(getWifiIp(context));
			} catch (Exception e) {
				sb.append("\nWiFi: ").append(e.getClass().getSimpleName());
			}
			if (PrefManager.isClient()) {
				try {
					sb.append("\nController: ").append(PrefManager.getControllerAddress(context));
				} catch (Exception e) {
					sb.append("\nController: ").append(e.getClass().getSimpleName());
				}
			}
		}
		return sb.toString();
	}
}
