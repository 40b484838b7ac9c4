/*
 * Holds the update information the server returns, deserialized by Jackson with unknown JSON
 * properties ignored, and passed between Android components as a Parcelable. Fields keep the raw
 * values as received, and each getter substitutes a fallback from DefaultValue when a value is
 * null, empty or not positive. getUpdateType feeds the long title and message getters, which pick
 * force or regular default text from it. The parcel constructor and writeToParcel must stay in the
 * same field order so that a round trip restores every field.
 */
package com.peldetia.android.cafe.updateApp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfoResponse implements Parcelable {
    /**
     * The string values here are what the update type field is compared against; getUpdateType
     * returns these strings, not enum constants.
     */
    public enum UpdateType {
        REGULAR("regular"),
        FORCE("force");

        private String value;
        private UpdateType(String i_sValue) {
            value = i_sValue;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * String values of the installer source; getInstaller falls back to the BROWSER value when
     * none is given.
     */
    public enum InstallerType {
        GOOGLE_PLAY("play-store"),
        AMAZON_APP("amazon-app-store"),
        BROWSER("browser"); //open by website

        private String value;

        private InstallerType(String i_sValue) {
            value = i_sValue;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Fallback texts and intervals the getters return when the server leaves a field unset; both
     * intervals are computed in int arithmetic (21,600,000 and 86,400,000 ms), which stays within
     * int range before widening to long.
     */
    public interface DefaultValue {
        String DEFAULT_LONG_MESSAGE_FORCE = "This version of DineApp became obsolete. Please update to the latest version.";
        String DEFAULT_LONG_TITLE_FORCE = "Update";
        String DEFAULT_LONG_TITLE_REGULAR = "Update?";
        String DEFAULT_LONG_MESSAGE_REGULAR = "A new version of DineApp is ready for installation. Do you want to install it now?";
        String DEFAULT_DOWNLOAD_URL = "https://www.store.example/android-store/";
        String DEFAULT_DOWNLOAD_APK_URL = "";
        String DEFAULT_SHORT_TITLE = "DineApp Update";
        String DEFAULT_SHORT_MESSAGE = "A new version DineApp is ready for update.";
        long DEFAULT_TIME_NOTIFY_IN_MILLIS = 6 * 60 * 60 * 1000; //6h
        long DEFAULT_TIME_CHECK_IN_MILLIS = 24 * 60 * 60 * 1000; //1 Day
    }

    /**
     * Raw server values; null, empty or non-positive entries are stored unchanged and only
     * replaced when read through a getter.
     */
    private int lastVersion;
    private String updateType;
    private String longTitle;
    private String longMessage;
    private String shortMessage;
    private String shortTitle;
    private String installer;
    private String downloadApkUrl;
    private String downloadUrl;

    private long notifyInterval;

    private long timeInterval;


    public int getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(int lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getUpdateType() {
        // Null or empty gives "regular"; any other string, including an unknown or differently
        // cased one, is returned unchanged.
        return TextUtils.isEmpty(updateType) ? UpdateType.REGULAR.getValue(): updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getLongTitle() {
        if (TextUtils.isEmpty(longTitle)) {
            // Example: longTitle empty and updateType "force" gives the force title; updateType
            // null resolves to "regular" first and gives the regular title. The check uses equals,
            // so "FORCE" also gets the regular title.
            if (getUpdateType().equals(UpdateType.FORCE.getValue())) {
                return DefaultValue.DEFAULT_LONG_TITLE_FORCE;
            }
            return DefaultValue.DEFAULT_LONG_TITLE_REGULAR;
        }
        return longTitle;
    }

    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    public String getLongMessage() {
        if (TextUtils.isEmpty(longMessage)) {
            if (getUpdateType().equals(UpdateType.FORCE.getValue())) {
                return DefaultValue.DEFAULT_LONG_MESSAGE_FORCE;
            }
            return DefaultValue.DEFAULT_LONG_MESSAGE_REGULAR;
        }
        return longMessage;
    }

    public void setLongMessage(String longMessage) {
        this.longMessage = longMessage;
    }

    public String getShortMessage() {
        if (TextUtils.isEmpty(shortMessage)) {
            return DefaultValue.DEFAULT_SHORT_MESSAGE;
        }
        return shortMessage;
    }

    public void setShortMessage(String shortMessage) {
        this.shortMessage = shortMessage;
    }

    public String getShortTitle() {
        if (TextUtils.isEmpty(shortTitle)) {
            return DefaultValue.DEFAULT_SHORT_TITLE;
        }
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getInstaller() {
        // A null or empty installer yields "browser", so callers always get a non-empty value.
        if (installer == null || (installer != null && TextUtils.isEmpty(installer)))
            return InstallerType.BROWSER.getValue();
        return installer;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public String getDownloadApkUrl() {
        return TextUtils.isEmpty(downloadApkUrl) ? DefaultValue.DEFAULT_DOWNLOAD_APK_URL : downloadApkUrl;
    }

    public void setDownloadApkUrl(String downloadApkUrl) {
        this.downloadApkUrl = downloadApkUrl;
    }

    public String getDownloadUrl() {
        return TextUtils.isEmpty(downloadUrl) ? DefaultValue.DEFAULT_DOWNLOAD_URL : downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getNotifyInterval() {
        // Zero or negative means unset; for example 0 returns 21,600,000 ms, which is 6 hours.
        return (notifyInterval <= 0) ? DefaultValue.DEFAULT_TIME_NOTIFY_IN_MILLIS : notifyInterval;
    }

    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public long getTimeInterval() {
        // Zero or negative falls back to 86,400,000 ms, one day.
        return (timeInterval <= 0) ?  DefaultValue.DEFAULT_TIME_CHECK_IN_MILLIS : timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public UpdateInfoResponse() {
    }

    /**
     * Rebuilds instances through the private parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public UpdateInfoResponse createFromParcel(Parcel in) {
            return new UpdateInfoResponse(in);
        }

        public UpdateInfoResponse[] newArray(int size) {
            return new UpdateInfoResponse[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: one int, nine strings, two longs; changing
     * one side alone shifts every later field.
     */
    private UpdateInfoResponse(Parcel in) {
        lastVersion = in.readInt();
        updateType = in.readString();
        longTitle = in.readString();
        longMessage = in.readString();
        shortMessage = in.readString();
        shortTitle = in.readString();
        installer = in.readString();
        downloadApkUrl = in.readString();
        downloadUrl = in.readString();
        notifyInterval = in.readLong();
        timeInterval = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw fields, not getter results, so defaults are applied again after
        // unparcelling instead of being fixed in the parcel.
        dest.writeInt(lastVersion);
        dest.writeString(updateType);
        dest.writeString(longTitle);
        dest.writeString(longMessage);
        dest.writeString(shortMessage);
        dest.writeString(shortTitle);
        dest.writeString(installer);
        dest.writeString(downloadApkUrl);
        dest.writeString(downloadUrl);
        dest.writeLong(notifyInterval);
        dest.writeLong(timeInterval);
    }
}
