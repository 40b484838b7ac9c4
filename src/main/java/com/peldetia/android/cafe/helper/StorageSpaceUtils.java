/*
 * Reports used, free and total space as readable strings for an internal path and for a
 * removable-card path. The internal path is the app cache directory on API 30 and above, and the
 * primary external storage directory below that. The external path is the first entry found by
 * parsing the output of the `mount` command, with the primary path removed. Each figure comes from
 * a new StatFs on that path: total is blocks times block size, free is available blocks times
 * block size, and used is the difference. formatFileSize turns each figure into text, and toString
 * joins the figures into one report separated by <br>.
 */
package com.peldetia.android.cafe.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.peldetia.android.R;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Locale;

public class StorageSpaceUtils {

    public static boolean isExternalStorageCardExits(Context context) {
        boolean isExternalStorageCardExits = false;

        // There is one entry per storage volume, with index 0 the primary one. An entry is null
        // while that volume is unavailable, so a second non-null entry means a second volume is
        // mounted now.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (externalFilesDirs.length > 1) {
            if (externalFilesDirs[0] != null && externalFilesDirs[1] != null) {
                isExternalStorageCardExits = true;
            }
        }

        return isExternalStorageCardExits;
    }

    public static String getExternalUsedMemoryValues(Context context) {
        String path = getExternalPath();
        // The path is null when the mount parsing finds no candidate path.
        if (path == null)
            return context.getString(R.string.message_external_storage_not_found);

        return usedMemoryValues(path);
    }

    public static String getInternalUsedMemoryValues(Context context) {
        String path;

        // Getting the used space
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The same branch on the API level is repeated in the total and free getters, so all
            // three internal figures measure the same path.
            path = context.getCacheDir().getPath();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        if (path == null) {
            return context.getString(R.string.message_internal_storage_not_found);
        }

        return usedMemoryValues(path);
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String usedMemoryValues(String path) {
        // check verion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Each call builds its own StatFs, so the used and free values in one report come from
            // separate readings and may not add up exactly to the total.
            StatFs stat = new StatFs(path);

            long blockCount = stat.getBlockCountLong();
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            // Example: 1000 blocks of 4096 bytes with 250 available gives (1000 − 250) × 4096 =
            // 3,072,000 bytes, which is shown as "2.93 MB". Blocks reserved away from apps count
            // as used here, because only available blocks are subtracted.
            return formatFileSize(blockCount * blockSize - availableBlocks * blockSize);
        } else {
            StatFs stat = new StatFs(path);

            int blockCount = stat.getBlockCount();
            int blockSize = stat.getBlockSize();
            int availableBlocks = stat.getAvailableBlocks();

            // Each int is cast to long before the multiply, because 1,000,000 blocks × 4096 bytes
            // = 4,096,000,000, which is above the int limit of 2,147,483,647.
            return formatFileSize((long) blockCount * blockSize - (long) availableBlocks * blockSize);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String getTotalMemoryValues(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Get total internal storage
            StatFs stat = new StatFs(path);
            long blockCount = stat.getBlockCountLong();
            long blockSize = stat.getBlockSizeLong();
            return formatFileSize(blockCount * blockSize);
        } else {
            // Getting the total space
            StatFs stat = new StatFs(path);
            int blockCount = stat.getBlockCount();
            int blockSize = stat.getBlockSize();
            return formatFileSize((long) blockCount * blockSize);
        }
    }

    public static String getExternalTotalMemoryValue(Context context) {
        String path = getExternalPath();
        if (path == null)
            return context.getString(R.string.message_external_storage_not_found);

        return getTotalMemoryValues(path);
    }

    public static String getInternalTotalMemoryValue(Context context) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = context.getCacheDir().getPath();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        if (path == null) {
            return context.getString(R.string.message_internal_storage_not_found);
        }

        return getTotalMemoryValues(path);
    }

    public static String getExternalFreeMemorySize(Context context) {
        String path = getExternalPath();
        if (path == null)
            return context.getString(R.string.message_external_storage_not_found);

        return getFreeMemorySize(path);
    }

    public static String getInternalFreeMemorySize(Context context) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = context.getCacheDir().getPath();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        if (path == null) {
            return context.getString(R.string.message_internal_storage_not_found);
        }

        return getFreeMemorySize(path);
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String getFreeMemorySize(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(path);
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            return formatFileSize(availableBlocks * blockSize);
        } else {
            StatFs stat = new StatFs(path);
            int availableBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();
            return formatFileSize((long) availableBlocks * blockSize);
        }
    }

    /**
     * Uses binary steps of 1024. The tests are strictly greater than 1, so exactly 1024 bytes
     * prints "1024.00 Bytes", while 1536 bytes prints "1.50 KB". DecimalFormat uses the default
     * locale, so the decimal mark may be a comma.
     */
    private static String formatFileSize(long size) {
        double _kilobyte = 1024;
        double _megabyte = _kilobyte * _kilobyte;
        double _gigabyte = _megabyte * _kilobyte;
        double _terabyte = _gigabyte * _kilobyte;

        double _size = (double) size;

        double _kb = (_size) / _kilobyte;
        double _mb = (_size) / _megabyte;
        double _gb = (_size) / _gigabyte;
        double _tb = (_size) / _terabyte;

        DecimalFormat dec = new DecimalFormat("0.00");

        if (_tb > 1)
            return dec.format(_tb).concat(" TB");
        else if (_gb > 1)
            return dec.format(_gb).concat(" GB");
        else if (_mb > 1)
            return dec.format(_mb).concat(" MB");
        else if (_kb > 1)
            return dec.format(_kb).concat(" KB");
        else
            return dec.format(_size).concat(" Bytes");
    }

    /**
     * Returns the first element of a HashSet. With more than one candidate, the iteration order is
     * unspecified, so which path is returned is not defined.
     */
    private static String getExternalPath() {
        for (String temp : getStoragePaths()) {
            return temp;
        }
        return null;
    }

    private static HashSet<String> getStoragePaths() {
        HashSet<String> paths = new HashSet<>();
        String sdCardPossibleFileOutput = "";
        try {
            // Error output is merged into standard output, so it is parsed too. If the command
            // fails, the text read so far, possibly empty, is still parsed below.
            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                sdCardPossibleFileOutput = sdCardPossibleFileOutput + new String(buffer, 0, read);
            }
            is.close();
            // The output is read to its end before waiting, so a large output cannot block the
            // process on a full pipe.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] mountPoints = sdCardPossibleFileOutput.split("\n");
        for (String line : mountPoints) {
            // Let's check if this line likely contains a secondary storage pathname.
            if (!line.toLowerCase(Locale.US).contains("asec")
                    && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                // The line is split on single spaces, and every token that starts with "/" and
                // does not contain vold is kept. For example, "/mnt/media_rw/ABCD-1234" becomes
                // "/mnt/ABCD-1234" and then "/storage/ABCD-1234". Every occurrence of "mnt" in the
                // token is replaced, not only the first.
                for (String part : line.split(" ")) {
                    if (part.startsWith("/")
                            && !part.toLowerCase(Locale.US).contains("vold")) {
                        paths.add(part.replace("/media_rw", "").replace("mnt", "storage"));
                    }
                }
            }
        }

        // Make sure we don't return the primary path.
        paths.remove(Environment.getExternalStorageDirectory().getPath());
        return paths;
    }

    /**
     * Each part runs its own StatFs call, and either part can be the not-found message instead of
     * a size.
     */
    public static String displayInternalSize(Context context) {
        return getInternalUsedMemoryValues(context) + " Used space / " + getInternalFreeMemorySize(context) + " Available space";
    }

    public static String displayExternalSize(Context context) {
        return getExternalUsedMemoryValues(context) + " Used space / " + getExternalFreeMemorySize(context) + " Available space";
    }

    /**
     * The <br> separators make the result fit an HTML text view. The external section is chosen by
     * isExternalStorageCardExits, which checks app file directories. Its sizes come from the mount
     * parsing instead, so a sizes line can still read the not-found message.
     */
    public static String toString(Context context) {
        StringBuilder buf = new StringBuilder();

        buf.append("<br>Internal Storage");
        buf.append("<br>Total Size: " + getInternalTotalMemoryValue(context));
        buf.append("<br>Free Size: " + getInternalFreeMemorySize(context));
        buf.append("<br>Used Size: " + getInternalUsedMemoryValues(context));
        buf.append("<br>Display:  " + displayInternalSize(context));
        buf.append("<br>");

        if (isExternalStorageCardExits(context)) {
            buf.append("<br>External Storage");
            buf.append("<br>Total Size: " + getExternalTotalMemoryValue(context));
            buf.append("<br>Free Size: " + getExternalFreeMemorySize(context));
            buf.append("<br>Used Size: " + getExternalUsedMemoryValues(context));
            buf.append("<br>Display:  " + displayExternalSize(context));
            buf.append("<br>Sd Card Exits: " + isExternalStorageCardExits(context));
        } else {
            buf.append("<br>External Storage" + " - Not Exits");
        }

        return buf.toString();
    }

}
