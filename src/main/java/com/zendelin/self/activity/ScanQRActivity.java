package com.zendelin.self.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.zendelin.self.asyncTask.AsyncEBuy;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Starts a QR scan, then hands the scanned text to AsyncEBuy for a sale, showing progress in the
 * on-screen text view.
 */
public class ScanQRActivity extends Activity {

    private IntentIntegrator qrScan;
    ImageView imageQR;
    TextView tvProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_q_r);
        initIds();
        qrScan = new IntentIntegrator(this);
        qrScan.setBeepEnabled(true);
        // Locks the scanner to the current orientation so the camera view does not rotate
        // mid-scan.
        qrScan.setOrientationLocked(true);

        // Sets up log4j with console output, only if the root logger has no appenders yet, so
        // recreating the activity does not configure it again.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }

    }

    private void initIds() {
        imageQR = (ImageView) findViewById(R.id.iv_qr_code);
        tvProgress = (TextView) findViewById(R.id.tv_ebuy_process);
    }

    //Getting the scan results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            //if qrcode has nothing in it
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {

                // The listener is passed as null, but AsyncEBuy calls listener.notifySuccess or
                // notifyFailure on every outcome.
                new AsyncEBuy(ScanQRActivity.this, "ebuy", result.getContents(), imageQR, tvProgress, null, null, "ebuy", 10.00d, null).execute();
                tvProgress.setText("Detected From QR: " + result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void onClickGenerateQRcode(View view) {
        tvProgress.setText("");
        qrScan.initiateScan();
    }

    public void onClickSetting(View view){
        startActivity(new Intent(this , SettingsActivity.class));
    }

}
