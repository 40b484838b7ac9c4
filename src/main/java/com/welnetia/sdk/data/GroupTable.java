/*
 * Collects the orders of one table group and derives paid and pending amounts, dish counts, the
 * earliest create time, sync and bill flags and a table note. All of these figures are set by add,
 * which sorts each order by its status; the getters only read what add stored.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTable {
	/**
	 * Both maps are keyed by receipt number, so an order added twice is summed once by the amount
	 * getters, while lOrders and the orderSort sums grow on each call.
	 */
	Map<Long, Order> mTotalPaidAmount, mTotalAmount;
	public GroupTable(String group, int holdFireSetting) {
		groupName = group;
		completed = 0;
		total = 0;
		waitingConfirmation = 0;
		printedBill = false;
		tableNote = null;
		holdFire = holdFireSetting;
		mTotalPaidAmount = new HashMap<Long, Order>();
		mTotalAmount = new HashMap<Long, Order>();
	}

	String groupName;
	long earliestDate = 0;
	public String getGroupName() {
		return groupName;
	}
	
	public String getTableNote() {
		return tableNote;
	}
	
	int completed;
	int total;
	boolean synced = true;
	boolean printedBill = false;
	String tableNote = null;
	int waitingConfirmation;
	int holdFire;
	List<Order> lOrders = new ArrayList<Order>();

	/**
	 * Paid orders are stored for their amounts and are listed when orderSort is null or needUnpaid
	 * is set. Cancelled orders with no label are dropped. Every other order is counted line by
	 * line, and the last non-empty table note seen wins.
	 */
	public void add(OrderSortByTable orderSort, Order order, boolean needUnpaid) {
		if (order.getStatus() == OrderDetail.STATUS.PAID) {
			mTotalPaidAmount.put(order.getReceiptNo(), order);
			if (orderSort != null) {
				orderSort.paymentPaid += order.getPrintedActualTotal();
				if (needUnpaid) {
					lOrders.add(order);
				}
			} else {
				lOrders.add(order);
			}
		} else if (order.getStatus() == OrderDetail.STATUS.CANCEL && order.getLabel() == OrderDetail.LABEL.NONE) {
			return;
		}else {
			if (order.getTable() != null && !TextUtils.isEmpty(order.getTable().getTableNote())) {
				tableNote = order.getTable().getTableNote();
			}
			mTotalAmount.put(order.getReceiptNo(), order);
			if (orderSort != null) {
				orderSort.paymentPending += order.getTotalAmount();
			}
			List<OrderDetail> lOrderDetail = order.getAll(true);
			for(OrderDetail detail : lOrderDetail) {
				long detailDate = detail.getCreateTime();
				if (earliestDate == 0 || earliestDate > detailDate) {
					earliestDate = detail.getCreateTime();
				}
				
				// Any line with a zero sync time clears synced, cancelled lines included, and
				// nothing sets it back.
				if (detail.getSyncTime() == 0) {
					synced = false;
				}

				//exclude cancel item and dis by value
				if (detail.getStatus() != OrderDetail.STATUS.CANCEL && detail.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
					total += detail.getQuantity();

					// The branches are tried in order, so a line at or past DELIVERED is never
					// also counted as waiting. Example: a cancelled line of 4 and a delivered line
					// of 2 give total 2 and completed 2.
					if (detail.getStatus() >= OrderDetail.STATUS.DELIVERED) {
						completed += detail.getQuantity();
					} else if (holdFire == 1 && (detail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) ) {
						waitingConfirmation += detail.getQuantity();
					} else if (detail.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
						waitingConfirmation += detail.getQuantity();
					}

					if (detail.getPrintBillCount() > 0 ) {
						printedBill = true;
					}
				}
			}

			lOrders.add(order);
		}
	}

	public boolean isSynced() {
		return synced;
	}

	public List<Order> getListOrder() {
		return lOrders;
	}

	public int getOrderTotal() {
		return lOrders.size();
	}

	public int getDishesTotal() {
		return total;
	}

	public double getTotalPaidAmount() {
		double totalAmount = 0d;
		for (Map.Entry<Long, Order> importOrder : mTotalPaidAmount.entrySet()) {
			if(importOrder != null) {
				if(importOrder.getValue() != null) {
					totalAmount += importOrder.getValue().getPrintedActualTotal();
				}
			}
		}
		return totalAmount;
	}
	public double getTotalPendingAmount() {
		double totalAmount = 0d;
		for (Map.Entry<Long, Order> importOrder : mTotalAmount.entrySet()) {
			if(importOrder != null) {
				if(importOrder.getValue() != null) {
					totalAmount += importOrder.getValue().getTotalAmount();
				}
			}
		}
		return totalAmount;
	}

	public int getDishesCompleted() {
		return completed;
	}

	public int getWaitingConfirmation() {
		return waitingConfirmation;
	}

	public long getEarliestTime() {
		return earliestDate;
	}

	public boolean isBillPrinted() {
		return printedBill;
	}
}
