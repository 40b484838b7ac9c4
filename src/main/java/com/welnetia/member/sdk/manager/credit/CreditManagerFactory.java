/*
 * Lazily creates one CreditImpl on the first getInstance call, then returns that same instance.
 */
package com.welnetia.member.sdk.manager.credit;

public class CreditManagerFactory {
    private static CreditManager creditManager = null;

    private CreditManagerFactory() {

    }

    public static CreditManager getInstance() {
        if (creditManager == null) {
            creditManager = new CreditImpl();
        }
        return creditManager;
    }
}
