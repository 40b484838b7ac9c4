/*
 * Orders OrderDetail lines for display and receipts, and folds matching lines into summed
 * quantities. sortForOrder sorts the caller's list in place with one of three comparators, chosen
 * by arrangeMode. sortForReceipt turns on receipt mode, may switch to a promotion mode, and then
 * delegates to sortForOrder. Every comparator asks compareByStatus first and uses promotion note,
 * dish sort or order time only when that returns null. For set-meal ordering, sortForOrder must
 * build mSetMeal before compareDishSortId reads it, and the fire cutoffs and curTime set at
 * construction drive both the status ordering and the merge keys.
 */
package com.welnetia.sdk.data;

import android.util.Log;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OrderDetailSort {
	boolean setMealOrder = false;// 根据参数来控制打印等时的顺序，支持SetMeal Dish的处理
	boolean receipt = false;// 是否是打印Receipt的时候，只在sortForReceipt中设置
	/**
	 * Keyed by the initial create time of top-level lines, which is the value a child's
	 * getParentGlobalId is matched against.
	 */
	HashMap<Long, SortDishId> mSetMeal = null;// 是否有套餐，放在map中

	/**
	 * Effective dish sort and initial create time of one line, used as its group key; a set-meal
	 * child borrows its parent's key so it sorts at the parent's position.
	 */
	class SortDishId {
		long dishSortId;
		long createTime;
		OrderDetail order;

		SortDishId(OrderDetail order) {
			dishSortId = getDishSort(order);
			createTime = order.getInitialCreateTime();
			this.order = order;
		}
	}

	public enum SORT {
		PROMOTION_ORDER_SEQUENCE, PROMOTION_DISH_SEQUENCE, ORDER_SEQUENCE, DISH_SEQUENCE,
	};

	SORT arrangeMode;// 1-促销在前单据顺序在后（案Promotion分组；组内Order sort）2-促销在前菜单顺序在后（案Promotion分组；组内DishSort
						// sort）3-单据顺序在前（OrderTime sort）4-菜单顺序在前（DishSort sort）
	boolean holdLast;// 是否开启把已Serve菜上后等特定时间的菜移动到最后
	/**
	 * Compared with (curTime - fireTime) / 1000; the first constructor leaves these and curTime at
	 * zero, and fire handling is only reached when holdLast is true.
	 */
	long SHOW_FIRE_CUT_OFF_TIME_1;
	long SHOW_FIRE_CUT_OFF_TIME_2;
	long curTime;
	DishManager manager;

	public OrderDetailSort(SORT arrangeMode, boolean setMealOrder, boolean arrangeByStatus) {
		this.arrangeMode = arrangeMode;
		this.setMealOrder = setMealOrder;
		this.arrangeByStatus = arrangeByStatus;
		this.holdLast = false;
		manager = DishManager.getInstance();
	}

	/**
	 * curTime is fixed here, so every comparison and merge key in one pass sees the same clock.
	 */
	public OrderDetailSort(SORT arrangeMode, boolean setMealOrder, boolean arrangeByStatus, boolean holdLast, long t1,
			long t2, long curTime) {
		this.setMealOrder = setMealOrder;
		this.arrangeByStatus = arrangeByStatus;
		this.holdLast = holdLast;
		this.SHOW_FIRE_CUT_OFF_TIME_1 = t1;
		this.SHOW_FIRE_CUT_OFF_TIME_2 = t2;
		this.curTime = curTime;
		this.arrangeMode = arrangeMode;
		manager = DishManager.getInstance();

	}

	public List<OrderDetail> sortForOrder(List<OrderDetail> lOrderDetail) {
		// Only top-level lines (parent id 0) are registered; with setMealOrder off, mSetMeal stays
		// null and compareDishSortId takes its plain path.
		if (setMealOrder && (arrangeMode == SORT.PROMOTION_DISH_SEQUENCE || arrangeMode == SORT.DISH_SEQUENCE || arrangeMode == SORT.ORDER_SEQUENCE)) {
			mSetMeal = new HashMap<Long, OrderDetailSort.SortDishId>();
			for (OrderDetail order : lOrderDetail) {
				if (order.getParentGlobalId() == 0)
					mSetMeal.put(order.getInitialCreateTime(), new SortDishId(order));
			}
		}
		switch (arrangeMode) {
		case PROMOTION_DISH_SEQUENCE:
			Collections.sort(lOrderDetail, new OrderDetailComparatorByPromotionDishSequence());
			break;
		case PROMOTION_ORDER_SEQUENCE:
			Collections.sort(lOrderDetail, new OrderDetailComparatorByPromotionOrderSequence());
			break;
		// ORDER_SEQUENCE shares the dish comparator with DISH_SEQUENCE; only
		// PROMOTION_ORDER_SEQUENCE reaches compareOrderTime.
		case ORDER_SEQUENCE:
			Collections.sort(lOrderDetail, new OrderDetailComparatorByDishIDSequence());
			break;
		case DISH_SEQUENCE:
		default:
			Collections.sort(lOrderDetail, new OrderDetailComparatorByDishIDSequence());
		}

		// The same list object comes back, already sorted in place.
		return lOrderDetail;
	}

	public List<OrderDetail> sortForReceipt(List<OrderDetail> lOrderDetail, Order order) {
		// receipt stays true for the life of this instance, and the promotion switch below also
		// stays in arrangeMode for later calls.
		receipt = true;
		if (order.getSortPromotion())// 需要按Promotion排序
		{
			switch (arrangeMode) {
			case DISH_SEQUENCE:
				arrangeMode = SORT.PROMOTION_DISH_SEQUENCE;
				break;
			case ORDER_SEQUENCE:
				arrangeMode = SORT.PROMOTION_ORDER_SEQUENCE;
				break;
			default:
			}
		}
		return sortForOrder(lOrderDetail);
	}

	/**
	 * Groups lines by item discount note in String order, then orders each group with
	 * compareOrderTime.
	 */
	class OrderDetailComparatorByPromotionOrderSequence implements Comparator<OrderDetail> {
		@Override
		public int compare(OrderDetail lhs, OrderDetail rhs) {
			Integer iSta = compareByStatus(lhs, rhs);
			if (iSta != null)
				return iSta;
			int i = lhs.getItemDiscountNote().compareTo(rhs.getItemDiscountNote());
			if (i != 0)
				return i;
			return compareOrderTime(lhs, rhs);
		}
	}

	class OrderDetailComparatorByDishIDSequence implements Comparator<OrderDetail> {
		@Override
		public int compare(OrderDetail lhs, OrderDetail rhs) {
			Integer iSta = compareByStatus(lhs, rhs);
			if (iSta != null)
				return iSta;
			return compareDishSortId(lhs, rhs);
		}
	}

	/**
	 * Same grouping by discount note, but ties within a group go to compareDishSortId.
	 */
	class OrderDetailComparatorByPromotionDishSequence implements Comparator<OrderDetail> {
		@Override
		public int compare(OrderDetail lhs, OrderDetail rhs) {
			Integer iSta = compareByStatus(lhs, rhs);
			if (iSta != null)
				return iSta;
			int i = lhs.getItemDiscountNote().compareTo(rhs.getItemDiscountNote());
			if (i != 0)
				return i;
			return compareDishSortId(lhs, rhs);
		}
	}

	/**
	 * Lines with equal key strings fold into one stored entry whose quantity is the sum; the
	 * result follows HashMap iteration order, not any sort order, so it must be sorted again if
	 * order matters.
	 */
	public List<OrderDetail> merge(List<OrderDetail> lOrder, boolean bShowPriceName) {
		HashMap<String, OrderDetail> mOrderDetailByDishId = new HashMap<String, OrderDetail>();
		OrderDetail od;
		for (OrderDetail order : lOrder) {
			String sName = null;
			if (bShowPriceName)
				sName = " " + order.getPriceName();
			else
				sName = "";
			// The key joins every attribute that must match for two lines to merge; with
			// bShowPriceName, two otherwise equal lines with different price names stay apart.
			String sDishId = Long.toString(order.getDishId()) + sName + " " + Double.toString(order.getPriceValue())
					+ " " + order.getDishName() + " " + order.getItemDiscountNote() + " " + order.getComment(true, false) + " " + order.getStatusProgress() + " " + order.getStatus();

			// In ORDER_SEQUENCE each line's initial create time joins the key, so only lines with
			// the same create time merge.
			if (arrangeMode == SORT.ORDER_SEQUENCE)
				sDishId += " " + Long.toString(order.getInitialCreateTime());
			else {
				// set-meal children and parents that have children are never merged
				boolean keepSeparate = order.getParentGlobalId() > 0;
				// A line is a parent if any other line's parent id equals its initial create time;
				// the scan runs over the whole list for each line.
				if (order.getParentGlobalId() <= 0) {
					for (OrderDetail odc : lOrder) {
						if (odc.getParentGlobalId() > 0 && odc.getParentGlobalId() == order.getInitialCreateTime()) {
							keepSeparate = true;
							break;
						}
					}
				}
				if (keepSeparate)
					sDishId += " " + Long.toString(order.getInitialCreateTime());
			}

			// Fire buckets mirror getFireGroup: with t1 = 60 and t2 = 300, curTime - fireTime =
			// 90000 gives fireDiff 90 and suffix f2, so the line merges only within that bucket.
			if (holdLast && order.getStatusProgress() == 2 && SHOW_FIRE_CUT_OFF_TIME_1 > 0)// 的Fire菜不参与合并，除非到了时间
			{
				long fireDiff = 0;
				fireDiff = (curTime - order.getFireTime()) / 1000;
				if (fireDiff < SHOW_FIRE_CUT_OFF_TIME_1)
					sDishId += " f1";
				else if (fireDiff < SHOW_FIRE_CUT_OFF_TIME_2)
					sDishId += " f2";
				else
					sDishId += " f3";
			}

			if (mOrderDetailByDishId.containsKey(sDishId)) {
				od = mOrderDetailByDishId.get(sDishId);
				od.setQuantity(od.getQuantity() + order.getQuantity());
			}

			else {
				// The first line of each key is stored via clone(), and later matches add their
				// quantity to that stored object.
				od = order.clone();
				od.setQuantity(order.getQuantity());
				mOrderDetailByDishId.put(sDishId, od);
			}
		}

		return new ArrayList<OrderDetail>(mOrderDetailByDishId.values());
	}

	/**
	 * Buckets elapsed fire time: 0 when no fire time is set, 1 below t1, 2 below t2, 3 beyond;
	 * with t1 60 and t2 300, an elapsed time of 400 gives 3, and a 0 disables the fire comparison
	 * in compareByStatus.
	 */
	private int getFireGroup(long fireTime) {
		int gc = 4;
		if (fireTime <= 0)
			gc = 0;
		else {
			long fireDiff = 0;
			fireDiff = (curTime - fireTime) / 1000;
			if (fireDiff < SHOW_FIRE_CUT_OFF_TIME_1)
				gc = 1;
			else if (fireDiff < SHOW_FIRE_CUT_OFF_TIME_2)
				gc = 2;
			else if (fireDiff > 0)
				gc = 3;
			else
				gc = 0;
		}
		return gc;
	}

	boolean arrangeByStatus;

	/**
	 * Returns null when status gives no decision, so the caller falls through to its next key.
	 */
	Integer compareByStatus(OrderDetail lhs, OrderDetail rhs) {
		if (arrangeByStatus) {
			int ilhs = lhs.getStatus();
			int irhs = rhs.getStatus();
			// On receipts, unsaved lines (global id <= 0) below status 7 rank as -1, so they come
			// before lines with higher status values.
			if (receipt) {
				if (lhs.getGlobalId() <= 0 && ilhs < 7)
					ilhs = -1;
				if (rhs.getGlobalId() <= 0 && irhs < 7)
					irhs = -1;

				if (ilhs != irhs)
					return check(ilhs, irhs);
			} else {
				// Progress is only compared when the statuses are equal; otherwise the raw
				// statuses are compared below, and only a zero on both sides means no decision.
				if (ilhs == irhs) {
					ilhs = lhs.getStatusProgress();
					irhs = rhs.getStatusProgress();
				}

				if (ilhs != 0 || irhs != 0) {
					// Under holdLast, 1 becomes 25 and any other value is scaled by 10: progress
					// 1, 2 and 3 become 25, 20 and 30, so the order is 2, then 1, then 3.
					if (holdLast) {
						if (ilhs == 1)
							ilhs = 25;
						else
							ilhs *= 10;
						if (irhs == 1)
							irhs = 25;
						else
							irhs *= 10;
					}

					if (ilhs != irhs)
						return new Integer(ilhs).compareTo(irhs);
					else if (holdLast && ilhs == 20) {
						int gc = getFireGroup(lhs.getFireTime());
						int g2c = getFireGroup(rhs.getFireTime());
						if (gc > 0 && g2c > 0 && gc != g2c)
							return check(gc, g2c);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A negative dish sort falls back to the line id.
	 */
	long getDishSort(OrderDetail lhs) {
		long ilhs = lhs.getDishSort();
		if (ilhs < 0)
			ilhs = lhs.getId();
		return ilhs;
	}

	/**
	 * Lexicographic order: dish sort, then create time, then set-meal position p, then reversed
	 * create time r.
	 */
	int compareDoubleLong(SortDishId lhs, long p1, long r1, SortDishId rhs, long p2, long r2) {
		if (lhs.dishSortId != rhs.dishSortId) {
			return new Long(lhs.dishSortId).compareTo(rhs.dishSortId);
		} else {
			if (lhs.createTime != rhs.createTime) {
				return new Long(lhs.createTime).compareTo(rhs.createTime);
			} else {
				if (p1 != p2)
					return new Long(p1).compareTo(p2);
				return new Long(r1).compareTo(r2);
			}
		}
	}

	int compareDishSortId(OrderDetail lhs, OrderDetail rhs) {

		// A child whose parent is registered takes the parent's key and uses its own dish sort as
		// p, while other lines keep p at Long.MAX_VALUE, so within one set meal the children come
		// before the parent, ordered by their dish sort.
		if (setMealOrder && mSetMeal != null) {
			SortDishId l1p = null;
			if (lhs.getParentGlobalId() > 0 && mSetMeal.containsKey(lhs.getParentGlobalId()))
				l1p = mSetMeal.get(lhs.getParentGlobalId());

			long p1 = 9223372036854775807L;
			long r1;
			if (l1p == null) {
				r1 = 9223372036854775807L - lhs.getInitialCreateTime();
				l1p = new SortDishId(lhs);
			} else {// 不能放在上面else{}里面
				p1 = getDishSort(lhs);
				r1 = 9223372036854775807L - lhs.getInitialCreateTime();
			}

			SortDishId l2p = null;
			if (rhs.getParentGlobalId() > 0 && mSetMeal.containsKey(rhs.getParentGlobalId()))
				l2p = mSetMeal.get(rhs.getParentGlobalId());

			long p2 = 9223372036854775807L;
			long r2;
			if (l2p == null) {
				r2 = 9223372036854775807L - rhs.getInitialCreateTime();
				l2p = new SortDishId(rhs);
			} else {// 不能放在上面else{}里面
				p2 = getDishSort(rhs);
				r2 = 9223372036854775807L - rhs.getInitialCreateTime();
			}
			return compareDoubleLong(l1p, p1, r1, l2p, p2, r2);
		} else {
			long ilhs = getDishSort(lhs);
			long irhs = getDishSort(rhs);
			if (ilhs != irhs)
				return new Long(ilhs).compareTo(irhs);
			else {
				// Subtracting from Long.MAX_VALUE reverses the order: create times 100 and 200
				// give MAX-100 and MAX-200, so the later line comes first on a tie.
				ilhs = 9223372036854775807L - lhs.getInitialCreateTime();
				irhs = 9223372036854775807L - rhs.getInitialCreateTime();
				return new Long(ilhs).compareTo(irhs);
			}
		}
	}

	/**
	 * Lines created at different times go newest first unless either price is negative, in which
	 * case the higher price goes first; equal times fall back to dish sort, and equal dish sorts
	 * to menu order from DishManager.
	 */
	int compareOrderTime(OrderDetail lhs, OrderDetail rhs) {
		try {
			long id1 = lhs.getDishSort();
			long id2 = rhs.getDishSort();
			long ilhs = lhs.getCreateTime();
			long irhs = rhs.getCreateTime();
			double dl = lhs.getPriceValue();
			double dr = rhs.getPriceValue();
			if (ilhs == irhs) {
				if (id1 == id2) {
					DishManager daoManager = DishManager.getInstance();
					if (null != daoManager) {
						Dish dishL = daoManager.getDish(lhs.getDishId());
						Dish dishR = daoManager.getDish(rhs.getDishId());
						// If either dish is unknown, the pair counts as equal.
						if (null == dishL || null == dishR)
							return 0;
						else {
							long lp = 0;
							// Menu position packs parent order × 1000 plus own order: a parent
							// with order 3 and its child with order 4 give 3000 and 3004, so the
							// parent precedes its children; with no parent dish or a result of 0,
							// own order × 1000 is used.
							if (lhs.getParentGlobalId() != 0) {
								Dish dp = daoManager.getDish(lhs.getParentGlobalId());
								if (null != dp) {
									lp = dp.getOrder() * 1000L + dishL.getOrder();
								}
							}
							if (lp == 0)
								lp = dishL.getOrder() * 1000L;

							long rp = 0;
							if (rhs.getParentGlobalId() != 0) {
								Dish dp = daoManager.getDish(rhs.getParentGlobalId());
								if (null != dp) {
									rp = dp.getOrder() * 1000L + dishR.getOrder();
								}
							}

							if (rp == 0)
								rp = dishR.getOrder() * 1000L;

							return check(lp, rp);
						}
					}
				}
				return check(id1, id2);
			} else {
				// The arguments are swapped so the higher price comes first, for example 5.0 ahead
				// of -2.0.
				if (dl < 0 || dr < 0) {
					return checkPrice(dr, dl);
				}
				// Swapped arguments put the newer create time first.
				return check(irhs, ilhs);
			}

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException raised while comparing is logged and the pair treated as
			// equal, so the sort carries on.
			Log.d("SORT", "Encountered " + e.getClass().getName() + ":" + e.getMessage());
			Log.d("COMPARE", "1:" + lhs.toString() + "\n2:" + rhs.toString());
			return 0;
		}
	}

	/**
	 * Returns the sign directly instead of subtracting, so extreme long values cannot overflow.
	 */
	private int check(long l, long r) {
		if (l > r)
			return 1;
		else if (l < r)
			return -1;
		else
			return 0;
	}

	/**
	 * A NaN on either side fails both tests and yields 1.
	 */
	private int checkPrice(double l, double r) {
		if (l == r)
			return 0;
		else if (l < r)
			return -1;
		else
			return 1;
	}
}
