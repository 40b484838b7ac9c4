/*
 * Background task that returns true when a fixed host name resolves, and false when the lookup
 * throws.
 */
package com.welnetia.sdk.ftp.task;

import android.os.AsyncTask;

import java.net.InetAddress;

public class CheckNetworkTask extends AsyncTask<String,Void,Boolean> {
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			 return !InetAddress.getByName("www.foodpos.example").equals("");
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
