/*
 * Polls a network weighing scale over TCP by sending pingMsg and reading one reply line at a time.
 * Each non-empty line is published, parsed in onProgressUpdate as grams or kilograms, and passed
 * to the holder as whole grams. The socket and the isActive and stopScale flags are static, so
 * every instance shares them. clearConnection closes the current socket from outside, which ends
 * the blocking read. onPostExecute reports why polling ended, resets the static flags, and
 * restarts through the holder when it asks for a restart.
 */
package com.peldetia.android.cafe.asyncTask;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.data.scaleHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class AsyncWeighingScale extends AsyncTask<Integer, String, String> {
	final static String TAG = "WightingScale";
	final static int TIMEOUT = 1000;
	/**
	 * Set true in the constructor rather than when the task runs, and false in onPostExecute.
	 */
	static boolean isActive = false;
	static int repeat;
	/**
	 * When true, the loop skips the sleep and exits after the current reply. onPostExecute resets
	 * it to false.
	 */
	static boolean stopScale = false;
	static Socket sock = null;
	String URL;
	int port;
	scaleHolder holder;
	String pingMsg;

	public static boolean isActive() {
		return isActive;
	}

	public AsyncWeighingScale(scaleHolder holder, String URL, int port,
			String pingMsg) {
		this.URL = URL;
		this.port = port;
		this.holder = holder;
		this.pingMsg = pingMsg;
		isActive = true;
		holder.updateMsg("Active: " + URL + ":" + port);
	}

	public static void stop() {
	}

	/**
	 * Closing the socket makes a blocked readLine in doInBackground throw, so the task ends
	 * through its catch block.
	 */
	public static void clearConnection() {
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (Exception e) {
			Log.d(TAG,
					"Encountered " + e.getClass().toString() + ":"
							+ e.getMessage());
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// validation
		if (values == null || values.length <= 0) {
			return;
		}

		// "kg" is tested before "g" because "kg" also contains "g". For example, "1.25 kg" becomes
		// "1.25 ", parseDouble trims it to 1.25, and 1.25 × 1000 gives 1250.
		String msg = values[0].toLowerCase();
		Double weightG = null;
		if (msg.contains("kg")) {
			msg = msg.replace("kg", "");
			try {
				weightG = Double.parseDouble(msg);
				weightG = weightG * 1000;
			} catch (Exception e) {
				Log.d(TAG,
						"Encountered " + e.getClass().toString() + ":"
								+ e.getMessage());
			}

		} else if (msg.contains("g")) {
			// Removes every "g" in the reply, not only a trailing unit.
			msg = msg.replace("g", "");

			try {
				weightG = Double.parseDouble(msg);
			} catch (Exception e) {
				Log.d(TAG,
						"Encountered " + e.getClass().toString() + ":"
								+ e.getMessage());
			}

		}

		// A reply without a unit, or one that fails to parse, leaves weightG null, so the holder
		// keeps its last weight.
		if (weightG != null) {
			holder.updateWeight(weightG.intValue());
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(Integer... interval) {
		String msg = null;
		// Cleared first so the finally block closes only a socket this run opened.
		AsyncWeighingScale.sock = null;
		try {
			// Polls every 500 ms when no interval is given. An interval of zero or below disables
			// the sleep.
			int localInterval = 500;
			if (TextUtils.isEmpty(URL)) {
				return "Weighing Scale is not configured!";
			} else {
				if (interval.length > 0) {
					localInterval = interval[0].intValue();
				}
			}
			AsyncWeighingScale.sock = new Socket(URL, port);

			AsyncWeighingScale.sock.setTcpNoDelay(true);

			String line = null;

			BufferedReader sreader = new BufferedReader(new InputStreamReader(
					AsyncWeighingScale.sock.getInputStream()));

			PrintWriter swriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(AsyncWeighingScale.sock
							.getOutputStream())), true);

			while (true) {
				swriter.print(pingMsg + "\n");
				swriter.flush();
				int count = 0;
				// Reads until a non-empty line arrives. Because count is tested before it is
				// incremented, the fourth empty line in a row breaks out and the ping is sent
				// again.
				while (true) {
					line = sreader.readLine();
					// A null line means the scale closed the stream.
					if (line == null) {
						return "Weighing Scale connection was closed";
					}
					if (!TextUtils.isEmpty(line)) {
						publishProgress(line);
						if (!stopScale && localInterval > 0) {
							try {
								Thread.sleep(localInterval);
							} catch (InterruptedException e) {
								return "Encountered InterruptedException";
							}
						}
						break;
					} else if (count++ >= 3) {
						// give up after three retries with empty replies
						break;
					}
				}
				// The outer loop ends only when stopScale is set, the stream ends, or the socket throws,
				// for example after clearConnection closes it.
				if (stopScale) {
					break;
				}
			}
		} catch (Exception e) {
			// On a stopScale exit msg stays null, so onPostExecute shows "Not Active".
			msg = "Weighing Scale has encountered " + e.getClass().toString()
					+ ":" + e.getMessage();
		} finally {
			try {
				if (AsyncWeighingScale.sock != null) {
					AsyncWeighingScale.sock.close();
				}
			} catch (Exception e) {

			}
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		if (!TextUtils.isEmpty(result)) {
			holder.updateMsg(result);
		}else{
			holder.updateMsg("Not Active");
		}
		isActive = false;
		stopScale = false;
		// The holder decides whether polling starts again. This happens only after the shared
		// flags are reset, so a new task begins with stopScale false.
		if(holder.needRestart()){
			holder.start();
		}
	}

}
