package com.telvera.intent;

/**
 * Kind of card transaction a TransactionResult reports; a result carries it as the constant name.
 */
public enum TransactionType {
    PURCHASE,
    REFUND
}
