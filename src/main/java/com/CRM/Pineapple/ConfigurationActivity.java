/*
 * Edits the membership setup: a name, five tiers, country, phone code, year, three option lists, a
 * redeem-item setting and a set of on/off field switches, spread over three tabs. onCreate builds
 * the views and starts LoadingAsyncTask, which refreshes settings from the cloud and then calls
 * updateView to fill the fields from the Setup stored through Pref. Saving, from the save button
 * or the back key, goes through SavingAsyncTask: it copies the fields into a new Setup on the UI
 * thread, sends its JSON to the cloud in the background, and writes it locally and closes the
 * screen only after that succeeds. A failure in either task shows a no-network dialog whose retry
 * reruns the same task and whose cancel closes the screen.
 */
package com.CRM.Pineapple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.welnetia.sdk.CRM.Pineapple.Pref;
import com.welnetia.sdk.CRM.Pineapple.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;

public class ConfigurationActivity extends Activity {

	/**
	 * Each tier has three fields; updateView fills them from a stored "name;discount;multiplier"
	 * string and save joins them back in that same order.
	 */
	private EditText etTier0Name = null;
	private EditText etTier0BillDiscount = null;
	private EditText etTier0PointMultiplier = null;
	private EditText etTier1Name = null;
	private EditText etTier1BillDiscount = null;
	private EditText etTier1PointMultiplier = null;
	private EditText etTier2Name = null;
	private EditText etTier2BillDiscount = null;
	private EditText etTier2PointMultiplier = null;
	private EditText etTier3Name = null;
	private EditText etTier3BillDiscount = null;
	private EditText etTier3PointMultiplier = null;
	private EditText etTier4Name = null;
	private EditText etTier4BillDiscount = null;
	private EditText etTier4PointMultiplier = null;
	
	private EditText editTextYear = null;
	private EditText editTextCountry = null;
	private EditText editTextPhoneCode = null;
	private EditText editTextOption1 = null;
	private EditText editTextOption2 = null;
	private EditText editTextOption3 = null;
	
	/**
	 * The switches stay null until updateView runs after a successful cloud load, because
	 * setSwitch looks them up there and initViews does not; onBackPressed uses a null switchPoint
	 * to tell that nothing was loaded.
	 */
	private Switch switchPoint = null;
	private Switch switchCardNo = null;
	private Switch switchPhone = null;
	private Switch switchEmail = null;
	private Switch switchAddress = null;
	private Switch switchpOption1 = null;
	private Switch switchpOption2 = null;
	private Switch switchpOption3 = null;
	private Switch switchDOB = null;
	private Switch switchExpiry = null;
	private Switch switchCountry = null;
	private Switch switchGender = null;
	
	private EditText editTextName = null;
	private EditText editTextRedeemItem = null;
	
	/**
	 * Static, so one drawer is shared by every instance of this screen; setupNotification creates
	 * it once and re-initializes it with the current activity on each call.
	 */
	static TopNotiDrawer noti = null;
	/**
	 * Passed as the key for slot 1 in each of the four setupNoti calls for that slot.
	 */
	static final String NOTI_ID_UPGRADE_PLAN = "Upgrade Plan for redemption";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme has to be set before setContentView inflates the layout, or the views keep the
		// default theme.
		if(PrefManager.getEnableDarkMode(this)) {
			 this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.crm_pineapple_setup);
		initViews();
		
        // setup() is needed because the TabHost comes from a layout instead of a TabActivity; the
        // first tab added, Member, is the one shown when the screen opens.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabSpec spec2 = tabHost.newTabSpec("Member");
        spec2.setContent(R.id.layout2);
        spec2.setIndicator(getString(R.string.tab_pineapple_member));
        tabHost.addTab(spec2);
        
        TabSpec spec1 = tabHost.newTabSpec("Plan");
        spec1.setContent(R.id.layout1);
        spec1.setIndicator(getString(R.string.tab_pineapple_plan));
        tabHost.addTab(spec1);
        
        TabSpec spec3 = tabHost.newTabSpec("Others");
        spec3.setContent(R.id.layout3);
        spec3.setIndicator(getString(R.string.tab_pineapple_other));
        tabHost.addTab(spec3);

