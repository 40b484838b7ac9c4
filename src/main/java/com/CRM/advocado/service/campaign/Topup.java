/*
 * Gson model for one top-up entry, holding an id plus an integer spending amount and earned value,
 * each read from the JSON key of the same name. It implements Serializable.
 */
package com.CRM.advocado.service.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Topup implements Serializable {

	@SerializedName("id")
    @Expose
    private String id;

    /**
     * Integer, not int, so a missing key stays null, and unboxing it unchecked throws
     * NullPointerException.
     */
    @SerializedName("spendingAmount")
    @Expose
    private Integer spendingAmount;

    @SerializedName("earnedValue")
    @Expose
    private Integer earnedValue;
    
    /**
     * 
     * @return
     *     The id
     */
    public String getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The spendingAmount
     */
    public Integer getSpendingAmount() {
        return spendingAmount;
    }

    /**
     * 
     * @param spendingAmount
     *     The spendingAmount
     */
    public void setSpendingAmount(Integer spendingAmount) {
        this.spendingAmount = spendingAmount;
    }

    /**
     * 
     * @return
     *     The earnedValue
     */
    public Integer getEarnedValue() {
        return earnedValue;
    }

    /**
     * 
     * @param earnedValue
     *     The earnedValue
     */
    public void setEarnedValue(Integer earnedValue) {
        this.earnedValue = earnedValue;
    }

}
