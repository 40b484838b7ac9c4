/*
 * Abstract card value with six string fields, obtained through builder() and passed across
 * components as a Parcelable. Its KEY_ constants each join the fully qualified class name with a
 * field suffix.
 */
package com.telvera.intent.result;

import android.os.Parcelable;

public abstract class Card implements Parcelable {

    /**
     * The class-name prefix keeps these keys distinct from same-suffix keys of other classes; for
     * example, KEY_PAN ends in ".pan".
     */
    public static final String KEY_PAN = Card.class.getName() + ".pan";
    public static final String KEY_TYPE = Card.class.getName() + ".type";
    public static final String KEY_EXPIRY = Card.class.getName() + ".expiry";
    public static final String KEY_HOLDER_NAME = Card.class.getName() + ".holder_name";
    public static final String KEY_CARD_BRAND = Card.class.getName() + ".card_branch";
    public static final String KEY_CARD_NUMBER = Card.class.getName() + ".card_number";

    /**
     * Package-private, so only classes in this package can subclass Card.
     */
    Card() {
    }

    public abstract String pan();

    public abstract String type();

    public abstract String expiry();

    public abstract String holderName();

    public abstract String cardBrand();

    public abstract String cardNumber();

    /**
     * Each call returns a new builder, and its build() produces the Card.
     */
    public static Builder builder() {
        return new $AutoValue_Card.Builder();
    }

    public interface Builder {

        Builder pan(String pan);

        Builder type(String type);

        Builder expiry(String expiry);

        Builder holderName(String holderName);

        Builder cardBrand(String cardBrand);

        Builder cardNumber(String cardNumber);

        Card build();
    }

}
