/*
 * Concrete TransactionResult that flattens all nineteen fields into a Parcel and rebuilds them
 * through CREATOR. The UUID and the optional strings sit behind an int flag: 0 followed by the
 * value, or 1 alone for null. datetime and amount use Java serialization, currency and card are
 * nested Parcelables, and responseCode is a plain int. isReversed is stored as 1 or 0, and type is
 * stored by its enum constant name. Reads follow the same sequence as writes, so adding or moving
 * a field means changing both methods together.
 */
package com.telvera.intent.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvera.intent.TransactionType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

final class AutoValue_TransactionResult extends $AutoValue_TransactionResult {

    public static final Parcelable.Creator<AutoValue_TransactionResult> CREATOR
            = new Parcelable.Creator<AutoValue_TransactionResult>() {
        @Override
        public AutoValue_TransactionResult createFromParcel(Parcel source) {
            // Each argument reads one slot in writeToParcel's order, and a flagged field reads its
            // int first. For example, a null reference leaves only the int 1, so the next read
            // lands on external_reference's flag.
            return new AutoValue_TransactionResult(
                    source.readInt() == 0 ? (UUID) source.readSerializable() : null,
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 0 ? source.readString() : null,
                    (Date) source.readSerializable(),
                    (BigDecimal) source.readSerializable(),
                    (Currency) source.readParcelable(Currency.class.getClassLoader()),
                    (Card) source.readParcelable(Card.class.getClassLoader()),
                    source.readInt(),
                    source.readString(),
                    source.readInt() == 0 ? source.readString() : null,
                    source.readString(),
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 1,
                    TransactionType.valueOf(source.readString()),
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 0 ? source.readString() : null,
                    source.readInt() == 0 ? source.readString() : null
            );
        }

        @Override
        public AutoValue_TransactionResult[] newArray(int size) {
            return new AutoValue_TransactionResult[size];
        }
    };

    AutoValue_TransactionResult(
            UUID id,
            String reference,
            String external_reference,
            Date datetime,
            BigDecimal amount,
            Currency currency,
            Card card,
            int responseCode,
            String responseDescription,
            String cvmDescription,
            String description,
            String authorisationResponseCode,
            String authorisationResponse,
            String authorisationId,
            boolean isReversed,
            TransactionType type,
            String systemTraceAuditNumber,
            String appLabel,
            String aid) {
        super(id, reference, external_reference, datetime, amount, currency, card, responseCode,
                responseDescription, cvmDescription, description, authorisationResponseCode,
                authorisationResponse, authorisationId, isReversed, type, systemTraceAuditNumber,
                appLabel, aid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UUID is Serializable, so id is written with writeSerializable behind the same 0/1
        // presence flag used for the optional strings.
        if (this.id() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeSerializable(this.id());
        }
        if (this.reference() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.reference());
        }
        if (this.external_reference() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.external_reference());
        }
        // datetime and amount get no presence flag; Date and BigDecimal are both Serializable.
        dest.writeSerializable(this.datetime());
        dest.writeSerializable(this.amount());
        // flags is passed on so the nested Currency and Card parcel under the same write flags.
        dest.writeParcelable(this.currency(), flags);
        dest.writeParcelable(this.card(), flags);
        dest.writeInt(this.responseCode());
        dest.writeString(this.responseDescription());
        if (this.cvmDescription() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.cvmDescription());
        }
        dest.writeString(this.description());
        if (this.authorisationResponseCode() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.authorisationResponseCode());
        }
        if (this.authorisationResponse() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.authorisationResponse());
        }
        if (this.authorisationId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.authorisationId());
        }
        dest.writeInt(this.isReversed() ? 1 : 0);
        // Storing the constant name rather than the ordinal means reordering TransactionType
        // constants does not change what is read back.
        dest.writeString(this.type().name());
        if (this.systemTraceAuditNumber() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.systemTraceAuditNumber());
        }
        if (this.appLabel() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.appLabel());
        }
        if (this.aid() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.aid());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
