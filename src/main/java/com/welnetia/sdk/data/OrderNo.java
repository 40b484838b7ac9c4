/*
 * Mutable pair of an order number and its timestamp.
 */
package com.welnetia.sdk.data;

public class OrderNo{
    private long timeStamp;
    private long orderNo;
    public OrderNo(long orderNo, long timeStamp) {
        this.timeStamp = timeStamp;
        this.orderNo = orderNo;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public long getOrderNo() {
        return orderNo;
    }
    public void setOrderNo(long orderNo) {
        this.orderNo = orderNo;
    }
}
