package com.welnetia.sdk.twillio.interfaces;

/**
 * Told whether Twilio accepted one SMS or WhatsApp message. Called on a background thread.
 */
public interface TwillioSMSListner {

    boolean onResponse(boolean success);
}
