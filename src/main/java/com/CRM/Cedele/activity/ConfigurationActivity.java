/*
 * Edits the stored connection and option settings in a form. initViews fills each field from the
 * saved Setup, and onClickSave builds a new Setup from the fields' text and writes it back through
 * Pref before closing. onResume closes the screen with a restart message when the shared
 * DishManager is missing or marked destroyed, and otherwise resumes the customer display. Cancel
 * discards edits simply by finishing.
 */
package com.CRM.Cedele.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.google.android.gms.common.api.GoogleApiClient;

public class ConfigurationActivity extends Activity {
    private EditText editTextLink = null;
    private EditText editTextUsername = null;
    private EditText editTextPassword = null;
    private EditText editTextDatabase = null;
    private EditText editTextEnquiryCode = null;
    private EditText editTextOutletCode = null;
    private EditText editTextPosID = null;
    private EditText editTextTimeout = null;
    private EditText editTextOther = null;
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so the inflated views use it.
        if (PrefManager.getEnableDarkMode(this))
            setTheme(android.R.style.Theme_Holo);
        setContentView(R.layout.crm_ascentis_setup);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DishManager manager = DishManager.getInstance();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
            manager.resumeCustomerDisplay(this);
        }
    }

    public void initViews() {
        editTextLink = (EditText) findViewById(R.id.editTextLink);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextDatabase = (EditText) findViewById(R.id.editTextDatabase);
        editTextEnquiryCode = (EditText) findViewById(R.id.editTextEnquiryCode);
        editTextOutletCode = (EditText) findViewById(R.id.editTextOutletCode);
        editTextPosID = (EditText) findViewById(R.id.editTextPosID);
        editTextTimeout = (EditText) findViewById(R.id.editTextTimeout);
        editTextOther = (EditText) findViewById(R.id.editTextOther);

        Pref setupPref = new Pref(this);
        Setup setup = setupPref.getSetup();
        // A null stored value leaves the field as the layout defines it instead of writing text
        // into it.
        if (setup.getLink() != null)
            editTextLink.setText(setup.getLink());
        if (setup.getUserName() != null)
            editTextUsername.setText(setup.getUserName());
        if (setup.getPassword() != null)
            editTextPassword.setText(setup.getPassword());
        if (setup.getDatabase() != null)
            editTextDatabase.setText(setup.getDatabase());
        if (setup.getEnquiryCode() != null)
            editTextEnquiryCode.setText(setup.getEnquiryCode());
        if (setup.getOutletCode() != null)
            editTextOutletCode.setText(setup.getOutletCode());
        if (setup.getPosID() != null)
            editTextPosID.setText(setup.getPosID());
        // The timeout is numeric, so it is written every time; a stored 30 shows as "30".
        editTextTimeout.setText(Integer.toString(setup.getTimeout()));
        // When no option string is stored, a default list of key:value pairs separated by
        // semicolons is shown, and saving without editing stores that default.
        // RegisterMemberActivity reads keys such as regEmail, regItemCode and regMsg from this
        // string through Setup.findOption.
        if (TextUtils.isEmpty(setup.getOption())) {
            editTextOther.setText("regEmail:1; viewEmail:0; viewPhone:0; renewalMsg:Customize Renewal Message; regMsg:Customize Registration Message; regItemCode:0; renewalItemCode:0; paymentRedeemName:Redeem Points; paymentVoucherCashName: Cedele Voucher; defaultItemCategoryCode: 5pct");
        } else {
            editTextOther.setText(setup.getOption());
        }
    }


    public void onClickCancel(View view) {
        finish();
    }

    /**
     * A new Setup is built instead of the loaded one being edited, and every field's current text
     * is copied into it, empty text included. The timeout is passed on as raw text, and parsing it
     * is left to Setup.setTimeout.
     */
    public void onClickSave(View view) {

        Pref setupPref = new Pref(this);
        Setup setup = new Setup();

        setup.setDatabase(editTextDatabase.getText().toString());
        setup.setEnquiryCode(editTextEnquiryCode.getText().toString());
        setup.setLink(editTextLink.getText().toString());
        setup.setUserName(editTextUsername.getText().toString());
        setup.setPassword(editTextPassword.getText().toString());
        setup.setOutletCode(editTextOutletCode.getText().toString());
        setup.setPosID(editTextPosID.getText().toString());
        setup.setTimeout(editTextTimeout.getText().toString());
        setup.setOption(editTextOther.getText().toString());
        setupPref.saveSetup(setup);
        finish();
    }

}
