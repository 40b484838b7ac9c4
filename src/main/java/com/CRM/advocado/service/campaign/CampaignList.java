package com.CRM.advocado.service.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One campaign of the campaign list; serializable so it can be passed to the redeem and top-up
 * screens.
 */
public class CampaignList implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    /**
     * "cashback" or "stored-value" for the campaigns the campaign screen offers.
     */
    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("description")
    @Expose
    private String description;

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

}
