/*
 * Sends error and info messages to the DishManager event log, with errors shown as the message,
 * the exception's class name and its message.
 */
package com.CRM.Cedele.utils;

import com.welnetia.sdk.DishManager;

public class ExceptionUtils {

    public static void logError(String header, String message, Exception e){
        DishManager.eventError(header, message +" has encountered "+e.getClass().getName()+": "+e.getMessage());
    }

    public static void logInfo(String header, String message, String info){
        DishManager.eventInfo(header, message+": "+info);
    }
}
