/*
 * Runs a file browser that serves several import, export, backup and restore modes, picked by the
 * type extra of the starting intent. onCreate turns that extra into mode flags, and those flags
 * steer three later steps: which files fill lists, which import onFileClick runs, and what the
 * confirm button does in onSelectFolder. Folder navigation goes through onListItemClick, which
 * rebuilds the list with fill or, on newer devices, returns to the storage device list. Local
 * backups and restores run in BackupRestoreLocal, and Google Drive uploads run in
 * BackupRestoreCloud. Both report back through the listener callbacks at the end of the class, and
 * those callbacks share one progress dialog field with the methods that start the work.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.FileArrayAdapter;
import com.peldetia.android.cafe.adapter.FileDeviceListAdapter;
import com.peldetia.android.cafe.adapter.FileItem;
import com.peldetia.android.cafe.asyncTask.AsyncExportDishesJSON;
import com.peldetia.android.cafe.asyncTask.AsyncImportDishes;
import com.peldetia.android.cafe.asyncTask.AsyncImportDishesJSON;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreCloud;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreLocal;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.IBackupRestoreCloudListener;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.StorageUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.quickOrderCustomize.asynctaskExportImport.AysncImportProfileJson;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.dropbox.core.android.Auth;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.helper.BackupRestoreEncryption;
import com.welnetia.sdk.helper.ConfigBackupRestore;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.google.android.gms.drive.Metadata;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a list of files to import/export/backup its data
 */
