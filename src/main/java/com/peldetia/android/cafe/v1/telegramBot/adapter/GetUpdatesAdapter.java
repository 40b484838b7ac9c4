/*
 * Shows Telegram bot updates as list rows, turning the GetUpdates.Result at each position into one
 * inflated row with the chat id, the sender's full name, the message text and the send time.
 * getCount and getItem read the list reference given to the constructor, not a copy, so row i
 * always shows element i of the caller's list.
 */
package com.peldetia.android.cafe.v1.telegramBot.adapter;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.telegramBot.model.GetUpdates;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GetUpdatesAdapter extends BaseAdapter {

    private List<GetUpdates.Result> resultList;

    private Activity activity;

    //Constructor to initialize values
    public GetUpdatesAdapter(Activity activity, List<GetUpdates.Result> resultList) {
        this.activity = activity;
        this.resultList = resultList;
    }

    @Override
    public int getCount() {

        return resultList.size();
    }

    @Override
    public Object getItem(int i) {

        return resultList.get(i);
    }

    @Override
    public long getItemId(int i) {

        // Positions double as ids, so an id stays tied to a message only while the list order does
        // not change.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Passing attachToRoot false lets the ListView add the row itself. A new row is built on
        // each call, and the view passed in is not reused.
        convertView = layoutInflater.inflate(R.layout.custon_telegram_bot_conversion_layout, parent, false);

        // The cast is needed because getItem returns Object; the list only holds Result values.
        GetUpdates.Result result1 = (GetUpdates.Result) getItem(i);

        initializeView(result1,convertView);


        return convertView;
    }

    private void initializeView(GetUpdates.Result result, View convertView) {
        TextView tv_chat_id = convertView.findViewById(R.id.tvChatId);
        TextView tv_name = convertView.findViewById(R.id.tvName);
        TextView tv_message = convertView.findViewById(R.id.tvTextMesssage);
        TextView tv_date = convertView.findViewById(R.id.tvDateTime);

        tv_chat_id.setText(String.valueOf(result.getMessage().getChat().getId()));
        // String concatenation prints a null first or last name as the word null, for example "Ann
        // null".
        tv_name.setText(result.getMessage().getChat().getFirstName()+" "+result.getMessage().getChat().getLastName());
        tv_message.setText(String.valueOf(result.getMessage().getText()));
        // Telegram dates are in seconds
        tv_date.setText(dateTime(String.valueOf(result.getMessage().getDate()*1000L)));
    }

    /**
     * Turns an epoch millisecond count in text form into a 12-hour time string with an AM/PM
     * marker. A message date of 5 seconds becomes "5000" in initializeView and is parsed back to
     * 5000 ms here. Calendar.getInstance uses the device's default time zone.
     */
    private String dateTime(String millisTime)
    {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong(millisTime));
        String date = DateFormat.format("dd-MM-yyyy hh:mm:ss a", calendar).toString();
        return date;
    }
}
