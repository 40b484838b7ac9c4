/*
 * Backs a list of Drive backup entries, one row per Metadata, showing its title, description,
 * creation date and size. Rows are recycled, and each tap passes that row's Metadata to the
 * supplied click listener.
 */
package com.peldetia.android.cafe.backupRestoreApp.bussiness;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.setup.UploadManager;
import com.google.android.gms.drive.Metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GoogleDriveListRestoreAdapter extends BaseAdapter {

	/**
	 * The list passed in is used directly; it must be non-null because getCount reads its size.
	 */
	private ArrayList<Metadata> metadataArrayList;
	private Context context;
	private onClickListener onClickListener;

	public interface onClickListener {
		public void onClickFilename(Metadata model);
	}

	public GoogleDriveListRestoreAdapter(Context context, ArrayList<Metadata> metadataArrayList,
			onClickListener onClickListener) {


		this.context = context;
		this.metadataArrayList = metadataArrayList;
		this.onClickListener = onClickListener;

	}

	@Override
	public int getCount() {

		return metadataArrayList.size();
	}

	/**
	 * Returns the position, not the Metadata; the click callback is where the Metadata itself is
	 * handed out.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is given; the lookups below run on every bind.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.google_drive_backup_file, null);
		}
		final Metadata backupDriveItem = metadataArrayList.get(position);

		TextView tvGoogleFileName = (TextView) convertView.findViewById(R.id.tvgooglefilename);
		TextView tvGoogleTitle = (TextView) convertView.findViewById(R.id.tvgoogletitle);
		TextView tvGoogleFileDate = (TextView) convertView.findViewById(R.id.tvgooglefiledate);
		TextView tvGoogleFileSize = (TextView) convertView.findViewById(R.id.tvgooglefilesize);
		tvGoogleTitle.setText("Device: " + backupDriveItem.getTitle());
		tvGoogleFileName.setText("File: " + backupDriveItem.getDescription());

		// String.valueOf gives the Date.toString text, which parseDateToddMMyyyy parses back and
		// reformats.
		tvGoogleFileDate.setText(parseDateToddMMyyyy(String.valueOf(backupDriveItem.getCreatedDate())));
		tvGoogleFileSize.setText(UploadManager.bytes2String(backupDriveItem.getFileSize()));

		// Set again on every bind, so a recycled row always reports the item it now shows; the
		// click listener must be non-null.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickListener.onClickFilename(backupDriveItem);
			}
		});

		return convertView;
	}

	/**
	 * Parses Date.toString() output, e.g. "Tue Mar 05 14:30:00 GMT+08:00 2024" to "05 Mar, 14:30",
	 * parsing in English and formatting in the default locale; returns null if parsing fails.
	 */
	public String parseDateToddMMyyyy(String time) {
		String inputPattern = "EEE MMM dd HH:mm:ss Z yyyy";
		String outputPattern = "dd MMM, HH:mm";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

		Date date = null;
		String str = null;

		try {
			date = inputFormat.parse(time);
			str = outputFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}
}
