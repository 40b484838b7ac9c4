/*
 * Runs a background check and restart of the network for either the client or the controller role,
 * then turns the single ResultSetup it returns into a dialog, toast or IP prompt on the UI thread.
 * doInBackground is a chain of early returns: network presence, Wi-Fi status, local IP, a subnet
 * match against the stored address, stop-and-wait, start, and for a client a controller ping with
 * clock and menu-version checks. Progress text goes from publishProgress through onProgressUpdate
 * into a Handler that owns the ProgressDialog. Retry and the IP prompt each start a fresh
 * AsyncTaskSetup.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.network.ConnectionManager;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * Checks and restarts the network as client or controller, then reports one ResultSetup whose type
 * picks the dialog, toast or IP prompt shown afterwards. The network receiver is suspended on
 * construction and resumed by success() or by dismissing or cancelling a result dialog.
 */
public class AsyncTaskSetup extends AsyncTask<Boolean, String, ResultSetup> {
	Activity activity;
	private DishManager manager;
	private boolean isClient;
	private OnCompleteListener onCompleteListener;
	/**
	 * Stored controller address given by the caller; when it is null or empty, a client is sent to
	 * the ASK_IP prompt.
	 */
	private String IP;
	private ProgressDialog progress;
	/**
	 * Bound to the looper of the thread that builds the task. It routes work on the progress
	 * dialog by message code: 0 dismisses it, 1 shows it, 2 replaces its text with msg.obj as a
	 * String, and any other code is ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					dismissProgress();
					break;
				case 1:
					showProgress();
					break;
				case 2:
					updateProgressMsg((String) msg.obj);
					break;
				default:
					break;

			}
		}

	};
	private ConnectionManager network;
	/**
	 * Set by doInBackground from Utils.GetLocalIpAddress, and replaced in showDialogEnterIP on API
	 * 26 and above by getWifiIp.
	 */
	private String localIP;
	static String TAG = "AsyncTaskSetup";

	public AsyncTaskSetup(Activity activity, DishManager manager, boolean isClient, String IP,
			OnCompleteListener onCompleteListener) {
		this.activity = activity;
		this.manager = manager;
		this.isClient = isClient;
		this.IP = IP;
		this.onCompleteListener = onCompleteListener;
		network = manager.getConnectionManager();
		// The receiver stays suspended for the whole check. The paths that end in success() or in
		// dismissing or cancelling a dialog resume it.
		if (network != null) {
			network.suspendReceiver();
		}
	}

	/**
	 * Skipped while the activity is finishing. Any earlier dialog is closed first, so progress
	 * holds at most one dialog, which is indeterminate and cancelable.
	 */
	private void showProgress() {
		if (!activity.isFinishing()) {
			dismissProgress();
			progress = ProgressDialog.show(activity, null,
					activity.getString(R.string.dialog_progress_network_check_wifi), true, true);
		}
	}

	private void dismissProgress() {
		ActivityHelper.dismissDialog(progress);
	}

