/*
 * Lists the stored client device records in a list view, one row per record, loaded from
 * ClientInfo.list(). Each row shows the device name, id and address, and a colored status; for
 * connected granted clients it also shows usage, battery, app and menu version details. Grant and
 * delete buttons change the record behind the row and then call notifyDataSetInvalidated, which
 * reloads the list before the view redraws. Both buttons require a client device or an admin user,
 * and granting is also blocked once the device plan limit is reached.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class ClientInfoItemAdapter extends BaseAdapter {
	Activity context;
	List<ClientInfo> lClientInfo;
	DishManager manager;
	/**
	 * Only redraws; unlike notifyDataSetInvalidated it does not reload the records, so changes
	 * made elsewhere do not show.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Reloads the records before invalidating, so a granted or deleted record is reflected in
		// the next draw.
		lClientInfo = ClientInfo.list();
		super.notifyDataSetInvalidated();
	}

	public ClientInfoItemAdapter(Activity context,
			DishManager manager) {
		
		this.context = context;
		this.manager = manager;
		lClientInfo = ClientInfo.list();
	}

	@Override
	public int getCount() {
		if (lClientInfo == null)
			return 0;
		return lClientInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return lClientInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

		// Recycled rows are reused, which is why every per-row visibility, text and listener is
		// set again below.
		if (convertView == null) {
			rowView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_client_info_checkbox, null);
		} else {
			rowView = convertView;
		}
		Resources res = parent.getResources();
		ClientInfo clientInfo = (ClientInfo) getItem(position);
		if (clientInfo != null) {

			TextView textDeviceName = (TextView) rowView
					.findViewById(R.id.textViewDeviceName);
			TextView textDevice = (TextView) rowView
					.findViewById(R.id.textViewDevice);
			TextView textStatus = (TextView) rowView
					.findViewById(R.id.textViewStatus);
			TextView textInfo = (TextView) rowView
					.findViewById(R.id.textViewInfo);
			Button buttonDelete = (Button) rowView
					.findViewById(R.id.buttonDelete);
			Button buttonGrant = (Button) rowView
					.findViewById(R.id.buttonGrant);
			StringBuilder buffer = new StringBuilder();
			if (!TextUtils.isEmpty(clientInfo.getDeviceName())) {
				textDeviceName.setText(clientInfo.getDeviceName());
			} else {
				textDeviceName.setText("?");
			}
			buffer.append(clientInfo.getDeviceId());
			if (!TextUtils.isEmpty(clientInfo.getAddress())) {
				buffer.append(" / " + clientInfo.getAddress());
			} else {
				buffer.append(" / no ip");
			}
			textDevice.setText(buffer.toString());
			// Defaults for a status not handled below: info shown, delete hidden, grant removed.
			buttonDelete.setVisibility(View.INVISIBLE);
			textInfo.setVisibility(View.VISIBLE);
			buttonGrant.setVisibility(View.GONE);


			switch (clientInfo.getStatus()) {
			case ClientInfo.STATUS.PENDING: // pending
				textDeviceName.setBackgroundColor(res
						.getColor(R.color.orange_v2));
				textStatus.setTextColor(res.getColor(R.color.orange_v2));

				textStatus.setText(R.string.client_info_status_pending);
				textInfo.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				buttonGrant.setVisibility(View.VISIBLE);
				break;
			case ClientInfo.STATUS.GRANT: // granted
				if (clientInfo.isConnected()) {
					textDeviceName
							.setBackgroundColor(res.getColor(R.color.green_v2));
					textStatus.setTextColor(res.getColor(R.color.black_v2));
					textStatus.setText(R.string.client_info_status_connect);

					// Replaces the id and address line with a usage summary built from the tx and
					// rx counts.
					buffer= new StringBuilder();
					
					buffer.append(context.getString(R.string.client_info_usage,
							clientInfo.getTxCount(), clientInfo.getRxCount()));
					if (clientInfo.getBatteryLevel()>0) {
						buffer.append(" Battery("+clientInfo.getBatteryLevel()+"%)");
					}
					if (clientInfo.getAppVer()>0) {
						buffer.append(" App(Ver"+clientInfo.getAppVer()+")");
						// Outdated only when the local app version code is higher; a client on a
						// newer version is not flagged.
						if (PrefManager.getAppVerCode()>clientInfo.getAppVer()) {
							textDeviceName
							.setBackgroundColor(res.getColor(R.color.red_v2));
							buffer.insert(0, "App is outdated!\n");
							textStatus.setTextColor(res.getColor(R.color.red_v2));
						}
					}
					if (clientInfo.getMenuVer()>0) {
						buffer.append(" Menu(Ver"+clientInfo.getMenuVer()+")");
						// Any difference in menu version counts; because warnings are inserted at
						// the front, a menu warning ends up above an app warning.
						if (PrefManager.getMenuVer(context)!=clientInfo.getMenuVer()) {
							textDeviceName
							.setBackgroundColor(res.getColor(R.color.red_v2));
							buffer.insert(0, "Client Menu is out of sync!\n");
							textStatus.setTextColor(res.getColor(R.color.red_v2));
						}
					}
					textInfo.setText(buffer);
				} else {
					textDeviceName
							.setBackgroundColor(res.getColor(R.color.grey_v2));
					textStatus.setTextColor(res.getColor(R.color.grey_v2));
					textStatus
							.setText(R.string.client_info_status_not_connect);
					textInfo.setVisibility(View.GONE);
					buttonDelete.setVisibility(View.VISIBLE);
				}

				break;
			case ClientInfo.STATUS.REJECT: // rejected
				textDeviceName.setBackgroundColor(res.getColor(R.color.red_v2));
				textStatus.setTextColor(res.getColor(R.color.red_v2));
				textStatus.setText(R.string.client_info_status_rejected);
				textInfo.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			

			buttonGrant.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Applies only when this device is not a client and a plan limit is set (0 or
					// more). With a plan of 3 devices and ClientInfo.getClientCount(1) returning
					// 2, 2 >= 2, so granting stops here with the plan dialog.
					if (!PrefManager.isClient() && MyPlan.getPlanDevices(context) >= 0 
			    			&& ClientInfo.getClientCount(1) >= MyPlan.getPlanDevices(context) - 1) {
			    		AlertUtils.showPlanExceedDevicesDialog(context);
			    		if (context instanceof Devices) {
			    			((Devices) context).enableErrorLayout(true);
			    		}
			        	return;
			    	}
					if (PrefManager.isClient() || manager.isUserAdmin()) {
						if (view.getTag() instanceof ClientInfo) {
							// The record comes from the button tag, which is reset on every bind,
							// so a recycled row acts on the record it now shows.
							ClientInfo h = (ClientInfo) view.getTag();
							h.setStatus(ClientInfo.STATUS.GRANT);
							notifyDataSetInvalidated();
							
							AlertUtils.showToast(context,
									R.string.msg_after_client_status_change);
						}
					} else {
						AlertUtils.showToast(context,
								R.string.msg_no_permission_clear_client_info);
					}

				}
			});
			buttonGrant.setTag(clientInfo);

			buttonDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (PrefManager.isClient() || manager.isUserAdmin()) {
						if (view.getTag() instanceof ClientInfo) {
							ClientInfo h = (ClientInfo) view.getTag();
							// Deleting reloads the list and lets the Devices screen recheck the
							// plan limit.
							h.delete();
							notifyDataSetInvalidated();
							if (context instanceof Devices) {
								((Devices) context).showPlanExceedDevices();
							}
							AlertUtils.showToast(context,
									R.string.msg_after_client_status_change);
						}
					} else {
						AlertUtils.showToast(context,
								R.string.msg_no_permission_clear_client_info);
					}

				}
			});
			buttonDelete.setTag(clientInfo);
		}
		return rowView;
	}

}
