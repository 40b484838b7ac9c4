package com.CRM.advocado.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the token request; tokenType and the access token value make the Authorization header.
 */
public class TokenResponse {

    @SerializedName("tokenType")
    @Expose
    private String tokenType;

    @SerializedName("accessToken")
    @Expose
    private AccessToken accessToken;

    /**
     * @return The tokenType, e.g. "Bearer"
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * @return The accessToken
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    public static class AccessToken {

        @SerializedName("value")
        @Expose
        private String value;

        /**
         * @return The value
         */
        public String getValue() {
            return value;
        }

    }

}
