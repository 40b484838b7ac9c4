/*
 * Registration replies are parsed exactly like member enquiry replies and returned as
 * MemberEnquiryResponse.
 */
package com.CRM.Cedele.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MemberRegistrationResponse {
    public static MemberEnquiryResponse getResponse(String xmlString) throws XmlPullParserException, IOException {
        return MemberEnquiryResponse.getResponse(xmlString);
    }
}
