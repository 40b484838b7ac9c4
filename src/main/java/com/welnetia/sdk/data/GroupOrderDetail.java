/*
 * Groups OrderDetail lines that share a key into one entry holding a quantity total, a lowest
 * status, the earliest create time, the latest modify and fire times and a pending quantity. The
 * secondary flag picks how each line's status is read: getStatusProgress when set, getStatus
 * otherwise. The second constructor seeds the header from one line and hands that line to
 * addOrder, which updates the totals and tags each line with its group. filter trims the list and
 * rebuilds totalCount and pendingItem, while sort and addOrders only replace the list.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupOrderDetail {

	public int totalCount;
	public String agent;
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
	Object tag = null;
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	int position = 0;
	
	/**
	 * Copies header values and totals but starts with an empty line list, so lines added later
	 * through addOrder raise totalCount on top of the copied value.
	 */
	public GroupOrderDetail(GroupOrderDetail item) {
		key = item.key;
		secondary = item.secondary;
		
		lOrderDetail = new ArrayList<OrderDetail>();
		tableInfo = item.tableInfo;
		dishId = item.dishId;
        dishName = item.dishName;
		pax = item.pax;
		comment = item.comment;
		orderNo = item.orderNo;
		label = item.label;
		status = item.status;
		agent = item.agent;
		index = item.index;
		
		position = item.position;
		tag = item.tag;
		
		createdOn = item.createdOn;
		lastFireTime = item.lastFireTime;
		lastModified = item.lastModified;
		totalCount = item.totalCount;
	}
	
	/**
	 * The header status comes from this first line, so the closing addOrder call does not lower it
	 * for that line; the zeroed createdOn lets addOrder take the line's create time as the first
	 * earliest value.
	 */
	public GroupOrderDetail(OrderDetail orderDetail, int index, boolean secondary, String key) {
		this.key = key;
		this.secondary = secondary;
		
		lOrderDetail = new ArrayList<OrderDetail>();
		tableInfo = new TableInfo();
		tableInfo.set(orderDetail.getTableNo());
		dishId = orderDetail.getDishId();
        dishName = orderDetail.getDishName();
		pax = orderDetail.getPax();
		comment = orderDetail.getComment(true, false);
        orderNo = orderDetail.getReceiptNo();
		label = orderDetail.getLabel();
		if (secondary) {
			status = orderDetail.getStatusProgress();
		} else {
			status = orderDetail.getStatus();
		}
		agent = orderDetail.getAgentCode();
		this.index = index;
		createdOn = 0;
		lastModified = 0;
		lastFireTime = 0;
		totalCount = 0;
		addOrder(orderDetail);
	}
	
	String key;
	boolean secondary;
	public List<OrderDetail> lOrderDetail;
	public TableInfo tableInfo;
	public long dishId;
	public String dishName;
	public int pax;
	public String comment;
	public long orderNo;
	public int label;
	public int status;
	public int index;
	public long createdOn;
	public long lastFireTime; //when the last item fire
	public long lastModified;
    
    public int pendingItem; //count how many item aren't complete

	/**
	 * Uses the table note only when the table exists, its note is non-empty, and either the table
	 * number contains one of the two Order table markers or the agent code starts with one of the
	 * three listed prefixes; otherwise the DishManager formats the order number. A null agent
	 * counts as an empty code, so every prefix test fails.
	 */
	public String getQueue(DishManager manager) {
		TableInfo table = tableInfo;
		String agent_code = agent == null ? "" : agent;
		
		if(table != null
				&& (table.getTableNo().contains(Order.TABLE_FOR_BOTTY)
				|| table.getTableNo().contains(Order.TABLE_FOR_QR)
				|| agent_code.startsWith("web")
				|| agent_code.startsWith("grabfood")
				|| agent_code.startsWith("gpay"))
				&& !TextUtils.isEmpty(table.getTableNote())) {
			return table.getTableNote();
		} else {
			return manager.formatQueueNo(orderNo);
		}
	}

	/**
	 * Any exception, for example from a null tableInfo, stops the filling and the partly filled
	 * object is returned; agent_code is omitted when the agent is null or empty.
	 */
	public JSONObject export(){
		JSONObject jObj = new JSONObject();
		
		try {
			jObj.put("order", orderNo);
			jObj.put("table", tableInfo.toString());
			jObj.put("create", createdOn);
			jObj.put("modify", lastModified);
			jObj.put("status", status);
			jObj.put("qty", totalCount);
			if (!TextUtils.isEmpty(agent)) {
				jObj.put("agent_code", agent);
			}
            jObj.put("pendingCt", pendingItem);
		} catch(Exception ex) {
		}
		
		return jObj;
	}
	
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Fetches the currency format once and passes it to every line, so the total is the plain sum
	 * of each line's own price.
	 */
	public double getTotalPrice(DishManager dishManager) {
		DecimalFormat df = dishManager.getCurrencyFormat(false);
		
		double totalPrice = 0;
		for(OrderDetail d : lOrderDetail) {
			totalPrice += d.getTotalPrice(dishManager, df);
		}
		return totalPrice;
	}

	/**
	 * Price name and value come from the first line only; an empty group gives null and 0.
	 */
	public String getPriceName() {
		if (lOrderDetail.isEmpty()) {
			return null;
		}

		return lOrderDetail.get(0).getPriceName();
	}

	public double getPriceValue() {
		if (lOrderDetail.isEmpty()) {
			return 0;
		}

		return lOrderDetail.get(0).getPriceValue();
	}
	
	/**
	 * A createdOn of zero or less counts as unset. Example: an unfired line created at 1000 sets
	 * createdOn and lastFireTime to 1000; a second unfired line created at 900 lowers createdOn to
	 * 900 but leaves lastFireTime at 1000, because lastFireTime only rises.
	 */
	public void addOrder(OrderDetail item) {
		totalCount += item.getQuantity();
		int orderDetailStatus = 0;
		if (secondary) {
			orderDetailStatus = item.getStatusProgress();
		} else {
			orderDetailStatus = item.getStatus();
		}
		
		long createTime = item.getInitialCreateTime();
		if (createdOn <= 0 || createTime < createdOn) {
			createdOn = createTime;
		}

		long modifyTime = item.getModifiedTime();
		if (modifyTime > lastModified) {
			lastModified = modifyTime;
		}

		long fireTime = 0;
		if (orderDetailStatus == 2) {
			// fired item will only consider fire time
			fireTime = item.getFireTime();
		} else {
			fireTime = createdOn;
		}

		if (fireTime > lastFireTime) {
			lastFireTime = fireTime;
		}

		
		item.setTag(this);
		
        // Status only falls, to the lowest status among non-cancelled lines; a cancelled line
        // never lowers it.
        if ((orderDetailStatus != OrderDetail.STATUS.CANCEL) && (orderDetailStatus < status)) {
            status = orderDetailStatus;
        }
        
        // Pending quantity follows the line's own status, as filter counts it; the group status
        // lowered above is below the cancel status whenever a line is still in progress.
        if (secondary) {
			if (item.getStatusProgress() < 4 && status != OrderDetail.STATUS.CANCEL) {
				pendingItem+= item.getQuantity();
			}
		} else {
			if (orderDetailStatus < OrderDetail.STATUS.DELIVERED) {
				pendingItem+= item.getQuantity();
	        }
		}
        
        lOrderDetail.add(item);
	}
	
	public void sort(OrderDetailSort.SORT sort_by, boolean inverse, long pendingTotalMax, long fireTotalDiff) {
		OrderDetailSort orderDetailSort = new OrderDetailSort(sort_by, true, true, inverse, pendingTotalMax, fireTotalDiff, System.currentTimeMillis());
		lOrderDetail = orderDetailSort.sortForOrder(lOrderDetail);
	}
	
	/**
	 * Lines that are equal as OrderDetail objects are kept once, and the new list follows hash-set
	 * order. Unlike addOrder, this leaves totals, status, times and tags as they were.
	 */
	public void addOrders(List<OrderDetail> lItems) {
		HashSet<OrderDetail> temp = new HashSet<OrderDetail>();
		for(OrderDetail item : lOrderDetail) {
			temp.add(item);
		}
		temp.addAll(lItems);
		lOrderDetail = new ArrayList<OrderDetail>(temp);
	}
	
	@Override
	public boolean equals(Object object) {
        if (!(object instanceof GroupOrderDetail)) {
            return false;
        }
        GroupOrderDetail item = (GroupOrderDetail) object;
        // Compares key contents; a non-group argument is never equal.
        return TextUtils.equals(item.key, key);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	
	/**
	 * Example: of three lines with quantity 2, one has a status outside filterTypes and one has an
	 * unlisted day, so one line stays and totalCount becomes 2.
	 */
	public void filter (Map<String, HashSet<String>> setting, List<Integer> filterTypes) {
		HashSet<String> sDay = setting.get("Day");
		HashSet<String> sTime = setting.get("Time");

		//both day and time filters are needed, otherwise nothing is kept
		if (sDay != null && sTime != null) {
			List<OrderDetail> lToRemove = new ArrayList<OrderDetail>();
			int count = 0;
			int countPendingItem = 0;
			for (OrderDetail item : lOrderDetail) {
				KV kv = item.getDateTime();
				String day = kv.getKey();
				String time = kv.getValue();
				
				int status = 0;
				// This local status hides the group field, so the cancel test in the secondary
				// branch checks the line's own progress.
				if (secondary) {
					status = item.getStatusProgress();
				} else {
					status = item.getStatus();
				}
				
				//first of all, drop those that doesnt meet the status
				if (!filterTypes.contains(status)) {
					lToRemove.add(item);
					continue;
				}
					
				if (sDay.contains(day) && sTime.contains(time)) {
					count += item.quantity;
					if (secondary) {
						if (item.getStatusProgress() < 4 && status != OrderDetail.STATUS.CANCEL) {
							countPendingItem += item.getQuantity();
						}
					} else {
						if (status < OrderDetail.STATUS.DELIVERED) {
							countPendingItem+= item.getQuantity();
				        }
					}
				} else {
					lToRemove.add(item);
				}
			}
			pendingItem = countPendingItem;
			totalCount = count;
			// Removal waits until after the loop, because removing from lOrderDetail while
			// iterating over it would throw ConcurrentModificationException.
			lOrderDetail.removeAll(lToRemove);
		} else {
			lOrderDetail.clear();
		}
	}
}
