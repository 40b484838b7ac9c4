/*
 * Input filters for payment note fields.
 */
package com.peldetia.android.cafe.paymentNoteView;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Pattern;

public class InputFilterUtils {

    // letters (any script), digits, spaces and a few address marks are allowed
    private static final Pattern SPECIAL_CHAR = Pattern.compile("[^\\p{L}\\p{N}\\s#\\-,./]");

    /**
     * Adds a filter that drops special characters as they are typed or pasted, keeping the filters
     * already set on the field (such as a length limit).
     */
    public static void setEditTextInhibitInputSpaChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence typed = source.subSequence(start, end);
                if (!SPECIAL_CHAR.matcher(typed).find()) {
                    return null;
                }
                return SPECIAL_CHAR.matcher(typed).replaceAll("");
            }
        };

        InputFilter[] current = editText.getFilters();
        InputFilter[] filters = new InputFilter[current.length + 1];
        System.arraycopy(current, 0, filters, 0, current.length);
        filters[current.length] = filter;
        editText.setFilters(filters);
    }
}
