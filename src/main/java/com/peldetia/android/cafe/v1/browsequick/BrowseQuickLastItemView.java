/*
 * Labels ten quick-order buttons from the list saved through LastItem, or from resource defaults
 * when nothing is saved. initIds loads the data and passes each entry to updateUI, which calls
 * either updateButtonText or updateQuickItemOptionsSpinner. When the host activity is an
 * OrderDeviceSetting, the buttons become a non-clickable preview, each paired with a spinner that
 * picks an option and a text field that holds a custom label. In that mode, changes to a spinner
 * or text field relabel the matching button, and saveQuickItemOptions reads all ten pairs back and
 * stores them through LastItem.
 */
package com.peldetia.android.cafe.v1.browsequick;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;

public class BrowseQuickLastItemView {
    Activity activity;

    /**
     * Ten quick-order buttons bound from the activity layout; updateUI index N-1 addresses button
     * N.
     */
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button5;
    Button button6;
    Button button7;
    Button button8;
    Button button9;
    Button button10;

    /**
     * Spinners and text fields are bound only when the activity is an OrderDeviceSetting and
     * otherwise stay null; saveQuickItemOptions reads them without null checks.
     */
    public Spinner mSpinnerItemBtn1 = null;
    public Spinner mSpinnerItemBtn2 = null;
    public Spinner mSpinnerItemBtn3 = null;
    public Spinner mSpinnerItemBtn4 = null;
    public Spinner mSpinnerItemBtn5 = null;
    public Spinner mSpinnerItemBtn6 = null;
    public Spinner mSpinnerItemBtn7 = null;
    public Spinner mSpinnerItemBtn8 = null;
    public Spinner mSpinnerItemBtn9 = null;
    public Spinner mSpinnerItemBtn10 = null;

    private EditText etItemBtn1 = null;
    private EditText etItemBtn2 = null;
    private EditText etItemBtn3 = null;
    private EditText etItemBtn4 = null;
    private EditText etItemBtn5 = null;
    private EditText etItemBtn6 = null;
    private EditText etItemBtn7 = null;
    private EditText etItemBtn8 = null;
    private EditText etItemBtn9 = null;
    private EditText etItemBtn10 = null;

    /**
     * listbuttons holds the option labels shown in every spinner, and listOfKeyIndex holds the KEY
     * constant for the option at the same position. Both are loaded in initIds and indexed by
     * option position.
     */
    String[] listbuttons = null;
    int[] listOfKeyIndex;

    /**
     * Action codes for the options; in this class only DISABLE is acted on, and it hides the
     * button.
     */
    public interface KEY {
        int CANCEL = 0;
        int CLOSE = 1;
        int CUSTOMIZE = 2;
        int MORE = 3;
        int SORT = 4;
        int MODIFIER = 5;
        int DISCOUNT = 6;
        int WASTE_SPILL = 7;
        int MEMBER = 8;
        int COMPLIMENTARY = 9;
        int SPLIT = 10;
        int STATUS_PROGRESS = 11;
        int QUANTITY = 12;
        int EDIT_AUTO = 13;
        int WEIGHT = 14;
        int SERVICE_CHARGE = 15;
        int NO_SERVICE_CHARGE = 16;
        int NO_DISCOUNT = 17;
        int NO_BUNDLE_DISCOUNT = 18;
        int ADD_1 = 19;
        int ADD_2 = 20;
        int ADD_3 = 21;
        int ADD_4 = 22;
        int ADD_5 = 23;
        int ADD_6 = 24;
        int ADD_7 = 25;
        int ADD_8 = 26;
        int ADD_9 = 27;
        int ADD_10 = 28;
        int DISABLE = 29;
    }
    /**
     * Views are looked up immediately, so the activity's content view must already be set before
     * this constructor runs.
     */
    public BrowseQuickLastItemView(Activity activity) {
        this.activity = activity;
        initIds();
    }

