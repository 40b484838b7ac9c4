/*
 * Concrete Currency that parcels name, symbol and decimals in that order and rebuilds them through
 * CREATOR in the same sequence. Unlike Card, no presence flags are written, so both strings pass
 * straight through writeString and readString.
 */
package com.telvera.intent.result;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Currency extends $AutoValue_Currency {
    public static final Parcelable.Creator<AutoValue_Currency> CREATOR = new Parcelable.Creator<AutoValue_Currency>() {
        @Override
        public AutoValue_Currency createFromParcel(Parcel source) {
            // The read order name, symbol, decimals must mirror writeToParcel exactly, or the
            // values land in the wrong fields.
            return new AutoValue_Currency(
                    source.readString(),
                    source.readString(),
                    source.readInt()
            );
        }

        @Override
        public AutoValue_Currency[] newArray(int size) {
            return new AutoValue_Currency[size];
        }

    };

    AutoValue_Currency(
            String name,
            String symbol,
            int decimals) {
        super(name, symbol, decimals);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
        dest.writeString(this.symbol());
        dest.writeInt(this.decimals());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
