package com.peldetia.android.cafe.updateApp.business;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.updateApp.ConstantUpdate;
import com.peldetia.android.cafe.updateApp.receiver.EnableUnknownSourceReceiver;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Lớp InstallApk cung cấp các chức năng liên quan đến việc tải và cài đặt ứng dụng APK từ nguồn không xác định.
 * Các chức năng bao gồm:
 * - Tải xuống file APK.
 * - Kiểm tra quyền cài đặt ứng dụng từ nguồn không xác định.
 * - Cài đặt ứng dụng APK đã tải về.
 */
public class InstallApk {

    public static final String TAG = "InstallApk"; // Tên lớp để log thông tin
    private Context mContext; // Context để truy cập các dịch vụ hệ thống
    private NotificationManager mNotifyManager; // Quản lý thông báo
    private NotificationCompat.Builder mBuilder; // Xây dựng thông báo

    static final String CHANNEL_UNKNOWN_SOURCE = "ChannelUnknownSource"; // Kênh thông báo cho nguồn không xác định
    static final String CHANNEL_INSTALL_APK = "ChannelInstallApk"; // Kênh thông báo cho việc cài đặt APK

    // Khởi tạo lớp InstallApk với context cần thiết
    public InstallApk(Context context){
        mContext = context;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); // Khởi tạo NotificationManager
        createChannelNotifications(); // Tạo kênh thông báo cho nguồn không xác định và cài đặt APK
    }

    /**
     * Khởi tạo các kênh thông báo cho quá trình cập nhật và cài đặt.
     */
    private void createChannelNotifications() {
        // Tạo kênh thông báo cho nguồn không xác định
        UpdateApp.createNotificationChannel(mContext,"Enable Unknown Source","Notification For Enable unknown source", CHANNEL_UNKNOWN_SOURCE);
        // Tạo kênh thông báo cho cài đặt APK
        UpdateApp.createNotificationChannel(mContext,"Install Apk","Notification For Install Apk", CHANNEL_INSTALL_APK);
    }

    /**
     * Thực hiện tải xuống file APK từ URL.
     * @param urlApp URL của file APK
     * @param fileName Tên file APK sẽ được lưu
     * @return Đường dẫn đầy đủ của file APK đã tải về, hoặc null nếu có lỗi
     */
    public String executeDownload(String urlApp, String fileName) {
        String finalPath;
        initDownloadNotification(); // Khởi tạo thông báo tải xuống

        try {
            URL url = new URL(urlApp); // Tạo URL từ chuỗi URL
            HttpURLConnection con = (HttpURLConnection) url.openConnection(); // Mở kết nối HTTP đến URL
            con.setRequestMethod("GET"); // Thiết lập phương thức yêu cầu
            con.setDoOutput(false); // Không gửi dữ liệu đầu ra, giữ phương thức GET
            con.connect(); // Kết nối đến URL
            long contentLength = con.getContentLength(); // Lấy kích thước nội dung của file APK

            File apkStorage = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); // Lấy thư mục tải xuống riêng của ứng dụng
            File outputFile = new File(apkStorage, fileName); // Tạo file đầu ra
            try (FileOutputStream fos = new FileOutputStream(outputFile); // Mở luồng ghi vào file đầu ra
                 InputStream is = con.getInputStream()) { // Mở luồng đọc từ kết nối HTTP
                byte[] buffer = new byte[16384]; // Bộ đệm để đọc dữ liệu
                int len1; // Số byte đã đọc
                long total = 0; // Tổng số byte đã tải về
                while ((len1 = is.read(buffer)) > 0) { // Đọc dữ liệu vào bộ đệm
                    total += len1; // Tăng tổng số byte đã tải về
                    fos.write(buffer, 0, len1); // Ghi dữ liệu từ bộ đệm vào file

                    // Cập nhật tiến độ tải xuống
                    if (contentLength > 0) {
                        int p = (int) ((total / (float) contentLength) * 100);
                        updateDownloadNotification(p); // Cập nhật thông báo tiến độ tải xuống
                    }
                }
                fos.close(); // Đóng luồng ghi
            } finally {
                con.disconnect();
            }
            finishDownloadNotification(); // Hoàn thành thông báo tải xuống
            finalPath = outputFile.getAbsolutePath(); // Lấy đường dẫn đầy đủ của file APK
        } catch (MalformedURLException error) {
            DishManager.eventError(TAG, "executeDownload" + error); // Ghi nhật ký lỗi URL
            finalPath = null;
            finishDownloadNotification(); // Hoàn thành thông báo tải xuống
        } catch (IOException error) {
            DishManager.eventError(TAG, "executeDownload" + error); // Ghi nhật ký lỗi IO
            finalPath = null;
            finishDownloadNotification(); // Hoàn thành thông báo tải xuống
        } catch (Exception error) {
            DishManager.eventError(TAG, "executeDownload" + error); // Ghi nhật ký lỗi khác
            finalPath = null;
            finishDownloadNotification(); // Hoàn thành thông báo tải xuống
        }

        return finalPath; // Trả về đường dẫn đầy đủ của file APK
    }

    /**
     * Kiểm tra xem quyền cài đặt từ nguồn không xác định có được bật hay không.
     * @return True nếu quyền được bật, ngược lại false
     */
    public boolean checkUnknownSourceEnable(String pathFileApk) {
        try {
            // Kiểm tra cài đặt từ nguồn không xác định
            int isKnownSourceAllow = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
            if(isKnownSourceAllow == 1){
                Logging.writeLog(TAG,"Unknown source allow: true");
                return true; // Nguồn không xác định được phép
            } else {
                // Hiện thông báo yêu cầu người dùng bật quyền
                initEnableUnknownSourceNotification(pathFileApk);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace(); // Ghi nhật ký lỗi
        }
        Logging.writeLog(TAG,"Unknown source allow: false");
        return false; // Nguồn không xác định không được phép
    }

    /**
     * Tạo Intent cài đặt APK từ đường dẫn file đã tải về.
     * @param pathFileFull Đường dẫn đầy đủ của file APK
     * @param isRotationScreen Không được sử dụng trong phương thức này
     * @param install Xác định nếu thực hiện cài đặt
     * @return Intent để cài đặt, hoặc null nếu đường dẫn rỗng
     */
    public Intent executeInstall(String pathFileFull,boolean isRotationScreen, boolean install) {
        Logging.writeLog(TAG,"executeInstall");
        Intent intentInstall = null;

        if(!TextUtils.isEmpty(pathFileFull)){
            Logging.writeLog(TAG,"filePath:"+pathFileFull);
            //Intent to install apk.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uriFile = FileProvider.getUriForFile(mContext, "com.peldetia.android.fileprovider", new File(pathFileFull));
                intentInstall = new Intent(Intent.ACTION_VIEW);
                intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentInstall.setDataAndType(uriFile, "application/vnd.android.package-archive");

                List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intentInstall, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mContext.grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                intentInstall = new Intent(Intent.ACTION_VIEW);
                intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentInstall.setDataAndType(Uri.fromFile(new File(pathFileFull)), "application/vnd.android.package-archive");
            }

            if(install){
                mContext.startActivity(intentInstall);
            }
        }
        return intentInstall;
    }

    private void initDownloadNotification() {
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_INSTALL_APK);
        //Init information of notification.
        mBuilder.setContentTitle(mContext.getString(R.string.updating))
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentText(mContext.getString(R.string.download_in_progress))
                .setContentIntent(null)
                .setOngoing(true)
                .setAutoCancel(false);
        // Displays the notification.
        mNotifyManager.notify(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID, mBuilder.build());
    }

    private void updateDownloadNotification(int progress) {
        // Sets the progress indicator to a max value, the
        // current completion percentage, and "determinate"
        // state
        mBuilder.setProgress(100, progress, false);
        // Issues the notification
        mNotifyManager.notify(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID, mBuilder.build());
    }

    private void finishDownloadNotification() {
        // When the loop is finished, updates the notification
        // removing the progress bar.
        mBuilder.setProgress(0, 0, false);
        mBuilder.setAutoCancel(true).setOngoing(false);
        mNotifyManager.notify(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID, mBuilder.build());
        mNotifyManager.cancel(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID);
    }

    /**
     * Phương thức khởi tạo và hiển thị thông báo yêu cầu người dùng bật quyền cài đặt từ nguồn không xác định.
     *
     * @param pathFileApk Đường dẫn đầy đủ của file APK đã tải về
     */
    private void initEnableUnknownSourceNotification(String pathFileApk) {
        // Tạo Intent để gửi tới EnableUnknownSourceReceiver khi người dùng chạm vào thông báo
        Intent receiverIntent = new Intent(mContext, EnableUnknownSourceReceiver.class);
        receiverIntent.putExtra(ConstantUpdate.UPDATE_SAVED_PATH_APK_KEY, pathFileApk); // Thêm đường dẫn file APK vào Intent
        PendingIntent broadcast = PendingIntent.getBroadcast(mContext, ConstantUpdate.UPDATE_PENDING_INTENT_CODE_ENABLE_UNKNOWN_SOURCE, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT); // Tạo PendingIntent cho Broadcast

        // Khởi tạo và cấu hình NotificationCompat.Builder cho thông báo mới
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_UNKNOWN_SOURCE);

        // Cấu hình tiêu đề, biểu tượng, và văn bản thông báo
        mBuilder.setContentTitle(mContext.getString(R.string.updating))
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentText(mContext.getString(R.string.enable_unknown_source))
                .setContentIntent(broadcast) // Đặt Intent để gửi đi khi thông báo được chạm
                .setTicker(mContext.getString(R.string.enable_unknown_source))
                .setOngoing(true)
                .setAutoCancel(true); // Tự động hủy bỏ thông báo khi người dùng chạm vào nó

        // Hiển thị thông báo
        mNotifyManager.notify(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID, mBuilder.build());
    }

    /**
     * Khởi tạo và hiển thị thông báo yêu cầu người dùng cài đặt cập nhật APK.
     *
     * @param pathFileApk Đường dẫn đầy đủ của file APK cần cài đặt
     */
    public void initInstallApkNotification(String pathFileApk) {
        // Tạo Intent để gửi tới EnableUnknownSourceReceiver khi người dùng chạm vào thông báo
        Intent receiverIntent = new Intent(mContext, EnableUnknownSourceReceiver.class);
        receiverIntent.putExtra(ConstantUpdate.UPDATE_SAVED_PATH_APK_KEY, pathFileApk); // Thêm đường dẫn file APK vào Intent
        PendingIntent broadcast = PendingIntent.getBroadcast(mContext, ConstantUpdate.UPDATE_PENDING_INTENT_CODE_INSTALL_APK, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT); // Tạo PendingIntent cho Broadcast

        // Khởi tạo và cấu hình NotificationCompat.Builder cho thông báo mới
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_INSTALL_APK);

        // Cấu hình tiêu đề, biểu tượng, và văn bản thông báo
        mBuilder.setContentTitle(mContext.getString(R.string.updating)) // Cập nhật ứng dụng
                .setSmallIcon(R.drawable.noti_event_info) // Biểu tượng thông báo
                .setContentText(mContext.getString(R.string.install_apk)) // Nội dung thông báo
                .setContentIntent(broadcast) // Intent để gửi khi thông báo được chạm
                .setTicker(mContext.getString(R.string.install_apk)) // Văn bản tóm tắt của thông báo
                .setOngoing(true) // Đặt thông báo để không thể tắt bởi người dùng
                .setAutoCancel(true); // Tự động hủy bỏ thông báo khi người dùng chạm vào nó

        // Hiển thị thông báo
        mNotifyManager.notify(ConstantUpdate.UPDATE_NOTIFICATION_DIRECTLY_ID, mBuilder.build());
    }

}
