/*
 * Drives an on-screen numeric keypad (a KeyboardView in the host activity) that stands in for the
 * system soft keyboard on registered EditText fields of a payment screen. Each key press goes
 * through a cashier permission check. Payment action codes are then routed to the attached
 * Payment, CheckOut or BrowseQuick, and any other code edits the focused EditText at its cursor.
 * registerEditText installs focus, click and touch listeners that show the keypad. For fields
 * linked to a Spinner, those listeners may first open a tender-amount dialog whose choice is
 * written into the field. Shared state covers focus timestamps that damp rapid focus changes, the
 * keypad close time, the field-to-spinner map and a flag that keeps the tender dialog to one at a
 * time.
 */
package nl.evlemex.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.peldetia.android.cafe.v1.adapter.checkout.PaymentModeUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PaymentSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomKeyboard {

    /**
     * Used for view lookups, window focus, system services and resources; its layout must contain
     * the KeyboardView and may contain the layoutFooter and layoutKeyboard containers.
     */
    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    /**
     * Payment, CheckOut and BrowseQuick stay null until their setters are called; each key action
     * that needs one of them does nothing while it is null.
     */
    private Payment mPayment;

    private CheckOut mCheckOut;
    private BrowseQuick mQuick;
    /**
     * A focus loss within this many milliseconds of the same view gaining focus is treated as
     * spurious, and focus is requested back.
     */
    private final int minDelta = 300;
    /**
     * focusTime and focusTarget record the last accepted focus gain and the view that received it.
     */
    private long focusTime = 0;
    private View focusTarget = null;
    /**
     * Stamped by hideCustomKeyboard; a focus gain within 600 ms after this time does not reopen
     * the keypad.
     */
    private long keyboardCloseTime = 0;

    /**
     * Keyed by the view id that registerEditText(EditText, Spinner) assigns; onClickEditText looks
     * up a field's payment-mode spinner by that id.
     */
    Map<Integer, Spinner> spinnerMap = new HashMap<Integer, Spinner>();


    private DishManager manager = DishManager.getInstance();
    /**
     * True while a tender dialog is open; the OK, item-pick, Cancel-button and cancel paths each
     * reset it.
     */
    boolean shownDialog = false;

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        // Negative codes are payment actions, and the keypad layout XML must emit exactly these
        // values.
        public static final int CodeCancel = -003;
        public static final int CodeDelete = -005;

        public static final int CodePaid = -10;
        public static final int CodePrint = -11;
        public static final int CodePaidPrint = -12;
        public static final int CodeOpenDrawer = -13;
        public static final int CodeReset = -14;
        public static final int CodeExact = -15;
        public static final int codeCalc = -16;

        // Codes in the 55000 range cover splitting, clearing, cursor and focus navigation, and the
        // bulk-zero keys.
        public static final int CodeExact2 = 55012;
        public static final int CodeClear = 55006;
        public static final int CodePrev = 55000;
        public static final int CodeLeft = 55002;
        public static final int CodeRight = 55003;
        public static final int CodeAllLeft = 55001;
        public static final int CodeAllRight = 55004;
        public static final int CodeNext = 55005;

        public static final int ThreeZeros = 55010;
        public static final int TwoZeros = 55011;

        // Processing order: Cancel, then the permission gate, then payment actions (which return
        // early), then split, then editing of the focused EditText.
        @Override
        public void onKey(int primaryCode, int[] ints) {

            // Cancel hides the keypad here before any check, and the processing then continues.
            if (primaryCode == CodeCancel) {
                hideCustomKeyboard();
            }
            // Non-cashiers may not enter amounts: digits '0'-'9' (48-57), '.' (46), delete, clear,
            // 00, 000 and split keys are refused with a toast. Action keys still pass through.
            if (manager.isUserCashier() == false) {
                if (primaryCode == CodeClear || primaryCode == CodeExact2 || primaryCode == ThreeZeros || primaryCode == TwoZeros || primaryCode == CodeDelete ||  (primaryCode <= 57 && primaryCode >= 48) || primaryCode == 46) {
                    Toast.makeText(manager.getContext(), "You don't have permission to acess the keys", Toast.LENGTH_SHORT).show();
                    return;
                }
            }


            // With a Payment attached, every key that passes the gate first calls
            // onClickBilled(false) on CheckOut, digits included; only the action codes below
            // return, and other codes fall through to editing.
            if (mPayment != null) {
                if (mCheckOut != null && mCheckOut != null) {
                    mCheckOut.onClickBilled(false);
                }
                if (primaryCode == CodePrint) {
                    if (mPayment != null) {
                        mPayment.onClickPrintBill(mHostActivity);
                    }
                    return;
                } else if (primaryCode == CodePaid) {
                    if (mPayment != null) {
                        mPayment.onClickPaidBill(mHostActivity, true);
                    }
                    return;
                } else if (primaryCode == CodePaidPrint) {
                    if (mPayment != null) {
                        mPayment.onClickPrintPaidBill(mHostActivity, true);
                    }
                    return;
                } else if (primaryCode == codeCalc) {
                    if (mPayment != null) {
                        mPayment.onClickCalC(mHostActivity);
                    }
                    return;
                } else if (primaryCode == CodeOpenDrawer) {
                    if (mCheckOut != null) {
                        // The call is static, so mCheckOut only decides whether it runs, not which
                        // object handles it.
                        CheckOut.onClickOpenDrawer(mHostActivity);
                    }
                    return;
                } else if (primaryCode == CodeReset) {
                    if (mPayment != null) {
                        mPayment.reset(true);
                    }
                    return;
                } else if (primaryCode == CodeExact) {
                    if (mPayment != null) {
                        mPayment.spilt();
                    }
                    return;
                }
            }

            // Handled whether or not a Payment is attached, and it only has an effect when a
            // BrowseQuick was set.
            if (primaryCode == CodeExact2) {
                if (mQuick != null) {
                    mQuick.splitPayment();
                }
                return;
            }

            // Editing needs a focused EditText; with no focus or a non-EditText focus, the key is
            // silently dropped.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();

            if (focusCurrent == null || focusCurrent instanceof EditText == false) {
                return;
            }

            if (primaryCode == CodeCancel) {
                hideCustomKeyboard();
            } else {
                EditText edittext = (EditText) focusCurrent;

                if (edittext.isEnabled()) {
                    Editable editable = edittext.getText();
                    // Edits work at the selection start and do not replace a selected range: with
                    // text "12" and the cursor at 1, pressing '5' gives "152".
                    int start = edittext.getSelectionStart();
                    if (primaryCode == CodeDelete) {
                        // Delete removes the character before the cursor: "152" with the cursor at
                        // 2 becomes "12"; at position 0 nothing happens.
                        if (editable != null && start > 0) {
                            editable.delete(start - 1, start);
                        }
                    } else if (primaryCode == CodeClear) {

                        if (edittext != null) {
                            // The field is emptied and shows "0" as a hint rather than as text.
                            edittext.setHint("0");
                            edittext.setText("");
                        } else if (editable != null) {
                            editable.clear();
                        }

                    } else if (primaryCode == CodeLeft) {
                        // The cursor moves one position and stays within 0..length; at either end
                        // the key is ignored.
                        if (start > 0) {
                            edittext.setSelection(start - 1);
                        }
                    } else if (primaryCode == CodeRight) {
                        if (start < edittext.length()) {
                            edittext.setSelection(start + 1);
                        }
                    } else if (primaryCode == CodeAllLeft) {
                        edittext.setSelection(0);
                    } else if (primaryCode == CodeAllRight) {
                        edittext.setSelection(edittext.length());
                    } else if (primaryCode == CodePrev) {
                        // Focus moves to the nearest focusable view above or below the field, and
                        // nothing happens when none is found.
                        View next = edittext.focusSearch(View.FOCUS_UP);
                        if (next != null)
                            next.requestFocus();
                    } else if (primaryCode == CodeNext) {
                        View next = edittext.focusSearch(View.FOCUS_DOWN);
                        if (next != null)
                            next.requestFocus();
                    } else if (primaryCode == ThreeZeros) {
                        editable.insert(start, "000");
                    } else if (primaryCode == TwoZeros) {
                        editable.insert(start, "00");
                    } else {
                        // Any remaining code is inserted as the character with that code, for
                        // example 49 inserts "1" and 46 inserts ".".
                        editable.insert(start, Character.toString((char) primaryCode));
                    }
                }
            }
        }

        @Override
        public void swipeDown() {
            if (isCustomKeyboardVisible()) {
                hideCustomKeyboard();
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };


    /**
     * viewid must name a KeyboardView in the host layout and layoutid an XML keyboard definition;
     * SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the system keyboard from opening when the window gains
     * focus.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid) {
        mHostActivity = host;
        mKeyboardView = (KeyboardView)mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview balloons
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);




        // Hide the standard keyboard initially
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Attaching a Payment turns on the action-key branch in onKey and the delayed open in
     * setFocus.
     */
    public void setPayment(Payment mPayment) {
        this.mPayment = mPayment;
    }

    public void setCheckOut(CheckOut mCheckOut) {
        this.mCheckOut = mCheckOut;
    }

    public void setQuickCheckOut(BrowseQuick quick) {
        this.mQuick = quick;
    }

    /**
     * When CheckOut.scrollToEnd returns a negative flag nothing happens, and nothing happens
     * either if the keypad is already shown. Otherwise, after 100 ms, the first payment-mode row's
     * PaymentModeUI (stored as the row's tag) is asked to open its keyboard. The delay runs on a
     * Handler of the calling thread's looper.
     */
    public void setFocus() {
        int checkFlag = 0;
        if (mCheckOut != null) {
            checkFlag = mCheckOut.scrollToEnd();
        }
        if (checkFlag >= 0) {

            if (isCustomKeyboardVisible())
                return;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPayment != null) {
                        if (mPayment.llPaidMode != null) {
                            if (mPayment.llPaidMode.getChildCount() > 0) {
                                LinearLayout itempaymentment = (LinearLayout) mPayment.llPaidMode.getChildAt(0);
                                if (itempaymentment != null) {
                                    if (itempaymentment.getTag() != null) {
                                        ((PaymentModeUI) itempaymentment.getTag()).openKeyboard();
                                    }
                                }
                            }
                        }
                    }
                }
            }, 100);
        }
    }


    // Returns true if the CustomKeyboard is visible, else returns false
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }



    // Make the CustomKeyboard visible, and hide the system keyboard for view v.
    public void showCustomKeyboard( View v ) {

        // Does nothing while CheckOut has a multiple selection or while a BrowseQuick host has not
        // finished loading.
        if (mCheckOut != null && mCheckOut.multipleSelect > 0) {
            return;
        }

        if (mHostActivity instanceof BrowseQuick) {
            if (((BrowseQuick) mHostActivity).isLoadingCompleted() == false) {
                return;
            }
        }

        // The footer is swapped for the keyboard container on every call, even when the keypad is
        // already visible.
        View v1 = mHostActivity.findViewById(R.id.layoutFooter);
        if (v1 != null)
            v1.setVisibility(View.GONE);

        v1 = mHostActivity.findViewById(R.id.layoutKeyboard);
        if (v1 != null)
            v1.setVisibility(View.VISIBLE);

        if (isCustomKeyboardVisible() == false) {
            mKeyboardView.setVisibility(View.VISIBLE);
            mKeyboardView.setEnabled(true);
            if (v instanceof EditText) {
                ((EditText) v).setHintTextColor(mHostActivity.getResources().getColor(R.color.light_grey_v2));
            }
            // The system IME is hidden only when v is attached to a window, since
            // hideSoftInputFromWindow needs its token.
            if (v != null && v.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Reverses showCustomKeyboard. The close time is stamped on every call, even when the keypad
     * was already hidden, which blocks reopening by focus for 600 ms. Clearing focus lets the next
     * tap produce a fresh focus gain.
     */
    public void hideCustomKeyboard() {

        View v1 = mHostActivity.findViewById(R.id.layoutFooter);
        if (v1 != null) {
            v1.setVisibility(View.VISIBLE);
        }

        v1 = mHostActivity.findViewById(R.id.layoutKeyboard);
        if (v1 != null)
            v1.setVisibility(View.GONE);

        keyboardCloseTime = System.currentTimeMillis();

        if (isCustomKeyboardVisible()) {
            mKeyboardView.setVisibility(View.GONE);
            mKeyboardView.setEnabled(false);
            v1 = mHostActivity.getCurrentFocus();
            if (v1 != null)
                v1.clearFocus();
        }
    }


    // Register the EditText with the given resource id to use the CustomKeyboard
    public void registerEditText( int resID ) {

        // resID must refer to an EditText in the host layout, or the cast fails.
        EditText edittext = (EditText) mHostActivity.findViewById(resID);

        registerEditText(edittext);

    }


    /**
     * The id comes from the current time cast to int and is then incremented until it is free in
     * spinnerMap; if 1000 is taken, 1001 is tried next. The field's existing id is overwritten.
     */
    public void registerEditText(EditText mEditText, Spinner spinner) {
        int id = (int) System.currentTimeMillis();
        while (spinnerMap.containsKey(id)) {
            id++;
        }
        mEditText.setId(id);
        spinnerMap.put(id, spinner);
        registerEditText(mEditText);
    }

    public void registerEditText(final EditText edittext ) {

        edittext.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    // interval measures the time since the last accepted focus gain, and both
                    // branches below use it.
                    long now = System.currentTimeMillis();

                    long interval = now - focusTime;

                    if (hasFocus) {
                        Log.d("Customized Keyboard", "FOCUS - " + v.toString());

                        // Example: keypad closed at 10000 ms and focus gained at 10400 → 400 ≤
                        // 600, so nothing opens; a focus gain at 10700 opens the keypad.
                        if (now - keyboardCloseTime > 600) {
                            // Only a gain more than 300 ms after the previous one replaces the
                            // stored target, so quick successive gains keep the first view.
                            if (interval > minDelta) {
                                focusTime = now;
                                focusTarget = v; // store the current view
                            }

                            if (!isCustomKeyboardVisible()) {
                                showCustomKeyboard(v);
                            }
                        }

                    } else {
                        Log.d("Customized Keyboard", "LOST FOCUS - " + v.toString());

                        // Too fast view change, make it focus again
                        if (interval <= minDelta && v == focusTarget) {
                            focusTarget.post(new Runnable() {
                                @Override
                                public void run() {
                                    focusTarget.requestFocus();

                                }
                            });
                        }
                    }
                // The hint turns light grey while the field is focused with the keypad shown, and
                // black otherwise.
                if (hasFocus && isCustomKeyboardVisible())
                    edittext.setHintTextColor(mHostActivity.getResources().getColor(R.color.light_grey_v2));
                else
                    edittext.setHintTextColor(mHostActivity.getResources().getColor(R.color.black_v2));
            }
        });
        edittext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEditText(v);
            }
        } );

        // Setting the input type to TYPE_NULL during the native handler lets the touch place the
        // cursor without opening the system keyboard. onClickEditText runs for every MotionEvent
        // of a gesture (down, move, up), and shownDialog keeps this from opening more than one
        // dialog.
        edittext.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText)v;
                int inType = edittext.getInputType(); // Backup the input type
                edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
                edittext.onTouchEvent(event); // Call native handler
                edittext.setInputType(inType); // Restore input type
                onClickEditText(v);
                return true; // Consume touch event
            }
        });

        // The no-suggestions flag is OR'd onto the existing type, so the field's other input-type
        // bits are kept.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * For a field with a linked spinner, the spinner's selected position indexes
     * PaymentSetting.getPaymentList(). If that setting has tenders and a dialog was opened or is
     * already open, the keypad is hidden when there is no quick checkout, or shown when there is
     * one, and the method returns. In every other case the keypad is shown if it is hidden.
     */
    private void onClickEditText(View v) {
        if (v instanceof EditText) {
            EditText edittext = (EditText) v;
            if (spinnerMap.get(v.getId()) != null) {
                int selectedItemPosition = spinnerMap.get(v.getId()).getSelectedItemPosition(); //position

                List<PaymentSetting> listPayment = PaymentSetting.getPaymentList();
                if (null != listPayment && listPayment.size() > selectedItemPosition) {

                    PaymentSetting selectedItemPaymentSetting = listPayment.get(selectedItemPosition);
                    String title = selectedItemPaymentSetting.getName(false);
                    List<String> listTender = selectedItemPaymentSetting.getPaymentTender();
                    if (null != listTender && listTender.size() > 0) {
                        if (dialogAskAmount(title, listTender, edittext)) {
                            if (mQuick == null) {
                                edittext.setHintTextColor(mHostActivity.getResources().getColor(R.color.light_grey_v2));
                                hideCustomKeyboard();
                            } else {
                                if (!isCustomKeyboardVisible()) { // in quick checkout kb hiden,
                                    showCustomKeyboard(v);
                                    edittext.setHintTextColor(mHostActivity.getResources().getColor(R.color.light_grey_v2));
                                }
                            }
                            return;
                        }
                    }
                }
            }

            if (!isCustomKeyboardVisible()) {
                showCustomKeyboard(v);
                edittext.setHintTextColor(mHostActivity.getResources().getColor(R.color.light_grey_v2));
            }
        } else {
            // A non-EditText view is only reported through DishManager.eventError and otherwise
            // ignored.
            DishManager.eventError("KeyboardManager", "Custom Keyboard noClick is not EditText!");
        }
    }

    public void requesthideKeyboard() {
    }

    /**
     * Triggers the same paid-bill action as the Paid key, but without the cashier check or the
     * onClickBilled call.
     */
    public void onClickPaidKey() {
        if (mPayment != null) {
            mPayment.onClickPaidBill(mHostActivity, true);
        }
    }

    /**
     * Returns true when a dialog is shown or one is already open. Returns false for an empty
     * tender list or one holding only a zero-amount first tender. A zero-amount first tender is
     * left out of the list and turns the dialog into a multi-choice sum. Example: amounts [0, 10,
     * 20] gives two items, and checking both then pressing OK writes "30.0".
     */
    boolean dialogAskAmount(String title, List<String> listTender, final EditText edittext) {
        if (manager != null) {
            if (shownDialog) return true;
            shownDialog = true;
            int withExact = 0;
            int numTenderItem = listTender.size();
            if (listTender.size() <= 0) {
                shownDialog = false;
                return false;
            }
            if (PaymentSetting.getTenderAmount(listTender.get(0)).doubleValue() == 0) {
                withExact = 1;
                numTenderItem--;
                if (listTender.size() <=  1) {
                    shownDialog = false;
                    return false;
                }
            }

            final String[] lName = new String[numTenderItem];
            // With a zero-amount first tender the entries shift down one slot: listTender index i
            // goes to lName index i-1.
            for (int i = withExact; i < listTender.size(); i++) {
                if (withExact == 1) {
                    lName[i - 1] = listTender.get(i);
                } else {
                    lName[i] = listTender.get(i);
                }
            }
            // Creating and Building the Dialog
            DialogInterface.OnClickListener listener;
            AlertDialog.Builder builder = new AlertDialog.Builder(mHostActivity);

            builder.setTitle(title);
            if (withExact == 1) {
                // nếu có "exact" thì cho chọn nhiều
                final boolean[] lChecked = new boolean[numTenderItem];
                for (int i = 0; i < numTenderItem; i++) {
                    lChecked[i] = false;
                }

                DialogInterface.OnMultiChoiceClickListener multiListener = new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        lChecked[which] = isChecked;
                    }
                };
                builder.setMultiChoiceItems(lName, lChecked, multiListener);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds the amounts of checked items, skipping null amounts; with nothing
                        // checked, or a total of 0, the field gets "0".
                        Double total = 0D;
                        for (int i = 0; i < lChecked.length; i++) {
                            if (lChecked[i]) {
                                Double d = PaymentSetting.getTenderAmount(lName[i]);
                                if (d != null) {
                                    total += d;
                                }
                            }
                        }

                        if (total != null && total != 0) {
                            edittext.setText(Double.toString(total));
                        } else {
                            edittext.setText("0");
                        }
                        shownDialog = false;
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton(R.string.button_ok, listener);
            } else {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes lName, so the amount looked up matches the label that was
                        // tapped; a null amount leaves the field untouched.
                        Double d = PaymentSetting.getTenderAmount(lName[which]);
                        if (d != null) {
                            edittext.requestFocus();
                            edittext.setText(Double.toString(d));
                        }
                        shownDialog = false;
                        dialog.dismiss();
                    }
                };
                // -1 leaves no item preselected, so a tap on any item both selects it and closes
                // the dialog.
                builder.setSingleChoiceItems(lName, -1, listener);
            }
            //add a cancel button
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shownDialog = false;
                    dialog.dismiss();
                }
            };
            // Both the Cancel button and the cancel listener (back key or outside touch) reset
            // shownDialog, so a later tap can open the dialog again.
            builder.setNegativeButton(R.string.button_cancel, listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shownDialog = false;
                }
            });
            Dialog dialog = builder.create();
            if (dialog != null) {
                dialog.show();
                return true;
            }
        }
        // Reached when manager is null or create returns null; the flag is reset so later calls
        // can try again.
        shownDialog = false;
        return false;
    }
}
