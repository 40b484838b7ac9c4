/*
 * Resolves image content URIs to file paths by reading MediaStore's DATA column, with separate
 * query strategies for media document URIs and plain content URIs.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class ImageUtils {

    /**
     * True only for URIs from the Android media documents provider, whose document IDs hold a type
     * prefix and a row id separated by a colon.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getPathFromUriApi19(Context context, Uri uri) {

        String url = "";

        if (isMediaDocument(uri)) {

            // Example: the document ID "image:42" splits into "image" and "42", and 42 is matched
            // against the images table _ID. An ID without a colon makes the [1] index throw.
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{id}, null);

            // Stays empty when no row matches the id.
            String filePath = "";

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }

            cursor.close();

            return filePath;

        } else {

            String[] column = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                url = cursor.getString(columnIndex);
            }

            cursor.close();

            return url;

        }

    }


    /**
     * loadInBackground runs the query synchronously on the calling thread. A null cursor yields
     * null; otherwise the path from the first row is returned.
     */
    public static String getPathFromUriApi11to18(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(colIndex);
            cursor.close();
        }
        return result;
    }

    /**
     * Queries the given URI directly and expects a non-null cursor with at least one row.
     */
    public static String getPathFromUriBelowApi11(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        result = cursor.getString(column_index);
        cursor.close();
        return result;
    }
}
