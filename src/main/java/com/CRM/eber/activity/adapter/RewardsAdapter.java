/*
 * Shows a list of Reward objects as rows, each with the reward's name rendered as HTML and a
 * Redeem button. Every button carries its own Reward as its tag and shares the one click listener
 * given to the constructor, so that listener reads the tag to learn which reward was tapped. The
 * order passed in decides whether the buttons appear at all.
 */
package com.CRM.eber.activity.adapter;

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
import com.welnetia.sdk.CRM.Eber.Reward;
import com.welnetia.sdk.data.Order;

import java.util.ArrayList;
import java.util.List;

public class RewardsAdapter extends ArrayAdapter<Reward> {

    private Context mContext;

    private List<Reward> listRewards = new ArrayList<>();

    private View.OnClickListener listener;

    Order currentOrder;

    /**
     * The same list goes to the superclass and to listRewards, and getCount and getView read only
     * listRewards.
     */
    public RewardsAdapter(Context context, List<Reward> list , View.OnClickListener listener,Order currentOrder) {
        super(context, 0 , list);
        mContext = context;
        listRewards = list;
        this.listener = listener;
        this.currentOrder = currentOrder;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing on size().
        if (listRewards != null)
        {
            return listRewards.size();
        }
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Recycled rows keep their inflated layout, so inflation happens only for new rows, and
        // every field below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.crm_eber_reward, parent, false);
        }

        Reward currentReward = listRewards.get(position);

        TextView description = (TextView) convertView.findViewById(R.id.tvDescription);
        Button reward = (Button) convertView.findViewById(R.id.btnReward);
        // rewards can only be redeemed against an open order
        if (currentOrder == null)
        {
            reward.setVisibility(View.GONE);
        }

        String htmlText = currentReward.getName();
        // From API 24 the flag form of fromHtml is used and older versions take the one-argument
        // form; either way, tags in the name are rendered and entities are decoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            description.setText(Html.fromHtml(htmlText));
        }

        reward.setText("Redeem");
        // The tag lets the shared listener get the tapped Reward through view.getTag().
        reward.setTag(currentReward);
        reward.setOnClickListener(listener);

        return convertView;
    }
}
