package com.telvera.intent.result;

/**
 * Value base of Currency as the AutoValue processor writes it: fields, getters, equals, hashCode,
 * toString and the Builder that Currency.builder() returns. No property is null-checked, and an
 * unset primitive keeps its default.
 */
abstract class $AutoValue_Currency extends Currency {

    private final String name;
    private final String symbol;
    private final int decimals;

    $AutoValue_Currency(
            String name,
            String symbol,
            int decimals) {
        this.name = name;
        this.symbol = symbol;
        this.decimals = decimals;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String symbol() {
        return symbol;
    }

    @Override
    public int decimals() {
        return decimals;
    }

    @Override
    public String toString() {
        return "Currency{"
                + "name=" + name + ", "
                + "symbol=" + symbol + ", "
                + "decimals=" + decimals
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Currency) {
            Currency that = (Currency) o;
            return (this.name == null ? that.name() == null : this.name.equals(that.name()))
                    && (this.symbol == null ? that.symbol() == null : this.symbol.equals(that.symbol()))
                    && (this.decimals == that.decimals());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (name == null) ? 0 : name.hashCode();
        h$ *= 1000003;
        h$ ^= (symbol == null) ? 0 : symbol.hashCode();
        h$ *= 1000003;
        h$ ^= decimals;
        return h$;
    }

    static final class Builder implements Currency.Builder {
        private String name;
        private String symbol;
        private int decimals;

        Builder() {
        }

        @Override
        public Currency.Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Currency.Builder symbol(String symbol) {
            this.symbol = symbol;
            return this;
        }

        @Override
        public Currency.Builder decimals(int decimals) {
            this.decimals = decimals;
            return this;
        }

        @Override
        public Currency build() {
            return new AutoValue_Currency(
                    this.name,
                    this.symbol,
                    this.decimals);
        }
    }
}
