package com.selverex.model;

/**
 * The address, customer note and delivery/pickup status edited in the delivery dialog, sent back
 * to the order endpoint. isShipping tells whether the address goes out as shipping or billing.
 */
public class Delivery {

    private String firstname;
    private String lastname;
    private String compnyName;
    private String address1;
    private String address2;
    private String city;
    private String zipcode;
    private String country;
    private String state;
    private String customerNote;
    private String status;
    private boolean isShipping;

    public Delivery(String firstname, String lastname, String compnyName, String address1, String address2,
                    String city, String zipcode, String country, String state, String customerNote,
                    String status, boolean isShipping) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.compnyName = compnyName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.zipcode = zipcode;
        this.country = country;
        this.state = state;
        this.customerNote = customerNote;
        this.status = status;
        this.isShipping = isShipping;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCompnyName() {
        return compnyName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCustomerNote() {
        return customerNote;
    }

    public String getStatus() {
        return status;
    }

    public boolean isShipping() {
        return isShipping;
    }
}
