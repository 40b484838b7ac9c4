/*
 * Walks a user through choosing a starting menu for the app, either from a downloaded list of
 * sample menus, from a personal menu found by code, or by restoring from an import screen. The
 * list comes from a background fetch started in onCreate, and its results fill the sample-menu
 * radio group. Submitting or picking a personal menu starts a second fetch that imports the chosen
 * feed. When a feed is imported, referrer and setup-step preferences are updated. Each network
 * action is guarded by a connectivity check that can retry the same action by name.
 */
package com.peldetia.android.cafe.v3.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskFetchMenuV3;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MenuCodeBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.helper.RssFeedV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.helper.RssFeed;
import com.welnetia.sdk.setting.PrefManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that also listens to AsyncTaskFetchMenuV3, so list results, import results and errors
 * from every fetch it starts come back to the callbacks below.
 */
public class SetupConfigMenuV3 extends Activity implements AsyncTaskFetchMenuV3.AsyncTaskFetchMenuV3Listener {

    public static final String TAG = "SetupConfigMenuV3";

    /**
     * Request code for the restore screen, matched in onActivityResult.
     */
    public static final int IMPORT_MENU = 20;

    private RadioGroup mGroupUsage;
    private RadioGroup mGroupSampleMenu;
    private Button mButtonSubmit;

    private TextView mTextViewEnterCode;

    private TextView mTextViewStatusWarning;
    private TextView mTextViewTypeWarning;

    /**
     * Feed chosen from the pick dialog, set just before downloadPersonalMenu reads it.
     */
    private RssFeed mPersonalFeedSelected;

    /**
     * Once non-empty, it makes onFetchCompleted show the pick dialog instead of refilling the
     * radio group. Nothing here clears it, so every later completion takes that branch.
     */
    private String mMenuCode;

    /**
     * Feeds from the list fetch, in server order. Radio button tags and mSelectedSampleMenu index
     * into it.
     */
    private List<RssFeed> mFeedList;
    /**
     * Index into mFeedList taken from the checked radio button's tag. It stays 0 until submit
     * reads a tag.
     */
    private int mSelectedSampleMenu;