	/**
	 * Does nothing until showProgress has created the dialog, so text published before that, or
	 * while the activity was finishing, is dropped.
	 */
	private void updateProgressMsg(String msg) {
		if (progress != null) {
			progress.setMessage(msg);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		handler.sendEmptyMessage(1);
	}
	private boolean compareIP(String ip1, String ip2, boolean isWifi)
	{
		String[] ips1 = ip1.split("\\.");
		String[] ips2 = ip2.split("\\.");
		if (ips1.length == 4 && ips2.length == 4) {
			int length = isWifi ? 2 : 3;
			for (int i = 0; i < length; i++) {
				if (ips1[i].compareTo(ips2[i]) != 0) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	@Override
	protected ResultSetup doInBackground(Boolean... params) {
		try {
			boolean validate = params[0];
			if (network == null) {
				return new ResultSetup(activity.getString(R.string.ip_error_not_available), ResultSetup.Type.ENABLE_NETWORK);
			}
			// A non-empty status from getWifiStatus means Wi-Fi is not usable for this role. It is
			// shown in the progress dialog and returned as ENABLE_NETWORK, so the dialog offers
			// the system network settings.
			String msg = network != null ? network.getWifiStatus(activity, isClient) : null;
			if (!TextUtils.isEmpty(msg)) {
				ResultSetup ret = new ResultSetup(msg, ResultSetup.Type.ENABLE_NETWORK);
				publishProgress(ret.msg);
				return ret;
			} else {
				localIP = null;
				// Lookup failures are swallowed; a null or empty result is treated just below as
				// no network.
				try {
					localIP = Utils.GetLocalIpAddress(true);
				} catch (Exception e) {
					
				}
				if (TextUtils.isEmpty(localIP)) {
					return new ResultSetup(activity.getString(R.string.ip_error_not_available),
							ResultSetup.Type.ENABLE_NETWORK);
				} else {					
					publishProgress(activity.getString(R.string.dialog_progress_network_check_config));
					// A client with no stored controller address cannot go on, so the user is
					// asked for one before any restart.
					if(isClient && TextUtils.isEmpty(IP)) {
						return new  ResultSetup(null, ResultSetup.Type.ASK_IP);
					}
					if (!TextUtils.isEmpty(IP)) {
						// When the stored address lies outside the local subnet, a client is asked
						// again for the controller IP, while a controller stores its current local
						// address and goes on.
						if (!compareIP(IP, localIP, isClient)) {
							if (isClient)
								return new ResultSetup(null, ResultSetup.Type.ASK_IP);
							else {
								PrefManager.setControllerAddress(activity, localIP);
							}
						}
					}
					publishProgress(activity.getString(R.string.dialog_connect));
					// If the network is running it is stopped, polled every 1.5 s until
					// isNetworkShutdown reports true, and then left for the configured restart
					// timeout before it starts again. Interrupts during these sleeps are ignored.
					// If it was already shut down, both waits are skipped.
					boolean shutdown = false;
					if (network.isNetworkShutdown()) {
						shutdown = true;
					} else {
						network.stopNetwork();
					}
					if (!shutdown) {
						while (true) {
							if (!network.isNetworkShutdown()) {
								try {
									Thread.sleep(1500);
								} catch (InterruptedException e) {
								}
							} else {
								break;
							}
						}
						try {
							Thread.sleep(PrefManager.getNetworkRestartTimeout());
						} catch (InterruptedException e) {
						}
					}
					// A non-empty status means the start failed. It is wrapped in the
					// temporary-unavailable message and returned as BACKGROUND, whose neutral
					// button still calls success().
					String status = network.startNetwork();
					if (!TextUtils.isEmpty(status)) {
						status = activity.getString(R.string.network_msg_temp_not_available, status);
						return new ResultSetup(status, ResultSetup.Type.BACKGROUND);
					}
					if (isClient) {
						publishProgress(activity.getString(R.string.network_msg_ping_controller));
						boolean success = false;
						JSONObject info;
						Client client = null;
						try {
							// Only a Client handler is pinged. With any other handler success
							// stays false and the result is CONFIG_CONTROLLER.
							if (network.getHandler() instanceof Client) {
								client = (Client) network.getHandler();
								info = client.getControllerInfo(true);
								// An error field in the controller reply is critical: the network
								// is stopped and the error is logged before returning.
								if (info.has("error")) {
									String error = info.getString("error");
									ResultSetup ret = new ResultSetup(error, ResultSetup.Type.CRITICAL);
									publishProgress(ret.msg);
									network.stopNetwork();
									network.error(TAG, ret.msg);
									return ret;
								} else {
									// Clock skew is measured against the controller's _timestamp,
									// and more than 60 s either way fails. For example, a reply
									// stamped 90,000 ms behind local time gives dif 90000 and
									// returns CONFIG_TIME after an error is counted on the
									// controller. A reply without _timestamp gives 0 from optLong,
									// so dif is the whole current time and also fails.
									long dif = System.currentTimeMillis() - info.optLong("_timestamp");
									if (dif > 60 * 1000 || dif < -60 * 1000) {
										String msg1 = activity.getString(R.string.network_error_time_different);
										ResultSetup ret = new ResultSetup(msg1, ResultSetup.Type.CONFIG_TIME);
										publishProgress(ret.msg);
										client.getController().incCountError();
										network.stopNetwork();
										network.error(TAG, msg1);
										return ret;
									}
									// With validation on, a client whose menu version is zero or
									// below gets SYNC_MENU instead of success, so the dialog
									// offers a menu sync.
									if (!validate || PrefManager.getMenuVer(manager) > 0) {
										success = true;

									} else {
										if (PrefManager.getMenuVer(manager) <= 0) {
											String msg2 = activity.getString(R.string.sync_menu_error);
											return new ResultSetup(msg2, ResultSetup.Type.SYNC_MENU);
										}
										String msg3 = activity.getString(R.string.sync_menu_msg);
										return new ResultSetup(msg3, ResultSetup.Type.SYNC_MENU);
									}
								}
							}
						} catch (Exception e) {
							// Exceptions from the ping are logged and fall through to the
							// CONFIG_CONTROLLER result below, which carries the network debug
							// info.
							Log.d(TAG, "doInBackground has encountered exception:" + e.getMessage(), e);
						}
						if (!success) {
							String msg4 = activity.getString(R.string.network_error_communicate_controller_fail) + "\n\n"
									+ com.welnetia.sdk.network.Utils.getNetworkDebugInfo(activity);
							return new ResultSetup(msg4, ResultSetup.Type.CONFIG_CONTROLLER);
						}
						msg = activity.getString(R.string.network_msg_client_connect_controller);
						return new ResultSetup(msg, ResultSetup.Type.TOAST);
					} else {
						// A controller records its own local IP as the controller address and
						// reports it in the toast.
						PrefManager.setControllerAddress(activity, localIP);
						msg = activity.getString(R.string.network_msg_controller_started, localIP);
						return new ResultSetup(msg, ResultSetup.Type.TOAST);
					}
				}
			}
		} catch (Exception e) {
			// Any unexpected failure in the steps above maps to the same CONFIG_CONTROLLER result
			// as a failed ping.
			String msg = activity.getString(R.string.network_error_communicate_controller_fail) + "\n\n"
					+ com.welnetia.sdk.network.Utils.getNetworkDebugInfo(activity);
			return new ResultSetup(msg, ResultSetup.Type.CONFIG_CONTROLLER);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Only the first published value is forwarded, as code 2 for the handler.
		Message msg = new Message();
		msg.what = 2;
		msg.obj = values[0];
		handler.sendMessage(msg);
	}

	@Override
	protected void onPostExecute(ResultSetup result) {
		// The progress dialog is closed first, whatever the result type.
		handler.sendEmptyMessage(0);
		if (result!=null) {
			switch (result.type) {
				case CRITICAL:
					// CRITICAL offers Retry and Cancel with no extra button.
					showDialogMsg(result.msg, true, null, null);
					break;
				case MSG:
				case WARNING:
					// MSG and WARNING show a dialog with only a Dismiss button and report success
					// at once, and success(null) also resumes the receiver.
					showDialogMsg(result.msg, false, null, null);
					if (onCompleteListener != null) {
						onCompleteListener.notifySuccess();
					}
					success(null);
					break;
				case ENABLE_NETWORK:
					showDialogMsg(result.msg, true, activity.getString(R.string.button_system_network),
						new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// launch wifi setting page
									AlertUtils.launchWifiSetting(activity);
								}

							});

					break;
				case BACKGROUND:
					// The neutral button continues in the background through success(null);
					// Dismiss only resumes the receiver.
					showDialogMsg(result.msg, false, activity.getString(R.string.button_background), new   DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								success(null);
							}

						});	
					break;
				case CONFIG_TIME:
					showDialogMsg(result.msg, true, activity.getString(R.string.button_system_time),
						new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// launch time config activity
									AlertUtils.launchTimeSetting(activity);
								}

							});

					break;
				case SYNC_MENU:
					// The neutral button starts an AsyncTaskSyncMenu.
					showDialogMsg(result.msg, false, activity.getString(R.string.button_update_menu), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// execute menu sync task
								TaskHelper.execute(activity, new AsyncTaskSyncMenu(activity, manager, null, false),
									"");
							}

						});
					break;
				case CONFIG_CONTROLLER:
					// Lets the user retry or type a controller IP by hand.
					showDialogMsg(result.msg, true, activity.getString(R.string.button_config_controller),
						new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									showDialogEnterIP();
								}

							});
					break;
				case TOAST:
					// TOAST is the success path for both roles.
					success(result.msg);
					break;
				case ASK_IP:
					showDialogEnterIP();
					break;
				default:
					break;
			}
		}
		// The network observer is notified on every completion, including a null result.
		manager.notifyNetworkObserver(null);	
		super.onPostExecute(result);
	}
	/**
	 * Shows msg as a long toast when it is non-empty, notifies the listener, then resumes the
	 * receiver through a fresh getConnectionManager lookup rather than the network field.
	 */
	private void success(String msg) {
		if (!TextUtils.isEmpty(msg))
			showToast(msg);
		if (onCompleteListener != null) {
			onCompleteListener.notifySuccess();
		}
		ConnectionManager network = manager.getConnectionManager();
		if (network != null) {
			network.resumeReceiver();
		}
	}
	private void showToast(String msg) {
		Toast.makeText(activity,msg,Toast.LENGTH_LONG).show();
	}
	/**
	 * Builds the controller-IP prompt. The user types only the last octet, and the first three
	 * come from the local IP shown in prefix. OK joins the two parts, checks them with
	 * InetAddress.getByName, saves the address and starts a new AsyncTaskSetup with it.
	 */
	private void showDialogEnterIP() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_enter_ip_title);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_enter_ip, null);
		alert.setView(dialogView);
		final EditText last =(EditText) dialogView.findViewById(R.id.editTextAddress);
		final EditText prefix = (EditText)dialogView.findViewById(R.id.textViewAddress);
		TextView tip = (TextView)dialogView.findViewById(R.id.textViewHint);
		Button btnSearch = (Button)dialogView.findViewById(R.id.buttonSearch);
		// Search hands both fields to AsyncTaskScanController; if the task cannot be started, a
		// toast is shown.
		btnSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						TaskHelper.execute(activity, new AsyncTaskScanController(activity, prefix, last), true);
					} catch (Exception e) {
						showToast(activity.getString(R.string.error_network_start_detect_controller));
					}
				}

			});
		try {
			// On API 26 and above the local IP is read again from Wi-Fi or the network interfaces,
			// replacing the value from doInBackground.
			if (Build.VERSION.SDK_INT>=26) {
			localIP=getWifiIp();
			}
			if (TextUtils.isEmpty(localIP)) {
				localIP = "";
			}
			// An empty localIP splits into one part, so ips[1] throws, and the catch shows the
			// error text with a null tag.
			String[] ips = localIP.split("\\.");
			if (!TextUtils.isEmpty(IP)) {
				// When the stored IP shares the subnet, its last octet fills the input; otherwise
				// a hint names both addresses.
				if (!compareIP(IP, localIP, isClient)) {
					tip.setText(activity.getString(R.string.dialog_error_subnet_different, localIP, IP));
				} else {
					last.setText(IP.split("\\.")[3]);
				}
			}
			prefix.setText(activity.getString(R.string.dialog_msg_enter_controller_ip_format, ips[0], ips[1], ips[2]));
			// The tag holds the octets; OK treats a null tag as having no usable prefix.
			prefix.setTag(ips);

		} catch (Exception e) {
			prefix.setText("Error getting IP");
			prefix.setTag(null);
		}
		last.requestFocus();
		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						
						String ip = last.getText().toString();
						if (TextUtils.isEmpty(ip)) {
							showToast(activity.getString(R.string.dialog_error_invalid_ip, "empty"));
							return;
						}
						if (prefix.getTag() != null) {
							// The full address is the prefix text, a dot and the typed octet.
							// Spaces are removed before parsing, and a parse failure leaves the
							// dialog open with a toast.
							ip = prefix.getText().toString() + "." + ip;
							InetAddress address = null;
							try {
								ip = ip.replace(" ","");
								address = InetAddress.getByName(ip);
							} catch (Exception e) {
								showToast(activity.getString(R.string.dialog_error_invalid_ip, ip));
								return;
							}
							// The dialog closes only after a valid address. The resolved host
							// address, not the typed text, is saved and passed to the new task.
							dialog.dismiss();
							PrefManager.setControllerAddress(activity, address.getHostAddress());
							TaskHelper.execute(activity, new AsyncTaskSetup(activity, manager, isClient,
													address.getHostAddress(), onCompleteListener), false);
						} else {
							showToast(activity.getString(R.string.dialog_error_invalid_ip, "empty"));
						}
					} catch (Exception e) {
						showToast("Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
					}
				}

			});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel resumes the receiver that this task left suspended.
					manager.getConnectionManager().resumeReceiver();
					dialog.dismiss();
				}

			});
		alert.create().show();
		
	}
	/**
	 * Returns the Wi-Fi IPv4 address when Wi-Fi is enabled. Otherwise it returns the first
	 * non-loopback IPv4 address across the network interfaces, or null if none is found or
	 * enumeration throws.
	 */
	private String getWifiIp() {
	 
		WifiManager wifiMgr = (WifiManager)activity.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			int ip = wifiInfo.getIpAddress(); //リトルエディアンなので
			// getIpAddress puts the first octet in the low byte, so bytes are read from low to
			// high; for example, 0x0501A8C0 gives 192.168.1.5.
			return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
		}
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				for (Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
			        if (!inetAddress.isLoopbackAddress()) {
			            if (inetAddress instanceof Inet4Address) {
			                return inetAddress.getHostAddress();
			            }
			        }
			    }
			}
		} catch (SocketException e) {			
		}
		return null;	
	}
	/**
	 * Titles the alert for client or controller according to PrefManager.isClient. A non-null
	 * listener adds a neutral button labelled retryMsg. When retry is true, Retry starts a new
	 * AsyncTaskSetup with the same IP, and a Cancel button is added; when it is false, only
	 * Dismiss is added. Cancel, Dismiss and cancelling the dialog resume the receiver. Retry
	 * leaves it suspended, and the new task's constructor suspends it again.
	 */
	private void showDialogMsg(final String msg, boolean retry, String retryMsg, 		
			DialogInterface.OnClickListener listener	) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		if (PrefManager.isClient()) {
			alert.setTitle(R.string.dialog_network_client_setup);
		} else {
			alert.setTitle(R.string.dialog_network_controller_setup);
		}
		alert.setMessage(msg);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (network != null) {
						network.resumeReceiver();
					}
				}

			});
		if (listener != null) {
			alert.setNeutralButton(retryMsg, listener);
		}
		if (retry) {
			alert.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TaskHelper.execute(activity,
							new AsyncTaskSetup(activity, manager, isClient, IP, onCompleteListener), false);
					}

				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (network != null) {
							network.resumeReceiver();
						}
						dialog.dismiss();
					}

				});
		} else {
			alert.setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (network != null) {
							network.resumeReceiver();
						}
						dialog.dismiss();
					}

				});
		}
		AlertDialog dialog = alert.create();
		// The dialog is not shown while the activity is finishing.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
}
