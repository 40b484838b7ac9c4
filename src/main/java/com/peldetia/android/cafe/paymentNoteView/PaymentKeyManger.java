/*
 * One "key: value" entry of a payment note, with a checked flag used when picking which keys to
 * add from the option list.
 */
package com.peldetia.android.cafe.paymentNoteView;

public class PaymentKeyManger {

    private String key;
    private String value;
    private boolean checked;

    public PaymentKeyManger(String key, String value, boolean checked) {
        this.key = key;
        this.value = value;
        this.checked = checked;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEnable(boolean checked) {
        this.checked = checked;
    }
}
