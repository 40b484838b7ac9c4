/*
 * Loads the stored comma-separated agent list off the UI thread, then shows a searchable picker
 * for setting the order's agent code. onPreExecute shows a progress dialog. doInBackground splits
 * and trims the list into agentList and builds a short hint from its first entries. onPostExecute
 * dismisses the progress dialog and opens the picker if the stored list was not empty. In the
 * picker, typing filters rows through AgentCodeListAdapter and tapping a row copies its tag into
 * the search field. OK saves the typed text as the agent code and Clear empties it; both mark the
 * order dirty and call the optional listener.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditAgentCodeDialogAsyncTask extends AsyncTask<Integer, Integer, String> {

    /**
     * Callbacks for the picker's OK and Clear buttons; onClickOk gets the typed text, which may be
     * empty, and Cancel calls neither.
     */
    public interface EditAgentCodeListner {
        void onClickOk(String code);

        void onClickReset();
    }

    private EditAgentCodeListner editAgentCodeListner;

    Activity activity;
    private Order order;

    /**
     * Filled in doInBackground from the trimmed stored entries; it stays null when the stored list
     * is empty, and then the picker is never opened.
     */
    private List<String> agentList = null;

    private Dialog dialog;
    /**
     * Preview text for the search field's hint. It is written on the background thread and read in
     * onPostExecute, which AsyncTask runs only after doInBackground returns.
     */
    private StringBuilder hint;
    private DishManager manager = DishManager.getInstance();

    public EditAgentCodeDialogAsyncTask(Activity activity, Order order, EditAgentCodeListner editAgentCodeListner) {
        this.activity = activity;
        this.order = order;
        this.editAgentCodeListner = editAgentCodeListner;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Non-cancelable progress dialog, kept in a field so onPostExecute can dismiss it.
        dialog = ProgressDialog.show(activity, null, activity.getString(R.string.msg_loading), false,
                false);
        dialog.show();
        super.onPreExecute();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Integer... params) {
        String agentLst = PrefManager.getAgentList(activity);

        // Created before the emptiness check, so it exists whenever doInBackground has run.
        hint = new StringBuilder();
        if (!TextUtils.isEmpty(agentLst)) {
            // Each entry is trimmed in place, so "A, B" gives "A" and "B"; a middle empty piece,
            // as in "A,,B", stays as an empty entry.
            String[] agents = agentLst.split(",");
            for (int i = 0; i < agents.length; i++) {
                agents[i] = agents[i].trim();

                // The hint takes entries 0 to 3 only, with an ellipsis after the fourth;
                // "A,B,C,D,E" becomes "A, B, C, D..." and the fifth entry is left out.
                if (i == 0) {
                    hint.append(agents[i]);
                } else if (i <= 2) {
                    hint.append(", " + agents[i]);
                } else if (i == 3) {
                    hint.append(", " + agents[i] + "...");
                }

            }

            if (agentList == null) {
                agentList = new ArrayList<String>(Arrays.asList(agents));
            }

        }

        // The raw stored string is returned so that onPostExecute can test it for emptiness.
        return agentLst;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        // The progress dialog is dismissed whether or not the picker follows.
        dialog.dismiss();
        if (!TextUtils.isEmpty(result)) {
            openAgentListDialog(agentList, activity, hint.toString());
        }
        super.onPostExecute(result);
    }


    /**
     * Builds the picker from dialog_show_agent_list, wires the search, clear and button handlers,
     * then shows it.
     */
    private Dialog openAgentListDialog(final List<String> agentList, Activity ctx, String hintText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.dialog_title_agent_code);
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_show_agent_list,
                null);
        builder.setView(contentView);
        ListView lsv = (ListView) contentView.findViewById(R.id.listViewagentList);
        final EditText search = (EditText) contentView.findViewById(R.id.editTextSearch);
        final ImageView clear = (ImageView) contentView.findViewById(R.id.imageViewClear);
        // The search field and clear icon hold each other as tags; the clear handler reads its own
        // tag to find the field to empty.
        search.setTag(clear);
        clear.setVisibility(View.GONE);
        clear.setTag(search);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which resets the filter and hides
                // this icon again.
                if (v.getTag() != null && v.getTag() instanceof EditText) {
                    ((EditText) v.getTag()).setText("");
                }
            }
        });
        search.setHint(hintText);
        final AgentCodeListAdapter agentCodeListAdapter = new AgentCodeListAdapter(agentList);
        lsv.setAdapter(agentCodeListAdapter);

        // Back presses and outside taps do not close the picker; only its three buttons do.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code is emptied and the order marked dirty before the reset callback, so the
                // listener sees the updated order.
                order.setAgentCode("", false);
                order.setDirty(true);

                if (editAgentCodeListner != null) {
                    editAgentCodeListner.onClickReset();
                }
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any typed text is saved, not only a list entry; an empty field saves an empty
                // code, passed with the true flag.
                String input = search.getText().toString();

                order.setAgentCode(input, true);
                order.setDirty(true);

                if (editAgentCodeListner != null) {
                    editAgentCodeListner.onClickOk(input);
                }

            }
        });
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // The filter reruns on every edit, including the setText calls from a row tap or
                // the clear icon; notifyDataSetInvalidated makes the list redraw.
                agentCodeListAdapter.searchAgent(text);
                agentCodeListAdapter.notifyDataSetInvalidated();

                if (TextUtils.isEmpty(text)) {
                    clear.setVisibility(View.GONE);
                } else {
                    clear.setVisibility(View.VISIBLE);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        // Registered after show; a row click reads the code from the clicked view's tag, and rows
        // whose tag is not a String are ignored.
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (v != null && v.getTag() != null && v.getTag() instanceof String) {
                    String strCode = v.getTag().toString();
                    // Copying the code into the search field also filters the list down to it; OK
                    // must still be pressed to save it.
                    search.setText(strCode);
                }

            }
        });
        return dialog;
    }


}
