/*
 * Settings screen for the CRM connection: it fills seven text fields from the stored Setup and, on
 * save, writes a new Setup built from those fields before closing. Cancel closes without saving.
 * On resume the screen closes itself with a restart message when the shared DishManager is missing
 * or destroyed.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Eber.Pref;
import com.welnetia.sdk.CRM.Eber.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class ConfigurationActivity extends Activity {
	
	private EditText editTextLink					= null;
	private EditText editTextUsername				= null;
	private EditText editTextPassword				= null;
	private EditText editTextOutletCode				= null;
	private EditText editTextPosID					= null;
	private EditText editTextTimeout				= null;
	private EditText editTextOther					= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The theme is applied before setContentView so the inflated views use it.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		
		setContentView(R.layout.crm_generic_setup);
		initViews();
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		DishManager manager = DishManager.getInstance();
		// Without a live manager the screen cannot work, so it asks for a restart and closes.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		} else {
			manager.resumeCustomerDisplay(this);
		}
	}
	
	public void initViews() {
		
		editTextLink 			= (EditText) findViewById(R.id.editTextLink);
		editTextUsername 		= (EditText) findViewById(R.id.editTextUsername);
		editTextPassword 		= (EditText) findViewById(R.id.editTextPassword);
		editTextOutletCode 		= (EditText) findViewById(R.id.editTextOutletCode);
		editTextPosID 			= (EditText) findViewById(R.id.editTextPosID);
		editTextTimeout 		= (EditText) findViewById(R.id.editTextTimeout);
		editTextOther 			= (EditText) findViewById(R.id.editTextOther);
		
		Pref pref = new Pref(this);
		Setup setup = pref.getSetup();
		
		// A null value leaves the field's layout default in place instead of setting text.
		if (setup.getLink() != null)
		editTextLink.setText(setup.getLink());
		
		if (setup.getUserName() != null)
		editTextUsername.setText(setup.getUserName());
		if (setup.getPassword() != null)
		editTextPassword.setText(setup.getPassword());
		if (setup.getOutletCode() != null)
		editTextOutletCode.setText(setup.getOutletCode());
		if (setup.getPosID() != null)
		editTextPosID.setText(setup.getPosID());
		
		// Timeout is numeric, so it is shown as its decimal text.
		editTextTimeout.setText(Integer.toString(setup.getTimeout()));
		
		if (TextUtils.isEmpty(setup.getOption())) {
			editTextOther.setText("");
		} else {
			editTextOther.setText(setup.getOption());
		}
	}
	
	public void onClickCancel(View view) {
		
		this.finish();
	}
	
	public void onClickSave(View view) {
		
		Pref pref = new Pref(this);
		// A new Setup is filled from every field, so each stored value is replaced by the screen's
		// text, empty fields included.
		Setup setup = new Setup();

		setup.setLink(editTextLink.getText().toString());
		setup.setUserName(editTextUsername.getText().toString());
		setup.setPassword(editTextPassword.getText().toString());
		setup.setOutletCode(editTextOutletCode.getText().toString());
		setup.setPosID(editTextPosID.getText().toString());
		// Passed as raw text; the field's content is not checked here.
		setup.setTimeout(editTextTimeout.getText().toString());
		setup.setOption(editTextOther.getText().toString());
		
		pref.saveSetup(setup);
		this.finish();
	}
	
}
