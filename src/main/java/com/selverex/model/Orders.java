package com.selverex.model;

import java.util.List;

/**
 * One online order as returned by the order endpoint (WooCommerce orders JSON), read with Gson.
 * Field names follow the JSON keys.
 */
public class Orders {

    private int id;
    private String status;
    private String currency_symbol;
    private String date_created;
    private String total;
    private String customer_note;
    private String payment_method_title;
    private BillingBean billing;
    private ShippingBean shipping;
    private List<LineItemsBean> line_items;
    private List<MetaDataBean> meta_data;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getDate_created() {
        return date_created;
    }

    public String getTotal() {
        return total;
    }

    public String getCustomer_note() {
        return customer_note;
    }

    public String getPayment_method_title() {
        return payment_method_title;
    }

    public BillingBean getBilling() {
        return billing;
    }

    public ShippingBean getShipping() {
        return shipping;
    }

    public List<LineItemsBean> getLine_items() {
        return line_items;
    }

    public List<MetaDataBean> getMeta_data() {
        return meta_data;
    }

    /**
     * The address fields billing and shipping have in common.
     */
    public static class AddressBean {
        private String first_name;
        private String last_name;
        private String company;
        private String address_1;
        private String address_2;
        private String city;
        private String state;
        private String postcode;
        private String country;

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getCompany() {
            return company;
        }

        public String getAddress_1() {
            return address_1;
        }

        public String getAddress_2() {
            return address_2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getPostcode() {
            return postcode;
        }

        public String getCountry() {
            return country;
        }
    }

    public static class BillingBean extends AddressBean {
        private String email;
        private String phone;

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }
    }

    public static class ShippingBean extends AddressBean {
    }

    public static class LineItemsBean {
        private int id;
        private String name;
        private int quantity;
        private double price;
        private String total;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public double getPrice() {
            return price;
        }

        public String getTotal() {
            return total;
        }
    }

    public static class MetaDataBean {
        private int id;
        private String key;
        private String value;

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
