/*
 * Stores each order line as one row of the SQLite "orders" table and rebuilds whole orders by
 * grouping rows that share an order_no. Writes go through updateDetail, which stamps a strictly
 * rising modified time and bumps the row version. When the row already exists or the update
 * arrives from a daemon, it also reconciles the incoming line with the stored one found by
 * global_id. It then asks the DishManager to sync and notify observers. Reads build SQL selections
 * from preference values such as the opening time of the day, the department view and the progress
 * list, then turn each row into an OrderDetail through cursorToOrderDetail. open() must be called
 * before any query, because the database handle stays null until then.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.OrderDishes;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDataSource {

	static final String TAG = "OrderDataSource";
	/**
	 * Newest lines first; used whenever a caller passes no ordering.
	 */
	private static final String DEFAULT_SORTING = "create_date DESC";
	/**
	 * Excludes rows whose status is 8. Revenue, pax and table-turn totals use it.
	 */
	private static final String QUERY_IGNORE_CANCEL = "status!=8";
	/**
	 * Stays null until open() runs, so any query made before that dereferences null. Most readers
	 * catch the exception and return an empty or partial result, but the delete and update helpers
	 * let it propagate.
	 */
	private SQLiteDatabase database = null;
	private CafeSQLiteHelper dbHelper = null;
	/**
	 * Gives the context that PrefManager needs, plus dish, category and department lookups, price
	 * formatting, inventory saving, sync and observer notification.
	 */
	private DishManager manager = null;

	/**
	 * Only creates the helper; no connection is opened until open() is called.
	 */
	public OrderDataSource(Context context,DishManager manager) {
		super();
		this.manager = manager;
		dbHelper = new CafeSQLiteHelper(context);
	}

	/**
	 * Idempotent: a second call keeps the existing writable handle.
	 */
	public void open() {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}
	/**
	 * Nulls both the handle and the helper, so this instance cannot be opened again afterwards,
	 * since open() calls through dbHelper.
	 */
	public void destroy() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
	/**
	 * Last timestamp handed out by getNextModifedTime; shared by every writer of this instance.
	 */
	private long lastModifiedTime =0;
	/**
	 * Returns a timestamp that is strictly greater than the previous one, even when the clock
	 * stalls or steps back. For example, after 1000, a second call in the same millisecond gets
	 * 1001, and a call while the clock reads 990 gets 1002. It is synchronized, so concurrent
	 * writers never receive the same value.
	 */
	private synchronized long getNextModifedTime()
	{
		long now = System.currentTimeMillis();
		if(now <= lastModifiedTime)
			now = lastModifiedTime + 1;
		lastModifiedTime = now;
		return now;
	}

	/**
	 * Copies the order-level header (table, pax, taxes, discounts, paid amounts, notes, member,
	 * payment data) onto one line, then persists it through updateDetail. isTheLast is passed as
	 * toNotify, so only the chosen line triggers sync and notification.
	 */
	private void saveOrderDish(Order order, OrderDetail detail, boolean isTheLast) {

		try {

			// The comparison below only matters for a line that is already stored and not yet
			// marked dirty. It marks the line dirty when any header field differs from the order's
			// value.
			if(detail.isDirty()|| order.getDirty())
			{
				// already dirty, no comparison needed
			}
			else if(detail.getId()>0 && !(
					TextUtils.equals(detail.getTableNo(), order.getTable().toString()) &&
							detail.getPax() == order.getNoPax() &&
							detail.getLabel() == order.getLabel() &&
							detail.getAgentCode().compareTo(order.getAgentCode())==0 &&
							detail.getDiscount() == order.getDiscount() &&
							detail.getTax1() == order.getTax1() &&
							detail.getTax2() == order.getTax2() &&
							detail.getBillTaxBefore(true) == order.getTaxBefore(true) &&
							detail.getPaidMode().compare(order.getPaidMode())&&
							detail.getPrintBillCount() == order.getPrintBillCount()
			))
			{
				// A stored line whose header no longer matches the order must be rewritten, so it
				// is flagged here for the check below.
				detail.setDirty();
			}

			// A stored line that is clean, on an order that is clean, is skipped entirely. It gets
			// no version bump, no sync and no notification.
			if(detail.getId()>0 && !detail.isDirty()&& !order.getDirty())
				return;
		} catch (Exception e)
		{
			// If the comparison throws, for instance on a null table or agent code, the failure is
			// logged with up to two stack frames and the line is marked dirty, so it is saved
			// rather than silently skipped.
			try {
				DishManager.eventError(TAG, new StringBuilder().append("checked(").append(order.getReceiptNo()).append(",").append(detail.getDishName()).append(") encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());
				if(e.getStackTrace()!=null && e.getStackTrace().length>2) {
					DishManager.eventError(TAG, new StringBuilder().append("stack trace 1:").append(e.getStackTrace()[0]).toString());
					DishManager.eventError(TAG, new StringBuilder().append("stack trace 2:").append(e.getStackTrace()[1]).toString());
				}
			}catch(Exception e2)
			{
				DishManager.eventError(TAG, new StringBuilder().append("checked 2 encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());
			}
			detail.setDirty();
		}

		try {

			// Each header copy sits in its own try block, so a getter that throws only loses that
			// one field. The remaining fields are still copied and the line is still written.
			detail.setPaidSubTotal(order.getPrintedSubTotal());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidSubTotal encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setBillTaxBefore(order.getTaxBeforeName(),order.getTaxBefore(true));

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setBillTaxBefore encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidTaxBefore(order.getPrintedTaxBefore());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidTaxBefore encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setDiscount(order.getDiscount(),true);

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setDiscount encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidDiscount(order.getPrintedDiscount());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidDiscount encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setTax1(order.getTax1Name(),order.getTax1());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setTax1 encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidTax1(order.getPrintedTax1());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidTax1 encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setTax2(order.getTax2Name(),order.getTax2(),order.getTax2BeforeTax());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setTax2 encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidTax2(order.getPrintedTax2());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidTax2 encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidTotal(order.getPrintedTotal());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidTotal encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPaidActualTotal(order.getPrintedActualTotal());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidActualTotal encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setTableNo(order.getTable().toString());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setTableNo encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setPaidMode(order.getPaidMode());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidMode encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setReceiptNo(order.getReceiptNo());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setReceiptNo encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setPrintBillCount(order.getPrintBillCount());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPrintBillCount encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setLabel(order.getLabel());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setLabel encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setPaidTip(order.getPaidTip());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPaidTip encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}


		try {

			detail.setPax(order.getNoPax());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setPax encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setSpecialNote(order.getSpecialNote());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setSpecialNote encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {
			// The cancel note is copied only when the order has a non-empty one, so a line keeps
			// its own cancel note when the order has none.
			if (!TextUtils.isEmpty(order.getCancelNote())) {
				detail.setCancelNote(order.getCancelNote());
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setCancelNote encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {

			detail.setDiscountNote(order.getDiscountNote());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setDiscountNote encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}
		try {


			// When multiple agent codes are enabled and the order uses them, each line keeps its
			// own agent code. Otherwise the order's code overwrites it.
			if(!PrefManager.supportMultipleAgentCode(this.manager.getContext()) || !order.isMultipleAgentCode() ) {
				detail.setAgentCode(order.getAgentCode());
			}

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setAgentCode encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setMembership(order.getMembership());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setMembership encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		try {

			detail.setCredit(order.getCredit());

		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("setCredit encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());

		}

		// An AscentisMember is serialized into the separate Ascentis field, and any other JSON
		// member goes into the member field. If there is no JSON member, or serialization throws,
		// both fields are cleared.
		if(order.getMember()!=null && order.getMember() instanceof AbstractJSONMember) {
			try {
				if (order.getMember() instanceof AscentisMember)
					detail.setMemberAscentis(((AscentisMember) order.getMember()).toJSON().toString());
				else
					detail.setMember(((AbstractJSONMember)order.getMember()).toJSON().toString());
			} catch (Exception e) {
				detail.setMemberAscentis(null);
				detail.setMember(null);
			}
		}else
		{
			detail.setMemberAscentis(null);
			detail.setMember(null);
		}

		// Stores the order's terminal payment entries on every line as one JSON array string.
		detail.setPaymentTerminal(TerminalPaymentData.toJSONArrString(order.getPaymentTerminal()));

		// toNotify is true only for the line saveOrder marks last. The earlier lines are written
		// without sync or observer notification.
		updateDetail(detail,false,isTheLast);
	}
	public void saveOrder(Order order) throws JSONException {
		List<OrderDetail> list = order.getAll(false);
		for(int i=list.size()-1; i>=0;i--) {
			if (i == 0)
				saveOrderDish(order,list.get(i),true);
			else
				saveOrderDish(order,list.get(i),false);
		}
	}

	/**
	 * Finds matching row ids with one query, then loads each row through getOrderDetail(long),
	 * which costs one extra query per row. A null order_by falls back to DEFAULT_SORTING.
	 */
	public List<OrderDetail> getOrderList(long department, int status,String order_by) {
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		String column = "_id";

		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			// A non-negative status selects that exact status. A negative status uses the
			// configured progress list instead.
			if (status >= 0) {
				selection.append("status=" + status);
			} else {
				String progressMultiple = PrefManager.getProgressMultiple(this.manager.getContext());
				// With no progress list configured, the default is statuses 1 through 5 inclusive.
				if (TextUtils.isEmpty(progressMultiple)) {
					selection.append("status>0");
					selection.append(" AND ").append("status<=5");
				} else {
					progressMultiple.replace(";;",";");
					// The list is split on ";" and empty tokens are skipped. Each remaining token
					// becomes a quoted status test, ORed together: "2;3" gives (status='2' OR
					// status='3').
					String[] progressArray = progressMultiple.split(";");
					StringBuilder progress = new StringBuilder();
					for(String p : progressArray)
					{
						if(!TextUtils.isEmpty(p)) {
							if(!TextUtils.isEmpty(progress))
								progress.append(" OR ");
							progress.append("status='" + p + "' ");
						}
					}
					if(!TextUtils.isEmpty(progress)) {
						selection.append(" (" + progress.toString() + ") ");
					}
				}
			}
			// department > 0 filters on that one id. 0 applies the custom department view from
			// preferences as ORed ids, and an empty view adds no filter. A negative value adds no
			// department filter.
			if (department > 0) {
				selection.append(" AND department_id=" + department);
			} else if (department == 0) {
				List<?> departmentFilter = PrefManager.getCustomDepartmentView(this.manager.getContext());
				if (departmentFilter != null && !departmentFilter.isEmpty()) {
					selection.append(" AND (");
					for (int i = 0; i < departmentFilter.size(); i ++) {
						if (i > 0)
							selection.append(" OR ");
						selection.append("department_id=" + departmentFilter.get(i));
					}
					selection.append(" )");
				}
			}
			// limit to orders created since the opening time of the day
			long today_time = 0;
			// The opening-time cut-off applies when the pending-remove preference is on, or when
			// the requested status is at least PAID. A negative status therefore only gets the
			// cut-off through the preference.
			if (PrefManager.getReportPendingRemove(this.manager.getContext()) || status >= OrderDetail.STATUS.PAID) {
				today_time = PrefManager.getOpeningTimeOfTheDay(this.manager.getContext(), false);
				selection.append(" AND (create_date>" + today_time);
				selection.append(" )");
			}
			if (order_by == null)
				order_by = DEFAULT_SORTING;
			cursor = database.query("orders",
					new String[] { column }, selection.toString(), null, null,
					null, order_by);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				OrderDetail detail = getOrderDetail(cursor.getInt(0));
				if (detail != null)
					orderList.add(detail);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "getOrderByDepartment exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;
	}


	/**
	 * Same selection rules as getOrderList above, but tested against the status_progress column
	 * instead of status.
	 */
	public List<OrderDetail> getOrderListByStatusProgress(long department, int status,String order_by) {
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		String column = "_id";

		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			if (status >= 0) {
				selection.append("status_progress=" + status);
			} else {
				String progressMultiple = PrefManager.getProgressMultiple(this.manager.getContext());
				if (TextUtils.isEmpty(progressMultiple)) {
					selection.append("status_progress>0");
					selection.append(" AND ").append("status_progress<=5");
				} else {
					progressMultiple.replace(";;",";");
					String[] progressArray = progressMultiple.split(";");
					StringBuilder progress = new StringBuilder();
					for(String p : progressArray)
					{
						if(!TextUtils.isEmpty(p)) {
							if(!TextUtils.isEmpty(progress))
								progress.append(" OR ");
							progress.append("status_progress='" + p + "' ");
						}
					}
					if(!TextUtils.isEmpty(progress)) {
						selection.append(" (" + progress.toString() + ") ");
					}
				}
			}
			if (department > 0) {
				selection.append(" AND department_id=" + department);
			} else if (department == 0) {
				List<?> departmentFilter = PrefManager.getCustomDepartmentView(this.manager.getContext());
				if (departmentFilter != null && !departmentFilter.isEmpty()) {
					selection.append(" AND (");
					for (int i = 0; i < departmentFilter.size(); i ++) {
						if (i > 0)
							selection.append(" OR ");
						selection.append("department_id=" + departmentFilter.get(i));
					}
					selection.append(" )");
				}
			}
			// limit to orders created since the opening time of the day
			long today_time = 0;
			// As above, the day cut-off depends on the requested status compared with PAID, even
			// though the filter here is on status_progress.
			if (PrefManager.getReportPendingRemove(this.manager.getContext()) || status >= OrderDetail.STATUS.PAID) {
				today_time = PrefManager.getOpeningTimeOfTheDay(this.manager.getContext(), false);
				selection.append(" AND (create_date>" + today_time);
				selection.append(" )");
			}
			if (order_by == null)
				order_by = DEFAULT_SORTING;
			cursor = database.query("orders",
					new String[] { column }, selection.toString(), null, null,
					null, order_by);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				OrderDetail detail = getOrderDetail(cursor.getInt(0));
				if (detail != null)
					orderList.add(detail);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "getOrderByDepartment exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;
	}


	/**
	 * Builds a fresh Order with the same receipt number, table and pax and fills it from the
	 * database. The passed order is left unchanged.
	 */
	public Order refreshOrder(Order order) {

		Order refresh = new Order();
		refresh.setReceiptNo(order.getReceiptNo());
		refresh.getTable().set(order.getTable());
		refresh.setNoPax(order.getNoPax());
		getOrderDetail(refresh);
		return refresh;

	}

	/**
	 * When no rows match, the returned Order carries only the receipt number.
	 */
	public Order getOrder(long receipt_no) {

		Order order = new Order();
		order.setReceiptNo(receipt_no);
		getOrderDetail(order);
		return order;

	}

	/**
	 * Returns the lines of one receipt, newest first. When the pending-remove preference is on,
	 * only lines created after the opening time are included, with the flag passed as true here
	 * rather than false as in the status lists.
	 */
	public List<OrderDetail> getOrderList(long receiptNo) {
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		String column = "_id";
		String selection = "order_no=" + receiptNo;
		Cursor cursor = null;
		try {
			if(PrefManager.getReportPendingRemove(this.manager.getContext()))
			{
				long today_time = 0;
                today_time = PrefManager.getOpeningTimeOfTheDay(this.manager.getContext(), true);
                selection = selection + " AND create_date>" + today_time;
            }
			cursor = database.query("orders",
					new String[] { column }, selection, null, null, null,
					DEFAULT_SORTING);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				OrderDetail detail = getOrderDetail(cursor.getInt(0));
				if (detail != null)
					orderList.add(detail);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "getOrderList by order no exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;

	}

	/**
	 * The where text is passed straight to SQLite. Grouping on order_no, table_no and no_pax
	 * yields one Order per distinct combination, so a receipt whose lines differ in table or pax
	 * appears more than once.
	 */
	public List<Order> getPendingOrder(String where) {

		List<Order> orderList = new ArrayList<Order>();
		Cursor cursor = null;
		try {

			cursor = database.query(
					"orders", new String[] {
							"order_no",
							"table_no",
							"no_pax" }, "" + where, null,
					"order_no,table_no,no_pax", null,
					DEFAULT_SORTING);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int receiptNo = cursor.getInt(0);
				String tableNo = cursor.getString(1);
				int pax = cursor.getInt(2);

				Order order = new Order();
				order.setReceiptNo(receiptNo);
				order.getTable().set(tableNo);
				order.setNoPax(pax);

				getOrderDetail(order);

				// Keeps orders with at least one dish that are still at or below BILLED, or that
				// carry any label.
				if (order.getTotalDishCount() > 0
						&& (order.getStatus() <= OrderDetail.STATUS.BILLED || order.getLabel() != OrderDetail.LABEL.NONE))
					orderList.add(order);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG, "getAllDishes exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;

	}

	public List<Order> getAllOrder(boolean activeOnly, String whereCondition) {
		return getAllOrder(activeOnly,whereCondition,null);
	}

	/**
	 * maxRecord is the SQL LIMIT text; null means no limit.
	 */
	public List<Order> getAllOrder(boolean activeOnly, String whereCondition, String maxRecord) {

		List<Order> orderList = new ArrayList<Order>();
		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			// With no custom condition, three default selections are built. All require global_id
			// > 0, and each one keeps labelled rows regardless of time or status.
			if (TextUtils.isEmpty(whereCondition)) {
				if (activeOnly) {
					// Active, with the pending-remove preference on: unlabelled rows must have
					// status at most 6 and have been created after the opening time, computed with
					// the flag true.
					if (PrefManager.getReportPendingRemove(this.manager.getContext())) {
						selection.append("(");
							selection.append("(");
							selection.append("global_id>0");
						selection.append(")");
						selection.append(" AND (").append("(").append("label!=0").append(")");
						selection.append(" OR (").append("(").append("create_date>" + PrefManager.getOpeningTimeOfTheDay(this.manager.getContext(), true) + " )");
                        selection.append(" AND ( status<=6)").append(")");
                        selection.append(")");
						selection.append(")");
					}else
					{
						// Active, without the preference: unlabelled rows only need a status of at
						// most 6, with no time limit.
						selection.append("(");
						selection.append("(");
						selection.append("global_id>0");
						selection.append(")");
						selection.append(" AND (").append("(").append("label!=0").append(")");
						selection.append(" OR ").append("(").append("status<=6").append(")");
						selection.append(")");
						selection.append(")");
					}
				} else {

					// Not active: unlabelled rows must have status 7, 8 or 9 and have been created
					// after the opening time, computed with the flag false.
					selection.append("(");
					selection.append("(");
					selection.append("global_id>0");
					selection.append(")");
					selection.append(" AND (").append("(").append("label!=0").append(")");
					selection.append(" OR (").append("(").append("create_date>" + PrefManager.getOpeningTimeOfTheDay(this.manager.getContext(), false) + " )");
					selection.append(" AND (");
					selection.append("status==7");
					selection.append(" OR status==8");
					selection.append(" OR status==9) )");
					selection.append(")");
					selection.append(")");
				}
			} else {
				// A caller-supplied condition replaces all of the defaults above.
				selection.append(whereCondition);
			}
			cursor = database.query(
					"orders", new String[] {
							"order_no",
							"table_no",
							"no_pax" }, selection.toString(), null,
					"order_no,table_no,no_pax", null,
					DEFAULT_SORTING,maxRecord);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				int receiptNo = cursor.getInt(0);
				String tableNo = cursor.getString(1);
				int pax = cursor.getInt(2);

				Order order = new Order();
				order.setReceiptNo(receiptNo);
				order.getTable().set(tableNo);
				order.setNoPax(pax);

				getOrderDetail(order);
				// Post-filter. The default active query keeps orders with dishes that are at or
				// below BILLED or labelled. Every other case, including a custom condition, keeps
				// only orders whose status is at least PAID.
				if (TextUtils.isEmpty(whereCondition) && activeOnly) {
					if (order.getTotalDishCount() > 0
							&& (order.getStatus() <= OrderDetail.STATUS.BILLED || order.getLabel() != OrderDetail.LABEL.NONE))
						orderList.add(order);
				} else {
					if (order.getStatus() >= OrderDetail.STATUS.PAID )
						orderList.add(order);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			DishManager.eventError(TAG,
					"getAllOrder exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;

	}

	/**
	 * Removes one line by row id. A missing row is only logged.
	 */
	public void deleteDetail(OrderDetail detail) {
		int rows = database.delete(
				"orders",
				"_id=" + detail.getId(),
				null);
		if (rows > 0) {

		} else {
			Log.d(TAG,
					"OrderDetail : Can't delete " + detail.getId());

		}
	}

	/**
	 * Removes every row carrying this global_id, with the id bound as an argument.
	 */
	public void deleteOrderDetailByGlobalId(long global_id) {
		int rows = database.delete(
				"orders",
				"global_id=?",
				new String[] { String.valueOf(global_id) });
		if (rows <= 0) {
			Log.d(TAG,
					"OrderDetail : Can't delete global id " + global_id);
		}
	}

	/**
	 * Clears the cloud id of every line, so all of them are uploaded again. Returns the number of
	 * lines changed.
	 */
	public int resetCloudId() {
		// Writing "" to every row makes each line count as not yet uploaded.
		ContentValues values = new ContentValues();
		values.put("cloud", "");
		return database.update("orders", values, null, null);
	}

	/**
	 * A null where clause removes every row in the table.
	 */
	public void deleteAllDetail() {
		int rows = database.delete("orders",
				null, null);
		if (rows >= 0) {

		} else {
			Log.d(TAG, "OrderDetail : Can't delete All");

		}
	}

	/**
	 * Writes only the cloud column. ver, modified_date and sync_date are untouched, so recording
	 * the cloud id does not make the row eligible for another sync. Returns false for an unsaved
	 * line or when no row was updated.
	 */
	public boolean updateCloudID(OrderDetail orderDetail) {
		ContentValues values = new ContentValues();
		values.put("cloud", orderDetail.getCloud());
		long insertId = orderDetail.getId();
		if (insertId <= 0) {
			Log.d(TAG,
					"updateCloudID - order not exist in the db");
			return false;
		}

		long count = database.update(
				"orders", values,
				"_id = " + insertId, null);
		if (count <= 0) {
			Log.e(TAG, "updateCloudID orders has failed for id:" + insertId);
			return false;
		}

		return true;

	}

	/**
	 * announce is ignored; this is the same as the three-argument form.
	 */
	public synchronized boolean updateDetail(OrderDetail orderDetail,
			boolean daemonUpdate,boolean toNotify,boolean announce) {
		return updateDetail(orderDetail, daemonUpdate, toNotify);
	}

	/**
	 * Single write path for lines. It returns false for cloud read-only lines, and also when an
	 * update matches no row, in which case the line's modified time is set to -1. On success it
	 * stores the row id and new modified time on the line and clears its dirty flag.
	 */
	public synchronized boolean updateDetail(OrderDetail orderDetail,
			boolean daemonUpdate,boolean toNotify) {

		if(PrefManager.isDebug()) {
			try {
				DishManager.eventInfo(TAG, new StringBuilder().append("updateDetail:").append(orderDetail.toJSON().toString()).toString());
			} catch (Exception e) {
			}
		}
		if(orderDetail.getId()==OrderDetail.CLOUD_READ_ONLY)
			return false;

		long insertId = 0;

		ArrayList<Long> updatedReceiptNos = new ArrayList<Long>();

		// Taken once, so usage records, modified_date and sync_date of this write all share the
		// same value.
		long newModifiedTime = getNextModifedTime();

		try {

			// Only the non-client side records inventory usage, and only for lines past COOKING.
			// Cancel and refund lines that have no recorded usage IDs ask for refund usages as
			// well.
			if (!PrefManager.isClient()) {
				int status = orderDetail.getStatus();
				if (status > OrderDetail.STATUS.COOKING) {
					boolean includeRefund = false;

					if(status == OrderDetail.STATUS.CANCEL && orderDetail.getUsageCancelIDs() == null)
						includeRefund = true;
					else if(status==OrderDetail.STATUS.REFUND && orderDetail
									.getUsageRefundIDs() == null)
						includeRefund = true;

					List<Usage> listUsage = orderDetail.getUsages(includeRefund);

					if (listUsage != null && !listUsage.isEmpty()) {
						// The usage list is cleared only after a successful save, so a failed save
						// leaves the usages on the line for a later write. Exceptions here are
						// logged and the line write still goes ahead.
						if(this.manager.getInventoryDataSource().getTransactionDataSource().save(this.manager,listUsage,orderDetail,newModifiedTime))
						{
							listUsage.clear();
							orderDetail.setUsages(listUsage);
						}
					}
				}
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, new StringBuilder().append("updateDetail save usage has encountered ").append(e.getClass().toString()).append(":").append(e.getMessage()).toString());
		}

		ContentValues values = new ContentValues();
		values.put("dish_id", orderDetail.getDishId());
		values.put("quantity", orderDetail.getQuantity());
		values.put("price_val",
				orderDetail.getPriceValue().toString());
		values.put("price_name",
				orderDetail.getPriceName());

		values.put("comment",
				orderDetail.getComment(true, false));

		values.put("status", orderDetail.getStatus());
		values.put("status_progress", orderDetail.getStatusProgress());

		// A daemon write keeps the incoming modified time and version. On the client, sync_date is
		// the line's own sync time; elsewhere it is the new timestamp.
		if (daemonUpdate) {
			if (PrefManager.isClient())
					values.put("sync_date",
							orderDetail.getSyncTime());
			else
				values.put("sync_date", newModifiedTime);

			values.put("modified_date",
					orderDetail.getModifiedTime());

			values.put("ver", orderDetail.getVerCode());
		} else {
			// A local write takes the new timestamp as modified_date. On a client, sync_date is
			// set to 0, which is exactly what the send-to-controller queries select.
			values.put("modified_date",
					newModifiedTime);
			if (PrefManager.isClient())
					values.put("sync_date", 0);
			else
				values.put("sync_date", newModifiedTime);

			// Each local write raises the version by one, both on the object and in the row
			// values.
			orderDetail.setVerCode(orderDetail.getVerCode() + 1);

			values.put("ver", orderDetail.getVerCode());
		}

		values.put("global_id",
				orderDetail.getGlobalId());
		values.put("create_date",
				orderDetail.getCreateTime());

		values.put("user", orderDetail.getUser());
		values.put("device_id", orderDetail
				.getDevice());
		values.put("department_id",
				orderDetail.getDepartmentId());
		values.put("table_no", orderDetail.getTableNo());
		values.put("no_pax", orderDetail.getPax());
		values.put("order_no",
				orderDetail.getReceiptNo());

		values.put("taxBefore", orderDetail.getTaxBefore(true));
		values.put("discount", orderDetail.getDiscount());
		values.put("tax1", orderDetail.getTax1());
		values.put("tax2", orderDetail.getTax2());

		values.put("label", orderDetail.getLabel());
		// A line without extra data stores an empty string rather than null.
		if (orderDetail.getOthers() == null)
			values.put("others", "");
		else{
			values.put("others",
					orderDetail.getOthers().toString());
		}

		boolean versionUpdated = false;
		boolean toBeProcess = false;
		// A new local line with no id skips the lookup and is inserted directly. Daemon writes and
		// writes of stored lines are reconciled against the row found by global_id, which is the
		// one with the latest modified_date when duplicates exist.
		if (daemonUpdate || orderDetail.getId()>0L) {
			OrderDetail existingOrderDetail = getOrderDetailByGlobalId(orderDetail
					.getGlobalId());
			// Reconciliation runs for every daemon write that finds a row. For a local write it
			// runs only when the stored row's version is at least the incoming one, or when it was
			// modified later.
			if (existingOrderDetail != null
					&& (daemonUpdate
					|| existingOrderDetail.getVerCode() >= orderDetail
					.getVerCode() || existingOrderDetail.getModifiedTime() > orderDetail
					.getModifiedTime())) {
				// Collects the receipt numbers the observers must refresh: the incoming one when
				// positive, plus the stored one when the line moved to a different receipt.
				if (daemonUpdate
						|| (!daemonUpdate && existingOrderDetail.getVerCode() != orderDetail
						.getVerCode())) {

					if (orderDetail.getReceiptNo() > 0)
						updatedReceiptNos
								.add(new Long(orderDetail.getReceiptNo()));

					if (existingOrderDetail.getReceiptNo() != orderDetail
							.getReceiptNo()) {
						updatedReceiptNos
								.add(new Long(existingOrderDetail
										.getReceiptNo()));
					}

				}

				// version the stored row is based on, and the version passed in
				long baseVerCode = orderDetail.getVerCode();
				// Both start from the incoming version. baseVerCode may be raised to the stored
				// version below, while incomingVerCode keeps the original for the reopen
				// comparison.
				long incomingVerCode = orderDetail.getVerCode();

				// When the stored row is ahead (strictly ahead for a daemon write, ahead or equal
				// for a local one), the new version becomes stored + 1 and the row is queued for
				// sync again. For example, a local write at ver 6 against a stored ver 7 is
				// written as ver 8.
				if ((daemonUpdate && existingOrderDetail.getVerCode() > baseVerCode)
						|| (!daemonUpdate && existingOrderDetail.getVerCode() >= baseVerCode)) {
					baseVerCode = existingOrderDetail.getVerCode();
					orderDetail.setVerCode(baseVerCode + 1);
					values.put("ver",
							orderDetail.getVerCode());
					if (PrefManager.isClient())
						values.put("sync_date", 0);
					else
						values.put("sync_date",
								newModifiedTime);

					versionUpdated = true;
				}

				String msg = "Local";
				if (daemonUpdate) {
					msg = "Remote";
				}

				// From here the code decides whether the stored row overrides the incoming data
				// (toBeProcess). With the same status, the row wins only if it was modified later.
				if (existingOrderDetail.getStatus() == orderDetail.getStatus()) {
					if (existingOrderDetail.getModifiedTime() > orderDetail
							.getModifiedTime()) {

						toBeProcess = true;

						if(PrefManager.isDebug())
						{
						DishManager
								.eventWarning(
										TAG,
										new StringBuilder()
												.append("Override ")
												.append(msg).append("(Same Status) with Existing (")
												.append(existingOrderDetail.toString())
												.append(") ").append(msg)
												.append("(")
												.append(orderDetail.toString()).append(")").toString());
						}else
						{
							DishManager
									.eventWarning(
											TAG,
											new StringBuilder()
													.append("Override ")
													.append(msg).append("(Same Status)").append(" with existing version - ").append(existingOrderDetail.getGlobalId()).toString());
						}

					}

				} else if (existingOrderDetail.getStatus() >= OrderDetail.STATUS.PAID) {
					if(orderDetail.getStatus() >= OrderDetail.STATUS.PAID )
					{
						if (existingOrderDetail.getModifiedTime() > orderDetail
								.getModifiedTime()) {

							toBeProcess = true;

							if(PrefManager.isDebug()) {
								DishManager.eventWarning(
										TAG,
										new StringBuilder()
												.append("Override ")
												.append(msg)
												.append("(PAID Compare Modified Time) with Existing (")
												.append(existingOrderDetail
														.toString()).append(") ")
												.append(msg).append("(")
												.append(orderDetail.toString())
												.append(")").toString());
							}else
							{
								DishManager
										.eventWarning(
												TAG,
												new StringBuilder()
														.append("Override ")
														.append(msg).append("(PAID Compare Modified Time)").append(" with existing version - ").append(existingOrderDetail.getGlobalId()).toString());
							}
						}

					}else
					{
						// An incoming line below PAID that is not a reopen cannot pull a paid row
						// back, so the stored row wins.
						if (!orderDetail.isReopen()) {

							toBeProcess = true;
							if(PrefManager.isDebug()) {
								DishManager.eventWarning(
										TAG,
										new StringBuilder()
												.append("Override ")
												.append(msg)
												.append("(Not Reopen) with Existing (")
												.append(existingOrderDetail
														.toString()).append(") ")
												.append(msg).append("(")
												.append(orderDetail.toString())
												.append(")").toString());
							}else
							{
								DishManager
										.eventWarning(
												TAG,
												new StringBuilder()
														.append("Override ")
														.append(msg).append("(Not Reopen)").append(" with existing version - ").append(existingOrderDetail.getGlobalId()).toString());
							}

						}
						else if (existingOrderDetail.getModifiedTime() > orderDetail
									.getModifiedTime()) {

							toBeProcess = true;

							if(PrefManager.isDebug()) {
								DishManager.eventWarning(
										TAG,
										new StringBuilder()
												.append("Override ")
												.append(msg)
												.append("(Modified Time) with Existing (")
												.append(existingOrderDetail
														.toString())
												.append(") ").append(msg)
												.append("(")
												.append(orderDetail.toString())
												.append(")").toString());
							}else
							{
								DishManager
										.eventWarning(
												TAG,
												new StringBuilder()
														.append("Override ")
														.append(msg).append("(Modified Time)").append(" with existing version - ").append(existingOrderDetail.getGlobalId()).toString());
							}
						}
						else if ((daemonUpdate && existingOrderDetail.getVerCode() > incomingVerCode)
								|| (!daemonUpdate && existingOrderDetail.getVerCode() >= incomingVerCode)) {

							toBeProcess = true;

							if(PrefManager.isDebug()) {
								DishManager.eventWarning(
										TAG,
										new StringBuilder()
												.append("Override ")
												.append(msg)
												.append("(VerCode) with Existing (")
												.append(existingOrderDetail
														.toString())
												.append(") ").append(msg)
												.append("(")
												.append(orderDetail.toString())
												.append(")").toString());
							}else
							{
								DishManager
										.eventWarning(
												TAG,
												new StringBuilder()
														.append("Override ")
														.append(msg).append("(VerCode)").append(" with existing version - ").append(existingOrderDetail.getGlobalId()).toString());
							}
						}
					}

				}

				// When the stored row wins, its business columns replace those built from the
				// incoming line. The version is set to baseVerCode + 1 and modified_date keeps the
				// stored time. Notification is forced on, so observers see the result.
				if (toBeProcess) {

					if (PrefManager.isClient()) {
						values.put("sync_date", 0);
					} else {
						values.put("sync_date",
								newModifiedTime);
					}

					// Merges extra data. The incoming JSON is the base and every key of the stored
					// JSON is copied in. Keys listed in LOG_KEY are combined through logAction; if
					// that throws, or for any other key, the stored value simply overwrites. A
					// JSON failure stores an empty string.
					try {
						JSONObject others = new JSONObject();

						if (orderDetail.getOthers() != null)
							others = new JSONObject(orderDetail.getOthers()
									.toString());
						if (existingOrderDetail.getOthers() != null) {
							JSONObject othersTmp = existingOrderDetail
									.getOthers();
							Iterator<String> i = othersTmp.keys();
							String name;
							while (i.hasNext()) {
								name = i.next();
								if (OrderDetail.LOG_KEY.contains(name)) {
									try {
										others = OrderDetail.logAction(others,
												name,
												othersTmp
														.getJSONObject(name));
									} catch (Exception e) {
										others.put(name, othersTmp.get(name));
									}
								} else {
									others.put(name, othersTmp.get(name));
								}
							}
						}
						values.put("others",
								others.toString());
					} catch (JSONException e) {
						Log.e(TAG,
								"updateDetail JSONException:" + e.getMessage(),
								e);
						values.put("others", "");
					}

					values.put("quantity",
							existingOrderDetail.getQuantity());
					values.put("price_val",
							existingOrderDetail.getPriceValue().toString());
					values.put("price_name",
							existingOrderDetail.getPriceName());

					values.put("comment",
							existingOrderDetail.getComment(true,false));

					values.put("status",
							existingOrderDetail.getStatus());
					values.put("status_progress",
							existingOrderDetail.getStatusProgress());

					values.put("table_no",
							existingOrderDetail.getTableNo());
					values.put("no_pax", existingOrderDetail
							.getPax());
					values.put("order_no",
							existingOrderDetail.getReceiptNo());

					values.put("ver",
							baseVerCode + 1);

					values.put("taxBefore", existingOrderDetail.getTaxBefore(true));
					values.put("discount", existingOrderDetail.getDiscount());
					values.put("tax1", existingOrderDetail.getTax1());
					values.put("tax2", existingOrderDetail.getTax2());

					values.put("label",
							existingOrderDetail.getLabel());

					values.put("modified_date",
							existingOrderDetail.getModifiedTime());

					toNotify = true;
				}

				// The write targets the stored row's id, whatever the id on the incoming object
				// was.
				orderDetail.setId(existingOrderDetail.getId());

			} else {

				// A daemon write with no matching row, or one the rules above did not select, is
				// reset to id 0 and inserted as a new row. A local line keeps its id and goes to
				// the update path.
				if (daemonUpdate) {
					orderDetail.setId(0);// set the order detail as not existing
					if (orderDetail.getReceiptNo() > 0)
						updatedReceiptNos
								.add(new Long(orderDetail.getReceiptNo()));
				}
			}

		}

		insertId = orderDetail.getId();
		// A non-positive id means insert. A failed insert is reported, then the method returns
		// false through the final check.
		if (insertId <= 0) {
			insertId = database.insert("orders", null,
					values);
			if (insertId <= 0)
				DishManager
						.eventError(
								TAG,
								"updateDetail orders has failed for order "
										+ orderDetail.getGlobalId());
			else
				Log.d(TAG,
						"updateDetail orders inserted id " + insertId);
		} else {

			// A local update only applies while the stored ver is lower than the new one, so a row
			// already written at the same or a higher version by another writer is not
			// overwritten. A daemon update is unconditional.
			if (!daemonUpdate) {
				long count = database.update(
						"orders", values,
						"_id = " + insertId
								+ " AND ver < " + orderDetail.getVerCode(), null);
				if (count <= 0) {
					DishManager.eventError(TAG,
							"local updateDetail orders has failed for id:"
									+ insertId + " order "
									+ orderDetail.getGlobalId());
					orderDetail.setModifiedTime(-1);
					return false;
				}
			} else {
				long count = database.update(
						"orders", values,
						"_id = " + insertId,
						null);
				if (count <= 0) {
					DishManager.eventError(TAG,
							"remote updateDetail orders has failed for id:"
									+ insertId + " order "
									+ orderDetail.getGlobalId());
					orderDetail.setModifiedTime(-1);
					return false;
				}
			}

		}

		if (insertId > 0) {

			orderDetail.setId(insertId);
			// The object takes the new timestamp even after a daemon write, whose row keeps the
			// incoming modified_date.
			orderDetail.setModifiedTime(newModifiedTime);
			orderDetail.clearDirty();

			// A plain write syncs with its own origin. After an override or a version bump, the
			// result is synced as local so the merged row propagates. Observer notification
			// failures are swallowed.
			if(toNotify) {
				if (!toBeProcess && !versionUpdated)
					this.manager.sync(orderDetail, daemonUpdate);
				else
					this.manager.sync(orderDetail, false);
				try {
					NotifyOrderNo no = new NotifyOrderNo();
					no.remote = daemonUpdate;
					no.updatedOrderNo = updatedReceiptNos;
					this.manager.notifyDishManagerObserver(no);
				} catch (Exception e) {
				}
			}
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Includes every sync_date, even those in the future.
	 */
	public long getLastSyncTime() {
		return getLastSyncTime(true);
	}

	/**
	 * When hadSending is false, sync_date values in the future are ignored.
	 */
	public long getLastSyncTime(boolean hadSending) {

		// -1 is returned only when the query throws.
		long row = -1;
		SQLiteStatement statement = null;
		try {
			statement = database
					.compileStatement("SELECT MAX(sync_date) FROM orders" + (hadSending ? "" : " WHERE sync_date < ?"));
			// Binds the current time so that rows stamped ahead of the device clock are left out
			// of the maximum.
			if (!hadSending)
				statement.bindLong(1, System.currentTimeMillis());
			row = statement.simpleQueryForLong();
		} catch (Exception e) {
			Log.d(TAG, "getLastSyncTime " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (statement != null)
				statement.close();
		}
		return row;
	}

	/**
	 * Highest receipt number stored; -1 on failure.
	 */
	public synchronized long getLastOrderNo() {

		long row = -1;
		SQLiteStatement statement = null;
		try {
			statement = database
					.compileStatement("SELECT MAX(order_no) FROM orders");
			row = statement.simpleQueryForLong();
		} catch (Exception e) {
			Log.d(TAG, "getLastOrderNo " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (statement != null)
				statement.close();
		}
		return row;
	}

	/**
	 * Highest global_id stored; -1 on failure.
	 */
	public synchronized long getLastGlobalId() {

		long row = -1;
		SQLiteStatement statement = null;
		try {
			statement = database
					.compileStatement("SELECT MAX(global_id) FROM orders");
			row = statement.simpleQueryForLong();
		} catch (Exception e) {
			Log.d(TAG, "getLastGlobalId " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (statement != null)
				statement.close();
		}
		return row;
	}

	/**
	 * Sums the quantity (not the row count) of lines changed after the given time that still have
	 * sync_date 0, which local client writes set. -1 means the query failed.
	 */
	public synchronized int getCountSendToController(long sync_date) {
		Cursor cursor = null;
		int count = -1;
		try {

			String selection = "modified_date>" + sync_date + " AND sync_date=0";

			cursor = database.query("orders",
					new String[] { "sum(quantity)" }, selection, null, null,
					null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getCountSendToController " + e.getClass().toString()
							+ ":" + e.getMessage());
			return -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Returns up to the configured sync limit of pending lines, oldest change first. null is
	 * returned if the query fails before the list is created; otherwise the list may be empty.
	 */
	public synchronized List<OrderDetail> getNextSendToController(long sync_date) {
		List<OrderDetail> detailList = null;

		Cursor cursor = null;
		try {
			String selection = "modified_date>" + sync_date + " AND sync_date=0";

			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"modified_date ASC",
					PrefManager.getSyncLimit());
			if (cursor != null) {
				detailList = new ArrayList<OrderDetail>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					OrderDetail detail = cursorToOrderDetail(cursor);
					detailList.add(detail);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			Log.d(TAG,
					"getNextSendToController " + e.getClass().toString()
							+ ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return detailList;

	}

	/**
	 * Cloud upload batch: lines with a global_id whose sync_date is after the mark, in sync order,
	 * at most limit rows. null on early failure.
	 */
	public synchronized List<OrderDetail> getNextSendToCloud(long sync_date,
															 int limit) {
		List<OrderDetail> detailList = null;

		Cursor cursor = null;

		try {

			String selection = "global_id>0 AND sync_date>" + sync_date;

			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"sync_date ASC",
					Integer.toString(limit));

			if (cursor != null) {
				detailList = new ArrayList<OrderDetail>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					OrderDetail detail = cursorToOrderDetail(cursor);

					detailList.add(detail);

					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			Log.d(TAG,
					"getNextSendToCloud by List" + e.getClass().toString()
							+ ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return detailList;

	}

	/**
	 * Single-row form of the batch above; null when nothing is pending.
	 */
	public synchronized OrderDetail getNextSendToCloud(long sync_date)
	{
		OrderDetail detail = null;
		Cursor cursor = null;
		try {
			String selection = "global_id>0 AND sync_date>" + sync_date;
			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"sync_date ASC", "1");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				detail = cursorToOrderDetail(cursor);
				break;// one row only
			}

		} catch (Exception e) {
			Log.d(TAG,
					"getNextSendToCloud " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return detail;
	}

	/**
	 * Earliest create_date in the table, or 0 when the table is empty or the query fails.
	 */
	public synchronized long getFirstCreateTime() {

		long time = 0;
		Cursor cursor = null;
		try {

			cursor = database.query("orders",
					new String[] { "create_date" }, null,
					null, null, null,
					"create_date ASC", "1");

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					time = cursor.getLong(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getFirstCreateTime " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return time;

	}

	/**
	 * Always limited to lines with a global_id, created before time and unlabelled. When
	 * excludeDirty is false, the status must also be above 6; when true, no status condition is
	 * added. The result is true unless delete reports a negative count.
	 */
	public synchronized boolean deleteByTime(long time, boolean excludeDirty) {
		int rows = 0;
		Log.d(TAG,
				"Delete Order whose Time is less " + time);

		if (excludeDirty)
			rows = database.delete("orders",
					"global_id>0 AND create_date<" + time + " AND label=0", null);
		else
			rows = database.delete("orders",
					"global_id>0 AND create_date<" + time + " AND label=0 AND status>6", null);

		if (rows >= 0) {
			Log.d(TAG,
					"No of order deleteByTime has been deleted:" + rows);
			return true;
		} else {
			Log.d(TAG, "deleteByTime has failed");
			return false;
		}
	}

	/**
	 * The arguments are (to, from), and the range is [from, to). price_val is stored as text, and
	 * SQLite converts it to a number in the multiplication. Rows with status 8 are excluded.
	 */
	public synchronized float getRevenue(long to, long from, long departmentId) {
		Cursor cursor = null;
		float count = 0;

		try {

			StringBuilder selection = new StringBuilder();
			selection.append(QUERY_IGNORE_CANCEL);
			selection.append(" AND ");
			selection.append("create_date>=" + from);
			selection.append(" AND ");
			selection.append("create_date<" + to);
			if (departmentId > 0) {
				selection.append(" AND ");
				selection.append("department_id=" + departmentId);
			}

			cursor = database.query("orders",
					new String[] { "sum(quantity * price_val)" },
					selection.toString(), null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getFloat(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getRevenue " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;

	}

	/**
	 * Sums the quantity of status 8 lines in [from, to), optionally for one department.
	 */
	public synchronized int getCancelQuantityCount(long to, long from, long departmentId) {
		Cursor cursor = null;
		int count = 0;

		try {

			StringBuilder selection = new StringBuilder();
			selection.append("status==8");
			selection.append(" AND ");
			selection.append("create_date>=" + from);
			selection.append(" AND ");
			selection.append("create_date<" + to);
			if (departmentId > 0) {
				selection.append(" AND ");
				selection.append("department_id=" + departmentId);
			}

			cursor = database.query("orders",
					new String[] { "sum(quantity)" }, selection.toString(),
					null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getQuantityCount " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Sums the quantity of every line in [from, to), whatever its status.
	 */
	public synchronized int getQuantityCount(long to, long from, long departmentId) {
		Cursor cursor = null;
		int count = 0;

		try {

			StringBuilder selection = new StringBuilder();
			selection.append("create_date>=" + from);
			selection.append(" AND ");
			selection.append("create_date<" + to);
			if (departmentId > 0) {
				selection.append(" AND ");
				selection.append("department_id=" + departmentId);
			}

			cursor = database.query("orders",
					new String[] { "sum(quantity)" }, selection.toString(),
					null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getQuantityCount " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}
	/**
	 * Grouping by order_no gives one row per receipt, so pax is counted once per receipt rather
	 * than once per line. For example, receipt 12 with 3 lines of pax 4 adds 4. no_pax comes from
	 * whichever line SQLite picks for the group.
	 */
	public synchronized int getNoOfPax(long to, long from) {
		Cursor cursor = null;
		int count = 0;

		try {

			cursor = database.query("orders",
					new String[] { "no_pax","order_no" },
					QUERY_IGNORE_CANCEL + " AND create_date>=" + from
							+ " AND create_date<" + to, null, "order_no",
					null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count += cursor.getInt(0);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getNoOfPax " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * The number of distinct receipts with a status other than 8 created in [from, to).
	 */
	public synchronized int getTableTurn(long to, long from) {
		Cursor cursor = null;
		int count = 0;

		try {

			cursor = database.query("orders",
					new String[] { "order_no" },
					QUERY_IGNORE_CANCEL + " AND create_date>=" + from
							+ " AND create_date<" + to, null, "order_no",
					null, null);

			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getTableTurn " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Orders first created today, from midnight to the next midnight.
	 */
	public List<Order> getTodaysOrder(boolean queryActiveOnly) {
		// Local midnight today to local midnight tomorrow, built by clearing hour, minute, second
		// and millisecond.
		Calendar from = Calendar.getInstance();
		from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		from.set(Calendar.MILLISECOND, 0);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.DAY_OF_MONTH, 1);
		return getOrderByTime(to.getTimeInMillis(), from.getTimeInMillis(), queryActiveOnly);
	}

	public List<Order> getOrderByTime(long to, long from,
									  boolean queryActiveOnly)
	{
		long startTime = System.currentTimeMillis();
		List<Order> orderList = new ArrayList<Order>();
		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			// Lines without a global_id are never reported.
			selection.append("global_id>0");

			// When queryActiveOnly is false, only the creation time must fall in the period.
			if (!queryActiveOnly) {
				selection.append(" AND create_date>=" + from + " AND create_date<" + to);
			} else
			{
				// closed orders within the period, or orders still open before the end
				selection.append(" AND (");
				selection.append("(create_date>=" + from + " AND create_date<" + to
						+ " AND status>6 )");
				selection.append(" OR ");
				selection.append("(create_date<" + to + " AND status<7 )");
				selection.append(")");
			}

			cursor = database.query(
					"orders", new String[] {
							"order_no",
							"table_no",
							"no_pax" }, selection.toString(),
					null, "order_no,table_no,no_pax", null,
					DEFAULT_SORTING);

			cursor.moveToFirst();
			List<Order> orderGroup = new ArrayList<Order>();
			while (!cursor.isAfterLast()) {
				String tableNo = cursor.getString(1);
				int receiptNo = cursor.getInt(0);
				int pax = cursor.getInt(2);

				Order item = new Order();
				item.setReceiptNo(receiptNo);
				item.getTable().set(tableNo);
				item.setNoPax(pax);

				// Each group is filled with all of its receipt's lines, not only those that
				// matched the time condition.
				getOrderDetail(item);

				orderGroup.add(item);

				cursor.moveToNext();
			}

			for (Order e : orderGroup) {
				// keep only orders first created within the period
				long firstCreateTime = e.getFirstCreateTime();
				if (firstCreateTime >= from && firstCreateTime < to)
					orderList.add(e);

			}
		} catch (Exception e) {
			Log.d(TAG,
					"getAllDishes exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Log.d("***TIME TAKEN*** ",
				"getOrderByTime 1: " + (System.currentTimeMillis() - startTime));
		return orderList;

	}

	/**
	 * Same selection as the overload above, restricted to one device through a bound argument. The
	 * result is not filtered on first creation time.
	 */
	public List<Order> getOrderByTime(long to, long from, String deviceId,
									  boolean queryActiveOnly)
	{
		long startTime = System.currentTimeMillis();
		List<Order> orderList = new ArrayList<Order>();
		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			selection.append("global_id>0");

			if (!queryActiveOnly) {
				selection.append(" AND create_date>=" + from + " AND create_date<" + to
						+ " AND device_id==?");
			} else
			{
				// closed orders within the period, or orders still open before the end
				selection.append(" AND (");
				selection.append("(create_date>=" + from + " AND create_date<" + to
						+ " AND status>6 )");
				selection.append(" OR ");
				selection.append("(create_date<" + to + " AND status<7 )");
				selection.append(")");
				selection.append(" AND device_id=?");
			}

			cursor = database.query(
					"orders", new String[] {
							"order_no",
							"table_no",
							"no_pax" }, selection.toString(),
					new String[] { String.valueOf(deviceId) }, "order_no,table_no,no_pax", null,
					DEFAULT_SORTING);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int receiptNo = cursor.getInt(0);
				String tableNo = cursor.getString(1);
				int pax = cursor.getInt(2);

				Order item = new Order();
				item.setReceiptNo(receiptNo);
				item.getTable().set(tableNo);
				item.setNoPax(pax);

				getOrderDetail(item);

				orderList.add(item);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getAllDishes exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Log.d("***TIME TAKEN*** ",
				"getOrderByTime 2: " + (System.currentTimeMillis() - startTime));
		return orderList;

	}

	/**
	 * Aggregates lines in [from, to), optionally status 7 only, grouped by status, dish, price and
	 * discount, with the largest quantity first. The grouped "others" value comes from whichever
	 * row SQLite picks, and that value supplies the name.
	 */
	public synchronized OrderDishes getItems(long to, long from, boolean isPaidOnly) {

		long startTime = System.currentTimeMillis();
		OrderDishes orderGroup = new OrderDishes();
		Cursor cursor = null;
		try {

			StringBuilder selection = new StringBuilder();
			if(isPaidOnly)
				selection.append("status =7 AND ");
			selection.append("create_date>=" + from
					+ " AND create_date<" + to);


			cursor = database.query(
					"orders", new String[] {
							"sum(quantity)",
							"dish_id",
							"others",
							"Round(sum(quantity * price_val),2)",
							"Round(sum(quantity * price_val * discount),2)",
							"price_val",
							"status",
							"others",
							"discount",
							"tax1",
							"tax2"
							 }, selection.toString(),
					null, "status,dish_id,price_val,discount"
					, null,
					"sum(quantity) DESC");

			if(cursor!=null)
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					OrderDishCount item = new OrderDishCount();

					item.sPriceVal = cursor.getString(5);
					// The text price is parsed. A value that does not parse throws to the outer
					// catch, which stops the loop and returns the groups built so far.
					item.priceVal = this.manager.getPriceFormatted(Double.parseDouble(item.sPriceVal));
					item.count = cursor.getInt(0);
					item.dishId = cursor.getInt(1);

					Dish dish = this.manager.getDish(item.dishId);

					boolean isOpenFlag = false;
					// Dish metadata, category and station names are filled only for dishes the
					// manager still knows.
					if(dish!=null) // orphan items have no dish
					{
						item.smsId = dish.getSmsDishIdPref();
						item.masterId = dish.getMasterItemCode();
						item.sort = dish.getOrder();

						JSONArray ja = new JSONArray();
						for(Category category : dish.getListCategories())
						{
							Name n = this.manager.categoryName.findName(category.getId());
							if(n!=null)
								ja.put(n.toJSON());
						}
						item.category = ja.toString();

						ja = new JSONArray();
						for(Department department : dish.getListDepartments())
						{
							Name n = this.manager.departmentName.findName(department.getId());
							if(n!=null)
								ja.put(n.toJSON());
						}
						item.prepareStation = ja.toString();
						isOpenFlag = dish.isOpen();
					}

					String others = cursor.getString(2);

					try{
						JSONObject json = new JSONObject(others);
						if(json.has("dish_name"))
							item.dishNameOnly = PrintJob.getEnglishDishName(json.getString("dish_name"));
						else
							item.dishNameOnly = "undefined";
					}catch(Exception e)
					{
						item.dishNameOnly ="undefined";
					}

					item.dishName = item.dishNameOnly+" ("+this.manager.formatPrice(item.priceVal, false)+")";

					item.total = this.manager.getPriceFormatted(new Double(cursor.getFloat(3)));

					// The summed quantity × price × discount is divided by 100. For example, 2 ×
					// 10.00 at discount 15 gives 300 / 100 = 3.00.
					item.discount = this.manager.getPriceFormatted(new Double(cursor.getFloat(4)/100.00f));

					item.status = cursor.getInt(6);

					others = cursor.getString(7);
					int discount = cursor.getInt(8);

					item.tax1 = cursor.getDouble(9);
					item.tax2 = cursor.getDouble(10);

					if(!TextUtils.isEmpty(others))
						try {
							JSONObject json = new JSONObject(others);
							if (json.has("price_value_org")) {
								double org = json.optDouble("price_value_org",item.priceVal);
								item.priceValOrg = this.manager.getPriceFormatted(org);
							}
						}catch(JSONException je)
						{

						}

					// An open dish counted more than once is split again per line name through
					// getOpenItems, so different names are not merged under one row.
					if(isOpenFlag && item.count>1)
					{
						// Adds the group keys as quoted equality tests to the original period
						// selection, so getOpenItems reads exactly this group's lines.
						StringBuilder openSelection = new StringBuilder(selection);
						openSelection.append(" AND status= '" + cursor.getString(6) +"'");
						openSelection.append(" AND dish_id= '" + cursor.getString(1) +"'");
						openSelection.append(" AND price_val= '" + cursor.getString(5) +"'");
						openSelection.append(" AND discount= '" + cursor.getString(8) +"'");
						List<OrderDishCount> items = getOpenItems(dish,openSelection.toString());
						for(OrderDishCount itemSub : items)
						{
							orderGroup.add(itemSub,this, to, from, discount);
						}
					}else
						orderGroup.add(item,this, to, from, discount);



					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getOrderCountbyItem " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Log.d("***TIME TAKEN*** ",
				"getItems 1: "
						+ (System.currentTimeMillis() - startTime));
		return orderGroup;

	}
	/**
	 * Merges open-item lines that share a display name. Counts, totals and discounts add up.
	 * dish must not be null.
	 */
	public List<OrderDishCount> getOpenItems(Dish dish, String whereClause)
	{
		HashMap<String,OrderDishCount> map = new HashMap<String,OrderDishCount>();
		Cursor cursor = null;
		try {


			// Reads individual lines, with no grouping, so each line's own name in "others" is
			// used.
			cursor = database
					.query("orders",
							new String[] {
									"quantity",
									"dish_id",
									"others",
									"Round(quantity * price_val,2)",
									"Round(quantity * price_val * discount,2)",
									"price_val",
									"status",
									"others",
									"discount",
									"tax1",
									"tax2"
							}, whereClause, null, null,
							null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					OrderDishCount item = new OrderDishCount();

					item.sPriceVal = cursor.getString(5);
					item.priceVal = this.manager.getPriceFormatted(Double
							.parseDouble(item.sPriceVal));
					item.count = cursor.getInt(0);
					item.dishId = cursor.getInt(1);

					item.smsId = dish.getSmsDishIdPref();
					item.masterId = dish.getMasterItemCode();
					item.sort = dish.getOrder();

					JSONArray ja = new JSONArray();
					for (Category category : dish.getListCategories()) {
						Name n = this.manager.categoryName.findName(category
								.getId());
						if (n != null)
							ja.put(n.toJSON());
					}
					item.category = ja.toString();

					ja = new JSONArray();
					for (Department department : dish.getListDepartments()) {
						Name n = this.manager.departmentName.findName(department
								.getId());
						if (n != null)
							ja.put(n.toJSON());
					}
					item.prepareStation = ja.toString();

					String others = cursor.getString(2);
					try{
						JSONObject json = new JSONObject(others);
						if(json.has("dish_name"))
							item.dishNameOnly = PrintJob.getEnglishDishName(json.getString("dish_name"));
						else
							item.dishNameOnly = "undefined";
					}catch(Exception e)
					{
						item.dishNameOnly ="undefined";
					}

					item.dishName = item.dishNameOnly+" ("+this.manager.formatPrice(item.priceVal, false)+")";

					item.total = this.manager.getPriceFormatted(new Double(cursor.getFloat(3)));

					item.discount = this.manager.getPriceFormatted(new Double(cursor.getFloat(4)/100.00f));

					item.status = cursor.getInt(6);

					others = cursor.getString(7);

					item.tax1 = cursor.getDouble(9);
					item.tax2 = cursor.getDouble(10);

					if(!TextUtils.isEmpty(others))
						try {
							JSONObject json = new JSONObject(others);
							if (json.has("price_value_org")) {
								double org = json.optDouble("price_value_org",item.priceVal);
								item.priceValOrg = this.manager.getPriceFormatted(org);
							}
						}catch(JSONException je)
						{

						}

					// Merges by display name, which includes the formatted price. The result order
					// follows the HashMap and is not sorted.
					OrderDishCount merge = map.get(item.dishName);
					if (merge == null) {
						map.put(item.dishName, item);
					} else {
						merge.count += item.count;
						merge.total = merge.total + item.total;
						merge.discount = merge.discount + item.discount;
					}

					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			Log.d(TAG,
					"getOpenItems " + e.getClass().toString() + ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return new ArrayList<OrderDishCount>(map.values());
	}
	/**
	 * Returns status 7 lines with a positive quantity for one dish and price text in [from, to),
	 * oldest first. Only lines that have a message or a negative price are kept.
	 */
	public synchronized List<OrderDetail> getOrderDetail(long to,
														 long from, long dishId, String priceValue) {
		Cursor cursor = null;
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		try {

			StringBuilder selection = new StringBuilder();
			selection.append("quantity>0");
			selection.append(" AND status=7");
			selection.append(" AND create_date>=" + from);
			selection.append(" AND create_date<" + to);
			selection.append(" AND dish_id=" + dishId);
			selection.append(" AND price_val=?");

			cursor = database.query(
					"orders",
					allColumns,
					selection.toString(),
					new String[] { String.valueOf(priceValue) },
					null,
					null,
					"create_date ASC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					OrderDetail item = cursorToOrderDetail(cursor);

					if (!TextUtils.isEmpty(item.getMessage()) || item.getPriceValue()<0) //item open
						orderList.add(item);

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getOrderDetail " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;
	}

	/**
	 * Same range and dish match as above, but with a caller-chosen status and discount, and
	 * without the message or negative-price filter.
	 */
	public synchronized List<OrderDetail> getOrderDetail(long to,
														 long from, long dishId, int status, String priceValue,
														 int discount) {
		Cursor cursor = null;
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		try {

			StringBuilder selection = new StringBuilder();
			selection.append("quantity>0");
			selection.append(" AND status="+status);
			selection.append(" AND create_date>=" + from);
			selection.append(" AND create_date<" + to);
			selection.append(" AND dish_id=" + dishId);
			selection.append(" AND price_val=?");
			selection.append(" AND discount=" + discount);

			cursor = database.query(
					"orders",
					allColumns,
					selection.toString(),
					new String[] { String.valueOf(priceValue) },
					null,
					null,
					"create_date ASC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					OrderDetail item = cursorToOrderDetail(cursor);
					orderList.add(item);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getOrderDetail " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orderList;
	}

	/**
	 * Like getCountSendToController, this sums quantities rather than counting rows; 0 when the
	 * query fails.
	 */
	public synchronized int getSendToCloudCount(long sync_date) {

		Cursor cursor = null;
		int count = 0;

		try {

			String selection = "global_id>0 AND sync_date>" + sync_date;

			cursor = database.query("orders",
					new String[] { "sum(quantity)" }, selection, null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
					break;// one row only
				}
			}
		} catch (Exception e) {
			Log.d(TAG,
					"getSendToCloudCount " + e.getClass().toString() + ":"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Lines changed after the mark that were either created since create_time or labelled, in sync
	 * order, capped by the sync limit.
	 */
	public synchronized List<OrderDetail> getNextSendToClient(long sync_date,
															  long create_time)
	{
		Cursor cursor = null;
		List<OrderDetail> orderList = new ArrayList<OrderDetail>();

		try {

			String selection = "sync_date>" + sync_date + " AND (create_date>=" + create_time
					+ " OR label!=0)";

			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"sync_date ASC",
					PrefManager.getSyncLimit());
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					OrderDetail item = cursorToOrderDetail(cursor);
					orderList.add(item);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getNextSendToClient " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return orderList;

	}

	/**
	 * The newest modification comes first, so with duplicate global_ids the latest row is returned
	 * and a warning is logged. null when there is none.
	 */
	public synchronized OrderDetail getOrderDetailByGlobalId(long global_id) {

		Cursor cursor = null;
		OrderDetail detail = null;
		try {

			String selection = "global_id=" + global_id;

			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"modified_date DESC");
			if(cursor.getCount()>1)
			{
				DishManager.eventWarning(TAG, new StringBuilder().append("getOrderDetailByGlobalId More than one Order has the same global id - ").append(global_id).toString());
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				detail = cursorToOrderDetail(cursor);
				break;
			}

		} catch (Exception e) {
			Log.d(TAG, "getOrderDetail exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return detail;
	}

	/**
	 * One line by row id, or null when it is missing or the query fails.
	 */
	private OrderDetail getOrderDetail(long id) {

		Cursor cursor = null;
		OrderDetail detail = null;
		try {

			String selection = "_id=" + id;

			cursor = database.query("orders",
					allColumns, selection, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				detail = cursorToOrderDetail(cursor);
				break;
			}

		} catch (Exception e) {
			Log.d(TAG, "getOrderDetail exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return detail;
	}

	/**
	 * Adds every line of the receipt in creation order and takes table and pax from the last line.
	 * Returns false when the receipt has no rows or the query throws.
	 */
	private boolean getOrderDetail(Order order) {

		Cursor cursor = null;
		OrderDetail cursorObj = null;

		try {

			String selection = "order_no=" + order.getReceiptNo();

			cursor = database.query("orders",
					allColumns, selection, null, null, null,
					"create_date ASC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				cursorObj = cursorToOrderDetail(cursor);
				order.addDetail(cursorObj,true,true);
				cursor.moveToNext();
			}
			if (cursorObj != null) {
				order.getTable().set(cursorObj.getTableNo());
                order.setNoPax(cursorObj.getPax());
				return true;
			} else
				return false;
		} catch (Exception e) {
			Log.d(TAG, "getOrderDetail exception:" + e.getMessage());
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Reads by fixed index, so the cursor must project allColumns in its declared order. A
	 * price_val that does not parse throws to the caller, while malformed "others" JSON is only
	 * logged and left unset.
	 */
	private OrderDetail cursorToOrderDetail(Cursor cursor) throws JSONException {

		OrderDetail orderDetail = new OrderDetail();
		orderDetail.setId(cursor.getLong(0));
		orderDetail.setDishId(cursor.getLong(1));
		orderDetail.setPriceValue(Double.parseDouble(cursor.getString(2)));
		orderDetail.setPriceName(cursor.getString(3));

		orderDetail.setQuantity(cursor.getInt(4));
		orderDetail.setComment(cursor.getString(5));

		orderDetail.setModifiedTime(cursor.getLong(6));
		orderDetail.setStatus(cursor.getInt(7));

		orderDetail.setReceiptNo(cursor.getInt(8));
		orderDetail.setTableNo(cursor.getString(9));
		orderDetail.setCreateTime(cursor.getLong(10));

		orderDetail.setUser(cursor.getString(11));
		orderDetail.setDepartmentId(cursor.getLong(12));
		orderDetail.setSyncTime(cursor.getLong(13));
		orderDetail.setDevice(cursor.getString(14));

		orderDetail.setGlobalId(cursor.getLong(15));
		orderDetail.setVerCode(cursor.getLong(16));

		try {
			JSONObject others = new JSONObject(cursor.getString(17));
			orderDetail.setOthers(others);
		} catch (Exception e) {
			Log.e(TAG, "cursorToOrderDetail exception:" + e.getMessage(), e);
		}

		orderDetail.setCloud(cursor.getString(18));
		orderDetail.setPax(cursor.getInt(19));
		orderDetail.setDiscount( cursor.getDouble(20),false);

		orderDetail.setTax1(cursor.getDouble(21),false);
		orderDetail.setTax2(cursor.getDouble(22),false);
		orderDetail.setLabel(cursor.getInt(23));

		orderDetail.setBillTaxBefore(cursor.getDouble(24),false);
		orderDetail.setStatusProgress(cursor.getInt(25));

		return orderDetail;

	}

	/**
	 * Index positions here must match cursorToOrderDetail; a new column has to be appended and
	 * read at its new index.
	 */
	final String[] allColumns = { "_id",
			"dish_id",
			"price_val",
			"price_name",
			"quantity", "comment",
			"modified_date",
			"status",
			"order_no",
			"table_no",
			"create_date",
			"user",
			"department_id",
			"sync_date",
			"device_id",
			"global_id",
			"ver",
			"others",
			"cloud",
			"no_pax",
			"discount",
			"tax1",
			"tax2",
			"label",
			"taxBefore",
			"status_progress"};
}
