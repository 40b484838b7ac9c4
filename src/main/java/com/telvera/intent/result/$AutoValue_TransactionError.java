package com.telvera.intent.result;

/**
 * Value base of TransactionError as the AutoValue processor writes it: fields, getters, equals,
 * hashCode, toString and the Builder that TransactionError.builder() returns. No property is null-
 * checked, and an unset primitive keeps its default.
 */
abstract class $AutoValue_TransactionError extends TransactionError {

    private final TransactionException transactionException;
    private final TransactionResult transactionResult;

    $AutoValue_TransactionError(
            TransactionException transactionException,
            TransactionResult transactionResult) {
        this.transactionException = transactionException;
        this.transactionResult = transactionResult;
    }

    @Override
    public TransactionException transactionException() {
        return transactionException;
    }

    @Override
    public TransactionResult transactionResult() {
        return transactionResult;
    }

    @Override
    public String toString() {
        return "TransactionError{"
                + "transactionException=" + transactionException + ", "
                + "transactionResult=" + transactionResult
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TransactionError) {
            TransactionError that = (TransactionError) o;
            return (this.transactionException == null ? that.transactionException() == null : this.transactionException.equals(that.transactionException()))
                    && (this.transactionResult == null ? that.transactionResult() == null : this.transactionResult.equals(that.transactionResult()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (transactionException == null) ? 0 : transactionException.hashCode();
        h$ *= 1000003;
        h$ ^= (transactionResult == null) ? 0 : transactionResult.hashCode();
        return h$;
    }

    static final class Builder implements TransactionError.Builder {
        private TransactionException transactionException;
        private TransactionResult transactionResult;

        Builder() {
        }

        @Override
        public TransactionError.Builder transactionException(TransactionException transactionException) {
            this.transactionException = transactionException;
            return this;
        }

        @Override
        public TransactionError.Builder transactionResult(TransactionResult transactionResult) {
            this.transactionResult = transactionResult;
            return this;
        }

        @Override
        public TransactionError build() {
            return new AutoValue_TransactionError(
                    this.transactionException,
                    this.transactionResult);
        }
    }
}
