package com.elmezo.androidmads.telegrambotlibrary;

import android.os.Handler;
import android.os.Looper;

import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.google.gson.Gson;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Small Telegram Bot API client: each send is one GET to the Bot API address (the app's setting,
 * PrefManager.getTelegramApiUrl) + token + "/method?..." made in
 * the background, and the reply is handed to the callback on the main thread.
 * The text goes into the query as given (only raw line breaks are encoded), so callers URL-encode
 * it first when needed.
 */
public class Telegram {

    /**
     * Bot API address the token is appended to while no DishManager (and so no setting) exists.
     */
    public static String BASE_URL = "https://api.telegram.org/bot";

    public enum ParseMode {
        Markdown, HTML
    }

    private static OkHttpClient client;

    private final String token;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Telegram(String token) {
        this.token = token;
    }

    public void sendMessage(String chatId, String text, TelegramCallback<Message> callback) {
        sendMessage(chatId, text, null, callback);
    }

    public void sendMessage(String chatId, String text, ParseMode parseMode, TelegramCallback<Message> callback) {
        // a raw line break would be dropped from the URL, so it is sent encoded
        String query = "chat_id=" + chatId + "&text=" + (text == null ? "" : text.replace("\n", "%0A"));
        if (parseMode != null) {
            query += "&parse_mode=" + parseMode;
        }
        get("sendMessage", query, callback);
    }

    public void sendLocation(String chatId, double latitude, double longitude, TelegramCallback<Message> callback) {
        get("sendLocation", "chat_id=" + chatId + "&latitude=" + latitude + "&longitude=" + longitude, callback);
    }

    private void get(String method, String query, final TelegramCallback<Message> callback) {
        final Request request;
        try {
            request = new Request.Builder().url(baseUrl() + token + "/" + method + "?" + query).get().build();
        } catch (final IllegalArgumentException e) {
            // a bad URL fails before any call exists
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(null, e);
                    }
                }
            });
            return;
        }

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(call, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                Message message = null;
                Exception error = null;
                try {
                    // Telegram answers errors with a JSON body too (ok=false, error_code, description)
                    ResponseBody body = response.body();
                    message = new Gson().fromJson(body == null ? null : body.string(), Message.class);
                    if (message == null) {
                        error = new IOException("Empty response, HTTP " + response.code());
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    response.close();
                }

                final Message result = message;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (failure != null) {
                            callback.onFailure(call, failure);
                        } else {
                            callback.onResponse(call, result);
                        }
                    }
                });
            }
        });
    }

    /** The Bot API address from the preferences once the app runs, else BASE_URL. */
    private static String baseUrl() {
        DishManager manager = DishManager.getInstance();
        return manager == null ? BASE_URL : PrefManager.getTelegramApiUrl(manager);
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
