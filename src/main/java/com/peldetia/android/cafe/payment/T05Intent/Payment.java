/*
 * Holds the values of one payment request (amount, custom order id, print flag and custom print
 * text) and turns them into a single URL-encoded query string for the payment intent. The fields
 * are set through either constructor or the setters, then read by generateQueryString and
 * toString.
 */
package com.peldetia.android.cafe.payment.T05Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Payment {
    private double amount = 0;
    private String customOrderId = "";
    private Boolean printEnabled = false;
    private String customPrintData = "";
    public Payment()
    {
        this.amount = 0;
        this.customOrderId = "";
        this.printEnabled = false;
        this.customPrintData = "";
    }
    public Payment(double amount, String customOrderId, boolean printEnabled, String customPrintData)
    {
        this.amount = amount;
        this.customOrderId = customOrderId;
        this.printEnabled = printEnabled;
        this.customPrintData = customPrintData;
    }
    public double getAmount() {
        return amount;
    }
    public String getCustomOrderId() {
        return customOrderId;
    }
    public boolean getPrintEnabled(){ return printEnabled; }
    public void setAmount(int amount) {
        this.amount = amount;
    }
    public void setCustomOrderId(String customOrderId) {
        this.customOrderId = customOrderId;
    }

    public void setAmountPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }
    public String getCustomPrintData(){ return customPrintData; }
    public void setCustomPrintData(String customPrintData){ this.customPrintData = customPrintData; }

    /**
     * The fields are joined as key=value pairs separated by '&', in a fixed order, and then the
     * whole string is URL-encoded in one pass. A double amount prints with a decimal part, e.g.
     * 1250 gives "amount=1250.0".
     */
    public String generateQueryString() throws UnsupportedEncodingException {
        String queryString = "amount="+this.amount+"&" +
                "customOrderId="+this.customOrderId+"&"+
                "printEnabled="+this.printEnabled.toString()+"&"+
                "customPrintData="+this.customPrintData;

        // The separators are encoded along with the values, so '=' becomes %3D and '&' becomes %26
        // in the result.
        queryString = URLEncoder.encode(queryString, "UTF-8");

        return queryString;
    }
    /**
     * Leaves out customPrintData, so the logged text shows only amount, order id and print flag.
     */
    @Override
    public String toString() {
        return "Payment{" +
                "amount=" + amount +
                ", customOrderId='" + customOrderId + '\'' +
                ", printEnabled=" + printEnabled +
                '}';
    }
}
