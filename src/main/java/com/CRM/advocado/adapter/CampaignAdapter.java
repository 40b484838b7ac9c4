/*
 * Binds each CampaignList to a recycled row that shows its description and type, with Redeem and
 * Topup buttons. Both buttons forward the clicked view, the campaign and its position to one
 * AdapterInterface. The listener tells the buttons apart by the view's id. The adapter and its
 * superclass share the same list reference.
 */
package com.CRM.advocado.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.CRM.advocado.service.campaign.CampaignList;
import com.CRM.advocado.service.util.AdapterInterface;
import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.List;

public class CampaignAdapter extends ArrayAdapter<CampaignList> {

    private Context mContext;
    private List<CampaignList> listRewards = new ArrayList();
    private AdapterInterface listener;

    public CampaignAdapter(Context context, List<CampaignList> rewardList, AdapterInterface listener) {
        super(context, 0, rewardList);
        mContext = context;
        listRewards = rewardList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of a failure.
        if (listRewards != null)
            return listRewards.size();
        else
            return 0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        // Reuses a recycled row when there is one and inflates only when none is given.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.crm_campaign, parent, false);
        }

      // Final so the click listeners below can capture this row's campaign.
      final   CampaignList reward;

        reward = listRewards.get(pos);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvDescription);
        Button btnRedeem = (Button) v.findViewById(R.id.btnRedeem);
        Button btnTopup = (Button) v.findViewById(R.id.btnTopup);

        tvTitle.setText(reward.getDescription()+"  "+reward.getType());

        // Listeners are set again on every bind, so a recycled row never reports the campaign it
        // showed before.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.setClick(view, reward,pos);
            }
        });
        // The tag also carries the campaign, for code that reads the button's tag instead of the
        // listener arguments.
        btnRedeem.setTag(reward);

        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.setClick(view, reward,pos);
            }
        });
        btnTopup.setTag(reward);



        return v;
    }
}
