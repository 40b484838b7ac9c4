/*
 * Keeps dish images as files in the app's private "pict" directory and records only their file
 * names, serialised as "picture" and "thumbnail". Static helpers build a picture from a Uri by
 * copying the source to a millisecond-named .full file and writing a scaled PNG .mini thumbnail
 * with the same stem. Others duplicate or delete those pairs, copy a logo in, and list, size or
 * prune the directory. Paths are rebuilt from the context on each call, so only names travel in
 * toJSON, while export writes an absolute path. cleanUpPictures relies on each .full/.mini pair
 * sharing one stem.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends AbstractJSON
{
    static final String TAG="PictureManager";

    /**
     * Side in pixels of the square thumbnail generatePicture writes; public and non-final, so it
     * can be changed before generation.
     */
    public static int THUMBSIZE=360;

    private static final String IMAGE_FOLDER = "pict";
    private static final String IMAGE_EXT_FULL = ".full";
    private static final String IMAGE_EXT_MINI = ".mini";
    private static final String LOGO_FULL = ".logo";
    /**
     * File names relative to the private picture directory, not paths.
     */
    String image;
    String thumbnail;

    public Picture ( JSONObject json ) throws JSONException

    {

        super ( json );

    }

    public Picture ( String image, String thumnail )
    {
        this.image = image;
        this.thumbnail = thumnail;
    }

    /**
     * Null when no image name is set; the Uri is built without checking that the file exists.
     */
    public Uri getImage(Context context)
    {
        if (this.image == null) return null;

        return Uri.fromFile(new File(getDirectory(context), this.image) );
    }

    public String getImagePath(Context context)
    {
        if (this.image==null) return null;

        return new File(getDirectory(context), this.image).getAbsolutePath().toString();
    }

    public Uri getThumbnail(Context context)
    {
        if (this.thumbnail == null) return null;

        return Uri.fromFile(new File(getDirectory(context), this.thumbnail) );
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {

        JSONObject json = new JSONObject ();
        json.put ( "picture", image );
        json.put ( "thumbnail", thumbnail );

        return json;
    }

    @Override
    public void fromJSON ( JSONObject json ) throws JSONException
    {
        // getString throws when a key is absent, so both keys are required.
        image = json.getString ( "picture" );

        thumbnail = json.getString ( "thumbnail" );
    }

    /**
     * Only the full image is exported, as the directory's absolute path joined with "/" and the
     * name; the thumbnail is omitted.
     */
    @Override
    public JSONObject export(Context context) throws JSONException
    {
        JSONObject json = new JSONObject ();

        json.put ( "picture", getDirectory(context).getAbsolutePath() + "/" + image );

        return json;
    }

    /**
     * Context.getDir creates the directory when it does not yet exist.
     */
    private static File getDirectory(Context context)
    {
        return context.getDir(IMAGE_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * Removes the thumbnail and then the full file; a missing file or unset name is skipped.
     */
    public static void deletePicture(Context context, Picture p)
    {
        if (p.getThumbnail(context)!=null)
        {
            Log.d(TAG, "Delete Picture:" + p.getThumbnail(context).getPath());

            Uri fileUri = p.getThumbnail(context);

            File f = new File(fileUri.getPath());
            if (f.exists()) f.delete();
        }

        if (p.getImage(context)!=null)
        {
            Uri fileUri = p.getImage(context);

            File f = new File(fileUri.getPath());
            if (f.exists()) f.delete();
        }
    }
    /**
     * Copies both files of p under a new millisecond stem; any exception, including a picture
     * without an image or thumbnail name, is logged and gives null.
     */
    public static Picture duplicatePicture(Context context, Picture p)
    {
        try
        {
            String filename = Long.toString(System.currentTimeMillis());
            File inputFile = null;

            File outPutDirectory = getDirectory(context);

            // copy image
            inputFile = new File(p.getImage(context).getPath());
            copy(inputFile, new File(outPutDirectory,filename + IMAGE_EXT_FULL));

            // copy mini
            inputFile = new File(p.getThumbnail(context).getPath());
            copy(inputFile, new File(outPutDirectory,filename + IMAGE_EXT_MINI));

            return new Picture(filename + IMAGE_EXT_FULL, filename + IMAGE_EXT_MINI);
        } catch (Exception ex)
        {
            Log.e(TAG, "Exception when duplicatePicture", ex);
        }
        return null;
    }
    /**
     * File Uris use their path directly, others are resolved through the MediaStore DATA column. A
     * source already inside the picture directory is returned unchanged; otherwise it is copied to
     * a new .logo file. The .logo suffix keeps it out of listPictures and cleanUpPictures, though
     * MenuSize counts it among all files.
     */
    public static Uri copyLogoToPrivate(Context context, Uri inputUri)
    {
        try
        {
            String filename = Long.toString(System.currentTimeMillis());
            File inputFile = null;

            String inputFileName = inputUri.getScheme().startsWith("file")
                    ? inputUri.getPath()
                    : getPath(context, inputUri);

            inputFile = new File(inputFileName);

            File outPutDirectory = getDirectory(context);

            // copy logo
            if (inputFile.getAbsolutePath().startsWith(outPutDirectory.getAbsolutePath()))
            {
                return inputUri;
            }
            else
            {
                File outputFile = new File(outPutDirectory, filename + LOGO_FULL);
                copy(inputFile, outputFile);
                return Uri.fromFile(outputFile);
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "Exception when copyLogoToPrivate", ex);
        }
        return null;
    }
    /**
     * Only names a new .full file; nothing is created on disk.
     */
    public static File generateImageFile(Context context)
    {
        String filename = Long.toString(System.currentTimeMillis());
        File outPutDirectory = getDirectory(context);
        return new File(outPutDirectory, filename + IMAGE_EXT_FULL);
    }
    /**
     * The full copy is made first and the thumbnail is decoded from the source, not the copy, then
     * center-cropped to THUMBSIZE square. Any exception or OutOfMemoryError deletes whichever
     * generated files exist and returns null, so a failed call leaves no half pair.
     */
    public static Picture generatePicture(Context context, Uri inputUri)
    {
        File fullFile = null, miniFile = null;
        try
        {
            String filename = Long.toString(System.currentTimeMillis());
            File inputFile = null;

            String inputFileName = inputUri.getScheme().startsWith("file")
                    ? inputUri.getPath()
                    : getPath(context, inputUri);

            inputFile = new File(inputFileName);

            File outPutDirectory = getDirectory(context);

            // copy image
            fullFile = new File(outPutDirectory,filename + IMAGE_EXT_FULL);
            copy(inputFile, fullFile);

            BitmapFactory.Options options=new BitmapFactory.Options();

            // Sample size is the source byte length divided by 250000: a 1,000,000-byte file gives
            // 4, so about a quarter of each dimension is decoded, while anything under 250000
            // bytes gives 0, raised to 1 for full resolution. The decoder may round the factor
            // down to a power of two.
            options.inSampleSize=(int)(inputFile.length()/250000L); // 250k
            if (options.inSampleSize<=0) options.inSampleSize=1;


            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(inputFile.getAbsolutePath(),options),THUMBSIZE,THUMBSIZE);
            miniFile = new File(outPutDirectory, filename + IMAGE_EXT_MINI);
            FileOutputStream fOut = new FileOutputStream(miniFile);
            try
            {
                // PNG is lossless, so the 90 quality is ignored; the stream is closed in finally
                // even if compress throws.
                ThumbImage.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
            }
            finally
            {
                fOut.close();
            }
            ThumbImage.recycle();
            return new Picture(filename + IMAGE_EXT_FULL, filename + IMAGE_EXT_MINI);

        } catch (Exception ex)
        {
            Log.e(TAG, "Exception when generatePicture", ex);
            if (fullFile != null) fullFile.delete();
            if (miniFile != null) miniFile.delete();
        } catch (OutOfMemoryError e)
        {
            android.util.Log.e(TAG, "OutOfMemoryError when generatePicture", e);
            if (fullFile != null) fullFile.delete();
            if (miniFile != null) miniFile.delete();
        }

        return null;
    }
    private static String getPath(Context ctx, Uri uri)
    {
        // resolve the file path of a content uri
        String[] projection = { MediaStore.Images.Media.DATA };
        // The path is taken from the DATA column of the first row; the cursor is closed in
        // finally.
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        try
        {
            cursor.moveToFirst();

            return  cursor.getString(cursor.getColumnIndex(projection[0]));
        }
        finally
        {
            cursor.close();
        }

    }
    /**
     * Copies in 1 KB chunks. The streams are closed on every path.
     */
    public static void copy(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            // An existing destination file is truncated and overwritten.
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
    /**
     * Strips the last extension and lowercases the rest, for example "/x/pict/42.FULL" becomes
     * "/x/pict/42"; empty names or names without a dot give null.
     */
    public static String removeFileExt(String fileName)
    {
        if (TextUtils.isEmpty(fileName) || !fileName.contains(".")) return null;
        return fileName.substring(0, fileName.lastIndexOf('.')).toLowerCase();
    }
    /**
     * Returns bare file names, not paths, of .full and .mini files; the suffix match is
     * case-sensitive.
     */
    public static List<String> listPictures(Context context)
    {
        List<String> pictureList = new ArrayList<String>();

        File outPutDirectory = getDirectory(context);
        if (outPutDirectory==null || !outPutDirectory.isDirectory()) return pictureList;// no picture yet

        for (File f : outPutDirectory.listFiles())
        {
            if (f.isFile())
            {
                String fileName = f.getPath();

                if (fileName.endsWith(IMAGE_EXT_FULL) || fileName.endsWith(IMAGE_EXT_MINI))
                {
                    pictureList.add(f.getName());
                }
            }
        }

        return pictureList;
    }
    /**
     * Every picture of each dish is kept, matched by path without extension. Its .full
     * and .mini files share that stem, so both survive and every other image file is deleted.
     */
    public static void cleanUpPictures(Context context, DishManager dishmanager)
    {
        // prepare keep file list
        HashSet<String> referencedFileList = new HashSet<String>();
        List<Dish> dishList  = dishmanager.listDish();

        for (Dish dish : dishList)
        {
            List<Picture> pictureList = dish.getListPictures();

            if (pictureList!=null && pictureList.size() > 0)
            {
                for (Picture p : pictureList)
                {
                    // The key is the full path without extension, lowercased, which is the form
                    // removeFileExt also gives each file on disk below.
                    String fileName = removeFileExt(p.getImage(context).getPath());

                    if (!TextUtils.isEmpty(fileName)) referencedFileList.add(fileName);
                }
            }
        }

        // clean start
        int deleted=0;
        long fileSize=0;

        File outPutDirectory = getDirectory(context);
        if ((outPutDirectory!=null) && outPutDirectory.isDirectory())
        {
            for (File f: outPutDirectory.listFiles())
            {
                if (f.isFile())
                {
                    String fileName = f.getPath();

                    // Files with other suffixes, such as .logo, are never deleted here.
                    if (fileName.endsWith(IMAGE_EXT_FULL) || fileName.endsWith(IMAGE_EXT_MINI))
                    {
                        fileName = removeFileExt(fileName);

                        if ((fileName != null) && !referencedFileList.contains(fileName))
                        {
                            Log.d(TAG, "Delete image file:" + fileName);
                            deleted++;
                            fileSize += f.length();
                            f.delete();
                        }
                    }
                }
            }
        }

        // Logs only when at least one file was removed.
        if (deleted!=0) DishManager.eventInfo(TAG, "Ghost images have been removed:"+deleted+ " files/ " + fileSize + "bytes");

    }

    /**
     * Counts are taken once at construction: noItem is the dish count, noOfFiles and
     * totalFilesSize cover every regular file in the picture directory, and noOfImages and
     * totalImageSize only the .full and .mini files.
     */
    public static class MenuSize
    {
        public int noItem=0;
        public int noOfImages=0;
        public long totalImageSize=0;

        public int noOfFiles=0;
        public long totalFilesSize=0;

        public MenuSize(Context context, DishManager dishmanager)
        {
            HashSet<String> referencedFileList = new HashSet<String>();
            noItem=dishmanager.listDish().size();

            File outPutDirectory = getDirectory(context);
            if ((outPutDirectory!=null) && outPutDirectory.isDirectory())
            {
                for (File f: outPutDirectory.listFiles())
                {
                    if (f.isFile())
                    {
                        String fileName = f.getPath();
                        noOfFiles++;
                        totalFilesSize += f.length();

				        if (fileName.endsWith(IMAGE_EXT_FULL) || fileName.endsWith(IMAGE_EXT_MINI))
                        {
                            noOfImages ++;
                            totalImageSize += f.length();
                        }

                    }
                }
            }
        }

        /**
         * Picks the largest unit in which the size is strictly above 1, dividing by 1024 per step:
         * 1536 gives "1.50 KB", while exactly 1024 gives "1024.00 Bytes". DecimalFormat follows
         * the default locale, so the decimal separator may differ.
         */
        public String formatFileSize(long size)
        {
            double fsize=size;
            String hrSize;
            double k = fsize / 1024.0;
            double m = k / 1024.0;
            double g = m / 1024.0;
            double t = g / 1024.0;

            DecimalFormat dec = new DecimalFormat("0.00");

            if (t > 1)
            {
                hrSize = dec.format(t).concat(" TB");
            }
            else if (g > 1)
            {
                hrSize = dec.format(g).concat(" GB");
            }
            else if (m > 1)
            {
                hrSize = dec.format(m).concat(" MB");
            }
            else if (k > 1)
            {
                hrSize = dec.format(k).concat(" KB");
            }
            else
            {
                hrSize = dec.format(fsize).concat(" Bytes");
            }
            return hrSize;

        }

    }
}