		// The load starts after initViews because its success path writes into those views through
		// updateView; doInBackground never reads the Integer argument.
		TaskHelper.execute(getActivity(), new LoadingAsyncTask(), new Integer[]{1});
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        DishManager dm = DishManager.getInstance();
        // Without a live DishManager neither task can reach the cloud, so the screen asks for a
        // restart and closes.
        if (dm == null || dm.isDestory()) {
        	Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
        	dm.resumeCustomerDisplay(this);
        }
    }
    
    public void initViews() {
		etTier0Name = (EditText)findViewById(R.id.et_Tier0Name);
		etTier0BillDiscount = (EditText)findViewById(R.id.et_Tier0BillDiscount);
		etTier0PointMultiplier = (EditText)findViewById(R.id.et_Tier0Pointmultipler);
		etTier1Name = (EditText)findViewById(R.id.et_Tier1Name);
		etTier1BillDiscount = (EditText)findViewById(R.id.et_Tier1BillDiscount);
		etTier1PointMultiplier = (EditText)findViewById(R.id.et_Tier1Pointmultipler);
		etTier2Name = (EditText)findViewById(R.id.et_Tier2Name);
		etTier2BillDiscount = (EditText)findViewById(R.id.et_Tier2BillDiscount);
		etTier2PointMultiplier = (EditText)findViewById(R.id.et_Tier2Pointmultipler);
		etTier3Name = (EditText)findViewById(R.id.et_Tier3Name);
		etTier3BillDiscount = (EditText)findViewById(R.id.et_Tier3BillDiscount);
		etTier3PointMultiplier = (EditText)findViewById(R.id.et_Tier3Pointmultipler);
		etTier4Name = (EditText)findViewById(R.id.et_Tier4Name);
		etTier4BillDiscount = (EditText)findViewById(R.id.et_Tier4BillDiscount);
		etTier4PointMultiplier = (EditText)findViewById(R.id.et_Tier4Pointmultipler);
		editTextYear = (EditText)findViewById(R.id.editTextYears);
		editTextCountry = (EditText)findViewById(R.id.editTextCountry);
		editTextPhoneCode = (EditText)findViewById(R.id.editTextPhoneCode);
		editTextOption1 = (EditText)findViewById(R.id.editTextOption1);
		editTextOption2 = (EditText)findViewById(R.id.editTextOption2);
		editTextOption3 = (EditText)findViewById(R.id.editTextOption3);
		
		editTextRedeemItem = (EditText)findViewById(R.id.editRedeemItem);
		editTextName = (EditText)findViewById(R.id.editName);
    }
    
    /**
     * Stored multipliers are fractions, and the field shows them times 100: a stored "0.5" appears
     * as "50.0". Text that does not parse leaves the field's text unchanged and puts an error on
     * it that names the stored text.
     */
    private void setCashRebate(EditText editText, String strCashRebate) {
    	try {
    		double cashRebate = Double.parseDouble(strCashRebate);
    		cashRebate *= 100;
    		strCashRebate = Double.toString(cashRebate);
    		editText.setText(strCashRebate);
    		
    	} catch (Exception ex) {
    		editText.setError(getString(R.string.error_not_number, strCashRebate));
    	}
    }
    /**
     * Reverses setCashRebate: a field holding "50" gives "0.5". An empty field gives "0.0", and
     * text that does not parse also gives "0.0" after the field is flagged, so save always stores
     * a number in this slot.
     */
    private String getMultiplier(EditText editText) {
    	String strDouble = editText.getText().toString();
    	double multiplier = 0;
    	if (!TextUtils.isEmpty(strDouble)) {
    		try {
    			multiplier = Double.parseDouble(strDouble);
    			multiplier = multiplier/100;
    		} catch (Exception ex) {
    			editText.setError(getString(R.string.error_not_number, strDouble));
    		}
    	}
    	strDouble = Double.toString(multiplier);
    	return strDouble;
    }
    
    /**
     * Reads the stored Setup through Pref. A null value leaves its field as it is, and a tier
     * string is applied only when it splits into three parts.
     */
    public void updateView() {
    	Pref service = new Pref(this);
    	Setup setup = service.getSetup();
    	
    	if(setup.getName() != null) {
    		editTextName.setText(setup.getName());
    	}
    	
    	if (setup.getTier0() != null) {
    		
    		// With a limit of 3 the last part keeps any extra semicolons, so "Gold;10;0.5" gives
    		// Gold, 10 and 0.5, while "Gold;10" gives two parts and is skipped, leaving all three
    		// fields untouched.
    		String tier[] = setup.getTier0().split(";", 3);
    		if (tier.length >= 3) {
    			etTier0Name.setText(tier[0]);
    			etTier0BillDiscount.setText(tier[1]);
    			setCashRebate(etTier0PointMultiplier, tier[2]);
    		}
    	}
    	if (setup.getTier1() != null) {
    		String tier[] = setup.getTier1().split(";", 3);
    		if (tier.length >= 3) {
	    		etTier1Name.setText(tier[0]);
	    		etTier1BillDiscount.setText(tier[1]);
	    		setCashRebate(etTier1PointMultiplier, tier[2]);
    		}
    	}
    	if (setup.getTier2() != null) {
    		String tier[] = setup.getTier2().split(";", 3);
    		if (tier.length >= 3) {
	    		etTier2Name.setText(tier[0]);
	    		etTier2BillDiscount.setText(tier[1]);
	    		setCashRebate(etTier2PointMultiplier, tier[2]);
    		}
    	}
    	if (setup.getTier3() != null) {
    		String tier[] = setup.getTier3().split(";", 3);
    		if (tier.length >= 3) {
	    		etTier3Name.setText(tier[0]);
	    		etTier3BillDiscount.setText(tier[1]);
	    		setCashRebate(etTier3PointMultiplier, tier[2]);
    		}
    	}
    	if (setup.getTier4() != null) {
    		String tier[] = setup.getTier4().split(";", 3);
    		if (tier.length >= 3) {
	    		etTier4Name.setText(tier[0]);
	    		etTier4BillDiscount.setText(tier[1]);
	    		setCashRebate(etTier4PointMultiplier, tier[2]);
    		}
    	}
    	
    	if(setup.getCountry() != null) {
    		editTextCountry.setText(setup.getCountry());
    	}
    	if(setup.getPhoneCode() != null) {
    		editTextPhoneCode.setText(setup.getPhoneCode());
    	}
    	if(setup.getYear() != null) {
    		editTextYear.setText(setup.getYear());
    	}
    	if(setup.getListOption1() != null) {
    		editTextOption1.setText(setup.getListOption1());
    	}
    	if(setup.getListOption2() != null) {
    		editTextOption2.setText(setup.getListOption2());
    	}
    	if(setup.getListOption3() != null) {
    		editTextOption3.setText(setup.getListOption3());
    	}
    	
    	int membership = MyPlan.getPlanMembership(this);
    	// Only plans 100 and 10 keep the stored point setting; for any other plan save reads the
    	// disabled, unchecked switch as 0.
    	if (membership == 100 || membership == 10) {
	    	switchPoint = setSwitch(R.id.switchPointSystem,setup.getPropPoint());
    	} else {
    		// the point system is disabled for other plans
    		switchPoint = setSwitch(R.id.switchPointSystem, 0);
    		switchPoint.setEnabled(false);
    	}
    	
    	switchCardNo = setSwitch(R.id.switchCardNoFormat,setup.getPropCardNo());
    	switchPhone = setSwitch(R.id.switchPhoneShow,setup.getPropPhone());
    	switchEmail = setSwitch(R.id.switchEmailShow,setup.getPropEmail());
    	switchAddress = setSwitch(R.id.switchAddressShow,setup.getPropAddress());
    	switchpOption1 = setSwitch(R.id.switchOption1,setup.getPropOption1());
    	switchpOption2 = setSwitch(R.id.switchOption2,setup.getPropOption2());
    	switchpOption3 = setSwitch(R.id.switchOption3,setup.getPropOption3());
    	switchDOB = setSwitch(R.id.switchDOBShow,setup.getPropDOB());
    	switchExpiry = setSwitch(R.id.switchExpiryDateShow,setup.getPropExpiry());
    	switchCountry = setSwitch(R.id.switchCountryShow,setup.getPropCountry());
    	switchGender = setSwitch(R.id.switchGenderShow,setup.getPropGender());
    	if(setup.getRedeemItemConfig() != null) {
    		editTextRedeemItem.setText(setup.getRedeemItemConfig());
    	}
    	
		setupNotification(DishManager.getInstance());
    }
    
    /**
     * Any nonzero value checks the switch, so a stored 2 shows as on and is saved back as 1 by
     * getSwitch.
     */
    Switch setSwitch(int id,int set) {
    	Switch swOn = null;
    	swOn = (Switch) findViewById(id);
    	if(set == 0) {
    		swOn.setChecked(false);
    	}else {
    		swOn.setChecked(true);
    	}
    	return swOn;
    }
    
    int getSwitch(Switch swi) {
    	int set;
    	if(swi.isChecked()) {
    		set = 1;
    	}else {
    		set = 0;
    	}
    	return set;
    }
    
    /**
     * Closes without saving, so nothing typed into the fields is written anywhere.
     */
    public void onClickCancel(View v) {
    	finish();
    }

    /**
     * The view argument is not read, which lets onBackPressed pass null.
     */
    public void onClickSave(View v) {
    	TaskHelper.execute(getActivity(), new SavingAsyncTask(), new Integer[]{1});
    }
    
    @Override
    public void onBackPressed() {
    	if (switchPoint == null) {
    		// the setup has not been loaded yet, so there is nothing to save
    		super.onBackPressed();
    		return;
    	}
    	// save the setup when pressing the back button; the saving task finishes the screen
    	onClickSave(null);
	}
    
	/**
	 * Fetches the settings from the cloud before the fields are filled. A null result means
	 * success and any string is an error message; the dialog cannot be cancelled, so the user
	 * waits for the result.
	 */
	class LoadingAsyncTask extends AsyncTask<Integer, Integer, String> {
		private ProgressDialog dialog;
		
		@Override
    	protected void onPreExecute(){
			dialog = new ProgressDialog(ConfigurationActivity.this);
			dialog.setMessage(getString(R.string.msg_checking_with_cloud));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();
    	}
		
		@Override
		protected String doInBackground(Integer... params) {
			try {
				DishManager dm = DishManager.getInstance();
				// Each manager is null-checked first, so a missing one ends in the generic error
				// instead of an exception.
				if (dm != null && dm.getCloudManager() != null) {
					CloudManager cm = dm.getCloudManager();
					if (cm != null && cm.getPlanManager() != null) {
						// Only a true result from the refresh counts as success; false falls
						// through to the generic error below.
						if (cm.getSettingManager().refresWithCloud()) {
							return null;
						}
					}
				}
			} catch (Exception ex) {
				// An exception with a null message reports the generic error instead.
				return ex.getMessage() != null ? ex.getMessage() : getString(R.string.err_encounter_unknown_error);
			}
	    	return getString(R.string.err_encounter_unknown_error);
		}
		
		@Override
		protected void onProgressUpdate(Integer... params) {
	    	super.onProgressUpdate(params);
		}

		@Override
		protected void onPostExecute(String err) {
			// The dialog is dismissed before either branch so it does not stay on top of the
			// no-network dialog or the filled form.
			ActivityHelper.dismissDialog(dialog);
			if (err != null) {
				AlertUtils.showNoNetworkDialog(ConfigurationActivity.this, new NoNetworkBuilder.OnClickListener() {
					@Override
					public void onCancelClick(DialogInterface dialog, int which) {
						/* No network dialog has been canceled. */
						finish();
					}

					@Override
					public void onRetryClick(DialogInterface dialog, int which) {
						// Retry starts a fresh task because an AsyncTask instance can only be
						// executed once.
						TaskHelper.execute(getActivity(), new LoadingAsyncTask(), new Integer[]{1});
					}
				});
			} else {
				updateView();
				super.onPostExecute(err);
			}
		}
	}
	
	/**
	 * Holds the Setup built from the fields and the Pref used to store it; both are set in
	 * onPreExecute, sent in doInBackground and written locally in onPostExecute.
	 */
	class SavingAsyncTask extends AsyncTask<Integer, Integer, String> {
		private ProgressDialog dialog;
		Pref service;
		Setup setup;
		
		/**
		 * Fills a freshly created Setup, so any Setup property not set here keeps whatever new
		 * Setup() holds, not the stored value. Example: Gold, 10 and a multiplier field of 50 give
		 * the tier string "Gold;10;0.5".
		 */
		void save() {
	    	setup.setName(editTextName.getText().toString());
	    	
	    	String tier0;
	    	String t0Name = etTier0Name.getText().toString();
	    	String t0BillDiscount = etTier0BillDiscount.getText().toString();
	    	String t0PointMultiplier = getMultiplier(etTier0PointMultiplier);
	    	tier0 = t0Name + ";" + t0BillDiscount + ";" + t0PointMultiplier;
	    	
	    	String tier1;
	    	String t1Name = etTier1Name.getText().toString();
	    	String t1BillDiscount = etTier1BillDiscount.getText().toString();
	    	String t1PointMultiplier = getMultiplier(etTier1PointMultiplier);
	    	tier1 = t1Name + ";" + t1BillDiscount + ";" + t1PointMultiplier;
	    	
	    	String tier2;
	    	String t2Name = etTier2Name.getText().toString();
	    	String t2BillDiscount = etTier2BillDiscount.getText().toString();
	    	String t2PointMultiplier = getMultiplier(etTier2PointMultiplier);
	    	tier2 = t2Name + ";" + t2BillDiscount + ";" + t2PointMultiplier;
	    	
	    	String tier3;
	    	String t3Name = etTier3Name.getText().toString();
	    	String t3BillDiscount = etTier3BillDiscount.getText().toString();
	    	String t3PointMultiplier = getMultiplier(etTier3PointMultiplier);
	    	tier3 = t3Name + ";" + t3BillDiscount + ";" + t3PointMultiplier;
	    	
	    	String tier4;
	    	String t4Name = etTier4Name.getText().toString();
	    	String t4BillDiscount = etTier4BillDiscount.getText().toString();
	    	String t4PointMultiplier = getMultiplier(etTier4PointMultiplier);
	    	tier4 = t4Name + ";" + t4BillDiscount + ";" + t4PointMultiplier;
	    	
	    	setup.setTier0(tier0);
	    	setup.setTier1(tier1);
	    	setup.setTier2(tier2);
	    	setup.setTier3(tier3);
	    	setup.setTier4(tier4);
	    	
	    	setup.setYear(editTextYear.getText().toString());
		    setup.setCountry(editTextCountry.getText().toString());
		    setup.setPhoneCode(editTextPhoneCode.getText().toString());
	    	setup.setPropPoint(getSwitch(switchPoint));
	    	setup.setPropCardNo(getSwitch(switchCardNo));
	    	setup.setPropPhone(getSwitch(switchPhone));
	    	setup.setPropEmail(getSwitch(switchEmail));
	    	setup.setPropAddress(getSwitch(switchAddress));
	    	setup.setPropOption1(getSwitch(switchpOption1));
	    	setup.setPropOption2(getSwitch(switchpOption2));
	    	setup.setPropOption3(getSwitch(switchpOption3));
	    	setup.setListOption1(editTextOption1.getText().toString());
	    	setup.setListOption2(editTextOption2.getText().toString());
	    	setup.setListOption3(editTextOption3.getText().toString());
	    	setup.setPropDOB(getSwitch(switchDOB));
	    	setup.setPropExpiry(getSwitch(switchExpiry));
	    	setup.setPropCountry(getSwitch(switchCountry));
	    	setup.setPropGender(getSwitch(switchGender));
	    	setup.setRedeemItemConfig(editTextRedeemItem.getText().toString());
		}
		
		@Override
    	protected void onPreExecute(){
			dialog = new ProgressDialog(ConfigurationActivity.this);
			dialog.setMessage(getString(R.string.msg_checking_with_cloud));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			
	    	service = new Pref(ConfigurationActivity.this);
	    	setup = new Setup();
	    	// Views may only be read on the UI thread, so save runs here rather than in
	    	// doInBackground.
	    	save();

			super.onPreExecute();
    	}
		
		@Override
		protected String doInBackground(Integer... params) {
			String err = null;
			
			try{
				DishManager dm = DishManager.getInstance();
				if (dm != null && dm.getCloudManager() != null) {
					CloudManager cm = dm.getCloudManager();
					if (cm != null && cm.getPlanManager() != null) {
						// save has already read the views on the UI thread. If the managers are
						// missing, nothing is sent and an error is returned, so the local setup
						// is kept.
						cm.getSettingManager().savePineapple(service.getJSON(setup));
						return null;
					}
				}
				err = getString(R.string.err_encounter_unknown_error);
			} catch (ParseException e) {
				err = e.getMessage();
			} catch (Exception ex) {
				err = ex.getMessage();
			}
			return err;
		}
		
		@Override
		protected void onProgressUpdate(Integer... params) {
	    	super.onProgressUpdate(params);
		}
		
		@Override
		protected void onPostExecute(String err) {
			ActivityHelper.dismissDialog(dialog);
			if (err != null) {
				AlertUtils.showNoNetworkDialog(ConfigurationActivity.this, new NoNetworkBuilder.OnClickListener() {
					@Override
					public void onCancelClick(DialogInterface dialog, int which) {
						/* No network dialog has been canceled. */
						finish();
					}

					@Override
					public void onRetryClick(DialogInterface dialog, int which) {
						// The fresh task rebuilds its Setup from the fields in its own
						// onPreExecute.
						TaskHelper.execute(getActivity(), new SavingAsyncTask(), new Integer[]{1});
					}
				});
			} else {
				// The local copy is written only after the cloud save succeeds, so a failed or
				// cancelled save leaves the stored Setup unchanged.
				service.saveSetup(setup);
				AlertUtils.showToast(ConfigurationActivity.this, getString(R.string.msg_restart_is_required));
				finish();
				super.onPostExecute(err);
			}
		}
	}
	
	/**
	 * Slot 1 gets one of three upgrade messages or the null-and-true arguments; slots 2 to 4
	 * always get the null-and-true arguments. maxUser stays -1 without a cloud manager, so in that
	 * case only plan 11 can bring up an upgrade message.
	 */
	void setupNotification(final DishManager manager) {
		/* Set up the top notification drawer. */
		if (noti == null) {
			noti = new TopNotiDrawer();
		}
		noti.initialize(this);
		
		int planType = MyPlan.getPlanMembership(getApplicationContext());
		int maxUser = -1;
		if (manager.getCloudManager() != null) {
			maxUser = manager.getCloudManager().getPineappleMaxUser();
		}
		
		// Example: plan 11 with a limit of 3 gives the first message, with the plan name and 3;
		// plan 11 with a limit of 1 gives the second; another plan with a limit of 3 gives the
		// third.
		if (planType == 11 && maxUser > 1) {
			/* Ask the user to upgrade the plan for redemption. */
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, getString(R.string.noti_button_upgrade), 
					getString(R.string.noti_text_membership_1, MyPlan.getPlanName(getApplicationContext()), Integer.toString(maxUser)), 
					false, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each upgrade button hands this activity to the manager's renew flow.
					manager.getUI().onClickRenew(ConfigurationActivity.this);
				}
			});
		} else if (planType == 11) {
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, getString(R.string.noti_button_upgrade), 
					getString(R.string.noti_text_membership_2, MyPlan.getPlanName(getApplicationContext())), 
					false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manager.getUI().onClickRenew(ConfigurationActivity.this);
				}
			});
		} else if (maxUser > 1) {
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, getString(R.string.noti_button_upgrade), 
					getString(R.string.noti_text_membership_3, MyPlan.getPlanName(getApplicationContext()), Integer.toString(maxUser)), 
					false, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					manager.getUI().onClickRenew(ConfigurationActivity.this);
				}
			});
		} else {
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, null, null, 
					true, null);
		}

		noti.setupNoti(2, null, null, null, 
				true, null);
		noti.setupNoti(3, null, null, null, 
				true, null);
		noti.setupNoti(4, null, null, null, 
				true, null);
	}

	/**
	 * Lets the inner task and listener classes pass the activity to TaskHelper without writing
	 * ConfigurationActivity.this.
	 */
	Activity getActivity() {
		return this;
	}
}
