/*
 * Abstract currency value with a name, symbol and decimal count, created through builder() and
 * Parcelable. Its KEY_ constants are field suffixes prefixed with the fully qualified class name.
 */
package com.telvera.intent.result;

import android.os.Parcelable;

public abstract class Currency implements Parcelable {

    public static final String KEY_NAME = Currency.class.getName() + ".name";
    public static final String KEY_SYMBOL = Currency.class.getName() + ".symbol";
    public static final String KEY_DECIMALS = Currency.class.getName() + ".decimals";

    /**
     * Package-private, so only classes in this package can extend Currency.
     */
    Currency() {
    }

    public abstract String name();

    public abstract String symbol();

    public abstract int decimals();

    public static Builder builder() {
        return new $AutoValue_Currency.Builder();
    }

    public interface Builder {

        Builder name(String name);

        Builder symbol(String symbol);

        Builder decimals(int decimals);

        Currency build();
    }

}
