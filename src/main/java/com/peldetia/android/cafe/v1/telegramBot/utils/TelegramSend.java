/*
 * Sends text and location messages from the bot to a Telegram chat and reports the outcome through
 * a ResponseMessageListner. Plain messages and locations go through the Telegram library object,
 * which is built from the stored access token when the caller passes null, and its callback is
 * mapped onto success or fail. Replies to a given message skip that object: replyMessageTelegram
 * builds the sendmessage request URL itself, passes it to Email.getData, and reads the JSON reply
 * with org.json. In every path the listener may be null, success always receives true, and fail
 * always receives false.
 */
package com.peldetia.android.cafe.v1.telegramBot.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.peldetia.android.cafe.v1.telegramBot.model.GetUpdates;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.setting.PrefManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONObject;

public class TelegramSend {

    /**
     * Coordinates are taken from the Location model as they are. A reply with ok false is passed
     * on with Telegram's description, and a transport failure with the exception's message.
     */
    public static void sendLocationToTelegram(Telegram telegram, Context context, String chat_id, GetUpdates.Location location, ResponseMessageListner responseMessageListner) {
        if (telegram == null) {
            telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
        }

        telegram.sendLocation(chat_id, location.getLatitude(), location.getLongitude(), new TelegramCallback<Message>() {
            @Override
            public void onResponse(Call call, Message response) {
                if (responseMessageListner != null) {
                    if (response.isOk()) {
                        responseMessageListner.success(response.isOk());
                    } else {
                        responseMessageListner.fail(response.isOk(), response.getDescription());
                    }
                }

            }

            @Override
            public void onFailure(Call call, Exception exception) {

                if (responseMessageListner != null) {
                    responseMessageListner.fail(false, exception.getMessage());
                }
            }
        });
    }


    /**
     * With a reply id, the request is built by hand so that reply_to_message_id can be set.
     * Without one, the call goes to sendMessageToTelegram unchanged. The telegram argument and
     * isutf8 matter only on that second path, because the reply path always URL-encodes the text
     * itself.
     */
    public static void replyMessageTelegram(Telegram telegram, Context context, String chatID, String messageText, Long reply_to_message_id, Telegram.ParseMode parseMode, boolean isutf8, ResponseMessageListner responseMessageListner) {
        if (reply_to_message_id != null) {


            try {

                if (reply_to_message_id != null) {
                    // Encoding makes the text fit to be a query value; for example, "Hi & bye"
                    // becomes "Hi+%26+bye".
                    String message = URLEncoder.encode(messageText, "utf-8");
                    String response = null;

                    if (parseMode == null) {

                        // No parse_mode parameter is sent here, so Telegram reads the text as
                        // plain.
                        response = Email.getData(PrefManager.getTelegramApiUrl(context) + PrefManager.getTelegramAcessToken(context) + "/sendmessage?" + "chat_id=" + chatID + "&text=" + message + "&reply_to_message_id=" + Long.toString(reply_to_message_id));

                        // An empty response calls neither success nor fail on the listener.
                        if (!TextUtils.isEmpty(response)) {

                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                                // A missing ok field defaults to "false", so such a reply goes to
                                // fail, with an empty description when that field is missing as
                                // well.
                                String isSuccess = jsonObject.optString("ok", "false");

                                if (responseMessageListner != null) {

                                    if (Boolean.parseBoolean(isSuccess)) {
                                        responseMessageListner.success(Boolean.parseBoolean(isSuccess));
                                    } else {
                                        responseMessageListner.fail(Boolean.parseBoolean(isSuccess), jsonObject.optString("description"));
                                    }
                                }

                            } catch (Exception e) {
                                // A reply that is not JSON lands here and is reported as a failure
                                // carrying the parse error's message.
                                if (responseMessageListner != null) {
                                    responseMessageListner.fail(false, e.getMessage());
                                }
                            }

                        }
                    } else {
                        // This is the same request as above plus parse_mode, which is written from
                        // parseMode's string form.
                        response = Email.getData(PrefManager.getTelegramApiUrl(context) + PrefManager.getTelegramAcessToken(context) + "/sendmessage?" + "chat_id=" + chatID + "&text=" + message + "&parse_mode=" + parseMode + "&reply_to_message_id=" + Long.toString(reply_to_message_id));

                        if (!TextUtils.isEmpty(response)) {

                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                                String isSuccess = jsonObject.optString("ok", "false");

                                if (responseMessageListner != null) {

                                    if (Boolean.parseBoolean(isSuccess)) {
                                        responseMessageListner.success(Boolean.parseBoolean(isSuccess));
                                    } else {
                                        responseMessageListner.fail(Boolean.parseBoolean(isSuccess), jsonObject.optString("description"));
                                    }
                                }

                            } catch (Exception e) {
                                if (responseMessageListner != null) {
                                    responseMessageListner.fail(false, e.getMessage());
                                }
                            }

                        }
                    }

                } else {
                    sendMessageToTelegram(telegram, context, chatID, messageText, parseMode, isutf8, responseMessageListner);
                }


            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only logged, so neither listener method runs.
                e.printStackTrace();
            }
        } else {
            sendMessageToTelegram(telegram, context, chatID, messageText, parseMode, isutf8, responseMessageListner);
        }
    }


    /**
     * Sends through the library object. When isutf8 is set, the text is URL-encoded first, and if
     * encoding throws, the original text is sent instead.
     */
    public static void sendMessageToTelegram(Telegram telegram, Context context, String chatID, String messageText, Telegram.ParseMode parseMode, boolean isutf8, ResponseMessageListner responseMessageListner) {
        if (telegram == null) {
            telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
        }

        if (isutf8) {
            try {
                messageText = URLEncoder.encode(messageText, "utf-8");
            } catch (Exception e) {
            }
        }

        // Without a parse mode the library's three-argument sendMessage is used; otherwise the
        // mode is passed along. Both branches map responses to the listener in the same way.
        if (parseMode == null) {
            telegram.sendMessage(chatID, messageText, new TelegramCallback<Message>() {
                @Override
                public void onResponse(Call call, Message response) {

                    if (responseMessageListner != null) {
                        if (response.isOk()) {
                            responseMessageListner.success(response.isOk());
                        } else {
                            responseMessageListner.fail(response.isOk(), response.getDescription());
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception exception) {
                    if (responseMessageListner != null) {
                        responseMessageListner.fail(false, exception.getMessage());

                    }
                }
            });
        } else {
            telegram.sendMessage(chatID, messageText, parseMode, new TelegramCallback<Message>() {
                @Override
                public void onResponse(Call call, Message response) {

                    if (responseMessageListner != null) {
                        if (response.isOk()) {
                            responseMessageListner.success(response.isOk());
                        } else {
                            responseMessageListner.fail(response.isOk(), response.getDescription());
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception exception) {
                    if (responseMessageListner != null) {
                        responseMessageListner.fail(false, exception.getMessage());

                    }
                }
            });
        }
    }

    /**
     * This is the callback for every send method in this class. isSuccess mirrors which method was
     * called, so implementations can rely on the method alone.
     */
    public interface ResponseMessageListner {

        void success(boolean isSuccess);

        void fail(boolean isSuccess, String message);

    }

}
