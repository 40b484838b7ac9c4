package com.telvera.intent.result;

/**
 * Value base of Card as the AutoValue processor writes it: fields, getters, equals, hashCode,
 * toString and the Builder that Card.builder() returns. No property is null-checked, and an unset
 * primitive keeps its default.
 */
abstract class $AutoValue_Card extends Card {

    private final String pan;
    private final String type;
    private final String expiry;
    private final String holderName;
    private final String cardBrand;
    private final String cardNumber;

    $AutoValue_Card(
            String pan,
            String type,
            String expiry,
            String holderName,
            String cardBrand,
            String cardNumber) {
        this.pan = pan;
        this.type = type;
        this.expiry = expiry;
        this.holderName = holderName;
        this.cardBrand = cardBrand;
        this.cardNumber = cardNumber;
    }

    @Override
    public String pan() {
        return pan;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String expiry() {
        return expiry;
    }

    @Override
    public String holderName() {
        return holderName;
    }

    @Override
    public String cardBrand() {
        return cardBrand;
    }

    @Override
    public String cardNumber() {
        return cardNumber;
    }

    @Override
    public String toString() {
        return "Card{"
                + "pan=" + pan + ", "
                + "type=" + type + ", "
                + "expiry=" + expiry + ", "
                + "holderName=" + holderName + ", "
                + "cardBrand=" + cardBrand + ", "
                + "cardNumber=" + cardNumber
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Card) {
            Card that = (Card) o;
            return (this.pan == null ? that.pan() == null : this.pan.equals(that.pan()))
                    && (this.type == null ? that.type() == null : this.type.equals(that.type()))
                    && (this.expiry == null ? that.expiry() == null : this.expiry.equals(that.expiry()))
                    && (this.holderName == null ? that.holderName() == null : this.holderName.equals(that.holderName()))
                    && (this.cardBrand == null ? that.cardBrand() == null : this.cardBrand.equals(that.cardBrand()))
                    && (this.cardNumber == null ? that.cardNumber() == null : this.cardNumber.equals(that.cardNumber()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (pan == null) ? 0 : pan.hashCode();
        h$ *= 1000003;
        h$ ^= (type == null) ? 0 : type.hashCode();
        h$ *= 1000003;
        h$ ^= (expiry == null) ? 0 : expiry.hashCode();
        h$ *= 1000003;
        h$ ^= (holderName == null) ? 0 : holderName.hashCode();
        h$ *= 1000003;
        h$ ^= (cardBrand == null) ? 0 : cardBrand.hashCode();
        h$ *= 1000003;
        h$ ^= (cardNumber == null) ? 0 : cardNumber.hashCode();
        return h$;
    }

    static final class Builder implements Card.Builder {
        private String pan;
        private String type;
        private String expiry;
        private String holderName;
        private String cardBrand;
        private String cardNumber;

        Builder() {
        }

        @Override
        public Card.Builder pan(String pan) {
            this.pan = pan;
            return this;
        }

        @Override
        public Card.Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public Card.Builder expiry(String expiry) {
            this.expiry = expiry;
            return this;
        }

        @Override
        public Card.Builder holderName(String holderName) {
            this.holderName = holderName;
            return this;
        }

        @Override
        public Card.Builder cardBrand(String cardBrand) {
            this.cardBrand = cardBrand;
            return this;
        }

        @Override
        public Card.Builder cardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        @Override
        public Card build() {
            return new AutoValue_Card(
                    this.pan,
                    this.type,
                    this.expiry,
                    this.holderName,
                    this.cardBrand,
                    this.cardNumber);
        }
    }
}
