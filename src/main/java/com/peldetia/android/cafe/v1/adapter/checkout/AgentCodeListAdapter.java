/*
 * Shows agent code strings in a simple adapter and narrows them with searchAgent. When
 * filterAgentList is null the full agentList is shown; otherwise the filtered list is. getCount,
 * getItem and getView all read through that same choice. searchAgent rebuilds the filter and calls
 * notifyDataSetChanged so the list redraws.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.List;

public class AgentCodeListAdapter extends BaseAdapter {

    private List<String> agentList;

    /**
     * Null means no filter is active, which is also the state after construction.
     */
    private List<String> filterAgentList;

    public AgentCodeListAdapter(List<String> agentList) {
        this.agentList = agentList;
        this.filterAgentList = null;
    }

    @Override
    public int getCount() {
        if (filterAgentList == null) {
            return agentList.size();
        } else {
            return filterAgentList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (filterAgentList == null) {
            return agentList.get(position);
        } else {
            return filterAgentList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Rows are inflated without a parent only when no recycled view is offered; recycled
            // rows are re-bound below.
            convertView = inflater.inflate(R.layout.custom_agent_list_view, null);
        }

        // String.valueOf never returns null, so the text is always set.
        String item = String.valueOf(getItem(position));
        if (item != null) {
            TextView tv_agent_name = convertView.findViewById(R.id.tv_agent_name);
            tv_agent_name.setText(String.valueOf(item));
        }
        // The row's tag holds the same agent string shown in it.
        convertView.setTag(item);
        return convertView;
    }

    public void searchAgent(String qry) {
        if (TextUtils.isEmpty(qry)) {
            // Clearing the filter restores the full list.
            filterAgentList = null;
            notifyDataSetChanged();
        } else {
            ArrayList<String> resultAgentList = new ArrayList<>();
            // Each new query is matched against the full list, so editing the query widens or
            // narrows the result; an empty query restores the full list.
            List<String> tempAgentList = filterAgentList != null ? filterAgentList : agentList;
            String searchQry = qry.toLowerCase();
            for (String agent : agentList) {
                if (agent.toLowerCase().contains(searchQry)) {
                    resultAgentList.add(agent);
                }
            }

            // Only a non-empty result replaces the current filter.
            if (resultAgentList.size() > 0) {
                filterAgentList = resultAgentList;
            } else {
                // With no match, the previous result (or the full list if no filter was active)
                // stays on screen instead of an empty list. For example, if "ab" matched two
                // codes, typing "abz" with no match still shows those two.
                filterAgentList = tempAgentList;
            }
            notifyDataSetChanged();
        }
    }
}
