/*
 * Shows the stored profiles in a list and lets the user add, clone, export, import and edit them.
 * The profiles are read from preferences into profileList, which is handed to ProfileAdapter, and
 * each change is also written back through Profile's save and delete calls. Editing opens
 * QuickOrderCustomizationActivity for the clicked position, and onActivityResult then reloads or
 * removes that row. Import opens ImportExportActivity and re-reads the whole list once it returns.
 */
package com.peldetia.android.cafe.quickOrderCustomize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.ProfileAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.asynctaskExportImport.AsyncExportProfileJson;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;

public class ProfileActivity extends Activity implements ProfileAdapter.ButtonListener, View.OnClickListener {
    private ListView lvProfile;
    private List<Profile> profileList = null;
    private ProfileAdapter profileAdapter;
    private Button btnCancel, btnImport, btnAddNew;
    /**
     * The two request codes tell onActivityResult whether the returning activity was an import or
     * an edit.
     */
    private final int REQUEST_CODE_IMPORT = 2;
    private final int REQUEST_CODE_EDIT = 1;
/**
 * Holds the row position of the last edit click, because onActivityResult receives only the
 * request code and needs this index to find the row again.
 */
private int currentClickedpos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout takes the dark theme
        // when it is enabled.
        DishManager.lockScreenOrientation(this);
        if (PrefManager.getEnableDarkMode(this))
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        setContentView(R.layout.activity_profile);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views are looked up before setAdapter binds lvProfile, and the list is loaded before the
        // adapter is built with it.
        initIds();
        initProfileList();
        setAdapter();
    }

    private void initProfileList() {
        profileList = Profile.getProfileListFromPreference(this.getApplicationContext());
    }

    private void initIds() {
        lvProfile = (ListView) findViewById(R.id.lv_profile);
        btnAddNew = (Button) findViewById(R.id.btn_add);
        btnImport = (Button) findViewById(R.id.btn_import);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnImport.setOnClickListener(this);
        btnAddNew.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void setAdapter() {
        // The first call creates the adapter over profileList, and later calls only notify the
        // existing adapter instead of rebuilding it.
        if (profileAdapter == null) {
            profileAdapter = new ProfileAdapter(profileList, this, this);
            lvProfile.setAdapter(profileAdapter);
        } else {
            profileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickEdit(Profile profile, int position) {
currentClickedpos=position;
        Intent intent = new Intent(this, QuickOrderCustomizationActivity.class);
        intent.putExtra("current_profile_pos", currentClickedpos);
        startActivityForResult(intent,REQUEST_CODE_EDIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When no profiles are left in preferences on exit, the quick order customization view
        // setting falls back to 0.
        if (Profile.getProfileListFromPreference(getApplicationContext()).size() == 0) {//set default
            PrefManager.setQuickOrderCustomizationView(getApplication(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_EDIT) {

                // The "data" extra picks the update: "profile" refreshes the edited row and
                // "delete_profile" removes it.
                switch (data.getStringExtra("data")){
                    case "profile":
                        // The edited profile is re-read from preferences at the saved position
                        // rather than taken from the result intent.
                        Profile pro = Profile.getProfileListFromPreference(this.getApplicationContext()).get(currentClickedpos);
                        if (pro != null) {
                            profileAdapter.updateProfileList(pro,currentClickedpos);
                            profileAdapter.notifyDataSetChanged();
                        }
                    break;

                    case "delete_profile":

                        if (profileAdapter != null) {
                             // Deleting at the same index in both preferences and the in-memory
                             // list keeps their positions matched for later edits.
                             Profile.deleteProfileFromPref(this.getApplicationContext(),currentClickedpos);
                            profileList.remove(currentClickedpos);
                            profileAdapter.notifyDataSetChanged();
                        }
                        break;



                }


            }else   if (requestCode == REQUEST_CODE_IMPORT) {

                // After an import the whole list is re-read from preferences and swapped into the
                // adapter through updateList.
                profileList = Profile.getProfileListFromPreference(this.getApplicationContext());

                    profileAdapter.updateList(profileList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileAdapter.notifyDataSetChanged();

                        }
                    });
            }
        }
    }

    @Override
    public void onClickExport(int pos) {
        String path = PrefManager.getDataBackupFolder(ProfileActivity.this);
        // The millisecond timestamp keeps repeated exports from overwriting each other, for
        // example welnetia_profile_v1_1700000000000.json.
        String random = "welnetia_profile_v1_" + System.currentTimeMillis() + ".json";
        final File fileSales = new File(path + "/" + random);

        Log.d("==export file path", fileSales.getAbsolutePath());
        // Export runs as a background task writing into the single timestamped file, and both
        // callbacks are empty, so this screen gives no result feedback.
        TaskHelper.execute(getActivity(), new AsyncExportProfileJson(this, pos,new OnCompleteListener() {
            @Override
            public void notifySuccess() {

            }

            @Override
            public void notifyFailure() {

            }
        }), new File[]{fileSales});
    }

    @Override
    public void onClickClone() {
        // Clones the last profile in the list, not a clicked one, by round-tripping it through
        // JSON. The id is the list size plus one before the add, so with 3 profiles the clone gets
        // id 4.
        Profile profile = profileList.get((profileList.size() - 1));
        try {
            Profile profile_clone = new Profile(profile.toJSON());
            profile_clone.setId(1 + profileList.size());
            profile_clone.setProfile_last_update_date(System.currentTimeMillis());
            profileList.add(profile_clone);
            profileAdapter.notifyDataSetChanged();
            profile_clone.saveProfileToProf(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCLickAddNew() {
        Profile profile = new Profile();
        // A new profile follows the same id rule, size plus one, and is saved to preferences after
        // the list shows it.
        profile.setId(1 + profileList.size());
        profileList.add(profile);
        setAdapter();
        profile.saveProfileToProf(this);
    }

    private void onCLickImport() {
        Intent intent = new Intent(this, ImportExportActivity.class);
        intent.putExtra("type", "import_profile_json");
        startActivityForResult(intent,REQUEST_CODE_IMPORT);
    }


    @Override
    public void onClick(View v) {
        // The clicked view is matched by reference against the three buttons.
        if (v == btnAddNew) {
            onCLickAddNew();
        }
        if (v == btnImport) {
            onCLickImport();

        }
        if (v == btnCancel) {
            onBackPressed();
        }
    }
    /**
     * Supplies this activity as the context that TaskHelper.execute expects.
     */
    Activity getActivity() {
        return this;
    }

}
