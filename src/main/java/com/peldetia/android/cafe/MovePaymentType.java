/*
 * Shows the payment settings in a drag-and-sort list where rows can be reordered or removed, saves
 * the new order on OK, and then returns to the payment type screen. onCreate builds the adapter in
 * init from a copy of PaymentSetting.getPaymentList(). The drop, remove and scroll callbacks all
 * read that one adapter and change only its contents. OK runs SaveAsyncTask, which calls the
 * adapter's save off the UI thread and then finishes the activity. Any stop that follows finish()
 * starts PaymentType.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.PaymentTypeAdapter;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.setup.PaymentType;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PaymentSetting;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class MovePaymentType extends Activity{


    private PaymentTypeAdapter mAdapter = null;
    DishManager manager = null;

    private DragSortListView mDragDropListViewCheckBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_checkbox);

        this.manager = DishManager.getInstance();
        // Without a DishManager the screen keeps no adapter or listeners; onResume then shows the
        // restart message and finishes.
        if (manager == null) {
            return;
        }

        Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
        // The add button is part of the shared layout but has no use here.
        if (buttonAdd != null) buttonAdd.setVisibility(View.GONE);

        mDragDropListViewCheckBox = (DragSortListView)findViewById(R.id.listViewCheckBox);
        // init must run before any drag starts, because the drop, remove and scroll callbacks
        // below all dereference mAdapter.
        init();
        mDragDropListViewCheckBox.setDropListener(onDrop);
        mDragDropListViewCheckBox.setRemoveListener(onRemove);
        mDragDropListViewCheckBox.setDragScrollProfile(this.ssProfile);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check also runs after onCreate returned early, so an activity left without a
        // manager closes right away.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        this.manager.resumeCustomerDisplay(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);

        // Only the stop that follows finish() from OK, Cancel or Back opens the payment type
        // screen again; leaving the app for Home or another app opens nothing.
        if (isFinishing())
            onClickPayment(null);
    }

    private void init() {
        setTitle(R.string.title_arrange_payment_type);

        List<PaymentSetting> list = PaymentSetting.getPaymentList();

        // The adapter is given a new list rather than the one getPaymentList returned.
        List<PaymentSetting> options = new ArrayList<PaymentSetting>();
        for (PaymentSetting name : list) {
            options.add(name);
        }

        this.mAdapter = new PaymentTypeAdapter(this, options);
        mDragDropListViewCheckBox.setAdapter(this.mAdapter);
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is read at from before it is removed, and to is applied after the removal.
            // For rows A,B,C, drop(0,2) takes A, leaves B,C, and inserts A at index 2.
            PaymentSetting o = (PaymentSetting) mAdapter.getItem(from);
            mAdapter.notifyDataSetChanged();
            mAdapter.remove(from);
            mAdapter.insert(o, to);
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Removal changes only the adapter; nothing is stored until OK runs save.
            mAdapter.remove(which);
        }
    };

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Near the end of the drag region the speed jumps to item count divided by 0.001, so 5
            // items gives 5000. Below that it grows linearly, so 0.5 gives 5.
            if (w > 0.8f) {
                return (mAdapter.getCount() / 0.001f);
            } else {
                return (10.0f * w);
            }
        }

    };



    void showErrorMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The view argument is unused, which lets onStop call this with null.
     */
    public void onClickPayment(View v) {
        Intent intent = new Intent(this, PaymentType.class);
        startActivity(intent);
    }

    public void onClickEdit(View v) {
        onClickAddCustom(v);
    }

    public void onClickCheck(View v) {

    }

    public void onClickAddCustom(View v) {

    }

    public void onClickButtonCancel(View v) {
        finish();
    }


    public void onClickButtonOK(View v) {
        // The 0 parameter is ignored by doInBackground.
        TaskHelper.execute(getActivity(), new SaveAsyncTask(), 0);
    }

    void showMessage(int messageId) {
        Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
    }


    Activity getActivity() {
        return this;
    }

    class SaveAsyncTask extends AsyncTask<Integer, Integer, ArrayList<CharSequence>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled (the last two flags are false), so the screen stays
            // blocked until the save completes.
            dialog = ProgressDialog.show(MovePaymentType.this, null, getText(R.string.dialog_saving), false, false);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<CharSequence> doInBackground(Integer... params) {
            // The result is always null, and onPostExecute does not use it.
            mAdapter.save();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList<CharSequence> result) {
            dismissDialog();
            // finish() leads to onStop with isFinishing() true, which opens PaymentType.
            finish();
            super.onPostExecute(result);
        }

        private void dismissDialog(){
            try{
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that case is swallowed so finish() still runs.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {

            }
        }
    }
}
