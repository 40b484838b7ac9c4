package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import com.peldetia.android.cafe.data.ExpiredLinkHashMap;
import com.peldetia.android.cafe.helper.UrlHelper;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {

    static LinkedHashMap<String, Long> tranMap = new ExpiredLinkHashMap(30 * 60 * 1000L);// 30 minutes
    static LinkedHashMap<String, Long> pendingMap = new ExpiredLinkHashMap(10 * 60 * 1000L);// 10 minutes
    String lastMessage = null;


    public class HttpResponseThread extends Thread {
        Context context;
        Socket socket;

        public HttpResponseThread() {
            super();
            context = DishManager.getInstance().getContext();
        }

        public void run() {
            // Read client request
            try {
                InputStream input = socket.getInputStream();
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputReader);
                String line = reader.readLine();
                if (TextUtils.isEmpty(line)) {
                    return;
                }

                String[] tokens = line.split(" ");
                String response = "Invalid Command";
                String msg = null;
                String senderIP = null;
                String apiKey = null;
                String payload = null;
                JSONObject echo = null;
                boolean debug = false;
                if (tokens.length == 3) {
                    if (tokens[0].toLowerCase().compareTo("get") == 0) {
                        if (tokens[1].startsWith("/welnetia?")) {
                            msg = tokens[1];
                            msg = Uri.parse(msg).getEncodedQuery();
                            msg = URLDecoder.decode(msg, "UTF-8");
                            senderIP = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");
                        } else if (tokens[1].startsWith("/api?")) {
                            Map<String, String> result = UrlHelper.splitQuery(tokens[1].split("\\?")[1]);
                            senderIP = result.get("user");
                            apiKey = result.get("authKey");
                            msg = result.get("cmd");
                        } else if (tokens[1].startsWith("/remote?")) {
                            Map<String, String> result = UrlHelper.splitQuery(tokens[1].split("\\?")[1]);
                            String cmd = result.get("cmd");
                            msg = cmd;
                            if (cmd.contains("all") || cmd.contains("botty")) {
                                boolean ret = processBotty(context, cmd);
                                if (ret) {
                                    echo = setMessage(0, "Success");
                                } else {
                                    echo = setMessage(-500, "System is busy!");
                                }
                            }
                            if (cmd.contains("all") || cmd.contains("welnetia")) {
                                boolean ret = processWelneTia(context, cmd);
                                if (ret) {
                                    if (echo == null
                                            || echo.optInt("code", 0) != 0) {
                                        echo = setMessage(0, "Success");
                                    }
                                } else {
                                    echo = setMessage(-500, "System is busy!");
                                }
                            }
                        }
                    }

                    if (tokens[0].toLowerCase().compareTo("post") == 0) {
                        StringBuilder sb = new StringBuilder();
                        String str;
                        if (tokens[1].startsWith("/json")) {
                            int length = 0;
                            while (true) {
                                if ((str = reader.readLine()).length() == 0) {
                                    break;
                                }
                                sb.append("\n" + str);
                                if (!TextUtils.isEmpty(str)) {
                                    String temp = str.toLowerCase();
                                    int pos = temp.indexOf("content-length:");
                                    if (pos > -1) {
                                        try {
                                            // skip the header name and the space after the colon
                                            pos = temp.indexOf("content-length:") + "content-length:".length() + 1;
                                            String value = temp.substring(pos, temp.length());
                                            length = new Integer(value).intValue();
                                        } catch (Exception e) {
                                            DishManager.eventError("SMSManager", "Error in processing the Content-Length: " + str);
                                        }
                                    }
                                }
                            }
                            if (length > 0) {
                                int MAX_LENGTH = 2000;
                                if (length <= MAX_LENGTH) {
                                    char[] bodybuf = new char[length];
                                    reader.read(bodybuf, 0, length);
                                    payload = new String(bodybuf);
                                    try {
                                        payload = payload.trim();
                                        JSONObject pson = new JSONObject(payload);
                                        debug = pson.optInt("debug", 0) == 1;
                                        int debugLevel = pson.optInt("debug", 0);
                                        if (debug) {
                                            DishManager.eventInfo("POST DATA HEADER", sb.toString());
                                            DishManager.eventInfo("POST DATA", payload.toString());
                                        }
                                        String cmd = pson.optString("cmd", "echo");
                                        String key = pson.optString("key", null);
                                        if (TextUtils.isEmpty(key)) {
                                            echo = setMessage(-300, "Invalid partner key");
                                        } else if (cmd.compareTo("echo") == 0) {
                                            response = "echo payload: " + payload;
                                        } else if (cmd.compareTo("add") == 0) {
                                            echo = handleAdd(pson, debug, debugLevel);
                                        } else {
                                            echo = handleCommand(pson, cmd, debugLevel, senderIP);
                                        }
                                    } catch (Exception e) {
                                        echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ":" + e.getMessage() + ") while parsing the payload: " + payload);
                                    }
                                } else {
                                    echo = setMessage(-500, "Exceed the maximum payload" + MAX_LENGTH);
                                }
                            } else {
                                echo = setMessage(-500, "Nothing to process as payload is zero.");
                            }
                        }
                    }
                }
                if (echo == null) {
                    if (!TextUtils.isEmpty(msg)) {
                        Sender sender = new Sender();
                        sender.ip = senderIP;
                        sender.message = msg;
                        if (!TextUtils.isEmpty(apiKey)) {
                            sender.setAPIKey(apiKey);
                        }
                        parseMsg(context, sender);
                        if (!TextUtils.isEmpty(lastMessage))
                            response = lastMessage;
                        fowardMsg(context, msg, sender, response);
                    }
                }

                String replyText;
                if (echo == null) {
                    replyText = "<html><head><link href=\"https://cafe.example/v10_mobile/public/layout/css/call_mobile.css\" rel=\"stylesheet\"></head><body>" + response.replace("\n", "<br>") + "</body></html>";
                } else {
                    replyText = echo.toString();
                }

                if (debug) {
                    if (replyText != null) {
                        DishManager.eventInfo("SMSManager", "Response:" + replyText);
                    }
                }
                // Send data back to client
                OutputStream os = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(os, true);
                pw.print("HTTP/1.0 200\r\n");
                pw.print("Content type: text/html\r\n");
                pw.print("Access-Control-Allow-Origin: *\r\n");
                pw.print("Content length: " + replyText.length() + "\r\n");
                pw.print("\r\n");
                pw.print(replyText + "\r\n");
                pw.flush();
            } catch (IOException e) {
            } finally {
                closeSocket();
            }
        }

        private void closeSocket() {
            if (socket != null) {
                // Close socket
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        private JSONObject handleAdd(JSONObject pson, boolean debug, int debugLevel) {
            String table = pson.optString("table", "");
            String tableNote = pson.optString("table_note", "");
            int pax = pson.optInt("pax", 0);
            JSONArray items = pson.optJSONArray("items");
            boolean addTable = pson.optBoolean("add_table", true);
            PaymentDetail payment = getPayment(pson);
            String ip = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");
            String tranId = null;
            JSONObject echo = null;
            try {
                if (pson.has("tran_id")) {
                    try {
                        tranId = pson.getString("tran_id");
                    } catch (Exception e) {
                        tranId = null;
                    }
                    if (!TextUtils.isEmpty(tranId)) {
                        if (debugLevel > 0 && pendingMap.containsKey(tranId)) {
                            echo = setMessage(10, "Start timestamp:" + String.valueOf(pendingMap.get(tranId)));
                            // the earlier request still owns this pending entry
                            tranId = null;
                        } else if (debugLevel > 0 && tranMap.containsKey(tranId)) {
                            echo = setMessage(11, "tran_id " + tranId + " has already been used.");
                        } else {
                            // processing
                            pendingMap.put(tranId, System.currentTimeMillis());
                        }
                    }
                }

                if (echo == null) {
                    int autoAccept = PrefManager.getOnlineAutoAccept2(context);
                    Order order = takeOrderJson(context, DishManager.getInstance(), addTable, table, tableNote, pax, ip, ip,
                            payment, getPaymentNote(pson), items, 0L, autoAccept);
                    if (order != null) {
                        JSONObject result = setMessage(1, DishManager.formatOrderNo(order.getReceiptNo()));
                        if (!TextUtils.isEmpty(tranId)) {
                            tranMap.put(tranId, order.getReceiptNo());
                            if (debug) {
                                DishManager.eventInfo("SMSManager", "tran_id:" + tranId + " , order No:" + order.getReceiptNo());
                            }
                        }
                        echo = result;
                    } else {
                        echo = setMessage(2, "Empty Order");
                    }
                }
            } catch (ErrorException e) {
                echo = setMessage(e.code, e.msg);
            } catch (Exception e) {
                echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
            } finally {
                if (!TextUtils.isEmpty(tranId)) {
                    pendingMap.remove(tranId);
                }
            }
            return echo;
        }

        private JSONObject handleCommand(JSONObject pson, String cmd, int debugLevel, String senderIP) throws JSONException {
            JSONObject echo = null;
            if (cmd.compareTo("check") == 0) {
                if (pson.has("tran_id")) {
                    String tranId = pson.getString("tran_id");
                    if (!TextUtils.isEmpty(tranId)) {
                        if (tranMap.containsKey(tranId)) {
                            long orderNo = tranMap.get(tranId).longValue();
                            echo = setMessage(1, DishManager.formatOrderNo(orderNo));
                        } else if (debugLevel > 0 && pendingMap.containsKey(tranId)) {
                            long start = pendingMap.get(tranId).longValue();
                            echo = setMessage(10, "Start timestamp:" + start);
                        } else {
                            echo = setMessage(-200, "Not found or already expired for tran_id:" + tranId);
                        }
                    } else {
                        echo = setMessage(-200, "tran_id is empty");
                    }
                } else {
                    echo = setMessage(-100, "Coming Soon");
                }
            } else if (cmd.compareTo("notification") == 0) {
                try {
                    String role = pson.optString("role", "").toLowerCase();
                    String ticker = pson.optString("ticker", "");
                    String title = pson.optString("title", "");
                    String message = pson.optString("msg", "");
                    if (!TextUtils.isEmpty(role)) {
                        int notiId = -1;
                        if (role.compareTo("chef") == 0) {
                            notiId = 812733;
                        } else if (role.compareTo("cashier") == 0) {
                            notiId = 812731;
                        } else if (role.compareTo("waiter") == 0) {
                            notiId = 812732;
                        }
                        if (notiId > 0) {
                            DishManager.getInstance().getNoti().showNotificationRemoteRequest(notiId, ticker, title, message);
                            DishManager.getInstance().getNoti().autoShowRemoteNotification(notiId, ticker, title, message);
                            echo = setMessage(0, Integer.toString(notiId));
                        }
                    }
                    if (echo == null) {
                        echo = setMessage(-100, "tags role or/and msg are missing!");
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("table") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = listOrderJson(DishManager.getInstance(), table, tableNote))) {
                        echo = setMessage(0, result);
                    }
                    if (echo == null) {
                        if (debugLevel > 0) {
                            echo = setMessage(2, "Empty table :" + table);
                        } else {
                            echo = setMessage(-200, "Not found for table:" + table);
                        }
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("bill") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    int billCol = pson.optInt("bill_col", 48);
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = billJson(context, DishManager.getInstance(), table, tableNote, billCol))) {
                        echo = setMessage(3, result);
                    }
                    if (echo == null) {
                        echo = debugLevel > 0
                                ? setMessage(2, "Empty table :" + table)
                                : setMessage(-200, "Not found for table:" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("bill2") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    String paymentType = pson.optString("paymentType", "");
                    int billCol = pson.optInt("bill_col", 48);
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = billJson2(context, DishManager.getInstance(), paymentType, table, tableNote, billCol))) {
                        echo = setMessage(3, result);
                    }
                    if (echo == null) {
                        echo = debugLevel > 0
                                ? setMessage(2, "Empty table :" + table)
                                : setMessage(-200, "Not found for table:" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("paid") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    JSONObject paymentJson = pson.optJSONObject("payment");
                    int billCol = pson.optInt("bill_col", 48);
                    if (!TextUtils.isEmpty(table) && paymentJson != null) {
                        int autoAccept = PrefManager.getOnlineAutoAccept2(context);
                        String result = payment(DishManager.getInstance(), senderIP, table, tableNote, paymentJson, billCol, autoAccept);
                        if (!TextUtils.isEmpty(result)) {
                            echo = setMessage(0, result);
                        }
                    }
                    if (echo == null) {
                        echo = setMessage(2, "Invalid payment or/and Empty table :" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while procesing paid: " + e.getMessage());
                }
            } else if (cmd.compareTo("cancel") == 0) {
                echo = setMessage(-100, "Coming Soon");
            } else if (cmd.compareTo("listStock") == 0) {
                try {
                    String role = pson.optString("role", null);
                    int status = pson.optInt("status", 7);
                    String result;
                    if (!TextUtils.isEmpty(role)
                            && !TextUtils.isEmpty(result = listJson(context, DishManager.getInstance(), role, status))) {
                        echo = setMessage(0, result);
                    }
                    if (echo == null) {
                        echo = setMessage(-100, "Missing paramters");
                    }
                } catch (Exception e) {
                    echo = setMessage(-500, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else {
                echo = setMessage(-100, "Invalid Command");
            }
            return echo;
        }
    }


}
