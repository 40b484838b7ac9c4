/*
 * Resends the account verification email by changing the Parse user's email to a placeholder,
 * saving, then restoring the real address and saving again; any failure is only logged.
 */
package com.peldetia.android.cafe.helper;

import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.parse.ParseUser;

public final class EmailUtils {

    private static final String TAG = "EmailUtils";

    public static void resendEmail(ParseUser parseUser) {
        try {
            String email = parseUser.getEmail();
            parseUser.setEmail("xxx@mail.example");
            parseUser.saveInBackground();
            // If the stored email already was the placeholder, the username is used as the
            // restored address.
            if ("xxx@mail.example".equals(email)) {
                parseUser.setEmail(parseUser.getUsername());
            } else {
                parseUser.setEmail(email);
            }
            parseUser.saveInBackground();

            DishManager.eventInfo(TAG, "Verification email has been sent: " + parseUser.getEmail());
        } catch (Exception e) {
            Log.e(TAG, "resendEmail", e);
        }
    }

}
