package com.welnetia.sdk.CRM.Lighthouse;

import java.util.ArrayList;
import java.util.List;

/**
 * One ticket type of an event and its price rates; the rate list starts empty and the parser adds
 * to it.
 */
public class TicketTypes {
    private long id = 0;
    private String description = null;
    private long quota = 0;
    private long totalAvailTickets = 0;
    private List<TicketRate> ticketRates = new ArrayList<TicketRate>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setTotalAvailTickets(long totalAvailTickets) {
        this.totalAvailTickets = totalAvailTickets;
    }

    public List<TicketRate> getTicketRates() {
        return ticketRates;
    }

    /**
     * Every rate of this type; the same list as getTicketRates.
     */
    public List<TicketRate> getAllTickets() {
        return ticketRates;
    }
}