public class ImportExportActivity extends ListActivity implements PermissionsDispatcher.IPermissionChecker,
        IBackupRestoreCloudListener, BackupRestoreLocal.BackupRestoreLocalListener {
    /**
     * Key of the extra that carries the chosen folder path back to the caller in select-folder
     * mode; onSelectFolder sets it together with RESULT_OK.
     */
    public static final String INTENT_RESULT = "result";
    /**
     * Key of the extra whose value picks the mode in onCreate. Any value that matches none of the
     * branches there, INTENT_TYPE_EXPORT included, is handled as a backup.
     */
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_TYPE_IMPORT_MENU = "import";
    public static final String INTENT_TYPE_RESTORE = "restore";
    public static final String INTENT_TYPE_EXPORT = "export";
    public static final String INTENT_SELECT_FOLDER = "select_folder";
    public static final String INTENT_IMPORT_PROFILE_JSON = "import_profile_json";
    public static final String INTENT_EXPORT_DISHES_JSON = "export_dishes_json";
    public static final String INTENT_IMPORT_DISHES_JSON = "import_dishes_json";
    public static final String INTENT_IMPORT_DISHES = "import_dishes";
    /**
     * These extensions and prefixes filter the files that fill lists in each mode, and
     * onSelectFolder uses them to build the name of a JSON menu export.
     */
    public static final String BACKUP_FILENAME_EXT = "zip";
    public static final String BACKUP_FILENAME_JSON_EXT = "json";
    public static final String BACKUP_FILENAME_START = "welnetia_backup_";
    public static final String BACKUP_FILENAME_JSON_START = "welnetia_menu_";
    public static final String IMPORT_DISH_FILENAME_EXT = "txt";
    /**
     * Last part of the path of the newest backup file, set in onBackupFullSuccess and read again
     * in onDoCloudTaskSuccess. It is static, so all instances of this activity share it.
     */
    public static String finalbackUpFileName;
    /**
     * Full path of the backup file when Dropbox is the destination. It is static, so the value is
     * still there after this activity finishes.
     */
    public static String DROPBOX_BACKUP_FILE_NAME = "";
    static final String TAG = "LocalBackupManager";
    /**
     * Mode flags, set once in onCreate from the type extra. fill reads them to decide which files
     * to show, and onFileClick reads them to decide which import runs. menuOnly starts as true and
     * only the restore mode clears it.
     */
    boolean importDishes = false;
    boolean importData = false;
    boolean menuOnly = true;
    boolean jsonFormat = false;
    boolean selectFolder = false;
    boolean profilejsonOnly = false;
    /**
     * Adapter for the storage device list. onListItemClick reads the tapped device from it, so
     * checkDeviceList must have set it before a device row can be tapped.
     */
    FileDeviceListAdapter deviceListAdapter;
    StorageUtils.StorageInfo storageInfo;
    /**
     * Single dialog shared by showProgressDialog and dismissProgressDialog, so successive steps
     * update one dialog instead of stacking several.
     */
    ProgressDialog progressDialog;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from worker threads run on
     * the UI thread.
     */
    Handler handler;
    /**
     * Read from the isrecover extra in restore mode only, then passed on to the local restore.
     */
    private boolean isRecoverdFromDamaged;
    /**
     * The device system directory. When fill lists this directory it adds neither a parent row nor
     * an Add Folder row.
     */
    private File rootDir;
    /**
     * Directory currently listed. onFileClick passes it as the folder of the chosen backup file.
     */
    private File currentDir;
    private String type;
    private FileArrayAdapter adapter;
    private BackupRestoreLocal mBackupRestoreLocal;
    private BackupRestoreEncryption mBackupEncryption;
    private BackupRestoreCloud mBackupToCloud;
    /**
     * Backup destination read in onCreate's default branch. onBackupFullSuccess branches on it to
     * upload, hand off to Dropbox or finish locally.
     */
    private Constant.BACKUP_SPACE_TYPE mBackupSpaceType;
    private Metadata mBackupDriveItem;
    private PermissionsDispatcher permissionsDispatcher;
    /**
     * Name of the calling screen, read from the intentFromKey extra. onBackPressed and
     * onRestoreFullSuccess compare it against two setup screen names.
     */
    private String mIntentFrom;
    private Constant.RESTORE_SPACE_TYPE mRestoreSpaceType;
    /**
     * True only when the external storage state is mounted. onListItemClick checks it before it
     * looks for a removable volume's path.
     */
    public static boolean canWriteOnExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Registers this activity as listener on both backup helpers, reads the mode, then shows the
     * first listing. The listeners are in place before the user can start any backup or restore,
     * since results come back only through the callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);
        // The dark theme is set after super.onCreate but before setContentView, so the layout
        // inflated below picks it up.
        if(PrefManager.getEnableDarkMode(this)){
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }

        mIntentFrom = getIntent().getStringExtra("intentFromKey");

        mBackupRestoreLocal = new BackupRestoreLocal(this);
        mBackupRestoreLocal.addBackupRestoreLocalListener(this);

        mBackupToCloud = new BackupRestoreCloud(this);
        mBackupToCloud.addBackupToCloudListener(this);

        mBackupEncryption = new BackupRestoreEncryption(getApplicationContext());

        setContentView(R.layout.file_explore);
        rootDir = Environment.getRootDirectory();

        // The type extra must be present: every branch below calls equals on it directly.
        type = getIntent().getStringExtra(INTENT_TYPE);

        // Select-folder mode is the only mode that shows the confirm button from the start,
        // relabelled as OK. The button then returns the folder currently shown.
        if (type.equals(INTENT_SELECT_FOLDER)) {
            // select folder
            selectFolder = true;
            jsonFormat = false;
            importData = false;

            // hide text view msg
            findViewById(R.id.textViewMsg).setVisibility(View.GONE);

            Button buttonOk = (Button) findViewById(R.id.buttonSelectFolder);
            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setText(R.string.button_ok);
        } else if (type.equals(INTENT_IMPORT_DISHES_JSON)) {
            jsonFormat = true;
            importData = true;
            // hide select folder button
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
        } else if (type.equals(INTENT_EXPORT_DISHES_JSON)) {
            jsonFormat = true;
            importData = false;

            // hide text view msg
            findViewById(R.id.textViewMsg).setVisibility(View.GONE);
        } else if (type.equals(INTENT_IMPORT_DISHES)) {
            importDishes = true;
            importData = true;
            menuOnly = true;
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
        }  else if (type.equals(INTENT_TYPE_IMPORT_MENU)) {
            // import only menu without POS settings
            importData = true;
            menuOnly = true;
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
        } else if(type.equals(INTENT_TYPE_RESTORE)) {
            importData = true;
            menuOnly = false;

            // getExtras cannot be null here, because the type extra was just read from the same
            // intent.
            isRecoverdFromDamaged = getIntent().getExtras().getBoolean("isrecover");

            // hide select folder button
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);

            //set restore space type
            mRestoreSpaceType =  (Constant.RESTORE_SPACE_TYPE)
                    getIntent().getSerializableExtra("restore_space_type");
            onRestoreTypeSelected(mRestoreSpaceType);
        } else if (type.equals(INTENT_IMPORT_PROFILE_JSON)) {
            profilejsonOnly = true;
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
        } else {
            // hide text view msg
            findViewById(R.id.textViewMsg).setVisibility(View.GONE);
            //backup Type
            mBackupSpaceType = (Constant.BACKUP_SPACE_TYPE) getIntent().
                    getSerializableExtra("backup_space_type");
        }

        handler = new Handler();

        setDarkMode();

        // On API levels 24 to 29 the activity opens on the storage device list. Below 24, and from
        // 30 up, it opens the external storage root directly.
        if (Build.VERSION.SDK_INT >= 24) {
            if (Build.VERSION.SDK_INT < 30) {
                checkDeviceList();
            } else {
                currentDir = Environment.getExternalStorageDirectory();
                fill(currentDir);
            }
        } else {
            // default
            currentDir = Environment.getExternalStorageDirectory();
            fill(currentDir);
        }
    }

    /**
     * Darkens the header only; the rest of the screen follows the theme chosen in onCreate.
     */
    private void setDarkMode() {
        if(PrefManager.getEnableDarkMode(getApplication())){
            findViewById(R.id.layoutHeader).setBackgroundResource(R.color.black);
        }
    }

    /**
     * Replaces the list with the storage volumes from StorageUtils. onListItemClick treats a row
     * whose view tag is a StorageInfo as a device row rather than a file row.
     */
    public void checkDeviceList() {
        // show the storage devices list
        if (!selectFolder) {
            findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
        }
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList(getApplicationContext());

        deviceListAdapter = new FileDeviceListAdapter(
                getApplicationContext(), R.layout.file_view, storageList);

        TextView textViewDir = (TextView) findViewById(R.id.textViewDir);
        textViewDir.setText(R.string.title_storage_list);

        setListAdapter(deviceListAdapter);

        if(PrefManager.getEnableDarkMode(getApplication())){
            textViewDir.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * If the shared DishManager is missing or destroyed, a toast asks for a restart and the
     * activity closes rather than running without it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        DishManager dm = DishManager.getInstance();
        if (dm == null || dm.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
            dm.resumeCustomerDisplay(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen name and reports the start to analytics; onStop reports the matching
        // stop.
        DishManager.logEvent("ImportExport");
        new BackupRestoreCloud(this).addBackupToCloudListener(this);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    private PermissionsDispatcher createPermissionDispatcher() {
        if (permissionsDispatcher == null) {
            permissionsDispatcher = new PermissionsDispatcher(this);
        }
        return permissionsDispatcher;
    }

    @Override
    public void askPermissions() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Rebuilds the list for directory f. Folders come first and matching files after them, each
     * group sorted on its own, with navigation rows inserted on top. The header text is set to f's
     * absolute path, which onSelectFolder and onBackupTypeSelected later read back as the target
     * folder.
     */
    private void fill(File f) {
        File[] dirs = f.listFiles();
        this.setTitle("Current Dir: " + f.getName());
        List<FileItem> dir = new ArrayList<FileItem>();
        List<FileItem> fls = new ArrayList<FileItem>();
        try {
            // Hidden entries are skipped. Each folder row shows its child count, for example "0
            // item" or "3 items", and the count is 0 when the folder cannot be read.
            for (File ff : dirs) {
                Date lastModDate = new Date(ff.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String date_modify = formatter.format(lastModDate);
                if (ff.isHidden())
                    continue;
                if (ff.isDirectory()) {
                    // show folder
                    File[] filFiles = ff.listFiles();
                    int size = 0;
                    if (filFiles != null) {
                        size = filFiles.length;
                    }
                    String num_item = String.valueOf(size);
                    if (size == 0) {
                        num_item = num_item + " item";
                    } else {
                        num_item = num_item + " items";
                    }

                    dir.add(new FileItem(ff.getName(), num_item, date_modify, ff.getAbsolutePath(),
                            "directory_icon"));
                } else if (jsonFormat) {
                    if (ff.isFile() && ff.getName().endsWith(BACKUP_FILENAME_JSON_EXT)) {
                        // show file
                        fls.add(new FileItem(ff.getName(),
                                ff.length() + " Byte", date_modify,
                                ff.getAbsolutePath(), "file_icon"));
                    }
                } else if (importDishes) {
                    if (ff.isFile() && ff.getName().endsWith(IMPORT_DISH_FILENAME_EXT)) {
                        // show file
                        fls.add(new FileItem(ff.getName(),
                                ff.length() + " Byte", date_modify,
                                ff.getAbsolutePath(), "file_icon"));
                    }

                } else if (importData) {
                    // Plain backups need the "welnetia_backup_" prefix and a "zip" ending. When
                    // encryption is enabled, names of letters, digits and underscores ending in
                    // ".zip.crypt" plus digits also match, such as "a_1.zip.crypt2".
                    if ((ff.isFile() && ((ff.getName()
                                    .endsWith(BACKUP_FILENAME_EXT) && ff
                                    .getName().startsWith(BACKUP_FILENAME_START))
                                    || (ConfigBackupRestore.BACKUP_ENCRYPTION
                                    && ff.getName().matches("^[a-zA-Z0-9_]*\\."
                                    + BACKUP_FILENAME_EXT + "\\.crypt(\\d+)$"))
                            ))) {
                        // show file
                        fls.add(new FileItem(ff.getName(),
                                ff.length() + " Byte", date_modify,
                                ff.getAbsolutePath(), "file_icon"));
                    }
                } else if (profilejsonOnly) {
                    if (ff.isFile() && ff.getName().endsWith(BACKUP_FILENAME_JSON_EXT)) {
                        // show file
                        fls.add(new FileItem(ff.getName(),
                                ff.length() + " Byte", date_modify,
                                ff.getAbsolutePath(), "file_icon"));
                    }
                }
            }
        } catch (Exception e) {
        }
        // Folders and files are sorted apart so that folders always stay above files.
        Collections.sort(dir);
        Collections.sort(fls);
        // Files join the list only when importData or profilejsonOnly is set. Dish import and JSON
        // import also set importData, so their files show too. Select-folder, backup and JSON
        // export show folders only.
        if (importData) {
            dir.addAll(fls);
        }
        if (profilejsonOnly) {
            dir.addAll(fls);
        }

        // Any directory other than the system root gets a ".." row at index 0. Its path is
        // f.getParent(), which is null for a directory with no parent; onListItemClick treats that
        // as empty and falls back to the device list.
        if (!f.getAbsolutePath().equalsIgnoreCase(rootDir.getAbsolutePath())) {
            FileItem zeze = new FileItem("..", "Parent Directory",
                    "", f.getParent(), "directory_up");
            dir.add(0, zeze);
        }

        // In the two export modes an Add Folder row is inserted at index 0 after the parent row.
        // The final order is therefore Add Folder, "..", then the folders.
        if (type.equals(INTENT_TYPE_EXPORT) || type.equals(INTENT_EXPORT_DISHES_JSON)) {
            // add new item
            if (!f.getAbsolutePath().equalsIgnoreCase(rootDir.getAbsolutePath())) {
                FileItem newFolder = new FileItem("Add Folder", "",
                        "", f.getAbsolutePath(), "button_add_dish");
                dir.add(0, newFolder);
            }
        }

        adapter = new FileArrayAdapter(this, R.layout.file_view, dir);

        TextView textViewDir = (TextView) findViewById(R.id.textViewDir);
        textViewDir.setText(f.getAbsolutePath());

        this.setListAdapter(adapter);
    }

    /**
     * Each tap first sets the confirm button and message for the mode: export modes show the
     * button once the user moves, import modes hide it. Other modes keep what onCreate set.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {
        super.onListItemClick(l, v, position, id);

        switch (type) {
            case INTENT_EXPORT_DISHES_JSON:
                findViewById(R.id.buttonSelectFolder).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewMsg).setVisibility(View.GONE);
                break;
            case INTENT_IMPORT_DISHES_JSON:
                findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
                findViewById(R.id.textViewMsg).setVisibility(View.VISIBLE);
                break;
            case INTENT_TYPE_EXPORT:
                findViewById(R.id.buttonSelectFolder).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewMsg).setVisibility(View.GONE);
                break;
            case INTENT_IMPORT_PROFILE_JSON:
                findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
                findViewById(R.id.textViewMsg).setVisibility(View.GONE);
                break;
        }

        // A StorageInfo tag means a row from the device list. Any other row is a FileItem from the
        // adapter built by fill.
        Object obj = v.getTag();
        if (obj != null && obj instanceof StorageUtils.StorageInfo) {
            // storage device selected from the device list
            storageInfo = deviceListAdapter.getItem(position);
            // For a removable volume, the path comes from the app's per-volume files directories.
            // Each one other than the primary directory is cut just before "/Android/data/", so
            // /storage/sdcard1/Android/data/app/files becomes /storage/sdcard1. If several qualify
            // the last one wins, and if none does currentDir keeps its earlier value.
            if (storageInfo.removable) {
                if (canWriteOnExternalStorage()) {
                    // set the external storage
                    File[] files = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
                    File storageInFile;
                    String path;
                    int index;
                    for (int i = 0; i < files.length; i++) {
                        storageInFile = files[i];
                        if (storageInFile != null) {
                            path = storageInFile.getAbsolutePath();
                            // The primary external files directory is skipped because it is not on
                            // the removable volume being looked for.
                            if (!path.equals(new File(getExternalFilesDir(null), "").toString())) {
                                // strip our package name from the end
                                index = path.indexOf("/Android/data/");
                                if (index >= 0 && index <= path.length()) {
                                    path = path.substring(0, index);
                                    currentDir = new File(path);
                                }
                            }
                        }
                    }
                }
            } else {
                // A non-removable volume opens at the path stored in its StorageInfo.
                currentDir = new File(storageInfo.path);
            }
            fill(currentDir);
        } else {
            // File rows are told apart by their image key. Folder and parent rows navigate, the
            // Add Folder row opens the naming dialog, and every other row is treated as a chosen
            // file.
            FileItem o = adapter.getItem(position);
            if (o.getImage().equalsIgnoreCase("directory_icon")
                    || o.getImage().equalsIgnoreCase("directory_up")) {
                // An empty path comes from the parent row of a top-level directory. On API 24 and
                // up it returns to the device list; below that, a toast says the root has been
                // reached.
                if (!TextUtils.isEmpty(o.getPath())) {
                    currentDir = new File(o.getPath());
                    fill(currentDir);
                } else {
                    if (Build.VERSION.SDK_INT >= 24) {
                        checkDeviceList();
                    } else {
                        showMessage(getString(R.string.msg_already_reached_the_root));
                    }
                }
            } else if (o.getImage().equalsIgnoreCase("button_add_dish")) {
                showCreateFolderDialog(o);
            } else {
                onFileClick(o);
            }
        }
    }

    void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for a folder name of at most 198 characters and creates it under the row's path, which
     * is the directory listed when the row was built. An empty name is ignored, and Cancel does
     * nothing.
     */
    private void showCreateFolderDialog(final FileItem file) {
        final EditText editFolder = new EditText(this);
        editFolder.setHint(R.string.hint_folder_name);
        editFolder.setSingleLine(true);
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(198);
        editFolder.setFilters(fArray);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(editFolder);
        // Set the dialog text line position
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editFolder
                .getLayoutParams();
        // Margins are set after the EditText has been added, because its LinearLayout params exist
        // only once it has a parent.
        params.setMargins(5, 40, 5, 5);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        editFolder.setLayoutParams(params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_create_folder)
                .setView(layout)
                .setPositiveButton(
                        R.string.button_create_folder,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String folderName = editFolder.getText()
                                        .toString();
                                if (!TextUtils.isEmpty(folderName)) {
                                    createFolder(file, folderName);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                ).show();
    }

    /**
     * Joins the parent path and the name with a slash and then calls mkdirs, which also creates
     * any missing parents: the name a/b under /x creates /x/a and /x/a/b. On success the new
     * folder becomes currentDir and is listed.
     */
    private void createFolder(FileItem file, String folderName) {
        String path = file.getPath() + "/" + folderName;
        File folder = new File(path);
        // If a file or folder of that name already exists, the user is told so and nothing is
        // created.
        if (!folder.exists() && !folder.isDirectory()) {
            boolean ok = folder.mkdirs();
            if (ok) {
                showMessage(getString(R.string.msg_folder_created));
                currentDir = folder;
                fill(folder);
            } else {
                showMessage(getString(R.string.msg_folder_unable_to_create));
            }
        } else {
            showMessage(getString(R.string.msg_folder_exists));
        }
    }

    /**
     * Checks the flags in the order JSON, dish text, profile JSON, then backup restore. Each of
     * the first three hands the file to its async task through TaskHelper and returns, so only one
     * import runs per tap. Only the profile import returns RESULT_OK; the other two simply finish
     * on either outcome.
     */
    private void onFileClick(FileItem o) {
        if (jsonFormat) {
            // import dishes json file
            TaskHelper.execute(getActivity(),
                    new AsyncImportDishesJSON(this, new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            finish();
                        }

                        @Override
                        public void notifyFailure() {
                            finish();
                        }
                    }), o);
            return;
        }
        if (importDishes) {
            // import dishes file
            TaskHelper.execute(getActivity(),
                    new AsyncImportDishes(this, new  OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            finish();
                        }

                        @Override
                        public void notifyFailure() {
                            finish();
                        }
                    }), o);
            return;
        }

        if (profilejsonOnly) {
            TaskHelper.execute(getActivity(),
                    new AysncImportProfileJson(this, new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            Intent i = new Intent();
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        }

                        @Override
                        public void notifyFailure() {
                            finish();
                        }
                    }), o);
            return;
        }

        // import backup file
        if (mBackupRestoreLocal != null) {
            // The dialog appears before the restore starts, and the onRestoreMenu and
            // onRestoreFull callbacks dismiss it. currentDir and the file name are passed
            // separately, with menuOnly choosing between a menu-only and a full restore.
            showProgressDialog(R.string.progress_restoring_data);
            mBackupRestoreLocal.doRestoreFromLocal(currentDir.toString(), o.getName(), false, menuOnly, isRecoverdFromDamaged);
        }
    }

    private void doRestoreFromLocal(final String path, final String name, final boolean removeBackup) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_restoring_data));

        final Thread thread = new Thread() {
            @Override
            public void run() {
                final long lastModifiedTime = System.currentTimeMillis();
                String tmpFile = path + "/" + name;
                String fileName = mBackupEncryption.doRestoreDecryption(tmpFile);
                boolean done = FileHelper.importAppData(ImportExportActivity.this,
                        fileName, menuOnly, true, false);
                if (done) {
                    // delete decrypted file
                    mBackupEncryption.deleteDecryptedFile(tmpFile, fileName);

                    long clientLastSyncTime = -1;

                    // delete backup file
                    if (removeBackup) {
                        com.peldetia.android.cafe.backupRestoreApp.helper.FileHelper.deleteFile(tmpFile);
                    }
                    if (!menuOnly) {
                        DishManager.eventInfo(TAG, "Setting and Menu have been restored from backup.");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PrefManager.setSetupSteps(ImportExportActivity.this, Setup.ID_LOGIN_AGAIN);
                                progressDialog.dismiss();
                                DishManager.getInstance().resetApp(ImportExportActivity.this);
                            }
                        });
                    } else {
                        DishManager.eventInfo(TAG, "Menu has been restored from backup.");
                        DishManager dm = DishManager.getInstance();
                        dm.reset(false, true, false);
                        // set client menu version (from welnetia_backup_<menu_ver>_<secs>.zip)
                        final String[] names = name.split("_");
                        int menuVer = PrefManager.getMenuVer(ImportExportActivity.this);
                        if (name.startsWith(BACKUP_FILENAME_START) && names.length == 4) {
                            try {
                                int v = Integer.parseInt(names[2]);
                                if (v > menuVer) {
                                    menuVer = v;
                                    clientLastSyncTime = lastModifiedTime;
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // no menu version in file name
                            menuVer++;
                        }
                        PrefManager.setMenuVer(ImportExportActivity.this, menuVer);

                        if (clientLastSyncTime > 0) {
                            PrefManager.setClientLastSyncTime(ImportExportActivity.this, clientLastSyncTime);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showMessage(getString(R.string.msg_import_ok));
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        });
                    }
                } else {
                    DishManager.eventError(TAG, "Has failed to restore from:" +
                            currentDir.toString() + "/" + name);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (menuOnly) {
                                PrefManager.setSetupSteps(ImportExportActivity.this, Setup.ID_CONFIG_MENU);
                            } else {
                                PrefManager.setSetupSteps(ImportExportActivity.this, Setup.ID_OPERATION_MODE);
                            }

                            progressDialog.dismiss();
                            showMessage(getString(R.string.msg_import_nok));
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Handler for the confirm button; its action depends on the mode.
     */
    public void onSelectFolder(View view) {
        // confirm the path button
        if (selectFolder) {
            TextView textViewDir = (TextView) findViewById(R.id.textViewDir);
            String path = textViewDir.getText().toString();
            // The path is read back from the header that fill set, so it is the directory last
            // listed. It is returned only if it still exists, otherwise a toast names it.
            if (new File(path).exists()) {
                // return
                Intent i = new Intent();
                i.putExtra(INTENT_RESULT, path);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                AlertUtils.showToast(this, getString(R.string.msg_folder_not_exist, path));
            }
        } else if (jsonFormat) {
            // use selected folder
            // default menu backup filename
            TextView textViewDir = (TextView) findViewById(R.id.textViewDir);
            // The export name follows "welnetia_menu_<menu version>_<millis>.json", for example
            // "welnetia_menu_12_1700000000123.json".
            String menuBackupFilename = BACKUP_FILENAME_JSON_START +
                    PrefManager.getMenuVer(getApplicationContext()) + "_"
                    + System.currentTimeMillis() + "." + BACKUP_FILENAME_JSON_EXT;
            String path = textViewDir.getText().toString();
            // export menu to json format option
            File file = null;
            // The export runs only if the shown folder still exists. The activity finishes when
            // the task reports either outcome.
            if (new File(path).exists()) {
                file = new File(path + "/" + menuBackupFilename);

                TaskHelper.execute(getActivity(),
                        new AsyncExportDishesJSON(this, new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                finish();
                            }

                            @Override
                            public void notifyFailure() {
                                finish();
                            }
                        }), file);
            } else {
                AlertUtils.showToast(this, getString(R.string.msg_folder_not_exist, path));
            }
        } else {
            // Backup mode: backs up into the shown folder, using the destination read in onCreate.
            onBackupTypeSelected(mBackupSpaceType);
        }
    }

    /**
     * The Google destination needs a network connection first. Retry calls this method again with
     * the same type, and Cancel leaves the screen open. A local backup into the shown folder then
     * starts, and its outcome arrives in onBackupFullSuccess or onBackupFullFail.
     */
    @Override
    public void onBackupTypeSelected(final Constant.BACKUP_SPACE_TYPE backupSpaceType) {
        if (backupSpaceType == Constant.BACKUP_SPACE_TYPE.LOCAL_GOOGLE &&
                !NetworkUtils.isOnline(this)) {
            AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialogInterface, int i) {
                    onBackupTypeSelected(backupSpaceType);
                }

                @Override
                public void onCancelClick(DialogInterface dialogInterface, int i) {
                }
            });
            return;
        }
        showProgressDialog(R.string.progress_backup_data);
        TextView textViewDir = (TextView) findViewById(R.id.textViewDir);
        mBackupRestoreLocal.doBackupFromLocal(textViewDir.getText().toString());
    }

    /**
     * Only task id 1 is handled, and other ids are ignored. It records the backup time, the google
     * label and the file name saved by onBackupFullSuccess, then returns RESULT_OK.
     */
    @Override
    public void onDoCloudTaskSuccess(int taskId, Object result) {
        if (taskId == 1) {
            dismissProgressDialog();
            showMessage(getString(R.string.google_drive_backup_success));

            PrefManager.setDataLastBackupTime(getApplicationContext(), System.currentTimeMillis());
            PrefManager.setbackupname(getApplicationContext(), "google");
            PrefManager.setbackupFilename(getApplicationContext(), finalbackUpFileName);

            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Any failed cloud task closes the dialog and shows the error text as given, leaving the
     * activity open.
     */
    @Override
    public void onDoCloudTaskFailed(int taskId, String error) {
        dismissProgressDialog();
        showMessage(error);
    }

    @Override
    public void onBackupToCloudNewLoginChooser() {
        // dismiss progress dialog
        dismissProgressDialog();
    }

    /**
     * Every returned activity result shows the cloud backup progress dialog, then forwards the
     * result to the cloud helper created in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        showProgressDialog(R.string.google_drive_progress_backup);
        if (mBackupToCloud != null) {
            mBackupToCloud.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the activity was opened from one of the two setup screens, Back starts that screen
     * again and finishes this one. Otherwise Back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        Intent newIntent = null;

        if (!TextUtils.isEmpty(mIntentFrom)) {
            if (mIntentFrom.equals("SetupConfigMenuLoginV3")) {
                newIntent = new Intent(this, SetupConfigMenuLoginV3.class);

            } else if (mIntentFrom.equals("OperationModeV3")) {
                newIntent = new Intent(this, OperationModeV3.class);
            }
        }

        if (newIntent != null) {
            startActivity(newIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE restoreSpaceType) {

    }

    /**
     * Restore failures close the dialog and show a toast but leave the list open, so the user can
     * pick another file.
     */
    @Override
    public void onRestoreMenuFail() {
        dismissProgressDialog();
        showMessage(getString(R.string.msg_import_nok));
    }

    @Override
    public void onRestoreFullFail() {
        dismissProgressDialog();
        showMessage(getString(R.string.msg_restore_nok));
    }

    /**
     * A menu-only restore that succeeds returns RESULT_OK to the caller.
     */
    @Override
    public void onRestoreMenuSuccess() {
        dismissProgressDialog();
        showMessage(getString(R.string.msg_import_ok));
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * A full restore that succeeds sets the next setup step according to the calling screen and
     * marks the app as restored from backup. It then resets the app through DishManager instead of
     * returning a result.
     */
    @Override
    public void onRestoreFullSuccess() {
        dismissProgressDialog();
        showMessage(getString(R.string.msg_restore_ok));

        if(!TextUtils.isEmpty(mIntentFrom)) {
            if(mIntentFrom.equals("SetupConfigMenuLoginV3")){
                PrefManager.setSetupSteps(ImportExportActivity.this, Setup.ID_COMPLETE);
            }else if(mIntentFrom.equals("OperationModeV3")){
                PrefManager.setSetupSteps(ImportExportActivity.this, Setup.ID_LOGIN_AGAIN);
            }
        }

        PrefManager.setIsRestoreFromBackup(this, true);

        DishManager.getInstance().resetApp(this);
    }

    @Override
    public void onBackupFullFail() {
        dismissProgressDialog();
        showMessage(getString(R.string.msg_export_nok));
    }

    /**
     * Called once the local backup file exists. The saved name keeps only the last part of the
     * path, so /sdcard/x/backup.zip gives backup.zip. For Google the file is uploaded and the
     * dialog stays up until a cloud callback arrives. For Dropbox the full path is stored and the
     * activity finishes. For a local backup the name is recorded and RESULT_OK is returned.
     */
    @Override
    public void onBackupFullSuccess(String path, final String backupFileName) {
        showMessage(getString(R.string.msg_export_ok, backupFileName));
        finalbackUpFileName = new File(backupFileName).getName();
        if (mBackupSpaceType == Constant.BACKUP_SPACE_TYPE.LOCAL_GOOGLE) {
            showProgressDialog(R.string.google_drive_progress_backup);
            // backup to cloud
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBackupToCloud.doBackupNow(backupFileName);
                }
            }).start();
        } else if(mBackupSpaceType == Constant.BACKUP_SPACE_TYPE.DROPBOX){
            dismissProgressDialog();
            setResult(Activity.RESULT_OK, new Intent());
            DROPBOX_BACKUP_FILE_NAME = backupFileName;
            // When no access-token entry is saved, OAuth sign-in starts before the activity
            // finishes.
            SharedPreferences prefs = getSharedPreferences("dropbox-sample", 0);
            String token = prefs.getString("access-token", null);
            if (token == null)
                Auth.startOAuth2Authentication(this,"YOUR_DROPBOX_APP_KEY");

            finish();
        }else{
            //local backup done.
            PrefManager.setbackupFilename(getApplicationContext(), finalbackUpFileName);
            dismissProgressDialog();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * A dialog already on screen only has its text changed, so a backup followed by a cloud upload
     * shows one dialog.
     */
    public void showProgressDialog(int resId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(resId));
        } else {
            progressDialog = ProgressDialog.show(this, null, getString(resId));
        }
    }

    /**
     * Does nothing when no dialog is showing, so every callback can call it whatever state the
     * screen is in.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            ActivityHelper.dismissDialog(progressDialog);
        }
    }

    /**
     * Returns this activity for TaskHelper.execute, which takes the Activity to run the import and
     * export tasks against.
     */
    public Activity getActivity() {
        return this;
    }
}
