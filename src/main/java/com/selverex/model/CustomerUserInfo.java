package com.selverex.model;

/**
 * One user from the customer endpoint, read with Gson. Field names follow the JSON keys.
 */
public class CustomerUserInfo {

    private String first_name;
    private String last_name;
    private String role;

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getRole() {
        return role;
    }
}
