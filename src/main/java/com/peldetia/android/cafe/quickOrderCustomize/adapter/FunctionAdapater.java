/*
 * Lists FunctionContainer entries as rows showing each one's function name, with positions used as
 * ids.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.quickOrderCustomize.models.FunctionContainer;
import com.facebook.FacebookSdk;

import java.util.List;

public class FunctionAdapater extends BaseAdapter {

    List<FunctionContainer> containerList;

    public FunctionAdapater(List<FunctionContainer> containerList) {
        this.containerList = containerList;
    }

    @Override
    public int getCount() {
        return containerList.size();
    }

    @Override
    public Object getItem(int i) {
        return containerList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Rows are inflated with the application context from FacebookSdk instead of the context
        // of viewGroup. A new row is built on every call, and the view passed in is not reused.
        LayoutInflater inflater = LayoutInflater.from(FacebookSdk.getApplicationContext());
        View v = inflater.inflate(R.layout.custom_quick_function_text, viewGroup, false);

        FunctionContainer container = containerList.get(i);
        TextView textViewFuncName = (TextView) v.findViewById(R.id.textViewName);

        textViewFuncName.setText(container.getFunction_name());

        return v;
    }
}
