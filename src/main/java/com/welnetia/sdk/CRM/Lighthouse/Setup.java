package com.welnetia.sdk.CRM.Lighthouse;

/**
 * Connection settings of the ticketing service. Link, user name, password, outlet, POS id,
 * timeout and option are the generic ones of the Eber setup; only the redeem item config is
 * added here.
 */
public class Setup extends com.welnetia.sdk.CRM.Eber.Setup {
    /**
     * '#'-separated: table, payment type, SKU, category master, price name, type.
     */
    private String redeemItemConfig = null;

    public String getRedeemItemConfig() {
        return redeemItemConfig;
    }

    public void setRedeemItemConfig(String redeemItemConfig) {
        this.redeemItemConfig = redeemItemConfig;
    }
}
