/*
 * Parses an order's special note into key/value pairs. specialNoteSplit first groups the note's
 * lines, starting a new group whenever the next line looks like a key. getKV then splits each
 * group, list drops the groups it cannot parse, and map folds the pairs into a HashMap in which a
 * later duplicate key replaces an earlier one.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KV {
    public static final String SPLIT_LINE = "\n";
    public static final String SPLIT_CHAR = ": ";
    public static final String END_CHAR = ":";
    static final String TAG = "SpecialNoteKV";

    String key;
    String value;
    /**
     * Both parts are trimmed, so the stored keys and values never carry surrounding whitespace.
     */
    KV(String k, String v) {
        key = k.trim();
        value = v.trim();
    }

    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }

    /**
     * Splits at the first ": " only, so values may contain further separators; a line ending in
     * ":" without a space gives an empty value, a ":" ending an inner line separates the key from
     * the following lines, and other lines give null.
     */
    public static KV getKV(String line) {
        String a[] = line.split(SPLIT_CHAR, 2);
        if(a.length > 1) {
            if (!TextUtils.isEmpty(a[0]) &&
                    !TextUtils.isEmpty(a[1])) {
                return new KV(a[0], a[1]);
            }
        } else if(!TextUtils.isEmpty(line) && line.endsWith(END_CHAR)){
            return new KV(line.substring(0, line.length()-1), "");
        } else if(line.contains(END_CHAR + SPLIT_LINE)) {
            int idx = line.indexOf(END_CHAR + SPLIT_LINE);
            String k = line.substring(0, idx);
            String v = line.substring(idx + END_CHAR.length() + SPLIT_LINE.length());
            if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                return new KV(k, v);
            }
        }
        return null;
    }

    /**
     * Trace for "Size: L\nextra cheese\nSauce: hot": "extra cheese" does not look like a key, so
     * it is joined onto the first group as "Size: L\nextra cheese". "Sauce: hot" contains ": " and
     * starts a second group. getKV later turns the first group into key "Size" and value "L\nextra
     * cheese".
     */
    public static List<String> specialNoteSplit(String specialNote) {
        List<String> lines = new LinkedList<String>();
        if(TextUtils.isEmpty(specialNote)) {
            return lines;
        }

        String[] split = specialNote.split(SPLIT_LINE);
        int i = 0;
        String key = "";
        String a;
        while(i<split.length) {
            if (TextUtils.isEmpty(key)) {
                key = split[i].trim();
            } else {
                key += SPLIT_LINE + split[i].trim();
            }
            if(++i < split.length) {
                a = split[i].trim();
                // A following line that contains ": " or ends in ":" closes the current group. Any
                // other line is appended to it on the next pass.
                if (a.contains(SPLIT_CHAR) || a.endsWith(END_CHAR)) {
                    //new line
                    lines.add(key);
                    key = "";
                    continue;
                }
                continue;
            }
            //last line
            lines.add(key);
            break;
        }
        return lines;
    }

    public static List<KV> list(String specialNote) {
        List<KV> specialNoteKV = new ArrayList<KV>();

        if(specialNote != null && !TextUtils.isEmpty(specialNote)) {
            List<String> specialNoteLines = specialNoteSplit(specialNote);
            Iterator<String> it = specialNoteLines.iterator();
            String line;
            while (it.hasNext()) {
                line = it.next();
                if(TextUtils.isEmpty(line)) {
                    continue;
                }
                KV kv = getKV(line);
                if(kv == null) {
                    continue;
                }
                specialNoteKV.add(kv);
            }
        }
        return specialNoteKV;
    }

    public static List<KV> list(Order o) {
        // A null order gives an empty list.
        return list(o != null ? o.getSpecialNote() : null);
    }

    public static HashMap<String, String> map(Order order) {
        HashMap<String,String> map = new HashMap<String,String>();
        if(order != null){
            List<KV> sn = KV.list(order);
            if(sn != null){
                Iterator<KV> it = sn.iterator();
                while(it.hasNext()){
                    KV kv = it.next();
                    if(kv != null){
                        // Duplicate keys are only reported in debug mode, and in every mode the
                        // later value overwrites the earlier one.
                        if(PrefManager.isDebug()) {
                            if (map.get(kv.key) != null) {
                                DishManager.eventError(TAG, "Duplicate key found in special note");
                            }
                        }
                        map.put(kv.key, kv.value);
                    }
                }
            }
        }
        return map;
    }
}
