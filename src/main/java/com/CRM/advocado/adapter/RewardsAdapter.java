/*
 * Binds each CampaignBalance to a row that shows its HTML summary as styled text, with a buy
 * button labelled with the points it costs. Every button shares the single View.OnClickListener
 * the caller passes in. That listener identifies the reward through the button's tag. The adapter
 * and its superclass share the same list reference.
 */
package com.CRM.advocado.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Advocado.CampaignBalance;

import java.util.ArrayList;
import java.util.List;

public class RewardsAdapter extends ArrayAdapter<CampaignBalance> {

    private Context mContext;
    private List<CampaignBalance> listRewards = new ArrayList();
    private View.OnClickListener listener;

    public RewardsAdapter(Context context, List<CampaignBalance> rewardList, View.OnClickListener listener) {
        super(context, 0, rewardList);
        mContext = context;
        listRewards = rewardList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        if (listRewards != null)
            return listRewards.size();
        else
            return 0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.crm_eber_reward, parent, false);
        }

        CampaignBalance reward;

        reward = listRewards.get(pos);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvDescription);
        Button btnReward = (Button) v.findViewById(R.id.btnReward);

        String html = reward.getSummary();

        // API 24 and above require a flags argument; older releases only have the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(html));
        }

        // One listener serves every row, so the row's reward can only be found through the tag set
        // below.
        btnReward.setOnClickListener(listener);

        // For example, a reward needing 150 points shows "Buy (150pts)".
        btnReward.setText("Buy (" + Long.toString(reward.getPointsNeeded())+"pts)");
        // Reset on every bind because rows are recycled; a stale tag would buy the reward shown
        // earlier.
        btnReward.setTag(reward);



        return v;
    }
}
