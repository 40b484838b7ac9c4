/*
 * Sends data to remote HTTP endpoints and builds a device diagnostic report that is mailed through
 * one of them. Every request helper takes a fresh client from getNewHttpClient, sets the shared
 * connect and read timeouts, and reports failures through DishManager.eventError. File uploads go
 * to a host chosen by the autoClean flag, which fileHost may redirect, and return a download link
 * built from the matching GET template. sendLog runs at most one background SendThread at a time,
 * guarded by the SendLog flag. That thread runs sendLog2, which gathers device details, uploads
 * gzip-compressed event and logcat dumps via uploadLogFile, and emails an HTML summary holding the
 * resulting links.
 */
package com.welnetia.sdk.cloud;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Event;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.EventDataSource;
import com.welnetia.sdk.twillio.twillio.Twillio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Email {
    /**
     * Connection timeout in milliseconds, applied by every request helper; getData also uses it as
     * its default for both connecting and reading.
     */
    static final int TIMEOUT_NETWORK = 20000; // 20s
    /**
     * Socket read timeout in milliseconds for all helpers except getData, which applies its single
     * timeout argument to both.
     */
    static final int TIMEOUT_READ = 10000; // 10s
    static final String TAG = "EMAIL";
    /**
     * Upload endpoint used when autoClean is true; fileHost may replace its scheme and host while
     * keeping the path and query.
     */
    static final String HOST_AUTO_SET = "https://afile.example/file/set?token=YOUR_UPLOAD_TOKEN";
    /**
     * Upload endpoint used when autoClean is false, passed through fileHost in the same way.
     */
    static final String HOST_FIXED_SET = "https://bfile.example/file/set?token=YOUR_UPLOAD_TOKEN";
    /**
     * Download link template paired with HOST_AUTO_SET; #NAME# is replaced by the stored file
     * name, so "abcd.jpeg" gives a link ending in "/abcd.jpeg".
     */
    static final String HOST_AUTO_GET = "https://s3.amazonaws.com/receipts.example/#NAME#";
    /**
     * Download link template paired with HOST_FIXED_SET, filled in the same way.
     */
    static final String HOST_FIXED_GET = "https://s3.amazonaws.com/streceipts.example/#NAME#";

    /**
     * The upload URL on the file host that the preference pref_file_host_url names, when one is
     * set; else the vendor's own.
     */
    static String fileHost(String url) {
        // The preference defaults to an empty string, so an unset override leaves the given URL
        // untouched.
        String host = DishManager.getHostSetting(DishManager.getInstance(), "pref_file_host_url", "");
        return TextUtils.isEmpty(host) ? url : host + url.substring(url.indexOf('/', "https://".length()));
    }

    /**
     * Builds a client using HTTP/1.1, a UTF-8 content charset and a thread-safe connection manager
     * that maps http to port 80 and https to 443 with the default SSL socket factory. Any
     * exception while assembling it falls back to a plain DefaultHttpClient with default settings.
     * Each call returns a new client, so callers set timeouts on its params afterwards and no
     * connection state is shared between requests.
     */
    public static HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe manager lets one client serve several threads, though the helpers here
            // create one client per request.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // The fallback client has no custom scheme registry or protocol params; callers still
            // apply their timeouts to it.
            return new DefaultHttpClient();
        }
    }

    /**
     * Saves the bitmap as a JPEG in the public Downloads folder, uploads it with up to three tries
     * and returns its download link, or null when every try fails. Hyphens are stripped and
     * ".jpeg" is appended, so "ab-12" is written as "upload_ab12.jpeg" and linked as "ab12.jpeg".
     */
    public static String uploadFile(boolean autoClean, String name, Bitmap image) {
        FileOutputStream out = null;
        File file = null;
        try {
            name = name.replaceAll("-", "").trim() + ".jpeg";
            // The result of mkdirs is ignored; if the folder cannot be created, opening the stream
            // throws and is handled below.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            file = new File(dir, "upload_" + name);
            out = new FileOutputStream(file);
            // JPEG quality 90 out of 100, written straight into the file stream that the finally
            // block closes.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // Any failure while writing drops the file reference; the cleanup after the loop
            // checks for null before deleting.
            file = null;
        } finally {
            if (out != null) {
                try {
                    // Flush and close run on both success and failure, and errors while closing
                    // are ignored.
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        // Up to three upload attempts. The temporary file is deleted after a success, and also
        // when all three fail.
        for (int i = 0; i < 3; i++) {
            try {
                HttpClient httpClient = Email.getNewHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);

                // The upload target goes through fileHost, while the returned link always uses the
                // GET template from the same autoClean group.
                String url = fileHost((autoClean ? HOST_AUTO_SET : HOST_FIXED_SET).replace("#NAME#", name));
                boolean result = Twillio.uploadImage(url, name, file);

                if (result) {
                    // The local copy is removed as soon as the upload succeeds, before the link is
                    // returned.
                    file.delete();
                    return (autoClean ? HOST_AUTO_GET : HOST_FIXED_GET).replace("#NAME#", name);
                } else {
                    // The attempt number in the message runs from 1 to 3.
                    DishManager.eventError(TAG, "Attempt " + (i + 1) + ", uploadFile (" + name + ") has encountered invalid status.");
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "Attempt " + (i + 1) + ",uploadFile (" + name + ") has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        if (file != null) file.delete();
        return null;
    }

    /**
     * Uploads text as a Base64 form field and returns the download link on HTTP 200, otherwise
     * null after logging. Unlike the bitmap variant it adds no extension and tries once, so the
     * caller's name without hyphens is the stored name. type names the file kind, such as "html",
     * "txt" or "zip" as passed by uploadLogFile.
     */
    public static String uploadFile(boolean autoClean, String name, String type, String content) {
        try {
            name = name.replaceAll("-", "").trim();
            HttpClient httpClient = Email.getNewHttpClient();
            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);

            String url = fileHost((autoClean ? HOST_AUTO_SET : HOST_FIXED_SET).replace("#NAME#", name));
            HttpPost httpPost = new HttpPost(url);

            // Encoding to UTF-8 before Base64 keeps non-ASCII text intact. Base64.DEFAULT also
            // inserts line breaks, and the "encode" field labels the content as base64.
            byte[] data = content.getBytes("UTF-8");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", name));
            nameValuePairs.add(new BasicNameValuePair("content", Base64.encodeToString(data, Base64.DEFAULT)));
            nameValuePairs.add(new BasicNameValuePair("type", type));
            nameValuePairs.add(new BasicNameValuePair("encode", "base64"));
            // The entity has no explicit charset, which is harmless for the content field because
            // Base64 output is plain ASCII.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                return (autoClean ? HOST_AUTO_GET : HOST_FIXED_GET).replace("#NAME#", name);
            } else {
                DishManager.eventError(TAG, "uploadFile has encountered invalid status:" + response.getStatusLine());
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "uploadFile has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return null;
    }

    /**
     * Posts a JSON object with dataKey set to dataValue, plus the user, the device name, the
     * device id and the current time in milliseconds, as the form field "json". Returns null on
     * HTTP 200 and an error message otherwise, so callers test for null to detect success. Both
     * "device" and "controller" carry the id from PrefManager.getDevice.
     */
    public static String postData(DishManager dm, String url, String dataKey, String dataValue) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);
        HttpPost httpPost = new HttpPost(url);

        try {
            Log.d(TAG, "POSTDATA:" + url);
            String deviceId = PrefManager.getDevice();
            JSONObject json = new JSONObject();
            json.put(dataKey, dataValue);
            json.put("user", PrefManager.getUser(dm.getContext()));
            json.put("device", deviceId);
            json.put("device_name", PrefManager.getDeviceName(dm.getContext()));
            json.put("modify", System.currentTimeMillis());
            json.put("controller", deviceId);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Reinterprets the UTF-8 bytes as ISO-8859-1, one character per byte.
            // UrlEncodedFormEntity without a charset percent-encodes in ISO-8859-1, so the bytes
            // on the wire are the original UTF-8 ones: "é" (UTF-8 C3 A9) is sent as %C3%A9.
            nameValuePairs.add(new BasicNameValuePair("json", new String(json.toString().getBytes("UTF-8"), "ISO-8859-1")));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "RESP:200");
            } else {
                String msg = "Post Data has failed: " + response.getStatusLine();
                DishManager.eventError(TAG, msg);
                return msg;
            }
            return null;
        } catch (ClientProtocolException e) {
            return "Encountered ClientProtocolException: " + e.getMessage();
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
            return "Encountered IOException: " + e.getMessage();
        } catch (Exception e) {
            return "Encountered Exception: " + e.getMessage();
        }
    }

    /**
     * Same transport and return rules as the JSON postData, but sends the caller's string as the
     * single form field "data" with no added device fields.
     */
    public static String postDataFormData(String url, String json) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);
        HttpPost httpPost = new HttpPost(url);

        try {
            Log.d(TAG, "POSTFORM:" + url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The same UTF-8 to ISO-8859-1 reinterpretation, so the server receives the string's
            // UTF-8 bytes.
            nameValuePairs.add(new BasicNameValuePair("data", new String(json.getBytes("UTF-8"), "ISO-8859-1")));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "RESP:200");
            } else {
                String msg = "Post Data has failed: " + response.getStatusLine();
                DishManager.eventError(TAG, msg);
                return msg;
            }
            return null;
        } catch (ClientProtocolException e) {
            return "Encountered ClientProtocolException: " + e.getMessage();
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
            return "Encountered IOException: " + e.getMessage();
        } catch (Exception e) {
            return "Encountered Exception: " + e.getMessage();
        }
    }

    /**
     * Wraps content in JSON with the device id, the controller id and a millisecond timestamp,
     * without the user and device name fields. null means HTTP 200; any other result is the
     * failure text.
     */
    public static String postData(String url, String content) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);
        HttpPost httpPost = new HttpPost(url);

        try {
            String deviceId = PrefManager.getDevice();
            JSONObject json = new JSONObject();
            json.put("content", content);
            json.put("device", deviceId);
            json.put("modify", System.currentTimeMillis());
            json.put("controller", deviceId);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("json", new String(json.toString().getBytes("UTF-8"), "ISO-8859-1")));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.d(TAG, "POSTDATA:" + url);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "RESP:200");
            } else {
                String msg = "Post Data has failed: " + response.getStatusLine();
                DishManager.eventError(TAG, msg);
                return msg;
            }
            return null;
        } catch (ClientProtocolException e) {
            return "Encountered ClientProtocolException: " + e.getMessage();
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
            return "Encountered IOException: " + e.getMessage();
        } catch (Exception e) {
            return "Encountered Exception: " + e.getMessage();
        }
    }

    /**
     * Sends a mail request: JSON with content, recipient, subject and, when non-empty, a sender,
     * posted to "/json" under the URL from DishManager.getloginUrl(3). Returns true only on HTTP
     * 200; any other status or exception gives false. sendLog2 passes a null sender, so "from" is
     * left out of its reports.
     */
    public static boolean postData(String receiver, String subject, String content, String from) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);
        HttpPost httpPost = new HttpPost(DishManager.getloginUrl(3) + "/json");

        try {
            JSONObject json = new JSONObject();
            json.put("content", content);
            json.put("email", receiver);
            json.put("subject", subject);
            // TextUtils.isEmpty treats null and "" alike, so both omit the field.
            if (!TextUtils.isEmpty(from))
                json.put("from", from);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("json", new String(json.toString().getBytes("UTF-8"), "ISO-8859-1")));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            } else {
                DishManager.eventError(TAG, "Send Email has failed: " + response.getStatusLine());
                return false;
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            // I/O failures are logged and then fall through to the final false.
            Log.d("Error", e.getMessage());
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Posts an empty body to url and returns whether the server answered 200; other statuses are
     * reported together with the url.
     */
    public static boolean postData(String url) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_NETWORK);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_READ);
        HttpPost httpPost = new HttpPost(url);

        try {
            Log.d(TAG, "POST:" + url);
            HttpResponse response = httpClient.execute(httpPost);
            Log.d(TAG, "STATUS:200");
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            } else {
                Log.d(TAG, "STATUS:" + response.getStatusLine());
                DishManager.eventError(TAG, "PostData has failed for (" + url + "): " + response.getStatusLine());
                return false;
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Uses the 20-second network timeout for both connecting and reading.
     */
    public static String getData(String url) {
        return getData(url, TIMEOUT_NETWORK);
    }

    /**
     * Returns the response body on HTTP 200, and null for other statuses or any exception. In
     * debug mode the request URL and the full body also go to DishManager.eventInfo; otherwise the
     * URL and body reach logcat only.
     */
    public static String getData(String url, int timeout) {
        HttpClient httpClient = Email.getNewHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        if (PrefManager.isDebug())
            DishManager.eventInfo(TAG, "GET:" + url);
        else
            Log.d(TAG, "GET:" + url);
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                // EntityUtils.toString decodes using the entity's declared charset, falling back
                // to ISO-8859-1 when none is given.
                String response_text = EntityUtils.toString(response.getEntity());
                if (PrefManager.isDebug())
                    DishManager.eventInfo(TAG, "GetData (" + url + ") : " + response_text);
                Log.d(TAG, "RESP:" + response_text);
                return response_text;
            } else {
                DishManager.eventError(TAG, "GetData (" + url + ") has failed: " + response.getStatusLine());
                return null;
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.d("Error", e.getMessage());
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * True while a report thread runs. Both sendLog overloads set it with compareAndSet, so a
     * request made during a run is dropped, and SendThread clears it when done.
     */
    static AtomicBoolean SendLog = new AtomicBoolean(false);

    /**
     * Returns true whether or not a new thread started; the outcome of the report itself is only
     * logged. An empty receiver selects the built-in recipient in sendLog2.
     */
    public static boolean sendLog(boolean isDebug, String receiver) {
        if (SendLog.compareAndSet(false, true)) new SendThread(isDebug, receiver).start();
        return true;
    }

    /**
     * Same guard as the two-argument form; msg is printed at the top of the report when non-empty.
     */
    public static boolean sendLog(boolean isDebug, String receiver, String msg) {
        if (SendLog.compareAndSet(false, true)) new SendThread(isDebug, receiver, msg).start();
        return true;
    }

    /**
     * Background thread that carries one sendLog call's arguments into sendLog2; msg stays null
     * for the two-argument constructor.
     */
    static class SendThread extends Thread {
        boolean isDebug;
        String receiver;
        String msg;

        SendThread(boolean isDebug, String receiver) {
            this.isDebug = isDebug;
            this.receiver = receiver;
        }

        SendThread(boolean isDebug, String receiver, String msg) {
            this.isDebug = isDebug;
            this.receiver = receiver;
            this.msg = msg;
        }

        @Override
        public void run() {
            try {
                sendLog2(this.isDebug, receiver, msg);
            } catch (Exception ex) {

            } finally {
                // Clearing the flag in finally frees the guard even when sendLog2 throws, so a
                // later sendLog can start a new report.
                SendLog.set(false);
            }
        }

    }

    /**
     * Character cap for uncompressed uploads. Longer text keeps its first MAX_STRING - 1
     * characters, so 300001 characters become 299999 plus a trailing marker.
     */
    static int MAX_STRING = 300000;

    /**
     * Builds an HTML report whose fields are separated by <br> and mails it, returning true only
     * if the mail post succeeds. Each group of details has its own try, so a failing probe writes
     * a fallback line and the report goes on. Event and logcat dumps are not inlined: they are
     * gzip-compressed, uploaded, and only their viewer links go into the body.
     */
    private static boolean sendLog2(boolean isDebug, String receiver, String msg) {
        DishManager dm = DishManager.getInstance();
        // Without the manager or its event source there is neither a context nor events, so
        // nothing is sent.
        if (dm == null || dm.getEventDataSource() == null) return false;
        // One formatter serves both the subject date and every event timestamp.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = dateFormatter.format(new Date());
        StringBuilder content = null;

        try {
            // Details
            content = new StringBuilder();
            // The optional caller message comes first so it heads the report.
            if (!TextUtils.isEmpty(msg))
                content.append("Message: " + msg + "<br>");
            content.append("Log Event Report<br>");
            content.append("Device: " + PrefManager.getDevice() + "<br>");
            content.append("Name: " + PrefManager.getDeviceName(dm.getContext()) + "<br>");
            try {
                content.append("Language: " + dm.getContext().getResources().getConfiguration().locale.getDisplayLanguage() + "<br>");
                content.append("MANUFACTURER: " + Build.MANUFACTURER + "<br>");
                content.append("MODEL: " + Build.MODEL + "<br>");
                content.append("Android Ver: " + Build.VERSION.SDK_INT + "<br>");
            } catch (Exception e) {
                content.append("Hardware Info: " + "Not defined<br>");
            }
            try {
                content.append("Device Serial No: " + Utils.getSerialNumber() + "<br>");
            } catch (Exception ex) {
                content.append("Device Serial No: " + "Not defined<br>");
            }
            try {
                content.append("Mac Address: " + Utils.getMacAddress(dm.getContext()) + "<br>");
                content.append("All IPs: " + Utils.GetLocalNetwork() + "<br>");
                content.append("WiFi IP: " + Utils.getWifiIp(dm.getContext()) + "<br>");
                content.append("Network IP: " + Utils.GetLocalIpAddress(true) + "<br>");
            } catch (Exception e) {
                content.append("Mac Address: " + "Not defined<br>");
            }
            try {
                // isIgnoringBatteryOptimizations exists from API 23 (M); older versions get a
                // fixed line instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) dm.getContext().getSystemService(Context.POWER_SERVICE);

                    // An app that is not exempt may be subject to battery optimization, which the
                    // report shows as "Allow".
                    if (!pm.isIgnoringBatteryOptimizations(dm.getContext().getPackageName())) {
                        content.append("Battery Optimization: " + "Allow (Will cause missing order)" + "<br>");
                    } else {
                        content.append("Battery Optimization: " + "Don't Allow" + "<br>");
                    }
                } else {
                    content.append("Battery Optimization: " + "Not defined due to SDK ver" + "<br>");
                }
            } catch (Exception ex) {
                content.append("Battery Optimization: " + "Not defined" + "<br>");
            }
            try {
                PackageInfo pInfo = dm.getContext().getPackageManager().getPackageInfo(dm.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                content.append("App Ver: " + version + "<br>");
            } catch (PackageManager.NameNotFoundException e) {
                content.append("App Ver: " + "Not defined" + "<br>");
            }
            content.append("EMenu Ver: " + PrefManager.getMenuVer(dm.getContext()) + "<br>");
            try {
                // MenuSize counts items and files; the "Files" line subtracts the image figures,
                // so it covers non-image files only.
                Picture.MenuSize menuSize = new Picture.MenuSize(dm.getContext(), dm);
                content.append("EMenu No if items: " + menuSize.noItem + "<br>");
                content.append("EMenu Images (No/Size): " + Integer.toString(menuSize.noOfImages) + "/" + menuSize.formatFileSize(menuSize.totalImageSize) + "<br>");
                content.append("Files (No/Size): " + Integer.toString(menuSize.noOfFiles - menuSize.noOfImages) + "/" + menuSize.formatFileSize(menuSize.totalFilesSize - menuSize.totalImageSize) + "<br>");
            } catch (Exception e) {
                content.append("EMenu details: Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage() + "<br>");
            }
            // The sync info uses newlines, which are converted to <br> for the HTML body.
            content.append(dm.getSyncInfo().replace("\n", "<br>"));
            content.append("Battery Level: " + PrefManager.getBatteryLevel(dm.getContext()) + "<br>");
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) dm.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // The division happens on longs before widening, so megabytes are truncated:
                // 1,600,000,000 bytes divided by 1,048,576 gives 1525 and prints "1525.0MB".
                double availableMegs = mi.availMem / 0x100000L;
                double totalMemory = mi.totalMem / 0x100000L;
                content.append("Memory: Available(" + Double.toString(availableMegs) + "MB) /  Total(" + Double.toString(totalMemory) + "MB)<br>");
            } catch (Exception ex) {
                content.append("Failed to get memory info.<br>");
            }
            try {
                ActivityManager am = (ActivityManager) dm.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                content.append("Installed App List:<br>");
                // Only the fixed notice returned by getActiveApps appears under this heading.
                content.append(getActiveApps(dm.getContext()));
            } catch (Exception e) {
                content.append("App List has failed.<br>");
            }
            StringBuilder network = new StringBuilder();
            // The mode is "Standalone" when network auto start is off, otherwise Client or
            // Controller; a controller also lists each active client's id, address, app version
            // and menu version.
            if (PrefManager.isNetworkAutoStart(dm.getContext())) {
                if (PrefManager.isClient())
                    network.append("Client");
                else {
                    network.append("Controller");
                    List<ClientInfo> clients = ClientInfo.list();
                    if (clients != null) {
                        for (ClientInfo client : clients) {
                            if (client.getActive())
                                network.append("<br>+ ID:" + client.getDeviceId() + " ;IP:" + client.getAddress() + " ;App:" + client.getAppVer() + " ;Menu:" + client.getMenuVer());
                        }
                    }
                }
            } else {
                network.append("Standalone");
            }
            try {
                ConnectivityManager connec = (ConnectivityManager) dm.getContext().getSystemService(dm.getContext().CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is connected, which leaves
                // only the mode text.
                NetworkInfo ni = connec.getActiveNetworkInfo();
                if (ni != null) {
                    network.append("<br>+ IP: " + Utils.GetLocalIpAddress(true));
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        network.append("<br>Connection: Wifi");
                        try {
                            WifiManager wifiManager = (WifiManager) dm.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String name = wifiInfo.getSSID();
                            int speed = wifiInfo.getLinkSpeed(); //measured using WifiInfo.LINK_SPEED_UNITS
                            // calculateSignalLevel maps the RSSI onto 100 levels, giving a value
                            // from 0 to 99.
                            int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
                            network.append("<br>+ SSID: " + name);
                            network.append("<br>+ Strength: " + strength);
                            network.append("<br>+ Speed: " + speed);
                        } catch (Exception e) {
                            network.append("<br>Encountered " + e.getClass().toString() + ":" + e.getMessage());
                        }
                    } else
                        network.append("<br>Connection: " + ni.getTypeName() + ", " + ni.getType());
                }
            } catch (Exception e) {
                network.append("<br>Encountered " + e.getClass().toString() + ":" + e.getMessage());
            }

            content.append("Mode: " + network.toString() + "<br>");

            content.append("===============================<br>");

            // Event log
            String e = getEvent(dm, dateFormatter, true, false);
            // With zip set, getEvent returns Base64 gzip text, which uploadLogFile sends
            // untruncated as a "zip" file and wraps in a viewer link.
            content.append("Events: " + uploadLogFile(e, "event", true, false) + "<br>");

            // LOGCAT
            content.append("####### LOGCAT ########<br>");
            // The logcat dump follows the same compressed upload path as the event log.
            String logcat = getLogCat(true, false);
            content.append("Log: " + uploadLogFile(logcat, "log", true, false) + "<br>");

            // Last crush details
            String crushDetails = PrefManager.getCrashReportDetails(dm.getContext());
            // The stored crash details are plain text, so their newlines are turned into <br>.
            if (!TextUtils.isEmpty(crushDetails)) {
                content.append("####### LAST CRUSH REPORT ########<br>");
                content.append(crushDetails.replace("\n", "<br>"));
            } else {
                content.append("####### No CRUSH REPORT ########<br>");
            }
            // An empty or null receiver falls back to the built-in report address.
            receiver = TextUtils.isEmpty(receiver) ? "log@logs.example" : receiver;
            // The subject reads "[<device name>] Log Report - <yyyy-MM-dd HH:mm:ss>"; a false
            // result falls through to the final return false.
            if (postData(receiver, "[" + PrefManager.getDeviceName(dm.getContext()) + "] Log Report - " + currentDate, content.toString(), null)) {
                DishManager.eventInfo(TAG, "SendLog successful");
                return true;
            }
        } catch (Exception ex) {
            // Failures are logged only in debug mode; otherwise the report is dropped without
            // trace.
            if (isDebug)
                DishManager.eventError(TAG, "SendLog has Encountered " + ex.getClass().toString() + ": " + ex.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Uploads a builder's text as an HTML page and returns its link, "No Data" for empty input, or
     * an error line with the name and length. Text beyond MAX_STRING is cut and ends with
     * "\nmore..." before newlines become <br>. type is appended straight after the timestamp, and
     * uploadFile later removes the hyphens from the name.
     */
    public static String uploadLogFile(StringBuilder content, String type) {
        if (content.length() == 0) return "No Data";

        String name = PrefManager.getDevice() + "-log-" + System.currentTimeMillis() + type;
        String link = null;
        if (content.length() > MAX_STRING)
            link = uploadFile(true, name, "html", (content.substring(0, MAX_STRING - 1) + "\nmore...").replaceAll("\n", "<br>"));
        else
            link = uploadFile(true, name, "html", content.toString().replaceAll("\n", "<br>"));

        if (TextUtils.isEmpty(link))
            return "Error when uploading the file " + name + " (" + content.length() + " bytes)";
        else
            return link;
    }

    /**
     * Uploads content as a zip, HTML or text file and returns its link or an error line. With zip,
     * content must already be Base64 gzip text as produced by getEvent and getLogCat. It is never
     * truncated, since cutting would break the stream, and the link is wrapped in a viewer URL
     * whose type follows html. Without zip, text over MAX_STRING is cut first.
     */
    public static String uploadLogFile(String content, String type, boolean zip, boolean html) {
        if (content.length() == 0) return "No Data";
        if (!zip && content.length() > MAX_STRING)
            content = content.substring(0, MAX_STRING - 1) + "\nMORE...";

        // A name such as "event-D1-log-1700" is stored as "eventD1log1700" because uploadFile
        // strips hyphens.
        String name = type + "-" + PrefManager.getDevice() + "-log-" + System.currentTimeMillis();
        String link = null;
        // zip takes precedence over html; html then only selects the viewer type.
        if (zip)
            link = uploadFile(true, name, "zip", content.toString());
        else if (html)
            link = uploadFile(true, name, "html", content.toString().replaceAll("\n", "<br>"));
        else
            link = uploadFile(true, name, "txt", content.toString());

        if (TextUtils.isEmpty(link))
            return "Error when uploading the file " + name + " (" + content.length() + " bytes)";
        else if (zip) {
            if (html)
                return "https://viewer.example/public/view.php?type=html&zip=1&link=" + link;
            else
                return "https://viewer.example/public/view.php?type=text&zip=1&link=" + link;
        } else
            return link;
    }

    /**
     * Formats each stored event as a "time|level|tag|message" line ending in newLine, as plain
     * text or, when zip is set, gzip-compressed and Base64-encoded. A message equal to the last
     * fully written one is shortened to "time|....", so messages A, A, B give a full A line, a
     * "...." line and a full B line. Failures return a description of the exception, zipped when
     * zip is set.
     */
    static String getEvent(DishManager dm, DateFormat dateFormatter, boolean zip, boolean html) {
        try {
            EventDataSource eds = dm.getEventDataSource();
            ByteArrayOutputStream gbos = null;
            GZIPOutputStream writer = null;
            List<Event> events = eds.list(null);
            String newLine = html ? "<br>" : "\n";
            // An empty or null list returns the marker text, compressed and Base64-encoded when
            // zip is set, so it matches the "zip" type used for the upload.
            if (events != null && !events.isEmpty()) {
                if (zip) {
                    gbos = new ByteArrayOutputStream();
                    writer = new GZIPOutputStream(gbos);
                }
                String line = null;
                // Starting from "" means a first event whose message is empty is also written in
                // the short form.
                String msg = "";
                StringBuilder sb = new StringBuilder();
                for (Event ev : events) {
                    if (msg.compareTo(ev.getMsg()) == 0) {
                        line = dateFormatter.format(new Date(ev.getCreateTime())) + "|...." + newLine;
                    } else {
                        // In HTML mode, newlines inside a message become <br> so the event stays
                        // on one visual block; plain mode keeps them as they are.
                        line = html ?
                                dateFormatter.format(new Date(ev.getCreateTime())) + "|" + ev.getLevel() + "|" + ev.getTag() + "|" + ev.getMsg().replace("\n", newLine) + newLine
                                : dateFormatter.format(new Date(ev.getCreateTime())) + "|" + ev.getLevel() + "|" + ev.getTag() + "|" + ev.getMsg() + newLine;
                        msg = ev.getMsg();
                    }

                    if (zip)
                        writer.write(line.getBytes("UTF-8"));
                    else
                        sb.append(line);
                }
                if (zip) {
                    // Closing the gzip stream writes its trailer; the bytes must be taken after
                    // close to form a complete archive.
                    writer.close();
                    return Base64.encodeToString(gbos.toByteArray(), Base64.DEFAULT);
                } else {
                    return sb.toString();
                }
            } else {
                return zip ? zipText("No Event Data") : "No Event Data";
            }
        } catch (Exception ev) {
            String text = "Capture Event has encountered " + ev.getClass().getName() + ":" + ev.getMessage();
            return zip ? zipText(text) : text;
        }
    }

    /**
     * Gzips and Base64-encodes a short text so that empty and error markers match the zip format
     * the uploads expect; on IOException the text is returned unencoded.
     */
    private static String zipText(String text) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(text.getBytes("UTF-8"));
            gz.close();
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            return text;
        }
    }

    /**
     * Dumps the current logcat buffer with "logcat -d", which exits after printing, so the read
     * loop ends at end of stream. Lines are joined with newLine and, when zip is set,
     * gzip-compressed and Base64-encoded. A failure returns an error description in the same
     * format.
     */
    static String getLogCat(boolean zip, boolean html) {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            ByteArrayOutputStream gbos = null;
            GZIPOutputStream writer = null;
            String newLine = html ? "<br>" : "\n";
            if (zip) {
                gbos = new ByteArrayOutputStream();
                writer = new GZIPOutputStream(gbos);
            }
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = bufferedReader.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                if (zip)
                    writer.write((line + newLine).getBytes("UTF-8"));
                else
                    sb.append(line + newLine);
                line = bufferedReader.readLine();
            }
            if (zip) {
                writer.close();
                return Base64.encodeToString(gbos.toByteArray(), Base64.DEFAULT);
            } else
                return sb.toString();
        } catch (Exception ev) {
            String text = "Failed to Capture LogCat has encountered " + ev.getClass().getName() + ":" + ev.getMessage();
            return zip ? zipText(text) : text;
        } finally {
            // The reader is closed and the process destroyed in finally, so no logcat child
            // outlives the call, even after a read error.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) process.destroy();
        }
    }

    /**
     * Public entry to the package-private getLogCat with the same arguments and output format.
     */
    public static String getLogCatPublic(boolean zip, boolean html) {
        return getLogCat(zip, html);
    }

    /**
     * Returns the same fixed notice for any context; no app list is read.
     */
    public static String getActiveApps(final Context context) {
        return "Not supported due to privacy policy";
    }
}
