/*
 * Error-styled dialog shown when the device is not on the network it is locked to. It names the
 * expected Wi-Fi network and IP address; either line is left out when its value is empty. OK
 * closes the dialog, and the neutral button opens the system Wi-Fi settings.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.peldetia.android.R;

public class IncorrectNetworkBuilder extends ErrorDialogBuilder {

	public IncorrectNetworkBuilder(Context context, String ssid, String ip) {
		super(context);

		setMessageTitle(R.string.title_incorrect_network);
		setMessageMessage1(R.string.msg_incorrect_network);
		if (!TextUtils.isEmpty(ssid)) {
			setMessageMessage2(context.getString(R.string.msg_incorrect_network_ssid, ssid));
		}
		if (!TextUtils.isEmpty(ip)) {
			setMessageMessage3(context.getString(R.string.msg_incorrect_network_ip, ip));
		}
		setPositiveText(context.getString(R.string.button_ok));
		setNeutralText(context.getString(R.string.button_system_network));
		addMessageDialogListener(new MessageDialogListener() {

			@Override
			public void onNeutralClick(DialogInterface dialog, int which) {
				super.onNeutralClick(dialog, which);
				AlertUtils.launchWifiSetting(getContext());
			}
		});
	}
}
