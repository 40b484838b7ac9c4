/*
 * Base converter that returns its input unchanged and ignores the capitalisation flag.
 */
package com.welnetia.sdk.printer;

public class LanguageHelper {
    public String ConvertString(String input, boolean bUpcaseFirst){
        return input;
    }
}
