package com.telvera.intent.result;

import com.telvera.intent.TransactionType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/**
 * Value base of TransactionResult as the AutoValue processor writes it: fields, getters, equals,
 * hashCode, toString and the Builder that TransactionResult.builder() returns. No property is
 * null-checked, and an unset primitive keeps its default.
 */
abstract class $AutoValue_TransactionResult extends TransactionResult {

    private final UUID id;
    private final String reference;
    private final String external_reference;
    private final Date datetime;
    private final BigDecimal amount;
    private final Currency currency;
    private final Card card;
    private final int responseCode;
    private final String responseDescription;
    private final String cvmDescription;
    private final String description;
    private final String authorisationResponseCode;
    private final String authorisationResponse;
    private final String authorisationId;
    private final boolean isReversed;
    private final TransactionType type;
    private final String systemTraceAuditNumber;
    private final String appLabel;
    private final String aid;

    $AutoValue_TransactionResult(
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
        this.id = id;
        this.reference = reference;
        this.external_reference = external_reference;
        this.datetime = datetime;
        this.amount = amount;
        this.currency = currency;
        this.card = card;
        this.responseCode = responseCode;
        this.responseDescription = responseDescription;
        this.cvmDescription = cvmDescription;
        this.description = description;
        this.authorisationResponseCode = authorisationResponseCode;
        this.authorisationResponse = authorisationResponse;
        this.authorisationId = authorisationId;
        this.isReversed = isReversed;
        this.type = type;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
        this.appLabel = appLabel;
        this.aid = aid;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public String reference() {
        return reference;
    }

    @Override
    public String external_reference() {
        return external_reference;
    }

    @Override
    public Date datetime() {
        return datetime;
    }

    @Override
    public BigDecimal amount() {
        return amount;
    }

    @Override
    public Currency currency() {
        return currency;
    }

    @Override
    public Card card() {
        return card;
    }

    @Override
    public int responseCode() {
        return responseCode;
    }

    @Override
    public String responseDescription() {
        return responseDescription;
    }

    @Override
    public String cvmDescription() {
        return cvmDescription;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String authorisationResponseCode() {
        return authorisationResponseCode;
    }

    @Override
    public String authorisationResponse() {
        return authorisationResponse;
    }

    @Override
    public String authorisationId() {
        return authorisationId;
    }

    @Override
    public boolean isReversed() {
        return isReversed;
    }

    @Override
    public TransactionType type() {
        return type;
    }

    @Override
    public String systemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }

    @Override
    public String appLabel() {
        return appLabel;
    }

    @Override
    public String aid() {
        return aid;
    }

    @Override
    public String toString() {
        return "TransactionResult{"
                + "id=" + id + ", "
                + "reference=" + reference + ", "
                + "external_reference=" + external_reference + ", "
                + "datetime=" + datetime + ", "
                + "amount=" + amount + ", "
                + "currency=" + currency + ", "
                + "card=" + card + ", "
                + "responseCode=" + responseCode + ", "
                + "responseDescription=" + responseDescription + ", "
                + "cvmDescription=" + cvmDescription + ", "
                + "description=" + description + ", "
                + "authorisationResponseCode=" + authorisationResponseCode + ", "
                + "authorisationResponse=" + authorisationResponse + ", "
                + "authorisationId=" + authorisationId + ", "
                + "isReversed=" + isReversed + ", "
                + "type=" + type + ", "
                + "systemTraceAuditNumber=" + systemTraceAuditNumber + ", "
                + "appLabel=" + appLabel + ", "
                + "aid=" + aid
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TransactionResult) {
            TransactionResult that = (TransactionResult) o;
            return (this.id == null ? that.id() == null : this.id.equals(that.id()))
                    && (this.reference == null ? that.reference() == null : this.reference.equals(that.reference()))
                    && (this.external_reference == null ? that.external_reference() == null : this.external_reference.equals(that.external_reference()))
                    && (this.datetime == null ? that.datetime() == null : this.datetime.equals(that.datetime()))
                    && (this.amount == null ? that.amount() == null : this.amount.equals(that.amount()))
                    && (this.currency == null ? that.currency() == null : this.currency.equals(that.currency()))
                    && (this.card == null ? that.card() == null : this.card.equals(that.card()))
                    && (this.responseCode == that.responseCode())
                    && (this.responseDescription == null ? that.responseDescription() == null : this.responseDescription.equals(that.responseDescription()))
                    && (this.cvmDescription == null ? that.cvmDescription() == null : this.cvmDescription.equals(that.cvmDescription()))
                    && (this.description == null ? that.description() == null : this.description.equals(that.description()))
                    && (this.authorisationResponseCode == null ? that.authorisationResponseCode() == null : this.authorisationResponseCode.equals(that.authorisationResponseCode()))
                    && (this.authorisationResponse == null ? that.authorisationResponse() == null : this.authorisationResponse.equals(that.authorisationResponse()))
                    && (this.authorisationId == null ? that.authorisationId() == null : this.authorisationId.equals(that.authorisationId()))
                    && (this.isReversed == that.isReversed())
                    && (this.type == null ? that.type() == null : this.type.equals(that.type()))
                    && (this.systemTraceAuditNumber == null ? that.systemTraceAuditNumber() == null : this.systemTraceAuditNumber.equals(that.systemTraceAuditNumber()))
                    && (this.appLabel == null ? that.appLabel() == null : this.appLabel.equals(that.appLabel()))
                    && (this.aid == null ? that.aid() == null : this.aid.equals(that.aid()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (id == null) ? 0 : id.hashCode();
        h$ *= 1000003;
        h$ ^= (reference == null) ? 0 : reference.hashCode();
        h$ *= 1000003;
        h$ ^= (external_reference == null) ? 0 : external_reference.hashCode();
        h$ *= 1000003;
        h$ ^= (datetime == null) ? 0 : datetime.hashCode();
        h$ *= 1000003;
        h$ ^= (amount == null) ? 0 : amount.hashCode();
        h$ *= 1000003;
        h$ ^= (currency == null) ? 0 : currency.hashCode();
        h$ *= 1000003;
        h$ ^= (card == null) ? 0 : card.hashCode();
        h$ *= 1000003;
        h$ ^= responseCode;
        h$ *= 1000003;
        h$ ^= (responseDescription == null) ? 0 : responseDescription.hashCode();
        h$ *= 1000003;
        h$ ^= (cvmDescription == null) ? 0 : cvmDescription.hashCode();
        h$ *= 1000003;
        h$ ^= (description == null) ? 0 : description.hashCode();
        h$ *= 1000003;
        h$ ^= (authorisationResponseCode == null) ? 0 : authorisationResponseCode.hashCode();
        h$ *= 1000003;
        h$ ^= (authorisationResponse == null) ? 0 : authorisationResponse.hashCode();
        h$ *= 1000003;
        h$ ^= (authorisationId == null) ? 0 : authorisationId.hashCode();
        h$ *= 1000003;
        h$ ^= isReversed ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (type == null) ? 0 : type.hashCode();
        h$ *= 1000003;
        h$ ^= (systemTraceAuditNumber == null) ? 0 : systemTraceAuditNumber.hashCode();
        h$ *= 1000003;
        h$ ^= (appLabel == null) ? 0 : appLabel.hashCode();
        h$ *= 1000003;
        h$ ^= (aid == null) ? 0 : aid.hashCode();
        return h$;
    }

    static final class Builder implements TransactionResult.Builder {
        private UUID id;
        private String reference;
        private String external_reference;
        private Date datetime;
        private BigDecimal amount;
        private Currency currency;
        private Card card;
        private int responseCode;
        private String responseDescription;
        private String cvmDescription;
        private String description;
        private String authorisationResponseCode;
        private String authorisationResponse;
        private String authorisationId;
        private boolean isReversed;
        private TransactionType type;
        private String systemTraceAuditNumber;
        private String appLabel;
        private String aid;

        Builder() {
        }

        @Override
        public TransactionResult.Builder id(UUID id) {
            this.id = id;
            return this;
        }

        @Override
        public TransactionResult.Builder reference(String reference) {
            this.reference = reference;
            return this;
        }

        @Override
        public TransactionResult.Builder external_reference(String external_reference) {
            this.external_reference = external_reference;
            return this;
        }

        @Override
        public TransactionResult.Builder datetime(Date datetime) {
            this.datetime = datetime;
            return this;
        }

        @Override
        public TransactionResult.Builder amount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        @Override
        public TransactionResult.Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        @Override
        public TransactionResult.Builder card(Card card) {
            this.card = card;
            return this;
        }

        @Override
        public TransactionResult.Builder responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @Override
        public TransactionResult.Builder responseDescription(String responseDescription) {
            this.responseDescription = responseDescription;
            return this;
        }

        @Override
        public TransactionResult.Builder cvmDescription(String cvmDescription) {
            this.cvmDescription = cvmDescription;
            return this;
        }

        @Override
        public TransactionResult.Builder description(String description) {
            this.description = description;
            return this;
        }

        @Override
        public TransactionResult.Builder authorisationResponseCode(String authorisationResponseCode) {
            this.authorisationResponseCode = authorisationResponseCode;
            return this;
        }

        @Override
        public TransactionResult.Builder authorisationResponse(String authorisationResponse) {
            this.authorisationResponse = authorisationResponse;
            return this;
        }

        @Override
        public TransactionResult.Builder authorisationId(String authorisationId) {
            this.authorisationId = authorisationId;
            return this;
        }

        @Override
        public TransactionResult.Builder isReversed(boolean reversed) {
            this.isReversed = reversed;
            return this;
        }

        @Override
        public TransactionResult.Builder type(TransactionType type) {
            this.type = type;
            return this;
        }

        @Override
        public TransactionResult.Builder systemTraceAuditNumber(String systemTraceAuditNumber) {
            this.systemTraceAuditNumber = systemTraceAuditNumber;
            return this;
        }

        @Override
        public TransactionResult.Builder appLabel(String appLabel) {
            this.appLabel = appLabel;
            return this;
        }

        @Override
        public TransactionResult.Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        @Override
        public TransactionResult build() {
            return new AutoValue_TransactionResult(
                    this.id,
                    this.reference,
                    this.external_reference,
                    this.datetime,
                    this.amount,
                    this.currency,
                    this.card,
                    this.responseCode,
                    this.responseDescription,
                    this.cvmDescription,
                    this.description,
                    this.authorisationResponseCode,
                    this.authorisationResponse,
                    this.authorisationId,
                    this.isReversed,
                    this.type,
                    this.systemTraceAuditNumber,
                    this.appLabel,
                    this.aid);
        }
    }
}
