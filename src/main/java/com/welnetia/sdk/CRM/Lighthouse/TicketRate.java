package com.welnetia.sdk.CRM.Lighthouse;

/**
 * One price rate of a ticket type, with its quota and how many tickets are used or still left.
 */
public class TicketRate {
    private long id = 0;
    private String description = null;
    private long quota = 0;
    private long remainingTickets = 0;
    private long usedTickets = 0;
    private float unitPrice = 0;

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

    public long getQuota() {
        return quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public long getRemainingTickets() {
        return remainingTickets;
    }

    public void setRemainingTickets(long remainingTickets) {
        this.remainingTickets = remainingTickets;
    }

    public long getUsedTickets() {
        return usedTickets;
    }

    public void setUsedTickets(long usedTickets) {
        this.usedTickets = usedTickets;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }
}
