package com.peldetia.android.cafe.updateApp;

/**
 * Lớp chứa các hằng số (constants) dùng trong quá trình cập nhật ứng dụng.
 * Bao gồm:
 * - Các key để truyền dữ liệu qua Intent.
 * - Các action cho Intent.
 * - Các mã PendingIntent để xử lý các hành động khác nhau.
 */
public class ConstantUpdate {

    // Intent key for details of update app.
    /**
     * Key để truyền chi tiết thông tin cập nhật ứng dụng trong Intent.
     */
    public static final String UPDATE_INFO_OBJECT_KEY = "update_info_object_key";

    /**
     * Key để truyền URL tải APK cho ứng dụng.
     */
    public static final String UPDATE_DOWNLOAD_APK_URL_KEY = "update_download_apk_url_key";

    /**
     * Key để truyền URL trang web cập nhật ứng dụng.
     */
    public static final String UPDATE_WEBSITE_URL_KEY = "update_website_url_key";

    /**
     * Key cho việc cập nhật qua trang web từ thông báo.
     */
    public static final String UPDATE_NOTIFICATION_VIA_WEBSITE_KEY = "update_noti_via_website_key";

    /**
     * Key cho hành động chạm vào thông báo cập nhật.
     */
    public static final String UPDATE_NOTIFICATION_ACTION_TAP_KEY = "update_noti_action_tap_key";

    /**
     * Key cho việc thoát ứng dụng.
     */
    public static final String UPDATE_EXIT_APP_KEY = "exit_key";

    /**
     * Key để truyền đường dẫn file APK đã tải về.
     */
    public static final String UPDATE_SAVED_PATH_APK_KEY = "update_saved_path_apk_key";

    /**
     * Action cho Intent để gửi sự kiện cập nhật.
     */
    public static final String UPDATE_ACTION = "com.peldetia.android.UPDATE_ACTION";

    /**
     * Action cho thông báo cập nhật.
     */
    public static final String UPDATE_NOTIFY_ACTION = "com.peldetia.android.UPDATE_NOTIFY_ACTION";

    /**
     * Mã PendingIntent cho việc kiểm tra cập nhật.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_CHECK = 1;

    /**
     * Mã PendingIntent để hiển thị thông báo có bản cập nhật mới.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_NOTIFY = 2;

    /**
     * Mã PendingIntent để thực hiện cập nhật trực tiếp.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_UPDATE = 3;

    /**
     * Mã PendingIntent để mở trang web chứa bản cập nhật mới.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_UPDATE_VIA_WEBSITE = 4;

    /**
     * Mã PendingIntent để yêu cầu người dùng bật quyền cài đặt từ nguồn không xác định.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_ENABLE_UNKNOWN_SOURCE = 5;

    /**
     * Mã PendingIntent để yêu cầu cài đặt bản cập nhật APK.
     */
    public static final int UPDATE_PENDING_INTENT_CODE_INSTALL_APK = 6;

    /**
     * ID của thông báo cho việc tải xuống và cài đặt cập nhật.
     */
    public static final int UPDATE_NOTIFICATION_DIRECTLY_ID = 11;

    /**
     * ID của thông báo cho biết có bản cập nhật khả dụng.
     */
    public static final int UPDATE_NOTIFICATION_AVAILABLE_ID = 1;

    /**
     * Một phút tính bằng mili giây, dùng để làm đơn vị cho thời gian.
     */
    // one minute in milliseconds
    public static final long ONE_MINUTE_IN_MILLIS = 60000;

}
