/*
 * Runs the loyalty-member screen for an order. Staff look a member up by phone number, by a typed
 * or scanned QR code, or by member id. The screen shows the member's details and rewards, links or
 * unlinks that member on the current order, issues points for the order total, verifies a redeem
 * code, voids a point transaction or registers a new member. onCreate reads the caller's REQUESTOR
 * and REQUEST extras and, for sales and void requests, takes the current order from the shared
 * DishManager. Each server call runs in an inner AsyncTask that shows a blocking progress dialog,
 * turns a thrown exception into an error string and reports the body or an API error on the UI
 * thread. A successful lookup feeds displayMemberInfo and then chains a rewards query, while a
 * successful points issue records the transaction on the member and chains a fresh lookup.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.eber.activity.adapter.RewardsAdapter;
import com.CRM.eber.service.APIError;
import com.CRM.eber.service.MemberService;
import com.CRM.eber.service.PointService;
import com.CRM.eber.service.RedeemService;
import com.CRM.eber.service.RewardsService;
import com.CRM.eber.service.UserRegistrationService;
import com.CRM.eber.service.VoidPointTransactionService;
import com.CRM.eber.utils.ErrorUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v3.Membership;
import com.welnetia.sdk.CRM.Eber.AdjustPointResponse;
import com.welnetia.sdk.CRM.Eber.AvailableRewardsResponse;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.Pref;
import com.welnetia.sdk.CRM.Eber.Redeem;
import com.welnetia.sdk.CRM.Eber.Reward;
import com.welnetia.sdk.CRM.Eber.Setup;
import com.welnetia.sdk.CRM.Eber.VoidPointTransaction;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.List;

import retrofit2.Response;

public class MainActivity extends Activity implements View.OnClickListener {

    private EditText editTextPhone = null;
    private EditText editTextPhoneCode = null;
    private TextView textName = null;
    private TextView textPoints = null;
    private TextView textStatus = null;
    private TextView textDOB = null;
    private TextView textPhone = null;
    private TextView textEmail = null;
    private TextView errorMsg = null;
    private TextView textRewards = null;
    /**
     * Member currently on screen, shared by the UI handlers and the tasks. It is set by
     * displayMemberInfo or taken from the order in onCreate, and stays null until one of those
     * succeeds. Linking, printing, issuing points, rewards and addItemToOrder all read it.
     */
    private EberMember member = null;
    private View viewInfo = null;
    private AdapterLinearLayout listRewards = null;
    /**
     * Singleton fetched in onCreate. It supplies the current order, price formatting, the admin
     * check, the UI helper for the password dialog and the dish list used by addItemToOrder.
     */
    DishManager manager = null;
    /**
     * Order being served. It is loaded only for REQUEST 3 or 4 and stays null otherwise, so
     * linking then just returns and issuing points sends an empty receipt number and a price of
     * "0".
     */
    Order curOrder = null;
    /**
     * Set to false only when the order already carried a member whose phone was copied into the
     * inputs. A sales request then runs the phone lookup itself from onCreate.
     */
    boolean edit = true;
    private Button buttonLink = null;
    private Button buttonUnlink = null;
    private Button buttonPrint = null;
    private TextView tvTotal = null;
    /**
     * Both amounts start at the order's printed total. payableAmount is the figure sent when
     * issuing points; totalAmount is the one displayed and the one tested to hide the redeem
     * section when it is zero or below.
     */
    double payableAmount = 0;
    double totalAmount = 0;

    /**
     * Caller code from the REQUESTOR extra, or -1 when the extra is absent. returnToRequestor sets
     * a result only for 0 and 1.
     */
    int requestor;

    /**
     * Request kind from the REQUEST extra, 2 when absent. Only 3 (sales) and 4 (void) change the
     * behaviour of onCreate.
     */
    int requestAction;
    /**
     * Stored settings read once in onCreate. The user name, POS id and outlet code taken from it
     * go into the lookup and points requests, so it must be loaded before any of them runs.
     */
    Setup setup;

    EditText editTextName = null;
    EditText editTextPhoneNumber = null;
    EditText editTextCountryCallCode = null;
    EditText editTextEmail = null;
    EditText editTextCountry = null;
    EditText editTextAddress = null;

    /**
     * Registration form container. While it is visible, Back swaps it out for layoutView instead
     * of leaving the screen.
     */
    LinearLayout layoutMemeberCreate;
    LinearLayout layoutView;
    LinearLayout layoutHeaderConfigView;
    private EditText etTransactionId = null;

    private EditText etRedeemCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be switched before setContentView inflates the layout; set afterwards,
        // the already created views would keep the default theme.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        DishManager.lockScreenOrientation(this);

        setContentView(R.layout.crm_eber_view);

        // Loaded before any lookup below, because onClickCheckMember, which onCreate may call,
        // reads the setup's user name.
        setup = new Pref(this).getSetup();

        // Views are bound before the order handling below writes the member's phone into the
        // inputs and changes button visibility; in the reverse order those fields would still be
        // null.
        initView();

        Intent intent = getIntent();
        if (intent != null) {
            requestor = intent.getIntExtra("REQUESTOR", -1);
            requestAction = intent.getIntExtra("REQUEST", 2);
        }

        manager = DishManager.getInstance();

        if (manager != null) {
            // 3 = sales, 4 = void
            if (requestAction == 3 || requestAction == 4) {
                curOrder = manager.getCurOrder();
                if (curOrder != null) {
                    if (curOrder.getMember() != null) {
                        // Only a member of this loyalty type is taken over from the order. Any
                        // other kind of member leaves the field null, so the Link button shows
                        // instead of Unlink.
                        if (curOrder.getMember() instanceof EberMember) {
                            member = (EberMember) curOrder.getMember();
                            editTextPhone.setText(member.getPhone());
                            editTextPhoneCode.setText(member.getPhoneCode());

                            edit = false;
                        }
                    }

                    // Both amounts come from the printed total. For example, an order printed at
                    // 25.50 shows 25.50 in tvTotal and issues points on 25.50.
                    payableAmount = totalAmount = curOrder.getPrintedTotal();
                    tvTotal.setText(manager.formatPrice(totalAmount, false));

                    if (member == null) {
                        buttonLink.setVisibility(View.VISIBLE);
                    } else {
                        buttonUnlink.setVisibility(View.VISIBLE);
                    }

                    // Once an order's status is past PAID, both Link and Unlink are hidden, so the
                    // member it carries can no longer be changed here.
                    if (curOrder.getStatus() > OrderDetail.STATUS.PAID) {
                        buttonLink.setVisibility(View.GONE);
                        buttonUnlink.setVisibility(View.GONE);
                    }
                }
            }
        }

        // With a member who already has a recorded "IssueSalesPoint" transaction, the issue button
        // is disabled. Because this is an else-if, the redeem section is hidden for a zero or
        // negative total only when that first condition does not hold.
        if (member != null && member.getTransaction("IssueSalesPoint") != null) {
            findViewById(R.id.buttonIssuePoints).setEnabled(false);
            tvTotal.setText(manager.formatPrice(totalAmount, false));
        } else if (totalAmount <= 0) {
            findViewById(R.id.layoutRedeem).setVisibility(View.GONE);
        }

        // For a sales request whose order already had a member, the phone lookup starts at once,
        // without the Check button. A void request unlinks the member and finishes immediately, so
        // that screen closes without user input.
        if (requestAction == 3) {
            setTitle("Sales");
            if (!edit) {
                onClickCheckMember(null);
            }
        } else if (requestAction == 4) {
            setTitle("Void");
            onClickUnlink(null);
        }
    }

    /**
     * A null or empty text hides the error label. Any other text is shown both in the label and as
     * a long toast, so a failed lookup is visible even if the label is scrolled away.
     */
    private void setErrorMsg(String error) {
        if (TextUtils.isEmpty(error)) {
            errorMsg.setVisibility(TextView.GONE);
        } else {
            errorMsg.setText(error);
            errorMsg.setVisibility(TextView.VISIBLE);
            Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the soft keyboard through the window token of the focused view. When nothing has
     * focus a new View stands in, and the hide call is made only when the chosen view has a window
     * token.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View viewFocus = this.getCurrentFocus();
        if (viewFocus == null) {
            viewFocus = new View(this);
        }
        if (viewFocus != null && viewFocus.getWindowToken() != null)
            inputMethodManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
    }

    /**
     * Binds every view the other methods use and sets their starting states. It must run before
     * anything else touches these fields, which is why onCreate calls it right after
     * setContentView.
     */
    public void initView() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_main_eber);
        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            linearLayout.setBackgroundResource(R.color.black);
        }

        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextPhoneCode = (EditText) findViewById(R.id.editTextPhoneCode);

        textName = (TextView) findViewById(R.id.textName);
        textPoints = (TextView) findViewById(R.id.textPoints);
        textStatus = (TextView) findViewById(R.id.textStatus);
        textDOB = (TextView) findViewById(R.id.textDOB);
        textPhone = (TextView) findViewById(R.id.textPhone);
        textEmail = (TextView) findViewById(R.id.textEmail);

        errorMsg = (TextView) findViewById(R.id.textError);
        viewInfo = findViewById(R.id.layoutInformation);

        listRewards = (AdapterLinearLayout) findViewById(R.id.listRewards);
        textRewards = (TextView) findViewById(R.id.textRewards);

        tvTotal = (TextView) findViewById(R.id.textViewTotalAmount);

        buttonLink = (Button) findViewById(R.id.buttonLink);
        buttonUnlink = (Button) findViewById(R.id.buttonUnlink);
        buttonPrint = (Button) findViewById(R.id.buttonPrint);
        // Link and Print start visible but disabled. displayMemberInfo enables Print for any
        // member it shows, and enables Link only when an order is also present.
        buttonLink.setVisibility(View.VISIBLE);
        buttonLink.setEnabled(false);
        buttonPrint.setVisibility(View.VISIBLE);
        buttonPrint.setEnabled(false);

        etRedeemCode = findViewById(R.id.et_redeem_code);

        etTransactionId = findViewById(R.id.etTransactionId);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextAddress = (EditText) findViewById(R.id.editTextAddress);

        editTextCountryCallCode = (EditText) findViewById(R.id.editTextCountryCallCode);
        editTextCountry = (EditText) findViewById(R.id.editTextCountry);

        layoutHeaderConfigView = findViewById(R.id.layout_header_config);
        layoutMemeberCreate = findViewById(R.id.layoutCreate);
        layoutView = findViewById(R.id.layout_view);
    }

    @Override
    public void onClick(View view) {
        // Only the reward button is handled. Its tag must hold a Reward for the confirmation to
        // open; a view with any other tag is ignored.
        switch (view.getId()) {

            case R.id.btnReward:
                if (view.getTag() instanceof Reward) {
                    openRedeemConfirmationDialog((Reward) view.getTag());
                }

                break;
        }
    }

    private void openRedeemConfirmationDialog(Reward reward) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reward.getName());
        builder.setMessage("Are you sure you want to redeem reward?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Coming soon..", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
            }
        });
    }

    public void onClickLink(View view) {
        // The member is attached to the order, any manual discount and its note are cleared, and
        // the member id is stored as the membership. The order is marked dirty so it is saved
        // again. Without an order or a member nothing changes, but the screen still returns to the
        // caller.
        if (curOrder != null && member != null) {
            curOrder.setMember(member);
            curOrder.setDiscount(0);
            curOrder.setDiscountNote("");
            curOrder.setMembership(member.getMemberId());
            curOrder.setDirty(true);
            curOrder.updateMemberOrderDetails(member);
        }

        returnToRequestor(true);
    }

    public void onClickPrint(View view) {
        // Prints the member's enquiry text on the configured receipt printer and toasts on
        // success. The Print button is enabled only after displayMemberInfo has shown a member, so
        // member is set whenever this runs from the button.
        PrinterSetting printerSetting = PrefManager.getReceiptPrinter(this);

        AsyncTaskPrinter2 asyncTaskPrinter = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                AlertUtils.showToast(MainActivity.this, getString(R.string.msg_member_enquiry_printed_via_printer, "Receipt Printer"));
            }

            @Override
            public void notifyFailure() {

            }
        }, false, member.printEnquiryInfo(), printerSetting);

        asyncTaskPrinter.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, "Receipt Printer"));
    }

    public void onClickUnlink(View view) {
        // curOrder is made the manager's current order before its member, membership and
        // member-specific details are cleared. The order is marked dirty and the screen returns to
        // the caller.
        manager.setCurOrder(curOrder);
        curOrder.setMember(null);
        curOrder.setMembership(null);
        curOrder.setDirty(true);
        curOrder.updateMemberOrderDetails(null);
        returnToRequestor(true);
    }

    /**
     * For requestor 0 or 1 the result is RESULT_OK, with CURRENT_ORDER set to true when lastOrder
     * is true. For any other value, such as the -1 default, no result is set before finish.
     */
    public void returnToRequestor(boolean lastOrder) {
        Intent intent = null;
        switch (requestor) {
            case 0:
                intent = new Intent();
                if (lastOrder) {
                    intent.putExtra("CURRENT_ORDER", lastOrder);
                }
                setResult(RESULT_OK, intent);
                break;

            case 1:
                intent = new Intent();
                if (lastOrder) {
                    intent.putExtra("CURRENT_ORDER", lastOrder);
                }
                setResult(RESULT_OK, intent);
                break;
        }
        finish();
    }

    public void returnToRequestorOLD(boolean lastOrder) {
        Intent intent = null;
        switch (requestor) {
            case 0:
                intent = new Intent(this, BrowseQuick.class);
                break;

            case 1:
                intent = new Intent(this, CheckOut.class);
                break;
        }
        if (intent != null) {
            if (lastOrder) {
                intent.putExtra("CURRENT_ORDER", lastOrder);
            }
            startActivity(intent);
        }
        finish();
    }

    public void onClickQRCode(View view) {
        showAskSearchBarcode();
    }

    private void searchByQR(String qrCode) {
        // Empty input is ignored both before and after line breaks are stripped. For example, a
        // code made only of "\r\n" starts no lookup.
        if (TextUtils.isEmpty(qrCode)) {
            return;
        }
        qrCode = qrCode.replace("\n", "").replace("\r", "");
        if (TextUtils.isEmpty(qrCode)) {
            return;
        }
        // Clearing the field stops the text watcher from dismissing a dialog that has already
        // gone.
        scanDialog = null;
        // Passing exactly two parameters, the setup user name and the cleaned code, makes
        // MemberInfoTask use its QR-code query.
        new MemberInfoTask().execute(setup.getUserName(), qrCode);
    }

    private void searchByMemberId(String memberId) {
        new MemberInfoTask().execute(memberId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        // 49374 is the scanner's request code
        if (requestCode == 49374) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanningResult != null) {
                //we have a result
                String qrCode = scanningResult.getContents();
                // A missing or empty scan content starts no lookup; only a non-empty code reaches
                // searchByQR.
                if (!TextUtils.isEmpty(qrCode)) {
                    searchByQR(qrCode);
                }
            }
        }
        // super is called for every request code, including the scanner's, so other results still
        // reach the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the code-entry dialog with three ways to start a lookup: typed text that contains a
     * line break, the OK button, or the scanner button. The scanner's result comes back through
     * onActivityResult. The dialog is kept in scanDialog so the text watcher can dismiss it.
     */
    public void showAskSearchBarcode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_barcode, null);
        builder.setView(view);
        builder.setTitle("Scan QR Code");

        final EditText editBarcode = (EditText) view.findViewById(R.id.editTextBarcode);
        final TextView textViewResult = (TextView) view.findViewById(R.id.textViewResult);
        textViewResult.setVisibility(View.INVISIBLE);

        editBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After each edit the text is trimmed and upper-cased. Only text that still
                // contains a line break triggers a search, and any showing dialog is dismissed
                // first.
                String barcode = editable.toString().trim().toUpperCase();
                if (barcode.contains("\n")) {
                    if (scanDialog != null && scanDialog.isShowing()) {
                        scanDialog.dismiss();
                    }
                    searchByQR(barcode);
                }
            }
        });

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK sends the raw text; searchByQR does its own line-break stripping and empty
                // check.
                searchByQR(editBarcode.getText().toString());


            }
        });

        builder.setNeutralButton(getString(R.string.button_scanner), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(MainActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        scanDialog = builder.create();
        scanDialog.show();
    }

    /**
     * Last code-entry dialog shown. It is read by the text watcher and cleared by searchByQR.
     */
    private Dialog scanDialog = null;

    /**
     * A null member hides the details and disables Link and Print. MemberInfoTask uses this to
     * clear the screen after any failed lookup.
     */
    public void displayMemberInfo(EberMember member) {
        findViewById(R.id.layoutInformation).setVisibility(View.VISIBLE);

        // Locally recorded transactions survive a refresh. When the new object has the same member
        // id as the one shown, committedTrans is carried over, so after issuing points the
        // re-query keeps the IssueSalesPoint entry that AdjustPointTask added.
        if (member != null && this.member != null && member.getMemberId().compareTo(this.member.getMemberId()) == 0) {
            member.committedTrans = this.member.committedTrans;
        }

        this.member = member;
        if (this.member != null) {
            viewInfo.setVisibility(View.VISIBLE);
            textName.setText(this.member.getMemberName());
            textStatus.setText(this.member.getType() + " (" + this.member.getMemberTiers() + ")");
            textDOB.setText(this.member.getDOB());
            textPhone.setText(this.member.getPhone());

            editTextPhone.setText(this.member.getPhone());
            editTextPhoneCode.setText(this.member.getPhoneCode());
            textEmail.setText(this.member.getEmail());
            textPoints.setText(Integer.toString(this.member.getTotalPoints()));

            // The reward list is reset to an empty adapter here. AvailableRewardsTask, started
            // right after by MemberInfoTask, later fills it through displayRewards.
            RewardsAdapter adapter = new RewardsAdapter(this, null, this, curOrder);
            listRewards.setAdapter(adapter);
            textRewards.setText("Reward (Empty)");

            hideKeyboard();
            buttonPrint.setEnabled(true);
            if (curOrder != null) {
                buttonLink.setEnabled(true);
            }
        } else {
            viewInfo.setVisibility(View.GONE);
            buttonLink.setEnabled(false);
            buttonPrint.setEnabled(false);
        }
    }

    /**
     * Needs a non-null member whose rewards were set by AvailableRewardsTask. The label shows the
     * adapter count; for example, three rewards give "Rewards (3)".
     */
    public void displayRewards() {
        RewardsAdapter adapter = new RewardsAdapter(this, member.getReward(), this, curOrder);
        listRewards.setAdapter(adapter);
        textRewards.setText("Rewards (" + adapter.getCount() + ")");
    }

    public void onClickIssuePoints(View view) {
        // Without an order the receipt number is empty and the price is "0". With one, they are
        // the order's receipt number and payableAmount formatted by the manager.
        String receiptNo = "";
        String price = "0";
        if (curOrder != null) {
            receiptNo = Long.toString(curOrder.getReceiptNo());
            price = manager.formatPrice(payableAmount, false);
        }
        String receiptChecksum = "";
        AdjustPointTask adjustPointTask = new AdjustPointTask(payableAmount);
        // The eleven values must stay in this order because AdjustPointTask passes them by index
        // to adjustPoint. They are: user name, phone, phone code, checksum, price, the "true"
        // flag, POS id, receipt number, outlet code, staff user name and null.
        adjustPointTask.execute(setup.getUserName(), member.getPhone(), member.getPhoneCode(), receiptChecksum, price, "true", setup.getPosID(), receiptNo, setup.getOutletCode(), DishManager.getUsername(), null);
    }

    public void onClickCheckMember(View view) {
        // Three parameters select the phone query. displayMemberInfo writes the member's phone
        // into these same fields, so a later call re-queries the member that is shown.
        new MemberInfoTask().execute(setup.getUserName(), editTextPhone.getText().toString(), editTextPhoneCode.getText().toString());
    }

    public void onClickRewards(View view) {
        // Requires member to be set; MemberInfoTask calls this only after a successful lookup.
        new AvailableRewardsTask().execute(member.getMemberId());
    }

    public void onClickRedeem(View view) {

        // An empty code is rejected with a toast. Otherwise the task runs with verify_only "1", an
        // amount of 0 and empty store, staff, transaction and note values.
        if (etRedeemCode.getText().toString().isEmpty()) {
            Toast.makeText(this, "please enter redeem code", Toast.LENGTH_SHORT).show();
        } else {
            new RedeemAsyncTask(etRedeemCode.getText().toString(), "1", 0D, "", "", "", "").execute();
        }
    }

    /**
     * All request values are held in fields set by the constructor. execute() is called with no
     * arguments, and doInBackground does not read params.
     */
    public class RedeemAsyncTask extends AsyncTask<String, Void, Response<Redeem>> {
        String error = null;
        ProgressDialog progressDialog = null;
        String redeem_code;
        String verify_only;
        Double amount;
        String custom_store_id;
        String custom_staff_id;
        String transaction_no;
        String note;

        public RedeemAsyncTask(String redeem_code, String verify_only, Double amount, String custom_store_id, String custom_staff_id, String transaction_no, String note) {
            this.redeem_code = redeem_code;
            this.verify_only = verify_only;
            this.amount = amount;
            this.custom_store_id = custom_store_id;
            this.custom_staff_id = custom_staff_id;
            this.transaction_no = transaction_no;
            this.note = note;
        }

        @Override
        protected Response<Redeem> doInBackground(String... params) {
            try {
                return new RedeemService().getRedeem(redeem_code, verify_only, amount, custom_store_id, custom_staff_id, transaction_no, note);
            } catch (Exception e) {
                this.error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Redeem");
            progressDialog.setMessage("processing...");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Response<Redeem> redeemResponse) {
            // There are three outcomes. A successful body is shown through its toString. An
            // unsuccessful response with no thrown error is parsed into an API error, or "Unknown
            // Error" if parsing yields null. A thrown error shows its captured text.
            if (redeemResponse != null && redeemResponse.isSuccessful()) {
                Redeem redeem = redeemResponse.body();
                AlertUtils.showDialogMsg(MainActivity.this, "Redeem Success", redeem.toString());
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(redeemResponse);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Redeem Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Redeem Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Redeem Error", error);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * The parameter count picks the query. Three or more give a phone lookup (user name, phone,
     * code, plus "1"), exactly two give a QR lookup (user name, code), and one gives a lookup by
     * member id. With none, params[0] throws inside the try and is reported as an error.
     */
    public class MemberInfoTask extends AsyncTask<String, Void, Response<EberMember>> {
        String error;
        ProgressDialog progDailog = null;

        @Override
        protected Response<EberMember> doInBackground(String... params) {
            error = null;
            try {
                MemberService memberService = new MemberService();
                if (params.length > 2) {
                    return memberService.getMemberDetailsByPhone(params[0], params[1], params[2], "1");
                } else if (params.length < 2) {
                    return memberService.getMemberDetailsById(params[0]);
                } else {
                    return memberService.getMemberDetailsByQRCode(params[0], params[1]);
                }

            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPostExecute(Response<EberMember> eberMemberResponse) {
            // On success the member is shown, the error line is cleared and the rewards query is
            // chained. On any failure, displayMemberInfo(null) clears the previous member before
            // the error text is set.
            if (eberMemberResponse != null && eberMemberResponse.isSuccessful()) {
                EberMember member = eberMemberResponse.body();
                displayMemberInfo(member);
                setErrorMsg(null);
                onClickRewards(null);
            } else {
                if (TextUtils.isEmpty(error)) {
                    displayMemberInfo(null);
                    APIError apiError = ErrorUtils.parseError(eberMemberResponse);
                    if (apiError != null && apiError.getError() != null) {
                        setErrorMsg(apiError.getError());
                    } else {
                        setErrorMsg("Unknown Error!");
                    }
                } else {
                    displayMemberInfo(null);
                    setErrorMsg(error);
                }
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(MainActivity.this);
            progDailog.setTitle("Query Member Info");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    /**
     * Follows the same progress and error-reporting pattern as the other tasks, under the title
     * "Rewards Error". It writes the rewards into the shared member so displayRewards can build
     * the adapter from it.
     */
    public class AvailableRewardsTask extends AsyncTask<String, Void, Response<AvailableRewardsResponse>> {
        String error;
        ProgressDialog progDailog = null;

        @Override
        protected Response<AvailableRewardsResponse> doInBackground(String... params) {
            error = null;
            try {
                return new RewardsService().getAvailableRewards(params[0]);
            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPostExecute(Response<AvailableRewardsResponse> response) {
            if (response != null && response.isSuccessful()) {
                AvailableRewardsResponse availableRewardsResponse = response.body();
                // Rewards are stored on the member first, because displayRewards reads them back
                // from member.getReward().
                member.setReward(availableRewardsResponse.getData().getRewards());
                displayRewards();
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(response);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Rewards Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Rewards Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Rewards Error", error);
                }
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(MainActivity.this);
            progDailog.setTitle("Rewards");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    /**
     * amountVal is kept for the note of the recorded transaction, while the amount sent to the
     * server is the formatted price in params[4].
     */
    public class AdjustPointTask extends AsyncTask<String, Void, Response<AdjustPointResponse>> {
        String error;
        ProgressDialog progDailog = null;
        double amountVal;

        AdjustPointTask(double amountVal) {
            this.amountVal = amountVal;
        }

        @Override
        protected Response<AdjustPointResponse> doInBackground(String... params) {
            error = null;
            try {
                // params[5] arrives as the string "true" and is turned back into a boolean here.
                // Every other value goes through in the order onClickIssuePoints built them.
                return new PointService().adjustPoint(params[0], params[1], params[2], params[3], params[4], Boolean.parseBoolean(params[5]), params[6], params[7], params[8], params[9], params[10]);
            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPostExecute(Response<AdjustPointResponse> response) {
            if (response != null && response.isSuccessful()) {
                AdjustPointResponse adjustPointResponse = response.body();
                // A successful HTTP response alone does not record the transaction; only a true
                // status does. The member is re-queried in either case so the displayed points
                // match the server.
                if (adjustPointResponse.getStatus()) {
                    AlertUtils.showToast(MainActivity.this, "Issues Point Success!\nTransaction (" + adjustPointResponse.getTransactionId() + ")");
                    // For example, with an amountVal of 25.5 the note reads "Points has been
                    // awarded based on " followed by 25.5 formatted with the flag set to true. It
                    // is stored under type "IssueSalesPoint", the same type onCreate checks to
                    // disable the issue button.
                    member.addTransaction(adjustPointResponse.getTransactionId(), "IssueSalesPoint", "Points has been awarded based on " + manager.formatPrice(amountVal, true), amountVal);
                }
                onClickCheckMember(null);
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(response);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Points Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Points Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Points Error", error);
                }
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(MainActivity.this);
            progDailog.setTitle("Adjust Points");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    public void onClickPointTransaction(View view) {

        // An empty id is rejected with a toast. Otherwise the id is passed as text and parsed in
        // the background.
        if (etTransactionId.getText().toString().isEmpty()) {
            Toast.makeText(this, "please enter transaction id ", Toast.LENGTH_SHORT).show();
        }else{
            new VoidPointTransactionAsyncTask().execute(etTransactionId.getText().toString());
        }

    }

    public class VoidPointTransactionAsyncTask extends AsyncTask<String, Void, Response<VoidPointTransaction>> {
        String error = null;
        ProgressDialog progressDialog = null;

        @Override
        protected Response<VoidPointTransaction> doInBackground(String... params) {
            try {
                // The id is parsed with Integer.valueOf. Input such as "AB12", or a number beyond
                // the int range, throws NumberFormatException. The exception is caught and shown
                // as "Encountered NumberFormatException" followed by its message.
                return new VoidPointTransactionService().getVoidPointTransaction(Integer.valueOf(params[0]));
            } catch (Exception e) {
                this.error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Point Transaction");
            progressDialog.setMessage("processing...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Response<VoidPointTransaction> voidPointResponse) {
            if (voidPointResponse != null && voidPointResponse.isSuccessful()) {
                VoidPointTransaction voidPointTransaction = voidPointResponse.body();
                AlertUtils.showDialogMsg(MainActivity.this, "Point Transaction Success", voidPointTransaction.toString());
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(voidPointResponse);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Point Transaction Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Point Transaction Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Point Transaction Error", error);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Builds a new one-line order for the dish that matches SKU, priced at the dish's first price,
     * with the points and note in the line comment. The order is tied to the current member and
     * the named table, and curOrder is not touched. member must be non-null. An unmatched SKU
     * throws ErrorException -200.
     */
    public Order addItemToOrder(String SKU, double points, String tableName, String extra, String categoryMaster, String customerNote, boolean cancelItem) throws Exception {
        List<Dish> listDish = manager.listDish();
        Dish dish = null;

        // match by master item code first, then by dish id
        for (Dish item : listDish) {
            String key = item.getMasterItemCode();
            if (!TextUtils.isEmpty(key)) {
                if (key.compareTo(SKU) == 0) {
                    dish = item;
                    break;
                }
            }


            key = Long.toString(item.getId());
            if (!TextUtils.isEmpty(key)) {
                if (key.compareTo(SKU) == 0) {
                    dish = item;
                    break;
                }
            }
        }

        if (dish == null) {
            throw new ErrorException(-200, "Not found for SKU - " + SKU);
        }

        Order order = null;

        order = new Order();
        // Only the first price is used, both for the line's value and for its printable price
        // name.
        Price price = dish.getListPrices().get(0);

        OrderDetail detail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), System.currentTimeMillis(), price.getUsages(1, false), null, null);
        detail.setPriceValue(price.getValue());
        // For example, dish "Latte", note "no sugar" and 100 points give "Latte@no sugar", a line
        // break, the formatted 100, then "points".
        detail.setComment(dish.getName() + "@" + customerNote + "\n" + manager.formatPrice(points, false) + "points");
        detail.setQuantity(1);
        detail.setModifiedTime(System.currentTimeMillis());
        detail.setCategoryMaster(categoryMaster);
        detail.setPriceName(manager.pricesName.getPrintableName(price.getNameId()));

        List<Department> listDepartments = dish.getListDepartments();
        // When the dish has departments, only the first one is recorded on the line.
        if (listDepartments != null && !listDepartments.isEmpty()) {
            detail.setDepartmentId(listDepartments.get(0).getId());
        }

        detail.setCategory(dish.getListCategories());
        detail.setDishName(dish.getName());
        order.addDetail(detail, false, false);
        order.setDirty(true);
        order.setMember(member);
        order.setMembership(member.getMemberId());
        order.getTable().setTable(tableName);

        return order;
    }

    public void onClickEdit(View view) {
        Toast.makeText(this, "Coming Soon..", Toast.LENGTH_SHORT).show();
    }

    public void onClickCancel(View view) {
        onBackPressed();
    }

    public void onClickSetting(View view) {
        // Settings are blocked in client mode, for users who are not admins, and while a member is
        // loaded. Otherwise an admin password dialog guards the opening of ConfigurationActivity.
        if (PrefManager.isClient()) {
            AlertUtils.showToast(this, getString(R.string.msg_not_allow_to_update_setting));
            return;
        }

        if (manager.isUserAdmin()) {
            if (member == null) {
                Intent intent = new Intent(MainActivity.this, ConfigurationActivity.class);
                manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
            } else {
                AlertUtils.showToast(this, getString(R.string.msg_not_allow_to_update_setting_when_member));
            }
        } else {
            AlertUtils.showToast(this, getString(R.string.msg_edit_no_permission));
        }
    }

    public void onClickToggleRegister(View view) {
        Intent intent = new Intent(MainActivity.this, Membership.class);
        intent.putExtra("register", true);
        startActivity(intent);
    }

    public void onClickCreateCustomer(View view) {
        EberMember member = new EberMember();
        saveMember(member);
    }

    private void saveMember(EberMember member) {
        // validaCount counts how many of name, phone and email are filled. For example, name "Ann"
        // with no phone and no email gives a count of 1, so no error is raised and the member is
        // sent with an empty phone and email.
        int validaCount = 0;
        StringBuilder error = new StringBuilder();

        if (TextUtils.isEmpty(editTextName.getText().toString())) {
            editTextName.setError(getString(R.string.error_not_be_empty));
            error.append("\nName must not be empty!");
        } else {
            validaCount++;
            member.setDisplay_name(editTextName.getText().toString());
        }

        // An empty phone stores empty phone and phone code values. The country call code is read
        // only when a phone number is given.
        if (TextUtils.isEmpty(editTextPhoneNumber.getText().toString())) {
            member.setPhone("");
            member.setPhone_code("");
        } else {
            validaCount++;
            member.setPhone(editTextPhoneNumber.getText().toString());
            member.setPhone_code(editTextCountryCallCode.getText().toString());
        }

        // Address and country are copied as typed, empty or not, and never block saving.
        member.setAddress(editTextAddress.getText().toString());


        if (TextUtils.isEmpty(editTextEmail.getText().toString())) {
            member.setEmail("");
        } else {
            validaCount++;
            member.setEmail(editTextEmail.getText().toString());
        }
        member.setCountry(editTextCountry.getText().toString());
        // This message is added only when name, phone and email are all empty. An empty name alone
        // already adds its own message, and the dialog then lists both.
        if (validaCount == 0) {
            error.append("\nPlease enter Phone");
        }

        if (error.length() > 0) {
            AlertUtils.showDialogMsg(this, "Create Member", "Has Encountered Error\n" + error.toString().trim());
        } else {
            // Business and tier ids are sent as null, and every other value is read back from the
            // member just filled.
            new createMemeberAsycTask(null, null, member.getPhone(), member.getPhone_code(), member.getEmail(), member.getName(), member.getAddress()).execute();
        }
    }

    /**
     * Follows the same progress and error-reporting pattern as RedeemAsyncTask. On success the
     * registered member's toString is shown in a dialog.
     */
    public class createMemeberAsycTask extends AsyncTask<String, Void, Response<EberMember>> {
        String error=null;

        Integer business_id;

        Integer member_tier_id;

        String phone;
        String phone_code;
        String email;
        String display_name;

        String address;
        ProgressDialog progressDialog = null;

        public createMemeberAsycTask(Integer business_id, Integer member_tier_id, String phone, String phone_code, String email, String display_name, String address) {
            this.business_id = business_id;
            this.member_tier_id = member_tier_id;
            this.phone = phone;
            this.phone_code = phone_code;
            this.email = email;
            this.display_name = display_name;
            this.address = address;
        }

        @Override
        protected Response<EberMember> doInBackground(String... params) {
            try {
                return new UserRegistrationService().createEberUser(business_id, member_tier_id, phone, phone_code, email, display_name, address);
            } catch (Exception e) {
                this.error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Point Transaction");
            progressDialog.setMessage("processing...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Response<EberMember> eberMemberResponse) {
            if (eberMemberResponse != null && eberMemberResponse.isSuccessful()) {
                EberMember member = eberMemberResponse.body();
                AlertUtils.showDialogMsg(MainActivity.this, "Eber Member Registration Success", member.toString());
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(eberMemberResponse);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Eber Member Registration Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Eber Member Registration Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Eber Member Registration Error", error);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    public class updateMemeberAsycTask extends AsyncTask<String, Void, Response<EberMember>> {
        String error=null;

        Integer user_id;
        Integer business_id;

        String phone;
        String phone_code;
        String email;
        String display_name;

        String address;
        ProgressDialog progressDialog = null;

        public updateMemeberAsycTask(Integer user_id, Integer business_id, String phone, String phone_code, String email, String display_name, String address) {
            this.user_id = user_id;
            this.business_id = business_id;
            this.phone = phone;
            this.phone_code = phone_code;
            this.email = email;
            this.display_name = display_name;
            this.address = address;
        }

        @Override
        protected Response<EberMember> doInBackground(String... params) {
            try {
                return new UserRegistrationService().updateEberUser(user_id, business_id, phone, phone_code, email, display_name, address);
            } catch (Exception e) {
                this.error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Update User");
            progressDialog.setMessage("processing...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Response<EberMember> eberMemberResponse) {
            if (eberMemberResponse != null && eberMemberResponse.isSuccessful()) {
                EberMember member = eberMemberResponse.body();
                AlertUtils.showDialogMsg(MainActivity.this, "Eber Member updation Success", member.toString());
            } else {
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(eberMemberResponse);
                    if (apiError != null) {
                        AlertUtils.showDialogMsg(MainActivity.this, "Eber Member updation Error", apiError.getError());
                    } else {
                        AlertUtils.showDialogMsg(MainActivity.this, "Eber Member updation Error", "Unknown Error");
                    }
                } else {
                    AlertUtils.showDialogMsg(MainActivity.this, "Eber Member updation Error", error);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    @Override
    public void onBackPressed() {

        // When the registration form is open, Back closes it and shows the main view again.
        // Otherwise the screen returns to the caller with CURRENT_ORDER set.
        if (layoutMemeberCreate.getVisibility() == View.VISIBLE) {
            layoutMemeberCreate.setVisibility(View.GONE);
            layoutView.setVisibility(View.VISIBLE);
        } else {
            returnToRequestor(true);
        }
    }
}
