/*
 * Builds a member record from a ksoap2 membership reply by descending through nested SoapObjects:
 * each eventItems child becomes an event, each of its ticketTypes a ticket type, and each of those
 * ticketRates a rate. Every level loops over properties by position and dispatches on the property
 * name, ignoring names it does not know. Numeric fields are read back by name and parsed, so text
 * that is not a number raises NumberFormatException.
 */
package com.CRM.lighthouse.service.parser;

import com.welnetia.sdk.CRM.Lighthouse.EventItems;
import com.welnetia.sdk.CRM.Lighthouse.LighthouseMember;
import com.welnetia.sdk.CRM.Lighthouse.TicketRate;
import com.welnetia.sdk.CRM.Lighthouse.TicketTypes;

import org.ksoap2.serialization.SoapObject;

public class VerifyMembershipParser {

  public LighthouseMember parseVerifyMembership(SoapObject s) {
    LighthouseMember member = new LighthouseMember();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "status":
          member.setStatus(s.getPropertyAsString(i));
          break;
        case "memberId":
          member.setMemberId(s.getPropertyAsString(i));
          break;
        case "memberName":
          member.setMemberName(s.getPropertyAsString(i));
          break;
        case "memberDiscount":
          // The discount is looked up by name rather than by index i, with "0.0" as the fallback
          // when that lookup finds nothing, so it reads the property found by that name, not
          // necessarily the one at position i.
          member.setMemberDiscount(Double.parseDouble(s.getPropertySafely("memberDiscount","0.0").toString()));
          break;  
        case "itemHistory":
          // Every itemHistory element is flattened to text and appended, so several entries
          // accumulate rather than replace one another.
          member.appendHistory(parseitemHistory((SoapObject) s.getProperty(i)));
          break;
        case "eventItems":
          // Each eventItems occurrence adds one entry to the member's list.
          member.getEventItems().add(parseEventItems((SoapObject) s.getProperty(i)));
          break;  
        case "errorMessage":
          member.setErrorMessage(s.getPropertyAsString(i));
          break;
      }
    }
    return member;
  }
  
  /**
   * Joins description and lastUpdated in the order the properties arrive, e.g. description
   * "Annual" then lastUpdated "X" gives "Annual\nUpdated:X"; with neither present the result is
   * empty.
   */
  public static String parseitemHistory(SoapObject s) {
    StringBuilder paymentHistory = new StringBuilder();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "description":
          paymentHistory.append(s.getPropertyAsString(i));
          break;
        case "lastUpdated":
          paymentHistory.append("\nUpdated:" + s.getPropertyAsString(i));
          break;
      }
    }
    return paymentHistory.toString();
  }
  
  public static EventItems parseEventItems(SoapObject s) {
    EventItems eventItem = new EventItems();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "id":
          // Like the other numeric fields here, id is fetched by name with default "0" before
          // Long.parseLong, so it becomes 0 when the name lookup finds nothing.
          eventItem.setId(Long.parseLong(s.getPropertySafely("id","0").toString()));
          break;
        case "description":
          eventItem.setDescription(s.getPropertyAsString(i));
          break;
        case "quota":
          eventItem.setQuota(Long.parseLong(s.getPropertySafely("quota","0").toString()));
          break;
        case "totalAvailTickets":
          eventItem.setTotalAvailTickets(Long.parseLong(s.getPropertySafely("totalAvailTickets", "0").toString()));
          break;
        case "ticketTypes":
          // Ticket types nest below events, and each ticketTypes child adds one parsed
          // TicketTypes.
          eventItem.getTicketTypes().add(parseTicketTypes((SoapObject) s.getProperty(i)));
      }
    }
    return eventItem;
  }
  
  public static TicketTypes parseTicketTypes(SoapObject s) {
    TicketTypes ticketType = new TicketTypes();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "id":
          ticketType.setId(Long.parseLong(s.getPropertySafely("id","0").toString()));
          break;
        case "description":
          ticketType.setDescription(s.getPropertyAsString(i));
          break;
        case "quota":
          ticketType.setQuota(Long.parseLong(s.getPropertySafely("quota","0").toString()));
          break;
        case "totalAvailTickets":
          ticketType.setTotalAvailTickets(Long.parseLong(s.getPropertySafely("totalAvailTickets", "0").toString()));
          break;
        case "ticketRates":
          // Each ticketRates child is parsed into one TicketRate and appended to this type's list.
          ticketType.getTicketRates().add(parseTicketRate((SoapObject) s.getProperty(i)));
      }
    }
    return ticketType;
  }
  
  public static TicketRate parseTicketRate(SoapObject s) {
    TicketRate ticketRate = new TicketRate();
    for (int i = 0; i < s.getPropertyCount(); ++i) {
      String propertyName = s.getPropertyInfo(i).getName();
      switch (propertyName) {
        case "id":
          ticketRate.setId(Long.parseLong(s.getPropertySafely("id","0").toString()));
          break;
        case "description":
          ticketRate.setDescription(s.getPropertyAsString(i));
          break;
        case "quota":
          ticketRate.setQuota(Long.parseLong(s.getPropertySafely("quota","0").toString()));
          break;
        case "remainingTickets":
          ticketRate.setRemainingTickets(Long.parseLong(s.getPropertySafely("remainingTickets","0").toString()));
          break;  
        case "usedTickets":
          ticketRate.setUsedTickets(Long.parseLong(s.getPropertySafely("usedTickets", "0").toString()));
          break;
        case "unitPrice":
          // unitPrice is parsed as a float, unlike the long counts above, so non-numeric text
          // throws NumberFormatException.
          ticketRate.setUnitPrice(Float.parseFloat(s.getPropertySafely("unitPrice", "0").toString()));
      }
    }
    return ticketRate;
  }
}
