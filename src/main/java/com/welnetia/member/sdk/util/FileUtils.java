package com.welnetia.member.sdk.util;

import java.io.File;
import java.util.Locale;

/**
 * File helpers of the member sdk.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the file type as the lower-case extension of its name, e.g. "json" for
     * "members.JSON", or an empty string when the name has no extension. Never null.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
