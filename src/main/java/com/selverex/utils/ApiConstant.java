/*
 * Holds the consumer credentials, two endpoint strings and a set of key names for address and note
 * fields, all as public static strings.
 */
package com.selverex.utils;

public class ApiConstant {
    /**
     * None of these fields are final, so any code can reassign them at runtime and every later
     * reader sees the new value.
     */
    public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    public static String BASE_URL = "https://shop.example/wp-json/wc/v3/orders/";
    public static String BASE_URL_DRIVER = "https://shop.example/wp-json/wc/v3/customers?role=driver";

    public static String FIRST_NAME = "first_name";
    public static String LAST_NAME = "last_name";
    public static String COMPANY_NAME = "company";
    public static String ADDRESS_LINE_1 = "address_1";
    public static String ADDRESS_LINE_2 = "address_2";
    public static String STATE = "state";
    public static String CITY = "city";
    public static String PINCODE = "postcode";
    public static String COUNTRY = "country";
    public static String CUSTOMER_NOTE = "customer_note";



}
