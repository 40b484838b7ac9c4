/*
 * Shows one row per Profile with its name, its last update time and Clone, Export and Edit
 * buttons. The clicks are passed to a ButtonListener, with the row position for Export and Edit.
 * updateList replaces the whole list and redraws it. updateProfileList swaps one entry in place
 * and leaves the refresh to the caller.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.CRM.Cedele.utils.DateUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;

import java.util.Calendar;
import java.util.List;

public class ProfileAdapter extends BaseAdapter {
    private List<Profile> profileList;
    private final Activity activity;
    private final ButtonListener buttonListener;


    public ProfileAdapter(List<Profile> profileList, Activity activity, ButtonListener buttonListener) {
        this.profileList = profileList;
        this.activity = activity;
        this.buttonListener=buttonListener;
    }

    /**
     * Replaces the entry at pos by removing it and inserting the new one there, so pos must be an
     * existing index. The list is not redrawn here.
     */
    public void updateProfileList(Profile profile, int pos) {
        if (profileList.size() >= 0) {
            profileList.remove(pos);
        }
        profileList.add(pos, profile);
    }

    public void updateList(List<Profile> profileList) {
        this.profileList = profileList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profileList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return profileList.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_quick_order_profile_layout, parent, false);

        final Profile profile = (Profile) getItem(position);
        Button btn_clone = (Button) convertView.findViewById(R.id.btn_clone);
        Button btn_export = (Button) convertView.findViewById(R.id.btn_export);
        Button btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
        TextView tv_title = (TextView) convertView.findViewById(R.id.tv_profile_name);
        TextView tv_date = (TextView) convertView.findViewById(R.id.tv_last_update_time);

        // An empty or null name shows the placeholder "Profile Name".
        if (TextUtils.isEmpty(profile.getProfile_name()))
            tv_title.setText("Profile Name");
        else
            tv_title.setText(profile.getProfile_name());

        // The date is a millisecond timestamp. Zero or a negative value shows the placeholder
        // text, and any other value is formatted as year-month-day with 24-hour time to the
        // second.
        if (profile.getProfile_last_update_date() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(profile.getProfile_last_update_date());
            String dd = DateUtils.getFormattedDateString(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
            tv_date.setText(dd);
        } else {
            tv_date.setText("Last Update Time");
        }

        // Clone reports no row, Export reports only the position, and Edit reports the profile and
        // position. With a null listener, all three buttons do nothing.
        btn_clone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onClickClone();
                }
            }
        });

        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onClickExport(position);
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onClickEdit(profile,position);
                }
            }
        });
        return convertView;
    }
    /**
     * Receives the row actions; positions are indexes into the list this adapter currently holds.
     */
    public interface ButtonListener{
        void onClickExport(int pos);
        void onClickClone();
        void onClickEdit(Profile profile,int pos);
    }
}
