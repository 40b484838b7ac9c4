/*
 * Background task that logs in to FTP with the first three params and checks or creates the
 * directory named by the fourth. It then disconnects and returns that result; any exception gives
 * false.
 */
package com.welnetia.sdk.ftp.task;

import android.os.AsyncTask;

import com.welnetia.sdk.ftp.util.FTPUtil;

public class FTPTask extends AsyncTask<String, Void, Boolean>{
	@Override
	protected Boolean doInBackground(String... arg0) {
		try {
			FTPUtil ftpUtil = new FTPUtil(arg0[0], arg0[1], arg0[2]);
			boolean isTrue = ftpUtil.checkDirectoryExists(arg0[3]);
			ftpUtil.disconnect();
			return isTrue;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
