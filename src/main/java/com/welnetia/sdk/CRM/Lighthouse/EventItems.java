package com.welnetia.sdk.CRM.Lighthouse;

import java.util.ArrayList;
import java.util.List;

/**
 * One event open to the member and its ticket types; the type list starts empty and the parser
 * adds to it.
 */
public class EventItems {
    private long id = 0;
    private String description = null;
    private long quota = 0;
    private long totalAvailTickets = 0;
    private List<TicketTypes> ticketTypes = new ArrayList<TicketTypes>();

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

    public List<TicketTypes> getTicketTypes() {
        return ticketTypes;
    }
}
