/*
 * Holds the fixed values the network layer shares with its peers: integer message tags in Tag,
 * JSON field names in Name, and the strings carried under the "_action" key in Action. Controller
 * reads and writes commands under these keys and dispatches on the Action values, so each string
 * is what travels between devices and must match the peer exactly as written. The nested classes
 * only hold compile-time constants; nothing here is created or changed at run time.
 */
package com.welnetia.sdk.network;

/**
 * All Constants are put here
 * 
 */
public class Constants {
	/**
	 * Integer tags built by OR-ing bits. Each compressed JSON tag equals its plain tag with 0x08
	 * added: 17 (0x11) becomes 25 (0x19), and 34 (0x22) becomes 42 (0x2A).
	 */
	public final class Tag{
		
		public final static int ACK = 1;
		public final static int NACK = 2;
		public final static int ERR = 3;
		public final static int JSON = 17;//17 = 0x1|0x10
		public final static int COMPRESS_JSON = 25;//25 = 0x1|0x08|0x10
		/**
		 * 34 is 0x20|0x02.
		 */
		public final static int JSON_CMD = 34;
		public final static int COMPRESS_JSON_CMD = 42;
		/**
		 * Evaluates to 34|17 = 0x22|0x11 = 0x33, which is 51, so a reply keeps the command's bits
		 * plus those of JSON.
		 */
		public final static int JSON_CMD_REPLY = JSON_CMD|17;
		/**
		 * Evaluates to 42|17 = 0x2A|0x11 = 0x3B, which is 59.
		 */
		public final static int COMPRESS_JSON_CMD_REPLY = COMPRESS_JSON_CMD|17;
		public final static int BINARY_CMD = 0x44;
		/**
		 * Evaluates to 0x44|0x01|0x02 = 0x47, which is 71; this compressed form adds 0x03 rather
		 * than the 0x08 the JSON tags use.
		 */
		public final static int COMPRESS_BINARY_CMD = BINARY_CMD|0x1|0x02;
	}
	
	/**
	 * Names of the fields inside a JSON command or reply. Controller reads request fields and
	 * writes reply fields under these strings, so changing a value breaks any peer that still uses
	 * the old key.
	 */
	public final class Name{
		public final static String MENU_PICTURES = "_MenuPictures";
		public final static String ACTION = "_action";
		public final static String IP = "_ip";
		public final static String DEVICE = "_device";
		/**
		 * Controller.sendTableNotification sets this only when a device origin is given. It names
		 * the device a rebroadcast notification came from.
		 */
		public final static String DEVICE_ORGIN = "_device_org";
		public final static String DEVICE_NAME = "_device_name";
		public final static String USERNAME = "username";
		public final static String PASSWORD = "password";
		public final static String TIMESTAMP = "_timestamp";
		public final static String LAST_LOCAL_ORDER_UPDATE = "_lastLocalOrderUpdate";
		public final static String LAST_REMOTE_DISH_UPDATE = "_lastSyncDishUpdate";
		public final static String LAST_REMOTE_ORDER_UPDATE = "_lastSyncOrderUpdate";
		public final static String LAST_REMOTE_INVENTORY_UPDATE = "_lastSyncInventoryUpdate";
		public final static String LAST_REMOTE_INVENTORY_USAGE_UPDATE = "_lastSyncUsageUpdate";
		public final static String DETAILS = "details";
		public final static String MENU_URL_INFO = "menu_url_info";

		public final static String NOTIFICATION_TITLE = "noti_title";
		/**
		 * Sent as an int. Controller reads it with default 0 and handles negative, zero and
		 * positive values as three different kinds of notification.
		 */
		public final static String NOTIFICATION_CUSTOMER_ID = "noti_id";
		public final static String NOTIFICATION_TICKER = "noti_ticker";
		public final static String NOTIFICATION_MSG = "noti_msg";
		public final static String NOTIFICATION_APK = "apkUrl";
		public final static String NOTIFICATION_EMAIL = "email";

        /**
         * Controller reads these two with defaults 0L and 0 when they are absent.
         */
        public final static String OPEN_TIMESTAMP = "openTimestamp";
        public final static String OPEN_TYPE = "openTtype";

