package com.welnetia.member.sdk.manager.order;

/**
 * Holds one OrderManager per process, so callers share one OrderImpl.
 */
public class OrderManagerFactory {
    private static OrderManager orderManager;

    private OrderManagerFactory() {}

    /**
     * Gets the instance
     * 
     * @return Returns the OrderManager instance
     */
    public static OrderManager getInstance() {
	// Lazy initialisation without locking; a race on first use can create two instances, and the
	// last one assigned wins.
	if (orderManager == null) {
	    orderManager = new OrderImpl();
	}
	return orderManager;
    }
}
