/*
 * Binds the views of one user's edit form and keeps the title of the matching tab in step with it.
 * The constructor looks up every text field and permission check box in the inflated view. It tags
 * the root view and three check boxes with this object so that code holding a view can reach the
 * form. Typing a username retitles the tab, while the remove button toggles the form between shown
 * and hidden and greys the tab while the form is hidden. setTabView must be called first, because
 * setTabText changes nothing without a tab view.
 */
package com.peldetia.android.cafe.v1.setup;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

class UserUI {
    EditText username;
    EditText userID;
    EditText password;
    EditText userEmail;
    EditText telegram_chat_id;
    CheckBox accessAdmin;
    CheckBox accessCashier;
    CheckBox accessProgress;
    CheckBox accessProgressMenu;
    CheckBox accessProgressInventory;
    CheckBox accessProgressSetting;
    CheckBox accessReopen;
    CheckBox accessCashDrawer;
    CheckBox accessTakingOrder;
    CheckBox accessCancelOrder;
    CheckBox accessReport;
    CheckBox accessCashierInventory;
    CheckBox accessCashierMenu;
    CheckBox accessPrintBill;
    EditText discount;
    LinearLayout layoutMain;
    Button remove;
    FrameLayout parent;
    boolean isFirst;
    View tabView;

    /**
     * Until this is set, setTabText changes nothing, so a name typed before the tab exists appears
     * only after the next edit or toggle.
     */
    public void setTabView(View tabView) {
        this.tabView = tabView;
    }

    public UserUI(View v, FrameLayout parent, boolean isFirst) {
        this.username = (EditText) v.findViewById(R.id.editTextUsername);
        // Fires on every change, so the tab title follows the name as it is typed, including when
        // the name is cleared.
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setTabText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.userID = (EditText) v.findViewById(R.id.editTextUserID);
        this.password = (EditText) v.findViewById(R.id.editTextPassword);
        this.userEmail = (EditText) v.findViewById(R.id.editTextUserEmail);
        this.telegram_chat_id = (EditText) v.findViewById(R.id.et_telegram_chat_id);
        this.accessAdmin = (CheckBox) v.findViewById(R.id.checkBoxAdmin);
        // These three boxes carry this UserUI as their tag, letting code that holds only a check
        // box reach the rest of the form through getTag.
        accessAdmin.setTag(this);
        this.accessCashier = (CheckBox) v.findViewById(R.id.checkBoxCashier);
        accessCashier.setTag(this);
        this.accessProgress = (CheckBox) v.findViewById(R.id.checkBoxProgress);
        accessProgress.setTag(this);
        accessProgressMenu = (CheckBox) v.findViewById(R.id.checkProgressMenu);
        accessProgressInventory = (CheckBox) v.findViewById(R.id.checkProgressInventory);
        accessProgressSetting = (CheckBox) v.findViewById(R.id.checkProgressSetting);
        this.accessReopen = (CheckBox) v.findViewById(R.id.checkBoxReopen);
        this.accessCashDrawer = (CheckBox) v.findViewById(R.id.checkBoxCashdrawer);
        this.accessTakingOrder = (CheckBox) v.findViewById(R.id.checkBoxTakeorder);
        this.accessCancelOrder = (CheckBox) v.findViewById(R.id.checkBoxCancelOrder);
        this.accessReport = (CheckBox) v.findViewById(R.id.checkBoxReport);
        this.accessCashierInventory = (CheckBox) v.findViewById(R.id.checkCashierInventory);
        this.accessCashierMenu = (CheckBox) v.findViewById(R.id.checkCashierMenu);
        this.accessPrintBill = (CheckBox) v.findViewById(R.id.checkBoxPrintBill);
        this.discount = (EditText) v.findViewById(R.id.editTextDiscount);
        this.layoutMain = (LinearLayout) v.findViewById(R.id.layoutMain);
        this.remove = (Button) v.findViewById(R.id.buttonRemove);
        // Toggles rather than deletes: a press hides a visible form and switches the button to the
        // other label, and a second press restores both.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutMain.getVisibility() == View.VISIBLE) {
                    layoutMain.setVisibility(View.GONE);
                    remove.setText(R.string.action_delete);
                } else {
                    layoutMain.setVisibility(View.VISIBLE);
                    remove.setText(R.string.button_delete);
                }
                // Retitling after the toggle refreshes the tab background, since setTabText picks
                // grey or transparent from the new visibility.
                setTabText(username.getText().toString());
            }
        });
        this.parent = parent;
        this.isFirst = isFirst;
        // Tagging the root view lets code that holds only the inflated view recover this object.
        v.setTag(this);
    }

    /**
     * An empty or null name shows as "New"; the tab is light grey while the form is hidden and
     * transparent while it is shown.
     */
    public void setTabText(String tabText) {
        if (TextUtils.isEmpty(tabText)) {
            tabText = "New";
        }
        if (tabView != null) {
            // android.R.id.title is the text view that holds the title inside the tab indicator.
            TextView name = (TextView) tabView.findViewById(android.R.id.title);
            name.setText(tabText);
            if (layoutMain.getVisibility() != View.VISIBLE) {
                name.setBackgroundResource(R.color.light_grey_v2);
            } else {
                name.setBackgroundResource(R.color.transparent);
            }
        }
    }
}
