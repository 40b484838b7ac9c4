/*
 * Concrete Card that moves its six string fields through an Android Parcel, writing them in a
 * fixed order and reading them back in that same order through CREATOR. The first four strings are
 * written directly. cardBrand and cardNumber are each preceded by an int flag, 0 when a string
 * follows and 1 when the value is null, so the reader knows whether to consume a string.
 */
package com.telvera.intent.result;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Card extends $AutoValue_Card {
    public static final Parcelable.Creator<AutoValue_Card> CREATOR = new Parcelable.Creator<AutoValue_Card>() {
        @Override
        public AutoValue_Card createFromParcel(Parcel source){
            // Java evaluates these arguments left to right, so each read takes the next parcel
            // slot in exactly the order writeToParcel wrote them; reordering either side shifts
            // every later field.
            return new AutoValue_Card(
                            source.readString(),
                            source.readString(),
                            source.readString(),
                            source.readString(),
                source.readInt() == 0 ? source.readString() : null,
                source.readInt() == 0 ? source.readString() : null
                    );
        }

        @Override
        public AutoValue_Card[] newArray(int size){
            return new AutoValue_Card[size];
        }
    };

    AutoValue_Card(
            String pan,
            String type,
            String expiry,
            String holderName,
            String cardBrand,
            String cardNumber) {
        // All six values are handed to the superclass constructor in accessor order, pan through
        // cardNumber.
        super(pan, type, expiry, holderName, cardBrand, cardNumber);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(this.pan());
        dest.writeString(this.type());
        dest.writeString(this.expiry());
        dest.writeString(this.holderName());
        // Flag 1 means null and no string follows; createFromParcel only reads the string after
        // seeing 0.
        if (this.cardBrand() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.cardBrand());
        }
        if (this.cardNumber() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.cardNumber());
        }
    }

    @Override
    public int describeContents(){
        return 0;
    }
}
