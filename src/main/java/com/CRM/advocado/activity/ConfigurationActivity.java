/*
 * Lets the user view and edit the stored CRM connection settings: link, user name, password,
 * outlet code, POS ID, timeout and an extra option. On create, the stored Setup from Pref fills
 * the seven text fields. Save builds a new Setup from their text, stores it through Pref and
 * closes the screen; Cancel closes it without storing. Each time the screen resumes it needs a
 * live DishManager, or it asks for a restart and finishes.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.CRM.Advocado.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class ConfigurationActivity extends Activity{

    private EditText editTextLink = null;
    private EditText editTextUsername = null;
    private EditText editTextPassword = null;
    private EditText editTextOutletCode = null;
    private EditText editTextPosID = null;
    private EditText editTextTimeout = null;
    private EditText editTextOther = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks it up; a theme set
        // after inflation would not restyle views that already exist.
        if (PrefManager.getEnableDarkMode(this)){
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.crm_generic_setup);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null or destroyed manager means the customer display cannot be resumed, so the screen
        // closes instead of running without it.
        DishManager dishManager = DishManager.getInstance();
        if(dishManager != null && !dishManager.isDestory()) {
            dishManager.resumeCustomerDisplay(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initViews(){
        editTextLink = findViewById(R.id.editTextLink);
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextOutletCode = findViewById(R.id.editTextOutletCode);
        editTextPosID = findViewById(R.id.editTextPosID);
        editTextTimeout = findViewById(R.id.editTextTimeout);
        editTextOther = findViewById(R.id.editTextOther);

        Pref appPref = new Pref(this);
        Setup setup = appPref.getSetup();
        // Null values are skipped so each field keeps its layout default instead of being given
        // null.
        if(setup.getLink() != null){
            editTextLink.setText(setup.getLink());
        }
        if(setup.getUserName() != null){
            editTextUsername.setText(setup.getUserName());
        }
        if(setup.getPassword() != null){
            editTextPassword.setText(setup.getPassword());
        }
        if(setup.getOutletCode() != null){
            editTextOutletCode.setText(setup.getOutletCode());
        }
        if(setup.getPosID() != null){
            editTextPosID.setText(setup.getPosID());
        }
        // The timeout is held as an int and shown as its decimal text, e.g. 30 is shown as "30".
        editTextTimeout.setText(Integer.toString(setup.getTimeout()));

        if(TextUtils.isEmpty(setup.getOption()))
            editTextOther.setText("");
        else
            editTextOther.setText(setup.getOption());
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickSave(View v) {
        Pref appPref = new Pref(this);
        // A fresh Setup is filled only from this screen's fields, so an empty field is saved as an
        // empty string rather than null.
        Setup setup = new Setup();
        setup.setLink(editTextLink.getText().toString());
        setup.setUserName(editTextUsername.getText().toString());
        setup.setPassword(editTextPassword.getText().toString());
        setup.setOutletCode(editTextOutletCode.getText().toString());
        setup.setPosID(editTextPosID.getText().toString());
        // The timeout goes in as text here, while initViews reads it back as an int.
        setup.setTimeout(editTextTimeout.getText().toString());
        setup.setOption(editTextOther.getText().toString());
        appPref.saveSetup(setup);
        finish();
    }

}
