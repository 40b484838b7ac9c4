package com.CRM.Cedele.utils;

import com.CRM.Cedele.model.CardEnquiryResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParserUtils {

    /**
     * Only ReturnStatus and ReturnMessage are extracted, and all other elements are ignored.
     * Missing tags leave those fields unset.
     */
    public static CardEnquiryResponse getCardEnquiryResponse(String xmlString) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();

        // The tag holds the most recent start tag and is cleared at end tags. Text that
        // follows a closing element, such as whitespace, therefore does not overwrite a value
        // already captured.
        String tag = null;
        CardEnquiryResponse returnResponse = new CardEnquiryResponse();

        //Iterate through the nodes
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                tag = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                tag = "";
            } else {

                if (eventType == XmlPullParser.TEXT) {
                    if (tag!=null && tag.equals("ReturnStatus")){
                        // When a tag repeats or its text arrives in several TEXT events, the last
                        // one wins.
                        returnResponse.setStatus(xpp.getText());
                    } else {
                        if (tag!=null && tag.equals("ReturnMessage")){
                            returnResponse.setMessage(xpp.getText());
                        }
                    }
                }

            }
            eventType = xpp.next();
        }
        return returnResponse;
    }
}
