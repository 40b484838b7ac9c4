/*
 * Shows six editable preference values from EBuyPref and writes them back when save is tapped.
 * onCreate inflates the layout, binds the fields in initIds and then fills them in initData. That
 * order matters because initData writes into the views that initIds finds. The mac key is neither
 * shown nor saved on this screen.
 */
package com.zendelin.self.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldetia.android.R;
import com.zendelin.self.EBuyPref;

public class SettingsActivity extends Activity {


    EditText etDeviceNo;
    EditText etShopNo;
    EditText etBrand;
    EditText etMWversion;
    EditText etPtlVersion;
    EditText etPosVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initIds();
        initData();
    }

    private void initIds() {
        etDeviceNo = (EditText) findViewById(R.id.et_device_no);
        etShopNo = (EditText) findViewById(R.id.et_shop_no);
        etBrand = (EditText) findViewById(R.id.et_brand);
        etMWversion = (EditText) findViewById(R.id.et_mw_version);
        etPtlVersion = (EditText) findViewById(R.id.et_ptl_version);
        etPosVersion = (EditText) findViewById(R.id.et_pos_version);

    }

    /**
     * Keys that were never saved come back as EBuyPref's defaults, so the form shows a value even
     * on first launch.
     */
    public void initData() {
        etDeviceNo.setText(EBuyPref.getDeviceNo(getApplicationContext()));
        etShopNo.setText(EBuyPref.getShopNo(getApplicationContext()));
        etBrand.setText(EBuyPref.getbrand(getApplicationContext()));

        etMWversion.setText(EBuyPref.getmwVersion(getApplicationContext()));
        etPtlVersion.setText(EBuyPref.getptlVersion(getApplicationContext()));
        etPosVersion.setText(EBuyPref.getPOSVersion(getApplicationContext()));
    }

    /**
     * Each field's text is saved verbatim, empty text included, with a separate apply per key.
     * finish then closes the screen, and the next read of these keys from any screen sees the new
     * values.
     */
    public void onClickSave(View view){
        EBuyPref.setDeviceNo(getApplicationContext() , etDeviceNo.getText().toString());
        EBuyPref.setShopNo(getApplicationContext() , etShopNo.getText().toString());
        EBuyPref.setbrand(getApplicationContext() , etBrand.getText().toString());
        EBuyPref.setmwVersion(getApplicationContext() , etMWversion.getText().toString());
        EBuyPref.setptlVersion(getApplicationContext() , etPtlVersion.getText().toString());
        EBuyPref.setPOSVersion(getApplicationContext() , etPosVersion.getText().toString());
        finish();

    }

}
