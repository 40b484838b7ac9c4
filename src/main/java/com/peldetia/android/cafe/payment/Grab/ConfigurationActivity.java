/*
 * Edits the Grab payment setup kept by Pref. On create it inflates the form and fills each field
 * from the stored Setup. Save builds a new Setup from every field, stores it and closes the
 * screen, while Cancel closes without storing. Each resume first needs a usable DishManager,
 * otherwise the screen shows a restart message and closes.
 */
package com.peldetia.android.cafe.payment.Grab;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.payment.grab.Pref;
import com.welnetia.sdk.payment.grab.Setup;

public class ConfigurationActivity extends Activity {

    private EditText editPartnerID = null;

    private EditText editPartnerSecret = null;

    private EditText editGrabID = null;

    private EditText editTerminalID = null;

    private EditText editCurrency = null;

    private EditText editGrabURL = null;

    private EditText editWelneTiaURL = null;

    private EditText editOptions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grab_setup);
        // Must follow setContentView, because the lookups in initViews search the inflated layout
        // and would return null before it exists.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DishManager dishManager = DishManager.getInstance();
        // The customer display is resumed only when the manager exists and isDestory reports
        // false; in any other case the activity cannot go on and finishes.
        if (dishManager != null && !dishManager.isDestory()){
            dishManager.resumeCustomerDisplay(this);
        }else {
            Toast.makeText(getApplicationContext(),getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initViews(){
        editPartnerID = findViewById(R.id.editPartnerID);
        editPartnerSecret = findViewById(R.id.editPartnerSecret);
        editGrabID = findViewById(R.id.editGrabID);
        editTerminalID = findViewById(R.id.editTerminalID);
        editCurrency = findViewById(R.id.editCurrency);
        editGrabURL = findViewById(R.id.editGrabURL);
        editWelneTiaURL = findViewById(R.id.editWelneTiaURL);
        editOptions = findViewById(R.id.editOption);
        Pref pref = new Pref(this);
        Setup setup = pref.getSetup();
        // A null stored value leaves the field as the layout defines it.
        if (setup.getPartnerId() != null) {
            editPartnerID.setText(setup.getPartnerId());
        }
        if (setup.getSecret() != null) {
            editPartnerSecret.setText(setup.getSecret());
        }
        if (setup.getGrabId() != null) {
            editGrabID.setText(setup.getGrabId());
        }
        if (setup.getTerminalId() != null) {
            editTerminalID.setText(setup.getTerminalId());
        }
        if (setup.getCurrency() != null) {
            editCurrency.setText(setup.getCurrency());
        }
        if (setup.getGrabURL() != null) {
            editGrabURL.setText(setup.getGrabURL());
        }
        if (setup.getWelnetiaURL() != null) {
            editWelneTiaURL.setText(setup.getWelnetiaURL());
        }
        // A null option and an empty option both clear the field.
        if (TextUtils.isEmpty(setup.getOption())) {
            editOptions.setText("");
        } else {
            editOptions.setText(setup.getOption());
        }
    }

    /**
     * Public with a single View argument, the form the android:onClick layout attribute calls.
     */
    public void onClickCancel(View view) {
        finish();
    }

    public void onClickSave(View view) {
        Pref pref = new Pref(this);
        // A fresh Setup replaces the stored one as a whole, so blank fields are saved as empty
        // strings rather than null.
        Setup setup = new Setup();
        setup.setPartnerId(editPartnerID.getText().toString());
        setup.setSecret(editPartnerSecret.getText().toString());
        setup.setGrabId(editGrabID.getText().toString());
        setup.setTerminalId(editTerminalID.getText().toString());
        setup.setCurrency(editCurrency.getText().toString());
        setup.setGrabURL(editGrabURL.getText().toString());
        setup.setWelnetiaURL(editWelneTiaURL.getText().toString());
        setup.setOption(editOptions.getText().toString());
        pref.saveSetup(setup);
        finish();
    }
}
