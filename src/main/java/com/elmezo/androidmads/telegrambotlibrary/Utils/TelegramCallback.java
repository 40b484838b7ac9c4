package com.elmezo.androidmads.telegrambotlibrary.Utils;

import okhttp3.Call;

/**
 * Result of one Telegram Bot API request. Both methods are called on the main thread: onResponse
 * with the parsed reply (ok or not), onFailure when the request could not be made or read.
 */
public interface TelegramCallback<T> {

    void onResponse(Call call, T response);

    void onFailure(Call call, Exception exception);
}
