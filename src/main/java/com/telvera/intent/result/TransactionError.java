/*
 * Pairs a TransactionException with a TransactionResult in one Parcelable value obtained through
 * builder(); unlike the other result types, it declares no key constants.
 */
package com.telvera.intent.result;

import android.os.Parcelable;

public abstract class TransactionError implements Parcelable {

    TransactionError() {

    }

    public abstract TransactionException transactionException();

    public abstract TransactionResult transactionResult();

    public static Builder builder() {
        return new $AutoValue_TransactionError.Builder();
    }

    public interface Builder {

        Builder transactionException(TransactionException transactionException);

        Builder transactionResult(TransactionResult transactionResult);

        TransactionError build();
    }

}
