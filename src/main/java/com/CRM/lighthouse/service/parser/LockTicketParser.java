/*
 * Maps ksoap2 SoapObject replies for ticket lock, cancel and confirm calls onto response objects
 * by walking each property and matching its name. Unknown names are skipped, and a repeated name
 * overwrites the earlier value because each match calls the setter again.
 */
package com.CRM.lighthouse.service.parser;

import com.welnetia.sdk.CRM.Lighthouse.CancelTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.ConfirmTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.LockTicketResponse;

import org.ksoap2.serialization.SoapObject;

public class LockTicketParser {

  /**
   * Only status and errorMessage are copied; other fields keep whatever the new response object
   * starts with.
   */
  public LockTicketResponse parseLockTicket(SoapObject s) {
    LockTicketResponse item = new LockTicketResponse();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "status":
          item.setStatus(s.getPropertyAsString(i));
          break;
        case "errorMessage":
          item.setErrorMessage(s.getPropertyAsString(i));
      }
    }
    return item;
  }
  
  public CancelTicketResponse parseCancelTicket(SoapObject s) {
    CancelTicketResponse item = new CancelTicketResponse();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "status":
          item.setStatus(s.getPropertyAsString(i));
          break;
        case "errorMessage":
          item.setErrorMessage(s.getPropertyAsString(i));
          break;
        // The paymentTransactionId element is stored through setTransactionId, so the field and
        // element names differ.
        case "paymentTransactionId":
          item.setTransactionId(s.getPropertyAsString(i));          
      }
    }
    return item;
  }
      
  public ConfirmTicketResponse parseConfirmTicket(SoapObject s) {
    ConfirmTicketResponse item = new ConfirmTicketResponse();
    // Confirm replies carry their fields inside a child named return, so the loop walks that
    // child, which must be a SoapObject for the cast to succeed.
    s = (SoapObject)s.getProperty("return");
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "status":
          item.setStatus(s.getPropertyAsString(i));
          break;
        case "errorMessage":
          item.setErrorMessage(s.getPropertyAsString(i));
          break;
        case "referenceNumber":
          item.setReferenceNumber(s.getPropertyAsString(i));      
      }
    }
    return item;
  }
  
}
