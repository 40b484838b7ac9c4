/*
 * Credit cards of one membership, opened from the membership's orders screen. It shows the summed
 * balance of the live cards and lists them newest first, each with its card id, balance and total.
 * The add action tops the membership up with a new card of the entered value; a long press on a
 * card offers to delete it. Both changes are made on the member sdk's serial executor.
 */
package com.welnetia.member.app.credit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnetia.member.R;
import com.welnetia.member.app.BaseActivity;
import com.welnetia.member.app.notify.NotifiyManager;
import com.welnetia.member.app.util.DialogUtils;
import com.welnetia.member.sdk.Cloud;
import com.welnetia.member.sdk.dao.entity.CreditManagement;
import com.welnetia.member.sdk.manager.ErrorCallback;
import com.welnetia.member.sdk.manager.credit.CreditManager;
import com.welnetia.member.sdk.manager.credit.CreditManagerFactory;
import com.welnetia.member.sdk.thread.ExecutorManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

import java.util.List;

public class MemberCredits extends BaseActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Extra keys that callers use when starting this activity. The id is read as a Long, so it
     * may be put either as long or as Long.
     */
    public static final String MEMBERSHIP_ID = "com.welnetia.member.sdk.manager.order.MemberCredits.MEMBERSHIP_ID";
    public static final String MEMBERSHIP_NAME = "com.welnetia.member.sdk.manager.order.MemberCredits.MEMBERSHIP_NAME";

    private Long membershipId = null;
    private String membershipName = null;

    private TextView txtCreditBalance;
    private ProgressBar progress;
    private ListView list;
    private CreditAdapter adapter;

    private CreditManager creditManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_member_credits);

        setupToolbar();
        showBackActionBar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Object id = bundle.get(MEMBERSHIP_ID);
            if (id instanceof Long) {
                membershipId = (Long) id;
            }
            membershipName = bundle.getString(MEMBERSHIP_NAME);
            if (!TextUtils.isEmpty(membershipName)) {
                setTitle(membershipName);
            }
        }
        // Every query here is by membership id, so there is nothing to show without one.
        if (membershipId == null) {
            finish();
            return;
        }

        creditManager = CreditManagerFactory.getInstance();

        txtCreditBalance = (TextView) findViewById(R.id.txtCreditBalance);
        progress = (ProgressBar) findViewById(R.id.progress);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new CreditAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);

        registerNotify(new NotifiyManager.NotifyCallback() {
            @Override
            public void onReceive(Context context, int notificationType) {
                if (notificationType == NotifiyManager.MEMBERSHIP_CREDIT_DELETED) {
                    loadCredits();
                }
            }
        });

        loadCredits();
    }

    @Override
    protected void onDestroy() {
        unregisterNotify();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.member_credits, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionAddCredit) {
            showAddCredit(item.getTitle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the balance and the live cards on the serial executor and shows them on the UI thread.
     */
    private void loadCredits() {
        progress.setVisibility(View.VISIBLE);
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final double balance = creditManager.getCreditBalance(membershipId);
                creditManager.getCreditsExcludeDeletedAsync(membershipId, new CreditManager.CreditCallback<List<CreditManagement>>() {
                    @Override
                    public void onSuccess(final List<CreditManagement> creditManagements) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtCreditBalance.setText(DishManager.getInstance().formatPrice(balance, true));
                                adapter.setItems(creditManagements);
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
            }
        });
    }

    /**
     * Asks for the value of a new card. Values that are not a number above zero are ignored.
     */
    private void showAddCredit(CharSequence title) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double value;
                        try {
                            value = Double.parseDouble(input.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if (value > 0) {
                            addCredit(value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The new card belongs to the signed-in Parse user and names this device as its controller.
     */
    private void addCredit(double value) {
        ParseUser user = Cloud.getInstance().getCurrentUser();
        if (user == null || user.getObjectId() == null) {
            showToast(ErrorCallback.MSG_LOGIN_REQUIRED);
            return;
        }
        creditManager.addCreditAsync(user.getObjectId(), PrefManager.getDevice(), membershipId, value,
                new CreditManager.CreditCallback<CreditManagement>() {
                    @Override
                    public void onSuccess(CreditManagement creditManagement) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadCredits();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showToast(errorMessage);
                    }
                });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final CreditManagement creditManagement = adapter.getItem(position);
        DialogUtils.showDeleteCredit(this, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCredit(creditManagement.getCardId());
            }
        });
        return true;
    }

    /**
     * Marks the card deleted; the list reloads through the MEMBERSHIP_CREDIT_DELETED broadcast.
     */
    private void deleteCredit(final String cardId) {
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                creditManager.delete(cardId, new CreditManager.DeleteCallback() {
                    @Override
                    public void onDeleteSuccess(CreditManagement creditManagement) {
                        sendNotify(NotifiyManager.MEMBERSHIP_CREDIT_DELETED);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showToast(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * One row per card: the card id, then its balance and total.
     */
    private static class CreditAdapter extends ArrayAdapter<CreditManagement> {

        CreditAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        void setItems(List<CreditManagement> items) {
            clear();
            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView txtCardId = (TextView) view.findViewById(android.R.id.text1);
            TextView txtValues = (TextView) view.findViewById(android.R.id.text2);

            CreditManagement creditManagement = getItem(position);
            DishManager dishManager = DishManager.getInstance();
            double balance = creditManagement.getBalance() != null ? creditManagement.getBalance() : 0;
            double total = creditManagement.getTotal() != null ? creditManagement.getTotal() : 0;
            txtCardId.setText(creditManagement.getCardId());
            txtValues.setText(dishManager.formatPrice(balance, true) + " / " + dishManager.formatPrice(total, true));
            return view;
        }
    }
}
