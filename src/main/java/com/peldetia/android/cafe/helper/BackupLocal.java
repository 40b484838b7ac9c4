/*
 * Writes backup and log files to shared external storage. saveToLocal maps a numeric type to a
 * subfolder name and decides whether String content is saved as text or PDF. It then saves a
 * Bitmap as JPEG, a String as text or PDF, or moves an existing File. saveToLocalWhenCrash always
 * writes text into a dated Downloads path. Both methods pick a free file name by adding _01 to _09
 * before the extension, then call write or moveFile, and they report failures through
 * DishManager.eventError.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.peldetia.android.cafe.printer.PrintPdf;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;

public class BackupLocal {
	/**
	 * Label sent with every error report this class passes to DishManager.eventError.
	 */
	static final String TAG = "BackupLocal";

    /**
     * Saves a Bitmap, a String (as text or pdf) or a File (moved) into the public Pictures folder.
     * The built folder path is only used in the error messages.
     * */
	public static boolean saveToLocal(Context context, int type, String fileName, Object content) {
        String subFolder;
        boolean isText = true;  //otherwise pdf
        boolean isFolderDayOnly = true;
        // Types 1 and 2 turn String content into a PDF, and type 3 drops the day level from the
        // dated path. Any type outside 1 to 6 falls into the log subfolder with text output.
        switch (type){
            case 1: {
                subFolder = "order";
                isText = false;
                break;
            }

            case 2: {
                subFolder = "receipt";
                isText = false;
                break;
            }

            case 3: {
                subFolder = "report";
                isFolderDayOnly = false;
                break;
            }

            case 4: {
                subFolder = "employee";
                break;
            }

            case 5: {
                subFolder = "inventory";
                break;
            }

            case 6: {
                subFolder = "cashdrawer";
                break;
            }

            default: {
                subFolder = "log";
                break;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //Construct folder saved
        String storeFolder = PrefManager.getDevice().substring(0, 8) + "/" + subFolder;
        // storeFolder above takes the first 8 characters of the device value, so a value shorter
        // than 8 throws StringIndexOutOfBoundsException. Calendar.MONTH is zero-based, hence the
        // +1, and %02d pads it, so March becomes 03.
        String dateStr = storeFolder + "/" + calendar.get(Calendar.YEAR) + "/"
                + String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
        if(isFolderDayOnly){
            //Then add day
            dateStr += "/" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        }

        // The shared Pictures directory is used with no subfolder appended, so every type writes
        // into this same folder.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(TextUtils.isEmpty(folder.getAbsolutePath())){
            DishManager.eventError(TAG, "Has failed to create folder: getExternalStoragePublicDirectory/WelneTia" + dateStr);
            return false;
        }

        // The result of mkdirs is not checked, so a folder that cannot be created shows up later
        // as an exception when the file is opened.
        folder.mkdirs();

        //Create file
        File file = new File(folder, fileName);
        if(TextUtils.isEmpty(file.getAbsolutePath())){
            DishManager.eventError(TAG, "Has failed to create file: getExternalStoragePublicDirectory/WelneTia/" + dateStr + "/" + fileName);
            return false;
        }

        //Check duplicate
        String[] arr = fileName.split("\\.");
        // Only parts 0 and 1 of the dot split are reused, so a.b.txt becomes a_01.b. A name with
        // no dot throws ArrayIndexOutOfBoundsException once the file exists.
        boolean isEndLoop = false;
        int index = 1;
        // Example: if report.txt and report_01.txt both exist, the file becomes report_02.txt. If
        // _01 to _09 all exist, the next pass resets index to 1 and ends the loop, so name_01 is
        // reused.
        while (!isEndLoop && file.exists()){
            if(index >= 10){
                isEndLoop = true;
                index = 1;
            }

            String newFileName = String.format("%s_%02d.%s", arr[0], index, arr[1]);
            file = new File(folder, newFileName);
            index++;
        }

        // The output is JPEG at quality 90 whatever the file name's extension. An exception here
        // is only logged, and the method still returns true.
        if(content instanceof Bitmap){
            FileOutputStream out = null;
            try{
                out = new FileOutputStream(file);
                ((Bitmap) content).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            }
            catch (Exception ex){
                DishManager.eventError(TAG, "Exception while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
            }
            finally {
                // Closes the stream when compress or flush threw. After a normal close, this
                // second close has no effect.
                if(out != null){
                    try{
                        out.close();
                    }
                    catch (IOException ignored){
                    }
                }
            }
        }
        else if(content instanceof String){
            try{
                if(isText){
                    write(file, (String) content);
                }
                else{
                    PrintPdf.convertText2Pdf("", (String) content, file.getAbsolutePath());
                }
            }
            catch (FileNotFoundException ex){
                // FileNotFoundException must be caught before IOException, its superclass, or Java
                // rejects the later catch as unreachable.
                DishManager.eventError(TAG, "FileNotFoundException while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
                return false;
            }
            catch (IOException ex){
                DishManager.eventError(TAG, "IOException while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
                return false;
            }
            catch (Exception ex){
                DishManager.eventError(TAG, "Exception while saveToLocal(" + fileName + "("+ type +")):" + ex.getMessage());
                return false;
            }

        }
        else if(content instanceof File){
            // The source is copied under the chosen name and then deleted.
            try{
                moveFile((File)content, file);
            }
            catch (FileNotFoundException ex){
                DishManager.eventError(TAG, "FileNotFoundException while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
                return false;
            }
            catch (IOException ex){
                DishManager.eventError(TAG, "IOException while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
                return false;
            }
            catch (Exception ex){
                DishManager.eventError(TAG, "Exception while saveToLocal(" + fileName + "(" + type + ")):" + ex.getMessage());
                return false;
            }
        }

        // This line is also reached when content is none of Bitmap, String or File, in which case
        // nothing is written.
        return true;
    }

    public static boolean saveToLocalWhenCrash(String fileName, String content) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //Construct folder saved
        String dateStr = "/logCrash/" + calendar.get(Calendar.YEAR) + "/"
                + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "/"
                + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

        // Unlike saveToLocal, the dated path is part of the folder itself: the Downloads
        // directory, then logCrash, year, month and day.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + dateStr);
        if(TextUtils.isEmpty(folder.getAbsolutePath())){
            DishManager.eventError(TAG, "Has failed to create folder: getExternalStoragePublicDirectory/WelneTia" + dateStr);
            return false;
        }

        folder.mkdirs();

        //Create file
        File file = new File(folder, fileName);
        if(TextUtils.isEmpty(file.getAbsolutePath())){
            DishManager.eventError(TAG, "Has failed to create file: getExternalStoragePublicDirectory/WelneTia/" + dateStr + "/" + fileName);
            return false;
        }

        //Check duplicate
        String[] arr = fileName.split("\\.");
        boolean isEndLoop = false;
        int index = 1;
        // Same naming rule as saveToLocal: name_01 to name_09, falling back to name_01 once all of
        // them exist.
        while (!isEndLoop && file.exists()){
            if(index >= 10){
                isEndLoop = true;
                index = 1;
            }

            String newFileName = String.format("%s_%02d.%s", arr[0], index, arr[1]);
            file = new File(folder, newFileName);
            index++;
        }

        try{
            write(file, content);
        }
        catch (FileNotFoundException ex){
            DishManager.eventError(TAG, "FileNotFoundException while saveToLocalWhenCrash(" + fileName + "(Log)):" + ex.getMessage());
            return false;
        }
        catch (IOException ex){
            DishManager.eventError(TAG, "IOException while saveToLocalWhenCrash(" + fileName + "(Log)):" + ex.getMessage());
            return false;
        }
        catch (Exception ex){
            DishManager.eventError(TAG, "Exception while saveToLocalWhenCrash(" + fileName + "(Log)):" + ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * The writer is closed in a finally block, so a write failure also closes it.
     */
    static void write(File f, String content) throws Exception {
        // FileWriter opens the file in overwrite mode with the platform default charset, so any
        // earlier content is replaced.
        Writer writer = new BufferedWriter(new FileWriter(f));
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Copies in 1024-byte chunks, then deletes the source. If opening or copying throws, the
     * delete is never reached and the source is kept. The result of delete is not checked.
     */
    private static void moveFile(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } finally {
                // The inner finally closes the output before the outer one closes the input, even
                // when a read or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
        src.delete(); // delete the original file
    }
}
