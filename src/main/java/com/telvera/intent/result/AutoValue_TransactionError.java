/*
 * Concrete TransactionError that parcels its two parts in a fixed order, the exception with Java
 * serialization and the result as a nested Parcelable, and CREATOR reads them back in the same
 * order.
 */
package com.telvera.intent.result;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_TransactionError extends $AutoValue_TransactionError {

    public static final Parcelable.Creator<AutoValue_TransactionError> CREATOR
            = new Parcelable.Creator<AutoValue_TransactionError>() {
        @Override
        public AutoValue_TransactionError createFromParcel(Parcel source) {
            // TransactionException extends RuntimeException, so it is Serializable and its reason
            // and help fields travel with the message. TransactionResult's class loader is passed
            // so the nested result's CREATOR can be resolved.
            return new AutoValue_TransactionError(
                    (TransactionException) source.readSerializable(),
                    (TransactionResult) source.readParcelable(TransactionResult.class.getClassLoader())
            );
        }

        @Override
        public AutoValue_TransactionError[] newArray(int size) {
            return new AutoValue_TransactionError[size];
        }
    };

    AutoValue_TransactionError(
            TransactionException transactionException,
            TransactionResult transactionResult) {
        super(transactionException, transactionResult);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.transactionException());
        // flags is forwarded so the nested result parcels under the same write flags as this
        // object.
        dest.writeParcelable(this.transactionResult(), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
