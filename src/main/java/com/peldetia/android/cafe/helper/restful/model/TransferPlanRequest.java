package com.peldetia.android.cafe.helper.restful.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks to move a plan, given by its code, to the account email on this device id.
 */
public class TransferPlanRequest implements IGetParamRequest {
    private String code;
    private String email;
    private String id;

    public void setCode(String code) {
        this.code = code;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * "?code=...&email=...&id=..." with each value URL-encoded; a null value is sent empty.
     */
    @Override
    public String toGetParams() {
        return "?code=" + encode(code) + "&email=" + encode(email) + "&id=" + encode(id);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
