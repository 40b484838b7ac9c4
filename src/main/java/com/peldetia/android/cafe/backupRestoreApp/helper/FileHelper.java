/*
 * Static helpers that read a whole file into memory, write byte arrays to the app's private
 * storage or to a filesystem path, and rename or delete files. Failures come back as a null or
 * false return, or are swallowed, instead of being thrown.
 */
package com.peldetia.android.cafe.backupRestoreApp.helper;

import android.content.Context;

import com.peldetia.android.cafe.updateApp.tracking.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHelper {
    /**
     * Tag passed to Logging when deleteFile fails.
     */
    public static final String TAG = FileHelper.class.getSimpleName();

    /**
     * Reads the file in 1024-byte chunks until read returns -1 and joins them into one array, so a
     * 2500-byte file takes reads of 1024, 1024 and 452 bytes. An empty file gives an empty array,
     * and any failure, such as a missing file, gives null.
     */
    public static byte[] convertFileToByte(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;

            while ((n = fileInputStream.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }

            return bos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static boolean writeInternalFile(Context context, String fileName, byte[] output) {
        // MODE_PRIVATE puts the file in the app's private files directory and replaces any earlier
        // contents under the same name. Returns false if opening or writing throws.
        try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fileOutputStream.write(output);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the file could not be written, e.g. on a full disk or an unwritable path.
     */
    public static boolean writeExternalFile(String path, byte[] output) {
        // The plain constructor truncates an existing file at the path, so the old contents are
        // lost even if the write then fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(output);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Renames within one directory and does nothing if the directory or the old file is missing.
     * The method returns nothing, so the caller cannot tell whether a rename took place.
     */
    public static void renameFile(String dirPath, String oldName, String newName) {
        File directory = new File(dirPath);
        if (directory.exists()) {
            File from = new File(directory, oldName);
            File to = new File(directory, newName);
            if (from.exists())
                from.renameTo(to);
        }
    }

    public static void deleteFile(String path) {
        try {
            File f = new File(path);
            // File.delete signals a missing file by returning false instead of throwing, so the
            // catch only sees errors such as a SecurityException.
            f.delete();
        } catch (Exception e) {
            Logging.writeErrorLog(TAG, "delete file error");
        }
    }
}
