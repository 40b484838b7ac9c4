/*
 * Answers remote utility commands for the device, and the replies go back through a Telegram chat.
 * Each call reads its Context from the TelegramManager given to the constructor, and uses the
 * DishManager for menu, sync, update and screen access. getDeviceInfo builds a plain-text status
 * report. sendMessage passes a text to Twilio as an SMS or a WhatsApp message and posts the
 * outcome to the chat itself. processUtility handles the APK-update and screenshot commands and
 * returns the reply text for the caller to deliver.
 */
package com.peldetia.android.cafe.manager.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.peldetia.android.cafe.WelneTia;
import com.peldetia.android.cafe.helper.StorageSpaceUtils;
import com.peldetia.android.cafe.manager.TelegramManager;
import com.peldetia.android.cafe.v1.telegramBot.utils.TelegramSend;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyDevice;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.twillio.interfaces.TwillioSMSListner;
import com.welnetia.sdk.twillio.twillio.Twillio;

public class UtilityManager {

    TelegramManager telegramManager;
    DishManager manager;

    public UtilityManager(TelegramManager telegramManager, DishManager manager) {
        this.telegramManager = telegramManager;
        this.manager = manager;
    }

    /**
     * The Context is fetched from telegramManager on every call rather than stored, so each method
     * sees whatever that manager currently holds.
     */
    Context getContext () {
        return telegramManager.getContext();
    }

    public String getDeviceRegister() {
        String checkDeviceUsageResult = MyDevice.checkDeviceUsage(getContext()).toString();

        return checkDeviceUsageResult;
    }

    /**
     * Each line ends in a "<br>" marker while the report is built, and the last statement turns
     * every marker into a newline, so the result has one fact per line. Each lookup that can throw
     * sits in its own try block that appends a fallback line, so one failing source does not lose
     * the rest of the report.
     */
    public String getDeviceInfo(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append("Telegram ID: " + id + "<br>");
        sb.append("Device: " + PrefManager.getDevice() + "<br>");
        sb.append("Name: " + PrefManager.getDeviceName(getContext()) + "<br>");

        if (PrefManager.isDebug()) {
            sb.append("Debug: Enabled <br>");
        } else {
            sb.append("Debug: Disabled <br>");
        }

        try {

            sb.append("Language: " + getContext().getResources().getConfiguration().locale.getDisplayLanguage() + "<br>");
            sb.append("MANUFACTURER: " + Build.MANUFACTURER + "<br>");
            sb.append("MODEL: " + Build.MODEL + "<br>");
            sb.append("Android Ver: " + Build.VERSION.SDK_INT + "<br>");
        } catch (Exception ex) {
            sb.append("Hardware Info: Not defined<br>");
        }

        try {
            sb.append("Device Serial No: " + Utils.getSerialNumber() + "<br>");
        } catch (Exception ex) {
            sb.append("Device Serial No: Not defined<br>");
        }

        // All four network lookups share one try block. If a later one throws, the lines already
        // appended stay, and the single fallback line is added after them.
        try {
            sb.append("Mac Address: " + Utils.getMacAddress(getContext()) + "<br>");
            sb.append("All IPs: " + Utils.GetLocalNetwork() + "<br>");
            sb.append("WiFi IP: " + Utils.getWifiIp(getContext()) + "<br>");
            sb.append("Network IP: " + Utils.GetLocalIpAddress(true) + "<br>");
        } catch (Exception ex) {
            sb.append("Mac Address: Not defined<br>");
        }


        try {
            // isIgnoringBatteryOptimizations exists only from API 23, hence the version check. It
            // returns false while the system still optimizes this package, and the report shows
            // that case as "Allow".
            if (Build.VERSION.SDK_INT >= 23) {
                boolean isIgnoringBatteryOptimizations = ((PowerManager)manager.getContext().getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(manager.getContext().getPackageName());

                if (!isIgnoringBatteryOptimizations) {
                    sb.append("Battery Optimization: Allow (Will cause missing order)<br>");
                } else {
                    sb.append("Battery Optimization: Don't Allow<br>");
                }
            } else{
                sb.append("Battery Optimization: Not defined due to SDK ver<br>");
            }
        } catch (Exception ex) {
            sb.append("Battery Optimization: Not defined<br>");
        }

        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            sb.append("App Ver: " + pInfo.versionName + "<br>");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("App Ver: Not defined<br>");
        }

        sb.append("EMenu Ver: " + PrefManager.getMenuVer(getContext()) + "<br>");
        sb.append("EMenu Cloud Ver: " + PrefManager.getMenuCloudVer(getContext()) + "<br>");

        try {
            Picture.MenuSize menuSize = new Picture.MenuSize(getContext(), manager);

            sb.append("EMenu No if items: " + menuSize.noItem + "<br>");
            sb.append("EMenu Images (No/Size): " + Integer.toString(menuSize.noOfImages) + "/" +  menuSize.formatFileSize(menuSize.totalImageSize) + "<br>");
            // The file totals include the images, so the images are subtracted to report only the
            // other files. For example, 10 files of which 6 are images are shown as 4 files.
            sb.append("Files (No/Size): " + Integer.toString(menuSize.noOfFiles - menuSize.noOfImages) + "/" + menuSize.formatFileSize(menuSize.totalFilesSize - menuSize.totalImageSize) + "<br>");
        } catch (Exception ex) {
            sb.append("EMenu details: Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + "<br>" ) ;
        }

        // Sync info arrives with newlines, which are turned into markers here so the final
        // replaceAll gives the whole report the same line breaks.
        sb.append(manager.getSyncInfo().replace("\n", "<br>"));

        sb.append("Battery Level: " + PrefManager.getBatteryLevel(getContext()) + "<br>");
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // The division is done on longs before widening to double, so the fraction is dropped.
            // For example, 1572864 bytes gives 1 and prints as "1.0MB".
            double availableMegs = mi.availMem / 1048576L;

            double totalMemory = mi.totalMem / 1048576L;
            sb.append("Memory: Available(" + Double.toString(availableMegs) + "MB) /  Total(" + Double.toString(totalMemory) + "MB)<br>");
        } catch (Exception ex) {
            sb.append( "Failed to get memory info.<br>");
        }

        try {
            sb.append(StorageSpaceUtils.toString(getContext()));
        } catch (Exception ex) {
            sb.append( "Failed to get external storage space.<br>");
        }

        return sb.toString().replaceAll("<br>", "\n");
    }

