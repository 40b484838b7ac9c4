/*
 * Sends a JSON string by HTTP POST and returns the response body, logging the URL, request,
 * response and errors as DishManager events under the caller's eventName. Any non-200 status or
 * IOException yields null, and the finally block disconnects the connection on every path.
 */
package com.zendelin.self.util;

import com.welnetia.sdk.DishManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTPTOOLS.
 *
 */

public class HttpToolsClient {

    /**
     * 调用API.
     *
     * @param eventName
     *            (Http请求日志)
     * @param apiUrl
     *            (访问地址Url)
     * @param postData
     *            (Post请求参数)
     * @return (Call Result String json), if error then return null
     */
    public static String postData(String eventName, String apiUrl, String postData) {
        HttpURLConnection httpConn = null;
        try {

            // The request body is logged in full before sending.
            DishManager.eventInfo(eventName, "URL: " + apiUrl);
            DishManager.eventInfo(eventName, "Request Parameter: " + postData);

            URL url = new URL(apiUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.addRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Accept", "application/json");

            // The body is written as UTF-8, and the writer and stream are closed before the status
            // is read.
            OutputStream out = httpConn.getOutputStream();
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            wr.write(postData);
            wr.flush();
            wr.close();
            out.close();

            // check status code
            if (httpConn.getResponseCode() != 200) {
                // Any status other than 200, including other 2xx codes, returns null after its
                // code and message are logged.
                DishManager.eventError(eventName, "Error Message Code: " + httpConn.getResponseCode());
                DishManager.eventError(eventName, "Error response Message:: " + httpConn.getResponseMessage());
                return null;
            }
            // read response
            InputStream is = httpConn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // readLine drops line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            DishManager.eventInfo(eventName, "Response: " + sb.toString());
            return sb.toString();

        } catch (IOException e) {
            DishManager.eventError(eventName, "IO Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs alike on the success, non-200 and exception paths.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return null;
    }

}
