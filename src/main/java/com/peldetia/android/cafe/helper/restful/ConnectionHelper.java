package com.peldetia.android.cafe.helper.restful;

import android.content.Context;

import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Plain HTTP calls for the restful data classes. The body of a reply with the expected status is
 * kept as success content, any other reply's body as error content.
 */
public class ConnectionHelper {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private Context mContext;

    public ConnectionHelper(Context context) {
        this.mContext = context;
    }

    public ConnectionResponse get(URL url, int successCode) throws IOException {
        return call(url, "GET", null, successCode);
    }

    /**
     * Posts content as UTF-8 JSON.
     */
    public ConnectionResponse post(URL url, String content, int successCode) throws IOException {
        return call(url, "POST", content, successCode);
    }

    private ConnectionResponse call(URL url, String method, String content, int successCode) throws IOException {
        ConnectionResponse response = new ConnectionResponse();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            if (content != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(content.getBytes(Charset.forName("UTF-8")));
                os.flush();
                os.close();
            }

            response.setStatusCode(connection.getResponseCode());
            if (response.getStatusCode() == successCode) {
                response.setContentSuccess(read(connection.getInputStream()));
            } else {
                response.setContentError(read(connection.getErrorStream()));
            }
        } finally {
            connection.disconnect();
        }
        return response;
    }

    // A reply without a body (no error stream) reads as "".
    private static String read(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }
}
