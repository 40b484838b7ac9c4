package com.elmezo.androidmads.telegrambotlibrary.models;

/**
 * The Bot API reply to a send request: ok, and on failure the error_code and description Telegram
 * gives.
 */
public class Message {

    private boolean ok;
    private int error_code;
    private String description;

    public Message() {
    }

    public boolean isOk() {
        return ok;
    }

    public int getError_code() {
        return error_code;
    }

    public String getDescription() {
        return description;
    }
}