		public final static String VER_CODE = "ver_code";
		public final static String CLOCK_INFO = "clock_info";
		public final static String USER_INFO = "user_info";
		public final static String APP_VER = "app_ver";
		/**
		 * Carries a readable reason in a reply. Controller fills it on refused connections and on
		 * any exception raised while parsing a command.
		 */
		public final static String ERROR = "error";
	    public final static String CLOCK_IN_INFO = "clock_in_info";
	    public final static String CLOCK_OUT_INFO = "user_out_info";
		public final static String USER_PASSWORD = "user_password";
		public final static String FLOOR = "floor";
		public final static String BATTERY_LEVEL = "battery_level";
		public final static String PING = "ping";
	}
	
	/**
	 * Values of the Name.ACTION field. Several GET_* requests handled in Controller.parseCmd are
	 * paired with a REPLY_* value. BROADCAST_* commands are built by Controller and handed to
	 * sendWorkers.
	 */
	public final class Action{
		public final static String OnlineMenu = "menu";
		public final static String BROADCAST_TABLE_NOTIFICATION = "broadCastTableNoti";
		public final static String OPEN_CASH_DRAWER = "openCashDrawer";
		public final static String GET_MENU_VER = "getMenuVer";
		public final static String REPLY_MENU_VER = "replyMenuVer";
		public final static String GET_PREF = "getPref";
		public final static String REPLY_PREF = "replyPref";
		public final static String GET_NEXT_ORDER_NO = "getNextOrderNo";
		public final static String GET_NEXT_RECEIPT_NO = "getNextReceiptNo";
		public final static String REPLY_ORDER_NO = "replyNextOrderNo";
		public final static String REPLY_RECEIPT_NO = "replyNextReceiptNo";
		public final static String GET_INFO = "getInfo";
		public final static String REPLY_INFO = "replyInfo";
		public final static String REPLY_USERINFO = "replyControllerUserInfo";
		public final static String GET_USERINFO = "getControllerUserInfo";
		public final static String BROADCAST_EMAIL_LOG = "broadCastEmailLog";
		/**
		 * Both zip requests are handled in Controller.parseBinaryCmd, which answers with a file
		 * rather than a JSON reply. The V2 form also takes a list of picture names.
		 */
		public final static String GET_MENU_ZIP_FILE = "getMenuZipBinary";
		public final static String BROADCAST_INSTALL_APK = "broadCastInstallApk";
		public final static String BROADCAST_LOGOUT = "broadCastLogout";
		public final static String CLIENT = "client";
		public final static String GET_FLOOR_DATA = "getFloorData";
		public final static String CONTROLLER = "controller";
		public final static String MEMBER_TRANS = "memberTransaction";
		public final static String MEMBER_INFO = "memberInfo";
		public final static String INVENTORY_TRANSACTION = "inventoryTransaction";
		public final static String INVENTORY = "inventory";
		public final static String MEMBER_MAP = "memberMap";
		public final static String GET_ClOCKINFO = "getControllerClockInfo";
		public final static String REPLY_CLOCKINFO = "replyControllerClockInfo";
		public final static String GET_PRINTQRURL = "getControllerPrintQrUrl";
		public final static String REPLY_PRINTQRURL = "replyControllerPrintQrUrl";
		public final static String GET_MENU_ZIP_FILE_V2 = "getMenuZipBinaryV2";
		public final static String GET_ClOCKIN = "getControllerClockIn";
	    public final static String GET_ClOCKOUT = "getControllerClockOut";
	    public final static String REPLY_CLOCKIN = "replyControllerClockIn";
	    public final static String REPLY_CLOCKOUT = "replyControllerClockOut";
	    public final static String GET_AUTO_LOGOUT_USER = "getAutoLogoutUser";
	    public final static String REPLY_AUTO_LOGOUT_USER = "replyAutoLogoutUser";
	    public final static String GET_PASSWORD_STATUS = "getControllerPasswordStatus";
	    public final static String REPLY_PASSWORD_STATUS = "replyControllerPasswordStatus";

		/**
		 * ORDER_DETAILS also serves as the reply key that carries the next order number.
		 */
		public final static String LIST_ORDER_DETAILS = "listOrder";
		public final static String ORDER_DETAILS = "order";

		public final static String LIST_INVENTORY_DETAILS = "listInventory";
		public final static String DISH_DETAILS = "dish";
		/**
		 * Used both as an action value and as the key of the transaction array, in the request and
		 * in its reply.
		 */
		public final static String LIST_INVENTORY_USAGE_DETAILS = "listInventoryUsage";
	}
}
