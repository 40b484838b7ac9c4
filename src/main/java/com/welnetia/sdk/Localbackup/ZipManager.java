/*
 * Packs every file under one directory tree into a single zip archive, and separately appends text
 * lines to a file. zip prepares the output file, stores the root directory in the static
 * parentPath and then hands the stream to zipFile, which walks the tree depth-first. zipFile names
 * each entry by stripping that root from the file's absolute path, so it relies on zip having set
 * parentPath first.
 */
package com.welnetia.sdk.Localbackup;

import android.util.Log;

import com.welnetia.sdk.helper.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    /**
     * Used as both the copy buffer size and the input stream buffer size: 24 * 1024 = 24576 bytes.
     */
    private static final int BUFFER_SIZE = 24 * 1024;

    private static String TAG = FileHelper.class.getName();

    /**
     * Root currently being archived; zip sets it before the walk so zipFile can turn absolute
     * paths into relative entry names.
     */
    private static String parentPath = "";

    public static boolean zip(String parentPath, String path, String fileName) {
        ZipOutputStream zOutS = null;
        // Creates the output directory and any missing parents; if it already exists, mkdirs
        // returns false and changes nothing.
        new File(path).mkdirs();
        try {
            // Adds a trailing slash so that path + fileName names a child of the directory, e.g.
            // "/out" + "b.zip" becomes "/out/b.zip".
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            File zipFile = new File(path + fileName);
            if (!zipFile.exists()) {
                zipFile.createNewFile();
            }
            // Opening without append truncates any existing archive, so each call rewrites it from
            // scratch.
            FileOutputStream fzOutS = new FileOutputStream(zipFile);
            zOutS = new ZipOutputStream(new BufferedOutputStream(fzOutS));
            ZipManager.parentPath = parentPath;
            zipFile(zOutS, parentPath);
            // Closing writes the zip central directory, so it must succeed before true is
            // returned; the close in finally then runs a second time.
            zOutS.close();
            return true;
        } catch (IOException e) {
            // Any I/O failure, including the FileNotFoundException zipFile throws for a missing or
            // unreadable root, is logged and reported as false.
            Log.d(TAG, e.getMessage());
            return false;
        } finally {
            if (zOutS != null) {
                try {
                    zOutS.close();
                } catch (IOException ex) {
                }
            }
        }
    }


    /**
     * Recursively adds each regular file under dirName to the open stream, descending into
     * subdirectories as it meets them.
     */
    private static void zipFile(ZipOutputStream zipOutputSteam, String dirName) throws IOException {
        File dir = new File(dirName);
        File[] files = dir.listFiles();
        // listFiles returns null when dirName is not a readable directory.
        if (files == null) {
            throw new FileNotFoundException(dirName);
        }
        for (File file : files) {
            // Only regular files get entries, so an empty directory adds nothing to the archive.
            if (!file.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                FileInputStream fInputStream = new FileInputStream(file.getPath());
                BufferedInputStream bInputStream = new BufferedInputStream(fInputStream, BUFFER_SIZE);
                try {
                    // With parentPath "/data/app" and file "/data/app/x/y.txt", the entry name
                    // becomes "/x/y.txt".
                    String subPath = file.getAbsolutePath().replace(parentPath, "");
                    ZipEntry zEntry = new ZipEntry(subPath);
                    zipOutputSteam.putNextEntry(zEntry);
                    int count;
                    while ((count = bInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                        zipOutputSteam.write(data, 0, count);
                    }
                } finally {
                    // Closes the file's input stream even when putNextEntry or write throws,
                    // before the exception leaves the method.
                    bInputStream.close();
                }
            } else {
                zipFile(zipOutputSteam, file.getPath());
            }
        }
    }


    /**
     * Appends msg plus the platform line separator to dir + fileName; failures are only logged,
     * never reported to the caller.
     */
    public static void saveToFile(String dir, String msg, String fileName) {
        File dirFile = new File(dir);
        dirFile.mkdirs();

        try {
            // dir and fileName are joined with no separator, so dir must end with one, e.g.
            // "/logs/" + "a.txt".
            dirFile = new File(dir + fileName);
            if (!dirFile.exists()) {
                dirFile.createNewFile();
            }
            // Opened with append set to true, so earlier lines are kept.
            FileOutputStream fos = new FileOutputStream(dirFile, true);
            try {
                fos.write((msg + System.getProperty("line.separator")).getBytes());
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
    }
}
