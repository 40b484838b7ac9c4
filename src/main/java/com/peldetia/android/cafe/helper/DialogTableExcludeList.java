/*
 * Shows a dialog where the user marks which tables to exclude, listing every table from the
 * comma-separated table list kept in preferences. The constructor inflates the layout, binds the
 * adapter and builds the AlertDialog once. setExcludedTables parses the current exclusions, and
 * each show reloads all tables and hands both lists to the adapter. Cancel only closes, Clear
 * resets selections while staying open, and OK passes the adapter's resulting exclusion list to
 * the single registered listener before closing.
 */
package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.TableExcludeAdapter;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogTableExcludeList implements View.OnClickListener {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private View mView;
    private ListView mListView;
    private Button mButtonCancel;
    private Button mButtonClear;
    private Button mButtonOK;

    private TableExcludeAdapter mAdapter;
    private AlertDialog mDialog;

    /**
     * Only one listener is kept; registering another replaces the previous one.
     */
    private TableExcludeListDialogListener mListener;
    private ArrayList<String> mAllTableList;
    private ArrayList<String> mExcludedTableList;

    public void addTableExcludeListDialogListener(TableExcludeListDialogListener listener) {
        mListener = listener;
    }

    public DialogTableExcludeList(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mView = mLayoutInflater.inflate(R.layout.table_exclude_dialog, null, false);

        mListView = (ListView)mView.findViewById(R.id.list_view);
        mButtonCancel = (Button)mView.findViewById(R.id.button_cancel);
        mButtonClear = (Button)mView.findViewById(R.id.button_clear);
        mButtonOK = (Button)mView.findViewById(R.id.button_ok);

        mAdapter = new TableExcludeAdapter(mContext);
        mListView.setAdapter(mAdapter);

        mButtonCancel.setOnClickListener(this);
        mButtonClear.setOnClickListener(this);
        mButtonOK.setOnClickListener(this);

        // The dialog is built once here and reused by every show call; adapter contents carry over
        // between shows until setData replaces them.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.user_device_table_exclude_list)
                .setView(mView);
        builder.setCancelable(true);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Example: " T1,T2 " trims to "T1,T2" and yields ["T1","T2"]. Spaces after commas are kept, so
     * "T1, T2" gives "T1" and " T2". Null or empty input leaves an empty list. Call this before
     * show, otherwise the adapter receives null as the excluded list.
     */
    public void setExcludedTables(String tables) {
        mExcludedTableList = new ArrayList<>();
        if (!TextUtils.isEmpty(tables)) {
            String[] tempTables = tables.trim().split(",");
            if (tempTables != null) {
                mExcludedTableList = new ArrayList<>(Arrays.asList(tempTables));
            }
        }
    }

    public void show() {
        initData();
        mAdapter.setData(mAllTableList, mExcludedTableList);
        if (mDialog != null) {
            // The context passed to the constructor must be an Activity, or this cast throws.
            ActivityHelper.showDialog((Activity) mContext, mDialog);
        }
    }

    /**
     * Rebuilt on every show, so tables added to preferences since the last show appear; an empty
     * or missing preference gives an empty list.
     */
    private void initData() {
        mAllTableList = new ArrayList<>();
        String tableString = PrefManager.getTableList(mContext);
        if (!TextUtils.isEmpty(tableString)) {
            String[] tableArray = tableString.trim().split(",");
            if (tableArray != null) {
                mAllTableList = new ArrayList<>(Arrays.asList(tableArray));
            }
        }
    }

    public interface TableExcludeListDialogListener {
        void onTableExcludeListAlready(ArrayList<String> tableList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                ActivityHelper.dismissDialog(mDialog);
                break;

            // Clears selections in the adapter but leaves the dialog open, so the user can still
            // cancel or confirm.
            case R.id.button_clear:
                if (mAdapter != null) {
                    mAdapter.clearAll();
                }

                break;

            case R.id.button_ok:
                if (mListener != null && mAdapter != null) {
                    // The list is read from the adapter at click time, so it reflects the checks
                    // made in this dialog.
                    mListener.onTableExcludeListAlready(mAdapter.getTableExcludeList());
                }

                ActivityHelper.dismissDialog(mDialog);
                break;

            default:
                break;
        }
    }
}
