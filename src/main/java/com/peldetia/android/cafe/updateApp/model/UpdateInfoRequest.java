package com.peldetia.android.cafe.updateApp.model;

import android.net.Uri;

import com.peldetia.android.cafe.helper.restful.model.IGetParamRequest;

/**
 * Asks the update host for the latest version info of this app: its version code, the device id,
 * the device language and the package that installed it.
 */
public class UpdateInfoRequest implements IGetParamRequest {
    private int ver;
    private String id;
    private String language;
    private String installer;

    public void setVer(int ver) {
        this.ver = ver;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    /**
     * "?ver=...&id=...&language=...&installer=..." with each value URL-encoded; a null value is
     * sent empty.
     */
    @Override
    public String toGetParams() {
        return new Uri.Builder()
                .appendQueryParameter("ver", String.valueOf(ver))
                .appendQueryParameter("id", id == null ? "" : id)
                .appendQueryParameter("language", language == null ? "" : language)
                .appendQueryParameter("installer", installer == null ? "" : installer)
                .build().toString();
    }
}
