/*
 * Shows the iPay88 configuration screen by loading its layout when the activity is created.
 */
package com.peldetia.android.cafe.payment.ipay88;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peldetia.android.R;

public class IPay88ConfigurationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipay88_configuration);
    }
}
