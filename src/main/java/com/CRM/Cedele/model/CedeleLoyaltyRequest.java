package com.CRM.Cedele.model;

/**
 * One command for the loyalty web service: the Base64 service credentials for the auth header and
 * the request XML.
 */
public class CedeleLoyaltyRequest {

    private String userName = null;

    private String password = null;

    private String request = null;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }
}
