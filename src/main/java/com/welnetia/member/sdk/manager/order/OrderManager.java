package com.welnetia.member.sdk.manager.order;

import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.manager.ErrorCallback;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

import java.util.Date;
import java.util.List;

/**
 * The interface class for accessing Order information.
 */
public interface OrderManager {

    /**
     * Memberships paid type (input value to handle the data). To record the
     * way customer has paid (cash, credit card, and membership savings)
     * 
     */
    public interface PaidType {
	/**
	 * These int codes are stored or compared as raw values, so renumbering them corrupts existing
	 * records. TOTAL is 0, separate from the three payment kinds.
	 */
	public static final int TOTAL = 0;
	public static final int CASH = 1;
	public static final int CREDIT_CARD = 2;
	public static final int MEMBERSHIP_CREDIT = 3;
    }

    /**
     * Inserts order information into database.
     *
     * @param orderManagement Order management information
     * @param callback Callback function when it is finished
     */
    void insert(OrderManagement orderManagement, OrderCallback<OrderManagement> callback);

    /**
     * Saves order related information. It detects the order is the new or the
     * existing one. So, If order is not in the database, it stores all the
     * information related with the order. Otherwise, it just updates the order.
     *
     * @param shopId Shop id
     * @param note Note
     * @param member Membership information
     * @param order Order information
     * @param callback Callback function when it is finished
     */
    public void save(String shopId, String note, Membership member, Order order, OrderCallback<OrderManagement> callback);

    /**
     * Saves order related information. It detects the order is the new or the
     * existing one. So, If order is not in the database, it stores all the
     * information related with the order. Otherwise, it just updates the order.
     *
     * @param shopId Shop id
     * @param note Note
     * @param member Membership information
     * @param order Order information
     * @param callback Callback function when it is finished
     * @param dishOrder DishManager instance
     */
    public void save(String shopId, String note, Membership member, Order order, OrderCallback<OrderManagement> callback, DishManager dishOrder);

    /**
     * Gets the single order by order no.
     *
     * @param orderNo Order no to find.
     * @return Returns OrderManagement
     */
    public OrderManagement getOrder(String orderNo);

    /**
     * Returns all the data which is not seen at only (DeviceId, AccessListId)
     * region but all the regions.
     *
     * @return List of data which is not sent to the synker region yet.
     */
    public List<OrderManagement> getSyncData();

    /**
     * Deletes the order.
     * 
     * @param order Order information
     */
    void delete(Order order, OrderCallback<OrderManagement> callback);
    
    /**
     * Deletes the order asynchronously.
     * 
     * @param order Order information
     */
    void deleteAsync(Order order, OrderCallback<OrderManagement> callback);
    
    /**
     * Transaction that is executed async.
     */
    void getTransactionsAsync(Long memberId, OrderCallback<List<OrderManagement>> callback);

    /**
     * Transaction that is executed async.
     */
    void getTodayTransactionsAsync(Long memberId, OrderCallback<List<OrderManagement>> callback);

    /**
     * Transaction that is executed async.
     */
    void searchTransactionsAsync(Long memberId, String query, OrderCallback<List<OrderManagement>> callback);

    /**
     * Transaction that is executed async.
     */
    void saveAsync(String shopId, String note, Membership member, Order order, OrderCallback<OrderManagement> callback);

    /**
     * Gets the transactions of the member.
     * 
     * @param memberId Member id
     */
    List<OrderManagement> getTransactions(Long memberId);

    /**
     * Gets total value of current customers's spent value
     * 
     * @param memberId Member id
     */
    double getTotalSpentTransactions(Long memberId);
	
    /**
     * Gets total value of current customer has used.
     * 
     * @param memberId Member id
     */
    double[] getTotalValueTransactions(Long memberId);
	
    /**
     * Searches the transactions of the member by the keyword.
     * 
     * @param memberId Member id
     * @param keyword Keyword to search
     */
    List<OrderManagement> searchTransactions(Long memberId, String keyword);
	
    /**
     * Gets the total value of current transaction's spent value.
     * 
     * @param memberId Member id
     */
    double getSpentCreditTransactions(Long memberId);

    /**
     * Gets the total value of current customer's today's purchase.
     * 
     * @param memberId Member ID
     * @return Returns purchased value
     */
    double[] getTodayTotalValueTransactions(Long memberId);
    
    /**
     * Gets today's spent value.
     * 
     * @param memberId Member id
     * @return Returns today's spent value
     */
    double getTodayTotalSpentTransactions(Long memberId);
    
    /**
     * Gets today's spent credit's value
     * 
     * @param memberId Member id
     * @return Returns today's credit
     */
    double getTodaySpentCreditTransactions(Long memberId);
    
    /**
     * Gets total value of current member has used.
     * 
     * @param memberId Member ID
     */
    double[] getTotalValues(Long memberId);

    /**
     * Gets the total value of current member's spent value
     * 
     * @param memberId Member ID
     */
    double getTotalSpent(Long memberId);
    
    /**
     *  Gets the OrderManagement data of the member
     *  
     *  @param memberId Member ID
     */
    List<OrderManagement> getOrders(Long memberId);
    
    /**
     *  Gets the OrderManagement data by order date and order number
     *  
     *  @param orderNo Order number
     *  @param purchasedDate Date and time of purchasing
     */
    List<OrderManagement> getOrdersByOrderNo(Long orderNo, Date purchasedDate);
    
    /**
     * Gets today's purchasing history.
     * 
     * @param memberId Member ID
     */
    List<OrderManagement> getTodayTransactions(Long memberId);

    /**
     * Gets total value of current customer has used.
     *
     * @param memberId Member id
     */
    double[] getTodayTotalValues(Long memberId);

    /**
     * onSuccess carries the result while onFinish reports only a boolean outcome. The contract
     * here does not say whether both fire or in what order.
     */
    public interface OrderCallback<T> extends ErrorCallback {
        /**
         * Callback function when it is finished
         *
         * @param res Result
         */
        void onSuccess(T res);

        /**
         * Callback function when it is finished
         *
         * @param res Result
         */
        void onFinish(boolean res);
    }
}
