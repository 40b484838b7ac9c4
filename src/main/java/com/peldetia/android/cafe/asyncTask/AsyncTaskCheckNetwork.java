/*
 * Tries, off the UI thread, to join the WiFi network saved in the lock-network preference, and
 * returns a numeric result code. The preference is split on '#' into SSID, hidden flag and
 * passphrase. A WifiConfiguration is then added and enabled, and the current WiFi name is polled
 * once a second for up to ten seconds. Codes: 1 connected or nothing configured, 2 enabled but not
 * seen in time, 3 enable refused, 4 addNetwork rejected, 5 exception. onPostExecute logs and
 * toasts each code and, for any code but 1, calls AbstractUpdateNetwork.checkNetwork.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AbstractUpdateNetwork;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;

public class AsyncTaskCheckNetwork extends AsyncTask<Integer, Integer, Integer> {
	private Activity context;
	/**
	 * Filled by doInBackground and read by onPostExecute for messages. It stays null when the
	 * preference has no usable entry.
	 */
	String ssid=null;
	String passphrase=null;
	boolean  hidden = false;
	static long waitTime = 0;
	private Dialog progress;
	public AsyncTaskCheckNetwork(Activity context, long waitTime)
	{
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {

			// The dialog is indeterminate and cannot be cancelled; dissmissProgress closes it.
			progress = ProgressDialog.show(context, null, context.getString(R.string.progress_checking_wifi), true,
					false);
			progress.show();

		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		try{
			int result = 0;
			//Check network in Preferences
			String preferenceStrValue = PrefManager.getLockNetworkConfig(context);
			if(!TextUtils.isEmpty(preferenceStrValue)) {
				// Field 0 is not read, and at least four fields are needed. For example,
				// "x#Cafe#true#secret" gives SSID Cafe, hidden true and passphrase secret. Any
				// value starting with "true" sets hidden.
				String[] dataArrays = preferenceStrValue.split("#");
				if(dataArrays.length >= 4) {
					ssid = dataArrays[1];
					String hiddenStr = dataArrays[2];
					if(hiddenStr.startsWith("true")) {
						hidden = true;
					}else {
						hidden = false;
					}
					passphrase = dataArrays[3];
				}
			}
			
			//Check to connect now
			if (!TextUtils.isEmpty(passphrase) && !TextUtils.isEmpty(ssid)) {
				
				WifiConfiguration wifiConfig = new WifiConfiguration();
				// WifiConfiguration expects a plain-text SSID and WPA passphrase wrapped in double
				// quotes.
				wifiConfig.SSID = "\"" + ssid + "\"";
				wifiConfig.preSharedKey = "\"" + passphrase + "\"";
				wifiConfig.hiddenSSID = hidden;
				WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
			
				
				int newId = wifiManager.addNetwork(wifiConfig);
				
				// addNetwork returns -1 when the configuration is rejected, which maps to code 4.
				if(newId == -1) {
					result = 4;
				}
				else {
					wifiManager.saveConfiguration();
					// With true as the second argument, the system tries this network and disables
					// the others.
					if(wifiManager.enableNetwork(newId, true)) {
						// Wait until the device reports the configured wifi
						for(int i=0; i<10; i++) {
							Thread.sleep(1000);
							String wifiName = Utils.getWifiName(context);
							if(!TextUtils.isEmpty(wifiName) && wifiName.compareTo(ssid) == 0) {
								result = 1;
								DishManager.eventInfo("TAG", "Auto connect to WiFi " + ssid);
								break;
							}
						}
						// Still 0 means the network was enabled but not reported within the ten
						// seconds.
						if(result == 0) {
							result = 2;
						}
					} else {
						result = 3;
					}
				}
			}
			else {
				// A missing SSID or passphrase counts as success, so checkNetwork is not forced. A
				// network without a passphrase is never configured here.
				result = 1;
			}
			return result;
		}
		catch(Exception e){
			DishManager.eventInfo("TAG", "Encountered " + e.getClass().toString() + " :" + e.getMessage());
			// Any exception, including an interrupted sleep, is logged and returned as code 5.
			return 5;
		}		
	}
	
	@Override
	protected void onPostExecute(Integer result) {		
		dissmissProgress();
		if (result == 1){
			String msg = "Connected to WiFi " + ssid;
			DishManager.eventInfo("TAG", msg);
			AlertUtils.showToast(context, context.getString(R.string.msg_connected_wifi, ssid));
		}
		else if (result == 2){
			String msg = "Auto connect to WiFi " + ssid;
			DishManager.eventInfo("TAG", msg);
		}
		else if (result == 3){
			String msg = "Failed to connect to WiFi " + ssid;
			DishManager.eventInfo("TAG", msg);
			AlertUtils.showToast(context, R.string.msg_turn_on_wifi);
		}
		else if (result == 4){
			String msg = "Failed to connect to WiFi " + ssid;
			DishManager.eventInfo("TAG", msg);
			AlertUtils.showToast(context, R.string.msg_turn_on_wifi);
		}
		else if (result == 5){ //unlikely to happen
			AlertUtils.showToast(context, "Encountered Exception and not able to proceed!");
		}
		// Every code except 1 triggers a fresh network check.
		if(result != 1) {
			//Force to check network again
			AbstractUpdateNetwork.checkNetwork(context);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Errors from dismissing, such as a closed window, are ignored.
	 */
	private void dissmissProgress() {
		try {
			if(progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}catch(Exception ex) {}
	}
}
