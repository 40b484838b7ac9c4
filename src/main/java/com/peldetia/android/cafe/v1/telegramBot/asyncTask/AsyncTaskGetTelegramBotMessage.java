/*
 * Fetches pending Telegram bot updates over HTTP and hands the parsed result to a
 * ResponseListener. doInBackground builds the getUpdates URL from the stored API base, access
 * token and last read update id, and returns the raw body or null. onPostExecute parses that body
 * with Gson and chooses the success or the error callback. run() chains the two directly instead
 * of going through execute(), so the request then runs on whichever thread calls it.
 */
package com.peldetia.android.cafe.v1.telegramBot.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.peldetia.android.cafe.v1.telegramBot.model.GetUpdates;
import com.welnetia.sdk.setting.PrefManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class AsyncTaskGetTelegramBotMessage extends AsyncTask<Void, Void, String> {

    Context context;
    private ResponseListener responseListener;

    public AsyncTaskGetTelegramBotMessage(Context context, ResponseListener responseListener) {
        this.context = context;
        this.responseListener=responseListener;
    }

    /**
     * At most one of the two methods is called per fetch, and neither is called when the body is
     * null.
     */
    public interface ResponseListener {
        void onSuccessListener(GetUpdates getUpdates);
        void onErrorListener(String message);
    }

    public void run(Void... params) {
        onPostExecute(doInBackground(params));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The offset is one past the stored update id, so Telegram returns only newer updates; a
        // stored id of 41 asks for updates from 42 on. Nothing in this class writes a newer id
        // back.
        String url = String.format("%s%s/getupdates?offset=%d", PrefManager.getTelegramApiUrl(context), PrefManager.getTelegramAcessToken(context), PrefManager.getlastReadTelegramID(context) + 1L) ;

        HttpURLConnection connection = null;
        String responseData = null;
        try {
            URL connUrl = new URL(url);
            connection = (HttpURLConnection) connUrl.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);

            InputStream is = null;

            int response = connection.getResponseCode();

            // A reply that is not 200 still has a body, read from the error stream, so Telegram's
            // JSON error and its description reach the parser.
            if (response == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

               BufferedReader rd = null;
               StringBuilder sb = null;
               String line = null;

               // If the error stream is null, this throws. The generic catch takes it, and null is
               // returned.
               rd = new BufferedReader(
                new InputStreamReader(is));
               sb = new StringBuilder();

               // Lines are joined without separators, which leaves a JSON body readable.
               while ((line = rd.readLine()) != null) {
                   sb.append(line);
               }
               responseData=sb.toString();
        } catch (UnknownHostException ex) {
            ex.getMessage();
        } catch (IOException ex) {
            ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If URL parsing fails, no connection was opened and there is none to close.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This stays null after any exception, and onPostExecute then treats the fetch as having
        // no result at all.
        return responseData;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // A null body calls no listener, so the caller hears nothing after a network failure.
        if (s!=null) {
            // A reply that is no JSON, such as a proxy's error page, or an empty one reads as no
            // update list and is passed to the error listener as it came.
            GetUpdates getUpdates = null;
            try {
                getUpdates = new Gson().fromJson(s, GetUpdates.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // Only a parsed reply with ok true counts as success; ok false passes Telegram's
            // description to the error listener.
            if (getUpdates != null && getUpdates.getOk()) {

                responseListener.onSuccessListener(getUpdates);

            } else {
                responseListener.onErrorListener(getUpdates != null ? getUpdates.getDescription() : s);
            }
        }

    }
}
