/*
 * Shows a checkable list of report names and remembers which ones are ticked, storing them as a
 * JSON object in the default shared preferences. The preference key is one of two, chosen by
 * whether printing goes to the receipt printer. The constructor picks the key and loads the stored
 * map. getView ticks each row whose name is in that map (via isExists). A row click goes through
 * saveToHash, which toggles the entry and then rewrites the whole map with setDishProgress. The
 * map's keys are report names; only the keys are ever consulted.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportCustomizationAdapter extends BaseAdapter {

    private static final String PREF_REPORT_PRINTER = "pref_report_printer_customize";
    private static final String PREF_RECEIPT_PRINTER = "pref_receipt_printer_customize";

    /**
     * Keys are the ticked report names and values are the row positions at the time of ticking;
     * the constructor replaces this empty map with the stored one.
     */
    HashMap<String, Object> hashMap = new HashMap<>();
    /**
     * Set once in the constructor; every read and write of the stored selection uses it, so the
     * two printers keep separate selections.
     */
    String PREF_KEY = null;
    Activity activity;
    List<String> reportList;
    boolean isPrintByReceiptPrinter;
    public ReportCustomizationAdapter(Activity activity, List<String> reportList, boolean isPrintByReceiptPrinter) {
        this.activity = activity;
        this.reportList = reportList;
        this.isPrintByReceiptPrinter = isPrintByReceiptPrinter;
        if(isPrintByReceiptPrinter){
            PREF_KEY = PREF_RECEIPT_PRINTER;
        }
        else{
            PREF_KEY = PREF_REPORT_PRINTER;
        }
        // Must run after PREF_KEY is assigned, since loadMap reads under that key.
        hashMap = loadMap();
    }

    @Override
    public int getCount() {
        return reportList.size();
    }

    @Override
    public Object getItem(int i) {
        return reportList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call, and the click listener captures this row's
        // position and checkbox.
        View cView = LayoutInflater.from(activity).inflate(R.layout.custom_report_receipt_customize_dialog, parent, false);
        LinearLayout linearLayout = cView.findViewById(R.id.layout_main);
        linearLayout.setVisibility(View.GONE);

        TextView textView = cView.findViewById(R.id.tv_report_name);
        textView.setText(reportList.get(position));

        final CheckBox checkBox = cView.findViewById(R.id.checkbox);
        if(isExists(reportList.get(position))){
            checkBox.setChecked(true);
        }
        else{
            checkBox.setChecked(false);
        }

        cView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = reportList.get(position);
                // Each click flips the stored state and the checkbox together, then persists
                // immediately.
                saveToHash(position, key, checkBox);
            }
        });

        return cView;
    }

    /**
     * A present key is removed and its box unchecked; an absent key is added with its position and
     * its box checked. Example: clicking "Sales" at row 2 stores {"Sales":2}, and clicking again
     * removes it.
     */
    public void saveToHash(int i, String key, CheckBox checkBox) {
        if (hashMap.containsKey(key)) {
            hashMap.remove(key);
            checkBox.setChecked(false);
        } else {
            hashMap.put(key, i);
            checkBox.setChecked(true);
        }

        setDishProgress(activity, hashMap);
    }

    /**
     * Linear scan over the keys; compareTo returning 0 means an exact, case-sensitive name match.
     */
    public boolean isExists(String key) {
        boolean exists = false;

        for(Map.Entry<String, Object> entry : hashMap.entrySet() ) {
            if(entry.getKey().toString().compareTo(key) == 0){
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Uses the map passed in (not the field) and serialises it whole, so the stored string always
     * reflects the full current selection; the result is whatever commit reports.
     */
    public boolean setDishProgress(Context c, HashMap<String, Object> hashMap) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsonObject = new JSONObject(hashMap);
        String jsonString = jsonObject.toString();
        editor.remove(PREF_KEY);
        editor.apply();
        editor.putString(PREF_KEY, jsonString);
        return editor.commit();
    }

    /**
     * With nothing stored, the default "{}" yields an empty map. If the stored string cannot be
     * parsed, the stack trace is printed and the map built so far is returned. Values come back as
     * JSON types, which is harmless since only keys are checked.
     */
    public HashMap<String, Object> loadMap() {
        HashMap<String, Object> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = PrefManager.getDefaultSharedPreferences(activity);
        if (pSharedPref != null) {
            try {
                String string = pSharedPref.getString(PREF_KEY, new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(string);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    Object value = jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputMap;
    }

}
