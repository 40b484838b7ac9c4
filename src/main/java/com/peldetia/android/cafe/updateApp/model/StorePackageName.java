package com.peldetia.android.cafe.updateApp.model;

/**
 * Class StorePackageName chua cac values cua cua cac package name cua cac store ma ung dung co the bundle
 */
public enum StorePackageName {
    GOOGLE_PLAY("com.android.vending"),
    AMAZON_APP("com.amazon.venezia"),
    AMAZON_UNDERGROUND("com.amazon.mShop.android");
    private String value;
    private StorePackageName(String i_sValue) {
        value = i_sValue;
    }

    public String getValue() {
        return value;
    }
}