    private void initIds() {
        // Any exception during binding or labelling is logged, and the remaining steps are
        // skipped, which leaves later buttons unlabelled.
        try {
            button1 = (Button) activity.findViewById(R.id.button1);
            button2 = (Button) activity.findViewById(R.id.button2);
            button3 = (Button) activity.findViewById(R.id.button3);
            button4 = (Button) activity.findViewById(R.id.button4);
            button5 = (Button) activity.findViewById(R.id.button5);
            button6 = (Button) activity.findViewById(R.id.button6);
            button7 = (Button) activity.findViewById(R.id.button7);
            button8 = (Button) activity.findViewById(R.id.button8);
            button9 = (Button) activity.findViewById(R.id.button9);
            button10 = (Button) activity.findViewById(R.id.button10);

            // In the settings screen the buttons only preview labels, so their clicks are turned
            // off.
            if (activity instanceof OrderDeviceSetting) {
                mSpinnerItemBtn1 = (Spinner) activity.findViewById(R.id.spnr_btn_1);
                mSpinnerItemBtn2 = (Spinner) activity.findViewById(R.id.spnr_btn_2);
                mSpinnerItemBtn3 = (Spinner) activity.findViewById(R.id.spnr_btn_3);
                mSpinnerItemBtn4 = (Spinner) activity.findViewById(R.id.spnr_btn_4);
                mSpinnerItemBtn5 = (Spinner) activity.findViewById(R.id.spnr_btn_5);
                mSpinnerItemBtn6 = (Spinner) activity.findViewById(R.id.spnr_btn_6);
                mSpinnerItemBtn7 = (Spinner) activity.findViewById(R.id.spnr_btn_7);
                mSpinnerItemBtn8 = (Spinner) activity.findViewById(R.id.spnr_btn_8);
                mSpinnerItemBtn9 = (Spinner) activity.findViewById(R.id.spnr_btn_9);
                mSpinnerItemBtn10 = (Spinner) activity.findViewById(R.id.spnr_btn_10);

                etItemBtn1 = (EditText) activity.findViewById(R.id.et_item_btn_1);
                etItemBtn2 = (EditText) activity.findViewById(R.id.et_item_btn_2);
                etItemBtn3 = (EditText) activity.findViewById(R.id.et_item_btn_3);
                etItemBtn4 = (EditText) activity.findViewById(R.id.et_item_btn_4);
                etItemBtn5 = (EditText) activity.findViewById(R.id.et_item_btn_5);
                etItemBtn6 = (EditText) activity.findViewById(R.id.et_item_btn_6);
                etItemBtn7 = (EditText) activity.findViewById(R.id.et_item_btn_7);
                etItemBtn8 = (EditText) activity.findViewById(R.id.et_item_btn_8);
                etItemBtn9 = (EditText) activity.findViewById(R.id.et_item_btn_9);
                etItemBtn10 = (EditText) activity.findViewById(R.id.et_item_btn_10);

                button1.setClickable(false);
                button2.setClickable(false);
                button3.setClickable(false);
                button4.setClickable(false);
                button5.setClickable(false);
                button6.setClickable(false);
                button7.setClickable(false);
                button8.setClickable(false);
                button9.setClickable(false);
                button10.setClickable(false);
            }

            listbuttons = activity.getResources().getStringArray(R.array.quick_order_item_buttons_options_text_name);
            listOfKeyIndex = activity.getResources().getIntArray(R.array.quick_order_item_buttons_options_key_index);

            ArrayList<LastItem> items = LastItem.getItemOptions(activity);
            // When nothing is saved, the default name and key arrays are used pairwise, so the key
            // array must be at least as long as the name array. Entries past the tenth are ignored
            // by updateUI.
            if (items.size() == 0) {
                String[] defaultArray = activity.getResources().getStringArray(R.array.quick_order_item_buttons_name_default);
                int[] defaultIndexArray = activity.getResources().getIntArray(R.array.quick_order_item_buttons_key_default);
                for (int i = 0; i < defaultArray.length; i++) {
                    updateUI(i, defaultIndexArray[i], defaultArray[i]);
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    LastItem lastItem = items.get(i);
                    updateUI(i, lastItem.key, lastItem.value);
                }
            }
        } catch (Exception e) {
            DishManager.eventError("PrefManager", "LastItemView - initIds has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * index is zero-based: 0 selects button1 and 9 selects button10, and any other value does
     * nothing. The settings screen wires up the spinner, text field and button trio; other screens
     * only relabel the button.
     */
    public void updateUI(int index, int key, String value) {
        switch (index + 1) {
            case 1:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn1, etItemBtn1, button1, key, value);
                } else {
                    updateButtonText(key, value, button1);
                }
                break;
            case 2:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn2, etItemBtn2, button2, key, value);
                } else {
                    updateButtonText(key, value, button2);
                }
                break;
            case 3:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn3, etItemBtn3, button3, key, value);
                } else {
                    updateButtonText(key, value, button3);
                }
                break;
            case 4:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn4, etItemBtn4, button4, key, value);
                } else {
                    updateButtonText(key, value, button4);
                }
                break;
            case 5:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn5, etItemBtn5, button5, key, value);
                } else {
                    updateButtonText(key, value, button5);
                }
                break;
            case 6:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn6, etItemBtn6, button6, key, value);
                } else {
                    updateButtonText(key, value, button6);
                }
                break;
            case 7:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn7, etItemBtn7, button7, key, value);
                } else {
                    updateButtonText(key, value, button7);
                }
                break;
            case 8:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn8, etItemBtn8, button8, key, value);
                } else {
                    updateButtonText(key, value, button8);
                }
                break;
            case 9:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn9, etItemBtn9, button9, key, value);
                } else {
                    updateButtonText(key, value, button9);
                }
                break;
            case 10:
                if (activity instanceof OrderDeviceSetting) {
                    updateQuickItemOptionsSpinner(mSpinnerItemBtn10, etItemBtn10, button10, key, value);
                } else {
                    updateButtonText(key, value, button10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads all ten spinner and text pairs, so it needs the OrderDeviceSetting bindings. The
     * stored key is the KEY constant mapped from the selected position: position 3 with
     * listOfKeyIndex[3] = 12 stores 12. The value is the raw field text, which may be empty.
     */
    public void saveQuickItemOptions() {
        ArrayList<LastItem> items = LastItem.getItemOptions(activity);
        boolean itemExisted = true;
        // With nothing saved, ten new items are appended in button order. Otherwise the first ten
        // saved items are overwritten in place, which requires at least ten to exist.
        if (items.size() == 0) {
            itemExisted = false;
        }

        for (int i = 0; i < 10; i++) {
            String enteredValue = null;
            int position = 0;
            switch (i) {
                case 0:
                    position = mSpinnerItemBtn1.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn1.getText().toString();
                    break;
                case 1:
                    position = mSpinnerItemBtn2.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn2.getText().toString();
                    break;
                case 2:
                    position = mSpinnerItemBtn3.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn3.getText().toString();
                    break;
                case 3:
                    position = mSpinnerItemBtn4.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn4.getText().toString();
                    break;
                case 4:
                    position = mSpinnerItemBtn5.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn5.getText().toString();
                    break;
                case 5:
                    position = mSpinnerItemBtn6.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn6.getText().toString();
                    break;
                case 6:
                    position = mSpinnerItemBtn7.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn7.getText().toString();
                    break;
                case 7:
                    position = mSpinnerItemBtn8.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn8.getText().toString();
                    break;
                case 8:
                    position = mSpinnerItemBtn9.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn9.getText().toString();
                    break;
                case 9:
                    position = mSpinnerItemBtn10.getSelectedItemPosition();
                    position = listOfKeyIndex[position];
                    enteredValue = etItemBtn10.getText().toString();
                    break;
                default:
                    break;
            }
            if (!itemExisted) {
                LastItem item = new LastItem();
                item.key = position;
                item.value = enteredValue;
                items.add(item);
            } else {
                LastItem item = items.get(i);
                item.key = position;
                item.value = enteredValue;
            }
        }
        LastItem.saveObjectToSharedPreference(activity, items);
    }

    /**
     * setSelection(key) runs after the listener is attached, so the onItemSelected call it causes,
     * with userSelect still false, restores the saved text and label.
     */
    private void updateQuickItemOptionsSpinner(Spinner spinner, EditText editText, final Button button, final int key, String value) {
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, PrefManager.getEnableDarkMode(activity) ?
                    R.layout.spinner_layout_darkmode : R.layout.spinner_layout, listbuttons);
           adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(activity) ? R.layout.spinner_dropdown_layout_darkmode
                    : R.layout.spinner_dropdown_layout);
            SpinnerInteractionListener listener = new SpinnerInteractionListener(key, value, button, editText, adapter);
            spinner.setAdapter(adapter);
            spinner.setOnTouchListener(listener);
            spinner.setOnItemSelectedListener(listener);
            spinner.setSelection(key);
        }
        // Each edit relabels the button with the key captured here, not the spinner's current
        // choice. An empty field falls back to that key's default label inside updateButtonText.
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                   updateButtonText(key, s.toString(), button);
                }
            });
        }
    }
    /**
     * itemId serves as a position into listbuttons and listOfKeyIndex and is also stored as the
     * button's tag. name is rendered as HTML, so markup in a saved label is shown formatted.
     */
    public void updateButtonText(int itemId, String name, Button button) {
        if(TextUtils.isEmpty(name)) {
            name = listbuttons[itemId];
        }
        button.setTag(itemId);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            button.setText(Html.fromHtml(name, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            button.setText(Html.fromHtml(name));
        }
        // The button is hidden when the option at itemId maps to DISABLE or the label reads
        // "disable" in any letter case, such as "Disable". GONE also frees the button's space in
        // the layout.
        if (listOfKeyIndex[itemId] == KEY.DISABLE || name.toLowerCase().compareTo("disable") == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One instance per spinner acts as both the touch and the selection listener, so a user's pick
     * can be told apart from the programmatic setSelection in updateQuickItemOptionsSpinner.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener
    {
        int key;
        String value;
        Button button;
        boolean userSelect = false;
        EditText editText;
        ArrayAdapter<String> displayAdapter;

        public SpinnerInteractionListener(int key, String value, Button button, EditText editText, ArrayAdapter<String> adapter){
            this.key = key;
            this.value = value;
            this.button = button;
            this.editText = editText;
            this.displayAdapter = adapter;
        }
        /**
         * Returning false passes the touch on to the spinner, so its dropdown still opens.
         */
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            return false;
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // setText first fires the text watcher, which relabels the button with the setup key.
            // The updateButtonText call that follows runs after it, so the tag and visibility of
            // the newly picked option win. The flag is then reset so later programmatic selections
            // take the other branch.
            if (userSelect) {
                editText.setText(displayAdapter.getItem(pos).toString());
                updateButtonText(listOfKeyIndex[pos], displayAdapter.getItem(pos).toString(), button);
                userSelect = false;
            } else {
                // Programmatic selection: a saved custom label is restored if there is one,
                // otherwise the option's own label is shown.
                if (!TextUtils.isEmpty(value)) {
                    editText.setText(value);
                    updateButtonText(key, value, button);
                } else {
                    editText.setText(displayAdapter.getItem(pos).toString());
                    updateButtonText(key, displayAdapter.getItem(pos).toString(), button);
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
