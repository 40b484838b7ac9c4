package com.welnetia.sdk.helper;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.adapter.FileItem;
import com.peldetia.android.cafe.backupRestoreApp.helper.encryption.AES128;
import com.peldetia.android.cafe.backupRestoreApp.helper.encryption.EncryptionFactory;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.manager.MyFirebaseMessagingService;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.updateApp.receiver.InstallApkFromNotiTapReceiver;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.Localbackup.ZipManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateHost;

/**
 * Backup and restore, Google Drive restore, the remote FTP backup upload and the mall sales file
 * of the scheduled cloud backup, the local daily journal and the app self-update, reached from
 * Cafe, the setup steps, the Firebase command service, the cloud's alarms and this device's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** One shared storage, as a device has, for the app's files and the public folders. */
    @Before
    public void sharedStorage() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
    }

    private static Dish dishNamed(String name) {
        for (Dish dish : DishManager.getInstance().listDish()) {
            if (name.equals(dish.getName())) {
                return dish;
            }
        }
        return null;
    }

    /** Cafe → SETTING → the preference of the key; returns the screen it opens. */
    private static <T extends Activity> T openSetting(String key) {
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference(key));
        return CafeTestSupport.start(shadowOf(setup).getNextStartedActivity());
    }

    /** Cafe → SETTING → connected devices → Local file, then picks the named file in the list. */
    private static ImportExportActivity importFile(String name) {
        Devices devices = openSetting("connected_devices");
        buttonLabelled(devices.getWindow().getDecorView(), "Local file").performClick();
        ImportExportActivity screen = CafeTestSupport.start(shadowOf(devices).getNextStartedActivity());
        ListView files = screen.getListView();
        for (int row = 0; row < files.getCount(); row++) {
            if (name.equals(((FileItem) files.getItemAtPosition(row)).getName())) {
                files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
                return screen;
            }
        }
        throw new AssertionError("no file " + name);
    }

    private static void online() {
        ConnectivityManager network = CafeTestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    /**
     * Starts the mall FTP server on loopback (user "mall", password "secret", may write in its home
     * folder), sends the remote "ftp" command with the given password the way Firebase delivers
     * it, and returns the server's home folder.
     */
    private File ftpCommand(String password) throws Exception {
        CafeTestSupport.startHome();
        CafeTestSupport.app().getDir("pict", 0);
        File home = storage.newFolder("ftp");
        FtpServer server = startFtpServer(home);
        try {
            RemoteMessage command = new RemoteMessage.Builder("cafe@fcm").addData("cmd", "ftp")
                    .addData("msg", "127.0.0.1:" + ftpPort + ";mall;" + password).build();
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(command);
        } finally {
            server.stop();
        }
        return home;
    }

    private int ftpPort;

    /** The mall FTP server on a free loopback port (kept in ftpPort), its home folder given. */
    private FtpServer startFtpServer(File home) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            ftpPort = free.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("mall");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static View buttonLabelled(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = buttonLabelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A backup offered before a reset, then the menu restored from the connected devices screen. */
    @Test
    public void backupIsAnEncryptedZipThatRestoresTheMenu() throws Exception {
        CafeTestSupport.freshNameLists();
        CafeTestSupport.saveDish("Latte", 4.5);
        CafeTestSupport.app().getDir("pict", 0); // the picture folder a menu with pictures has
        TutorialCheckListHelper.setIsController(CafeTestSupport.app(), true);
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_OPERATION_MODE);
        Activity cafe = Robolectric.buildActivity(Cafe.class).setup().get();
        Setup router = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        OperationModeV3 mode = CafeTestSupport.start(shadowOf(router).getNextStartedActivity());
        mode.findViewById(R.id.layout_client).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImportExportActivity export = CafeTestSupport.start(shadowOf(mode).getNextStartedActivity());
        export.findViewById(R.id.buttonSelectFolder).performClick();
        waitFor(export::isFinishing);
        File[] backups = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches(Constant.ZIP_CRYPT_FILE_REGEX));
        assertEquals(1, backups.length);

        DishManager.getInstance().deleteDish(dishNamed("Latte"));
        assertNull(dishNamed("Latte"));
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_COMPLETE);
        ImportExportActivity restore = importFile(backups[0].getName());
        waitFor(restore::isFinishing);
        assertNotNull(dishNamed("Latte"));
    }

    /** The remote "ftp" command uploads the encrypted app data to the mall FTP server. */
    @Test
    public void remoteFtpCommandUploadsTheBackupToTheFtpServer() throws Exception {
        File home = ftpCommand("secret");
        File[] uploaded = new File(home, PrefManager.getDevice().substring(0, 16)).listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName().matches(Constant.ZIP_CRYPT_FILE_REGEX));
        assertTrue(uploaded[0].length() > 0);
    }

    /** A backup file that is no zip is refused; the menu stays and the screen stays open. */
    @Test
    public void aDamagedBackupFileIsNotRestored() throws Exception {
        CafeTestSupport.freshNameLists();
        CafeTestSupport.saveDish("Tea", 4.5);
        Files.write(new File(storage.getRoot(), "welnetia_backup_1_2612010000.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        ImportExportActivity restore = importFile("welnetia_backup_1_2612010000.zip");
        waitFor(() -> restore.getString(R.string.msg_import_nok).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(dishNamed("Tea"));
        assertFalse(restore.isFinishing());
    }

    /** An encrypted backup whose content is no zip is refused, and its decrypted copy does not stay on storage. */
    @Test
    public void aDamagedEncryptedBackupLeavesNoDecryptedCopy() throws Exception {
        File plain = new File(storage.getRoot(), "welnetia_backup_1_2612010000.zip");
        Files.write(plain.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        new BackupRestoreEncryption(CafeTestSupport.app()).encrypt(plain.getPath(), plain.getPath() + ".crypt1", Constant.SEED_1);
        assertTrue(plain.delete());
        ImportExportActivity restore = importFile("welnetia_backup_1_2612010000.zip.crypt1");
        waitFor(() -> restore.getString(R.string.msg_import_nok).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(plain.exists());
    }

    /** Zipping a folder that is not there makes no archive and says so. */
    @Test
    public void zippingAMissingFolderFails() {
        assertFalse(ZipManager.zip(new File(storage.getRoot(), "none").getPath(), storage.getRoot().getPath(), "data.zip"));
    }

    /** Data the AES-128 processor encrypts with a seed is read back by another processor with that seed. */
    @Test
    public void aes128DecryptsWithTheSameSeed() {
        AES128 writer = (AES128) EncryptionFactory.getEncryptionProcessor(EncryptionFactory.AES128, CafeTestSupport.app());
        writer.init("cafe seed");
        byte[] encrypted = writer.doEncrypt("menu".getBytes(StandardCharsets.UTF_8));
        AES128 reader = (AES128) EncryptionFactory.getEncryptionProcessor(EncryptionFactory.AES128, CafeTestSupport.app());
        reader.init("cafe seed");
        assertEquals("menu", new String(reader.doDecrypt(encrypted), StandardCharsets.UTF_8));
    }

    /** With a wrong FTP password the command fails and nothing reaches the server. */
    @Test
    public void remoteFtpCommandWithAWrongPasswordUploadsNothing() throws Exception {
        assertEquals(0, ftpCommand("wrong").listFiles().length);
    }

    /** A cafe whose menu has no pictures (no picture folder) still gets its daily backup. */
    @Test
    public void dailyBackupWithoutAPictureFolderIsMade() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        assertTrue(FileHelper.exportAppDataByDay(cafe, storage.getRoot().getPath(), false));
        assertEquals(1, storage.getRoot().listFiles((dir, name) -> name.matches(Constant.ZIP_CRYPT_FILE_REGEX)).length);
    }

    /**
     * Starts the update host on loopback (its base URL in the setting the app reads), answering
     * the update info and APK given, taps "Check for update" on this device's screen and waits for the
     * check's answer; returns the screen.
     */
    private static MyDevice appCheck(UpdateHost host, String updateInfo, byte[] apk) throws Exception {
        String base = host.start();
        host.serve(updateInfo.replace("$BASE", base), apk);
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("pref_login_url_4", base + "/update").commit();
        online();
        MyDevice device = openSetting("this_device");
        buttonLabelled(device.getWindow().getDecorView(), "Check for update").performClick();
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return device;
    }

    /** This device's app check finds a newer version on the update host, downloads its APK and asks to install it. */
    @Test
    public void appCheckDownloadsTheNewApkAndAsksToInstallIt() throws Exception {
        UpdateHost host = new UpdateHost();
        try {
            Settings.Secure.putInt(CafeTestSupport.app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            appCheck(host, "{\"lastVersion\":2,\"updateType\":\"regular\",\"installer\":\"browser\",\"downloadApkUrl\":\"$BASE/app.apk\"}",
                    "APK-2".getBytes(StandardCharsets.UTF_8));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowApplication app = shadowOf(CafeTestSupport.app());
            waitFor(() -> app.peekNextStartedActivity() != null);
            Intent install = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(host.requests().get(0).contains("ver=1"));
            File apk = new File(CafeTestSupport.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    install.getData().getLastPathSegment());
            assertEquals("APK-2", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        } finally {
            host.stop();
        }
    }

    /** The install prompt for the downloaded APK lets the installer read the file it is given. */
    @Test
    public void appCheckInstallPromptGrantsReadingTheApk() throws Exception {
        UpdateHost host = new UpdateHost();
        try {
            Settings.Secure.putInt(CafeTestSupport.app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            appCheck(host, "{\"lastVersion\":2,\"updateType\":\"regular\",\"installer\":\"browser\",\"downloadApkUrl\":\"$BASE/app.apk\"}",
                    "APK-2".getBytes(StandardCharsets.UTF_8));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowApplication app = shadowOf(CafeTestSupport.app());
            waitFor(() -> app.peekNextStartedActivity() != null);
            Intent install = app.getNextStartedActivity();
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            host.stop();
        }
    }

    /** A tap on the "click to install" notice of a remote APK download opens an installer that may read the APK. */
    @Test
    public void tapOnTheDownloadedApkNoticeGrantsReadingTheApk() throws Exception {
        CafeTestSupport.startHome();
        Settings.Secure.putInt(CafeTestSupport.app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // the remote "apk" command saves ".../apk/v2.apk" as "2.apk"
        File apk = new File(downloads, "2.apk");
        Files.write(apk.toPath(), "APK-2".getBytes(StandardCharsets.UTF_8));
        CafeTestSupport.app().sendBroadcast(new Intent(CafeTestSupport.app(), InstallApkFromNotiTapReceiver.class)
                .putExtra("update_saved_path_apk_key", apk.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(CafeTestSupport.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** When the update host names no newer version, no update is offered. */
    @Test
    public void appCheckOffersNothingWhenTheVersionIsCurrent() throws Exception {
        UpdateHost host = new UpdateHost();
        try {
            MyDevice device = appCheck(host, "{\"lastVersion\":1,\"updateType\":\"regular\",\"installer\":\"browser\"}", new byte[0]);
            assertEquals(device.getString(R.string.update_version_dialog_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(shadowOf(CafeTestSupport.app()).getBroadcastIntents().isEmpty());
        } finally {
            host.stop();
        }
    }

    /** The daily backup kept on Google Drive is listed and restored from the setup's restore step. */
    @Test
    public void googleDriveBackupIsRestoredFromTheSetupRestoreStep() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        CafeTestSupport.saveDish("Latte", 4.5);
        CafeTestSupport.app().getDir("pict", 0);
        // the daily backup as the scheduled cloud backup runs it, Google Drive the chosen storage
        PrefManager.setBackupStoragePosition(CafeTestSupport.app(), 2);
        assertTrue(FileHelper.exportAppDataByDay(cafe, storage.getRoot().getPath(), true));
        waitFor(() -> "google".equals(PrefManager.getbackupname(CafeTestSupport.app())));
        DishManager.getInstance().deleteDish(dishNamed("Latte"));

        SetupConfigMenuLoginV3 menu = restoreFromGoogleDrive();
        waitFor(() -> shadowOf(CafeTestSupport.app()).getLatestPopupWindow() != null);
        ListView backups = shadowOf(CafeTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.google_drive_listview);
        assertEquals(1, backups.getCount());
        backups.getAdapter().getView(0, null, backups).performClick();
        // the restore ends in the app's reset, which ends the process: wait for the data alone
        waitFor(() -> menu.getString(R.string.progress_restoring_data).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        assertNotNull(dishNamed("Latte"));
    }

    /** With no backup on Google Drive the restore step says so and lists nothing. */
    @Test
    public void googleDriveRestoreWithoutABackupSaysSo() throws Exception {
        SetupConfigMenuLoginV3 menu = restoreFromGoogleDrive();
        waitFor(() -> menu.getString(R.string.google_drive_file_not_existing).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(CafeTestSupport.app()).getLatestPopupWindow());
    }

    /** Cafe at the setup's menu step → SetupConfigMenuLoginV3 → "Restore from Google Drive", online and with storage granted. */
    private static SetupConfigMenuLoginV3 restoreFromGoogleDrive() {
        online();
        shadowOf(CafeTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_CONFIG_MENU);
        Setup router = CafeTestSupport.start(shadowOf(Robolectric.buildActivity(Cafe.class).setup().get()).getNextStartedActivity());
        SetupConfigMenuLoginV3 menu = CafeTestSupport.start(shadowOf(router).getNextStartedActivity());
        buttonLabelled(menu.getWindow().getDecorView(), "Restore from Google Drive").performClick();
        return menu;
    }

    /**
     * Cafe, signed up to a new account on the Parse stand-in (stubs/parse-server, started here) the
     * way the register screen signs up, then the quick order screen with Latte on it.
     */
    private static BrowseQuick registeredQuickOrder() throws Exception {
        CafeTestSupport.startParseServer();
        online();
        Cafe cafe = CafeTestSupport.startHome();
        DishManager.getInstance().getCloudManager().register("owner" + System.nanoTime() + "@cafe.test", "secret1", "Mei",
                "Corner Cafe", null, "1 Main Street", "Singapore", null, null, null);
        CafeTestSupport.saveDish("Latte", 4.5);
        BrowseQuick quick = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER));
        CafeTestSupport.idle();
        return quick;
    }

    /** Taps Latte and pays it with 10.00 in the first payment row. */
    private static void payLatte(BrowseQuick quick) {
        DishManager.resetLastClick();
        CafeTestSupport.tapCell(quick.findViewById(R.id.gridViewOrder),
                t -> t instanceof PriceDish && "Latte".equals(((PriceDish) t).getDish().getName()));
        CafeTestSupport.idle();
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        // the amount field heads the first payment row (its id is no longer editTextPaid once shown)
        ((EditText) ((ViewGroup) payment.getChildAt(0)).getChildAt(0)).setText("10");
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        CafeTestSupport.idle();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** The order journal of the day (BackupLocal keeps it in the public Pictures folder). */
    private static File orderJournal() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), today() + ".json");
    }

    /** With the local backup plan, the daily journal alarm writes the day's orders, the paid one among them. */
    @Test
    public void dailyJournalAlarmWritesThePaidOrder() throws Exception {
        BrowseQuick quick = registeredQuickOrder();
        CafeTestSupport.grantPlanLevel("localBackup", 2);
        payLatte(quick);
        CafeTestSupport.app().sendBroadcast(new Intent(CloudManager.ACTION_BACKUP_TRANSACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String journal = PdfTextExtractor.getTextFromPage(new PdfReader(orderJournal().getPath()), 1);
        assertTrue(journal, journal.contains("Latte"));
    }

    /** The free plan (local backup level 0) keeps no journal. */
    @Test
    public void theFreePlanKeepsNoJournal() throws Exception {
        payLatte(registeredQuickOrder());
        CafeTestSupport.app().sendBroadcast(new Intent(CloudManager.ACTION_BACKUP_TRANSACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(orderJournal().exists());
    }

    /**
     * The scheduled cloud backup of an account whose plan names a mall (TPC, with its FTP
     * server) writes the day's sales file and uploads it to the mall's FTP server.
     */
    @Test
    public void scheduledBackupUploadsTheMallSalesFile() throws Exception {
        File home = storage.newFolder("ftp");
        FtpServer server = startFtpServer(home);
        try {
            BrowseQuick quick = registeredQuickOrder();
            // the vendor sets the plan's mall option in the cloud (the stand-in's admin API, master key)
            String plan = new ParseQuery<>("devicePlan").whereEqualTo("controller", PrefManager.getDevice())
                    .whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId()).getFirst().getObjectId();
            HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/devicePlan/" + plan).openConnection();
            put.setRequestMethod("PUT");
            put.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
            put.setRequestProperty("X-Parse-Master-Key", "stand-in-master-key");
            put.setRequestProperty("Content-Type", "application/json");
            put.setDoOutput(true);
            put.getOutputStream().write(("{\"option1\":{\"others\":\"TPC#FTP#127.0.0.1:" + ftpPort + "#mall#secret\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            assertEquals(200, put.getResponseCode());
            payLatte(quick);
            // the periodic backup alarm the sign-up set goes off
            shadowOf(CafeTestSupport.app().getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                    .map(a -> a.operation).filter(p -> p != null && CloudManager.ACTION_BACKUP.equals(shadowOf(p).getSavedIntent().getAction()))
                    .findFirst().get().send();
            CloudManager cloud = DishManager.getInstance().getCloudManager();
            waitFor(() -> cloud.getLastSuccessBackupTime() > 0 && !cloud.backupBusy());
            String machine = FileHelper.getMachineID(CafeTestSupport.app());
            String sales = new String(Files.readAllBytes(new File(home, machine + "/" + machine + "_" + today() + ".csv").toPath()),
                    StandardCharsets.UTF_8);
            // mall, device, time, gross 4.95, service 0.45, net 4.50, receipt 1, cash 4.95, collected 4.95
            assertTrue(sales, sales.matches(machine + "," + machine + ",1,[-0-9T:]+,4.95,0.45,0.00,0.00,4.50,1,1,0.00,"
                    + "4.95,0.00,0.00,0.00,0.00,0.00,0,0.00,4.95\r\n"));
        } finally {
            server.stop();
        }
    }
}
