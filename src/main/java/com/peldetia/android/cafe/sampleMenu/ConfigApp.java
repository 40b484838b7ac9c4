/*
 * Holds one compile-time flag that picks the dialog style.
 */
package com.peldetia.android.cafe.sampleMenu;

public class ConfigApp {

    public static final boolean isNewDialogStyle = false;
}
