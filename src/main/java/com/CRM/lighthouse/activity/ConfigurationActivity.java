/*
 * Lets the user view and change the Lighthouse connection settings: link, user name, password,
 * outlet code, POS ID, timeout, an options string and the redeem item setting. onCreate picks the
 * theme, inflates the form and fills it from the Setup that Pref has stored. Each time the screen
 * resumes it needs a live DishManager, or it shows a restart message and closes. Save builds a new
 * Setup from every field, hands it to Pref and closes; Cancel closes without writing anything.
 */
package com.CRM.lighthouse.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Lighthouse.Pref;
import com.welnetia.sdk.CRM.Lighthouse.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class ConfigurationActivity extends Activity {
	private EditText editTextLink = null;
	private EditText editTextUsername = null; 
    private EditText editTextPassword = null;
    private EditText editTextOutletCode = null;
    private EditText editTextPosID = null;
    private EditText editTextTimeout = null;
    private EditText editTextOther = null;
    private EditText editTextRedeemItem = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, because views inflated earlier would keep
        // the default theme.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
		setContentView(R.layout.crm_lighthouse_setup);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
    	DishManager dm = DishManager.getInstance();
		// If there is no DishManager instance or it reports itself destroyed, the screen cannot
		// carry on. The user is told to restart and the activity finishes at once.
		if (dm != null && !dm.isDestory()) {
	    	dm.resumeCustomerDisplay(this);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart),
	                Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	public void initViews() {
		editTextLink = (EditText)findViewById(R.id.editTextLink);
		editTextUsername = (EditText)findViewById(R.id.editTextUsername);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		editTextOutletCode = (EditText)findViewById(R.id.editTextOutletCode);
		editTextPosID = (EditText)findViewById(R.id.editTextPosID);
		editTextTimeout = (EditText)findViewById(R.id.editTextTimeout);
		editTextOther = (EditText)findViewById(R.id.editTextOther);
		editTextRedeemItem = (EditText)findViewById(R.id.editRedeemItem);

        Pref pref = new Pref(this);
        Setup setup = pref.getSetup();
        
        // Null values are skipped, so those fields keep whatever text the layout gives them.
        if (setup.getLink() != null) editTextLink.setText(setup.getLink());
        if (setup.getUserName() != null) editTextUsername.setText(setup.getUserName());
        if (setup.getPassword() != null) editTextPassword.setText(setup.getPassword());
        if (setup.getOutletCode() != null) editTextOutletCode.setText(setup.getOutletCode());
        if (setup.getPosID() != null) editTextPosID.setText(setup.getPosID());
        // Timeout is a plain int and is always written, so a stored 30 shows as "30".
        editTextTimeout.setText(Integer.toString(setup.getTimeout()));
        // Both null and "" clear the field, so stale text never shows for an unset option.
        if (TextUtils.isEmpty(setup.getOption())) {
        	editTextOther.setText("");
        } else { 
        	editTextOther.setText(setup.getOption());
        }

        if(setup.getRedeemItemConfig() != null){
            editTextRedeemItem.setText(setup.getRedeemItemConfig());
        }
	}
	
	public void onClickCancel(View view) {
		finish();
	}
	
	/**
	 * A new Setup is filled from every field, so an empty field is saved as an empty string.
	 * Timeout is passed on as raw text, and turning it into a number is left to Setup.setTimeout.
	 */
	public void onClickSave(View view) {
		Pref pref = new Pref(this);
		Setup setup = new Setup();

        setup.setLink(editTextLink.getText().toString());
        setup.setUserName(editTextUsername.getText().toString());
        setup.setPassword(editTextPassword.getText().toString());
        setup.setOutletCode(editTextOutletCode.getText().toString());
        setup.setPosID(editTextPosID.getText().toString());
        setup.setTimeout(editTextTimeout.getText().toString());
        setup.setOption(editTextOther.getText().toString());
        setup.setRedeemItemConfig(editTextRedeemItem.getText().toString());

        pref.saveSetup(setup);

		finish();
	}
}