    private int mRetryCounter = 0;
    private int mRetrySubmitCounter = 0;

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_config_menu_v3);
        mTextViewEnterCode = (TextView) findViewById(R.id.text_view_enter_code);
        mGroupUsage = (RadioGroup) findViewById(R.id.radio_group_usage);
        mGroupSampleMenu = (RadioGroup) findViewById(R.id.radio_group_menu_type);
        mButtonSubmit = (Button) findViewById(R.id.button_submit);
        mTextViewStatusWarning = (TextView) findViewById(R.id.text_view_business_status_warning);
        mTextViewTypeWarning = (TextView) findViewById(R.id.text_view_business_type_warning);

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
                trackingEvent();
            }
        });

        // A menu code can only be entered after a business-usage option is checked. Otherwise the
        // status warning is shown instead of the dialog.
        mTextViewEnterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroupUsage.getCheckedRadioButtonId() > 0) {
                    showMenuCodeDialog(null, null);
                } else {
                    mTextViewStatusWarning.setVisibility(View.VISIBLE);
                    showMessage(getString(R.string.setup_menu_business_warning_msg));
                }
            }
        });
        // Started last, so the views the fetch callback fills are already bound.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_restore:
                onClickRestore(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClickRestore(View v) {
        Intent intent = new Intent(SetupConfigMenuV3.this, ImportExportActivity.class);
        intent.putExtra("type", "import");
        startActivityForResult(intent, IMPORT_MENU);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // After a successful restore, the feed at mSelectedSampleMenu is treated as the updated
        // menu, so the referrer and setup-step preferences are set as they would be after a
        // download.
        if (reqCode == IMPORT_MENU) {
            if (resultCode == RESULT_OK && mFeedList != null) {
                menuUpdated(mFeedList.get(mSelectedSampleMenu));
            }
        }
    }

    /**
     * Fetches the list of sample menus. onFetchCompleted then builds one radio button per feed,
     * because mMenuCode is still empty at this point.
     */
    public void init() {
        if (checkNetwork("init", false, null)) {
            AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(this);
            task.addAsyncTaskFetchMenuV3Listener(this);
            task.execute(0);
        }
    }

    /**
     * Runs right after submit on every click, even when submit stopped on a missing selection or
     * no network. Only the two known usage buttons map to fixed labels; any other usage id reports
     * nothing.
     */
    private void trackingEvent() {
        RadioButton rb;
        int usageId = mGroupUsage.getCheckedRadioButtonId();
        int typeId = mGroupSampleMenu.getCheckedRadioButtonId();

        if (usageId > 0) {
            String str = null;
            rb = (RadioButton) findViewById(usageId);
            if (rb.getId() == R.id.radioButton1)
                str = "New Business";
            else if (rb.getId() == R.id.radioButton2)
                str = "Existing Business";
            if (!TextUtils.isEmpty(str)) {
                AnalyticsManager.trackReferrer(this, "Ref", "2Business", str);
            }
        }

        if (typeId > 0) {
            String str = null;
            rb = (RadioButton) findViewById(typeId);
            str = rb.getText().toString();
            if (!TextUtils.isEmpty(str)) {
                AnalyticsManager.trackReferrer(this, "Ref", "2Menu", str);
            }
        }
    }

    /**
     * Builds a "usage;menu" label from the two checked buttons' texts. For example, "New Business"
     * and a menu headed "Cafe" give "New Business;Cafe". It then imports mFeedList at the checked
     * button's tag. Nothing happens before the list fetch has filled mFeedList.
     */
    public void submit() {
        if (!checkNetwork("submit", true, getString(R.string.button_cancel))) return;
        if (mFeedList != null) {
            StringBuilder sb = new StringBuilder();

            int usageId = mGroupUsage.getCheckedRadioButtonId();
            int typeId = mGroupSampleMenu.getCheckedRadioButtonId();
            if (usageId > 0 && typeId > 0) {
                mTextViewStatusWarning.setVisibility(View.GONE);
                mTextViewTypeWarning.setVisibility(View.GONE);
                sb.append(((RadioButton) findViewById(usageId)).getText().toString()).append(";");
                RadioButton radioButton = (RadioButton) findViewById(typeId);
                // A button without a tag leaves the previous index in place, so the last chosen
                // feed (or feed 0) is used.
                if (radioButton != null && radioButton.getTag() != null) {
                    mSelectedSampleMenu = ((Integer) radioButton.getTag()).intValue();
                }
                sb.append(radioButton.getText().toString());
                AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(this, mFeedList.get(mSelectedSampleMenu), sb.toString(), false);
                task.addAsyncTaskFetchMenuV3Listener(this);
                task.execute(0);
            } else {
                if (usageId > 0) {
                    mTextViewStatusWarning.setVisibility(View.GONE);
                } else {
                    mTextViewStatusWarning.setVisibility(View.VISIBLE);
                }
                if (typeId > 0) {
                    mTextViewTypeWarning.setVisibility(View.GONE);
                } else {
                    mTextViewTypeWarning.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Imports the feed chosen in the pick dialog, labelled "usage;headline". Without a checked
     * usage option it shows a message and does not fetch.
     */
    private void downloadPersonalMenu() {
        if (!checkNetwork("downloadPersonalMenu", true, getString(R.string.button_cancel)))
            return;
        if (mPersonalFeedSelected != null) {
            StringBuilder sb = new StringBuilder();
            int usageId = mGroupUsage.getCheckedRadioButtonId();
            if (usageId > 0) {
                sb.append(((RadioButton) findViewById(usageId)).getText().toString())
                        .append(";")
                        .append(mPersonalFeedSelected.headline);
                AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(this, mPersonalFeedSelected, sb.toString(), false);
                task.addAsyncTaskFetchMenuV3Listener(this);
                task.execute(0);
            } else {
                showMessage(getString(R.string.setup_menu_business_warning));
            }
        }
    }

    /**
     * Looks up feeds for mMenuCode. The results arrive in onFetchCompleted, which shows the pick
     * dialog because the code is now non-empty.
     */
    private void fetchMenuByCode() {
        if (!checkNetwork("fetchMenuByCode", true, getString(R.string.button_cancel)))
            return;
        AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(this, mMenuCode);
        task.addAsyncTaskFetchMenuV3Listener(this);
        task.execute(0);
    }

    /**
     * Implements AsyncTaskFetchMenuV3 callback
     */
    @Override
    public void onFetchError(String errorMsg, String errorId) {
        // Only the "menuv3" error id is shown as a plain message. Any other id, including null or
        // empty, reopens the code dialog with an error text and the last code filled in.
        if (!TextUtils.isEmpty(errorId) && errorId.equals("menuv3")) {
            showMessage(errorMsg);
        } else {
            showMenuCodeDialog(getString(R.string.dialog_menu_code_error_msg), mMenuCode);
        }
    }

    /**
     * Implements AsyncTaskFetchMenuV3 callback
     */
    @Override
    public void onFetchCompleted(final List<RssFeed> feeds) {
        if (!TextUtils.isEmpty(mMenuCode)) {
            showPickMenuDialog(feeds);
        } else {
            mFeedList = feeds;
            mGroupSampleMenu.removeAllViews();
            // Null feeds get no button, but each button keeps its original list position as its
            // tag. A button tagged 2 therefore still maps to mFeedList.get(2) even if an earlier
            // entry was skipped.
            for (int i = 0; i < mFeedList.size(); i++) {
                RssFeed feed = mFeedList.get(i);
                if (feed != null) {
                    RadioButton radioButton = new RadioButton(SetupConfigMenuV3.this);
                    radioButton.setText(feed.headline);
                    // The Context-taking setTextAppearance is deprecated from API 23, so the newer
                    // overload is used there.
                    if (Build.VERSION.SDK_INT < 23) {
                        radioButton.setTextAppearance(SetupConfigMenuV3.this, android.R.style.TextAppearance_Medium);
                    } else {
                        radioButton.setTextAppearance(android.R.style.TextAppearance_Medium);
                    }
                    radioButton.setTag(i);
                    mGroupSampleMenu.addView(radioButton);
                }
            }
        }
    }

    @Override
    public void onImportSuccess(RssFeed feed) {
        menuUpdated(feed);
    }

    /**
     * Stores the feed's tutorial and action as integers. Text that does not parse, including null,
     * which parseInt also rejects with NumberFormatException, stores 0; for example "3" stores 3
     * and "abc" stores 0. It then sets the setup step to 50 for clients or 41 otherwise, and
     * resets alerts and the tutorial checklist for the new menu. A null feed changes nothing.
     */
    void menuUpdated(final RssFeed feed) {
        if (feed != null) {
            try {
                PreferencesHelper.setReferrerTutorialId(this, Integer.parseInt(feed.tutorial));
            } catch (NumberFormatException e) {
                PreferencesHelper.setReferrerTutorialId(this, 0);
            }
            try {
                PreferencesHelper.setReferrerSampleMenuAction(this, Integer.parseInt(feed.action));
            } catch (NumberFormatException e) {
                PreferencesHelper.setReferrerSampleMenuAction(this, 0);
            }
            if (PrefManager.isClient()) {
                PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
            } else {
                PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);
            }
            AlertUtils.resetAfterMenuUpdate(this);
            TutorialCheckListHelper.setFirstLaunch(this, true);
            TutorialCheckListHelper.setCheckListShow(this, true);
        }
    }

    /**
     * Returns true when online. Offline, it shows a no-network dialog and returns false, so
     * callers stop. The retry button looks up a no-argument method of this class named by action
     * and invokes it, so action must match such a method's name exactly. Reflection failures are
     * only printed, and the retry does nothing visible.
     */
    private boolean checkNetwork(final String action, final boolean cancelable, String buttonNegativeTitle) {
        final boolean hasNetwork = NetworkUtils.isOnline(this);
        if (!hasNetwork) {
            AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    // Retry by calling the named method of this activity again
                    try {
                        Method method = SetupConfigMenuV3.this.getClass().getDeclaredMethod(action);
                        method.setAccessible(true);
                        method.invoke(SetupConfigMenuV3.this);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {
                }
            }, cancelable, buttonNegativeTitle);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only leaves for the registration screen while the setup step is below 50 and is not
        // 30. Because super is never called, back is otherwise consumed and the activity stays
        // open.
        if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE && PrefManager.getSetupStep(this) != Setup.ID_CONFIG_MENU) {
            startActivity(new Intent(this, SetupOnlineRegisterV3.class));
            finish();
        }
    }

    /**
     * Shows the code-entry dialog, optionally with an error and a code already filled in. An empty
     * entry reopens the dialog with the error text, so the user stays in the dialog until they
     * enter a code or cancel.
     */
    private void showMenuCodeDialog(String errorMessage, String code) {
        MenuCodeBuilder builder = new MenuCodeBuilder(SetupConfigMenuV3.this);
        builder.setCancelable(true);
        builder.setCode(code);
        builder.setErrorMessage(errorMessage);
        builder.setOnClickListener(new MenuCodeBuilder.OnClickListener() {
            @Override
            public void onEnterClick(DialogInterface dialog, int which, String code) {
                if (!TextUtils.isEmpty(code)) {
                    mMenuCode = code;
                    fetchMenuByCode();
                } else {
                    showMenuCodeDialog(getString(R.string.dialog_menu_code_error_msg), null);
                }
            }

            @Override
            public void onRequestCodeClick(DialogInterface dialog, int which) {
                // The email request is only started when some app can handle ACTION_SEND, so
                // devices without one do nothing instead of throwing.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"assist@support.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Request for MenuApp personalized support");
                if (sendIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(sendIntent);
                }
            }

            @Override
            public void onCancelClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog menuCodeDialog = builder.create();
        menuCodeDialog.setCanceledOnTouchOutside(true);
        menuCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Skipped when the activity is finishing, because showing a dialog on a finishing window
        // can fail.
        if (!isFinishing()) {
            menuCodeDialog.show();
        }
    }

    /**
     * Reads the menu list bundled in assets under "list_menu" and imports its first entry with the
     * flag set to true, storing the list as mFeedList as the server list would be.
     */
    private void downloadMenuFromLocal() {
        mFeedList = RssFeedV3.readFromAssets(SetupConfigMenuV3.this, "list_menu");
        if (mFeedList != null && mFeedList.size() > 0) {
            AsyncTaskFetchMenuV3 task = new AsyncTaskFetchMenuV3(SetupConfigMenuV3.this, mFeedList.get(0), null, true);
            task.addAsyncTaskFetchMenuV3Listener(this);
            task.execute(0);
        }
    }

    /**
     * Lists the feeds found for a menu code by headline, with nothing preselected (-1). Tapping
     * one stores it and imports it right away, and the dialog closes in either case.
     */
    private void showPickMenuDialog(final List<RssFeed> feeds) {
        List<String> listItems = new ArrayList<String>();
        for (RssFeed feed : feeds) {
            listItems.add(feed.headline);
        }
        CharSequence[] cs = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(SetupConfigMenuV3.this);
        builder.setTitle(getString(R.string.title_select_menu_to_import)).setSingleChoiceItems(cs, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative index is not a list item, so nothing is stored or downloaded
                        // for it.
                        if (which >= 0) {
                            mPersonalFeedSelected = feeds.get(which);
                            downloadPersonalMenu();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
