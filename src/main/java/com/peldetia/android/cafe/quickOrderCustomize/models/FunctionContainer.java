package com.peldetia.android.cafe.quickOrderCustomize.models;

/**
 * A named choice in the function picker and its kind ("page", "group" or "function").
 */
public class FunctionContainer {

    private String function_name;
    private String type;

    public FunctionContainer(String function_name, String type) {
        this.function_name = function_name;
        this.type = type;
    }

    public String getFunction_name() {
        return function_name;
    }

    public String getType() {
        return type;
    }
}
