/*
 * Converts between JSON text and Java objects with Jackson, and reads JSON from the app's assets.
 * The asset methods load the whole asset as a UTF-8 string through loadJSONFromAsset and hand it
 * to mapJsonToList or mapJsonToObject, which parse with the instance's shared ObjectMapper. Read
 * and parse failures that surface as IOException are logged and become null returns, so callers
 * must null-check; the writing methods log failures and return an empty string or nothing. The
 * Context from the constructor is used only to reach the asset manager.
 */
package com.peldetia.android.cafe.helper.restful;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class JsonHelper {
    private static final String TAG = "JsonHelper";
    private Context mContext;
    /**
     * One mapper per helper, reused for every parse and for file writing; createJsonFromObject
     * builds its own mapper instead.
     */
    private ObjectMapper mObjectMapper;

    public JsonHelper(Context context) {
        this.mContext = context;
        this.mObjectMapper = new ObjectMapper();
    }

    /**
     * [FILE] --> JSON --> Collection Fill
     */
    public <T> ArrayList<T> mapFileFromAssetToList(String assetname, Class<T> c) {
        // A missing asset yields null here, which is returned as null without reaching the mapper.
        String jsonStr = loadJSONFromAsset(assetname);
        if (jsonStr == null) {
            return null;
        }
        return mapJsonToList(jsonStr, c);
    }

    /**
     * [FILE] --> JSON --> Object Fill
     */
    public <T> T mapFileFromAssetToObject(String assetname, Class<T> c) {
        String jsonStr = loadJSONFromAsset(assetname);
        if (jsonStr == null) {
            return null;
        }
        return mapJsonToObject(jsonStr, c);
    }

    /**
     * The collection type built from the type factory tells Jackson the element class despite
     * erasure; e.g. a two-object JSON array with c = EmailList gives a two-element list of
     * EmailList. Malformed JSON, or a non-array value, ends in null.
     */
    public <T> ArrayList<T> mapJsonToList(String json, Class<T> c) {
        ArrayList<T> resultList;
        try {
            resultList = mObjectMapper.readValue(json,
                    mObjectMapper.getTypeFactory().constructCollectionType(ArrayList.class, c));
        } catch (IOException e) {
            Log.e(TAG, "mapJsonToList", e);
            return null;
        }
        return resultList;
    }

    /**
     * The string is encoded to UTF-8 bytes and those are parsed; a null json throws
     * NullPointerException before the try block, so it is neither logged nor turned into null.
     */
    public <T> T mapJsonToObject(String json, Class<T> c) {
        byte[] jsonByteResult = json.toString().getBytes(Charset.forName("UTF-8"));
        try {
            return mObjectMapper.readValue(jsonByteResult, c);
        } catch (IOException e) {
            Log.e(TAG, "mapJsonToObject", e);
            return null;
        }
    }

    /**
     * A fresh mapper whose writer pretty-prints produces indented multi-line output; on any
     * exception the preset empty string is returned, so an empty result, not null, marks failure.
     */
    public String createJsonFromObject(Object obj) {
        String jsonContent = "";
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectWriter objectWriter = objectMapper.writer().withDefaultPrettyPrinter();
        try {
            jsonContent = objectWriter.writeValueAsString(obj);
        } catch (Exception e) {
            Log.e(TAG, "createJsonFromObject", e);
        }
        return jsonContent;
    }

    private String loadJSONFromFile(String jsonfilename) {
        File root = Environment.getExternalStorageDirectory();
        File jsonFile = new File(root, jsonfilename);
        StringBuilder json = new StringBuilder();

        try {
            BufferedReader in = new BufferedReader(new FileReader(jsonFile));

            String str;
            while ((str = in.readLine()) != null)
                json.append(str).append('\n');

            in.close();
        } catch (IOException e) {
            Log.e(TAG, "loadJSONFromFile", e);
            return null;
        }

        return json.toString();
    }

    public String loadJSONFromAsset(String assetname) {
        String json;
        try {
            InputStream is = mContext.getAssets().open(assetname);

            // Output is pre-sized from available(), and reads repeat until the end of the
            // stream, so the asset may arrive over several reads.
            int size = is.available();

            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            is.close();

            json = new String(out.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            Log.e(TAG, "loadJSONFromAsset", ex);
            return null;
        }

        return json;
    }

    private String loadJSONFromApi(String string_address_json) {
        return null;
    }

    /**
     * Writes compact JSON through the shared mapper, which has no pretty printer; failures such as
     * a missing parent directory are only logged, so the caller gets no signal.
     */
    public void createJsonFileFromObject(Object obj, String filepath) {
        File file = new File(filepath);

        try {
            mObjectMapper.writeValue(file, obj);
        } catch (IOException e) {
            Log.e(TAG, "createJsonFileFromObject", e);
        }
    }
}