    /**
     * split[1] must hold "<recipient> <text>" and is split again at its first space only. For
     * example, "+100 hello there" sends "hello there" to "+100". The method always returns null,
     * because the outcome is posted to the chat from the listener once Twilio responds.
     */
    public String sendMessage(Telegram telegram, String id, String type, String[] split) {
        if (split.length >= 2) {
            String textIn = split[1];


            split = textIn.split(" ", 2);
            if (split.length < 2) {
                TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "Invalid format", null, true, null);
                return null;
            }
            String pkName = split[1];
            // Only the exact, case-sensitive type "sms" sends an SMS; any other type sends
            // WhatsApp.
            if (type.compareTo("sms") == 0) {
                Twillio.sendSMSTo(split[0], pkName, new TwillioSMSListner() {
                    public boolean onResponse(boolean result) {
                        if (result)
                            TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "whatsapp message send", null, true, null);
                        else
                            TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "whatsapp message failed", null, true, null);

                        return false;
                    }
                });
            } else {
                Twillio.twillioToWhatsapp(split[0], pkName, new TwillioSMSListner() {
                    public boolean onResponse(boolean result) {
                        if (result) {
                            TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "whatsapp message send", null, true, null);

                        } else {
                            TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "whatsapp message failed", null, true, null);

                        }
                        return false;
                    }
                });
            }
        } else {
            TelegramSend.sendMessageToTelegram(telegram, getContext(), id, "Invalid format", null, true, null);
        }

        return null;
    }

    /**
     * method selects the command, and for "utility_apk" split[1] carries the download URL.
     */
    public String processUtility(String method, String[] split) {
        switch (method) {
            case "utility_apk":
                if (split.length > 1) {
                    String url = split[1];
                    // A true result only means the update was started; the progress appears in the
                    // device notification, not in this reply.
                    if (manager.getUI().updateApk(PrefManager.isDebug(), getContext(), url)) {
                        return "Please check the device notification for the progress";
                    } else {
                        return "Failed to execute the command!";
                    }
                } else {
                    return "missing parameter!";
                }

            case "utility_screen": {
                // The screenshot needs the activity that the application context reports as
                // current; with none, the "not Active" reply is returned.
                if (((WelneTia) manager.getContext()).getCurrentActivity() != null) {
                    try {
                        Bitmap bitmap = new Screenshot().takeScreenshotForScreen(((WelneTia) manager.getContext()).getCurrentActivity());
                        // When no bitmap is produced, control leaves this block and the reply is
                        // the same "not Active" text.
                        if (bitmap != null) {

                            // The device id plus the current time in milliseconds gives each
                            // upload a distinct file name.
                            String fileName = PrefManager.getDevice() + Long.toString(System.currentTimeMillis());

                            String url = Email.uploadFile(true, fileName, bitmap);

                            if (!TextUtils.isEmpty(url)) {
                                return url;
                            } else {
                                return "Error: Not able to upload image";
                            }
                        }
                    } catch (Exception ex) {
                        return "Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
                    }
                }
                return "WelneTia is not Active!";
            }
        }
        // Any unknown method name ends up here.
        return "Invalid Commands";
    }
}
