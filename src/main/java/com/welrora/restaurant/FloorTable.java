package com.welrora.restaurant;

import android.text.TextUtils;

import com.peldetia.android.R;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderSortByTable;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-table floor aggregate built by repeated add() calls; the counters and amounts only grow, so
 * a fresh instance is needed to recount.
 */
public class FloorTable implements Serializable {
  @Expose(deserialize = false, serialize = false)
  private int[] colorarray = {
      R.color.floor_noorder, R.color.floor_newOrder, R.color.floor_progress1,
      R.color.floor_progress2, R.color.floor_finish, R.color.floor_disable
  };
  @Expose(deserialize = false, serialize = false)
  private String[] statusarray = {"MERGE", "CLOSED", "PAUSED ", "OCCUPIED ", "RESERVED"};
  long earliestDate = 0;
  boolean synced = true;
  boolean printedBill = false;
  double totalAmount = 0;
  String tableNote = null;

  double totalPaidAmount = 0;

  public int _h, _w, _img;
  public String _id;
  int _bg_color;
  public String name, status, progress;
  Float x, y;
  @Expose(deserialize = false, serialize = false)
  List<Order> lOrders;
  String groupName;
  int completed, total, waitingConfirmation;
  int holdFire;

  public FloorTable(Table t, int horeca) {
    this._img = t.getImagId();
    this._id = t.id;
    this._h = t.h;
    this._w = t.w;
    this.progress = "";
    this.status = "";
    this.x = Float.parseFloat("0.0");
    this.y = Float.parseFloat("0.0");
    this._bg_color = R.color.floor_noorder;
    this.name = "";
    this.lOrders = new ArrayList<Order>();
    this.groupName = this.name;

    this.completed = 0;
    this.total = 0;
    this.waitingConfirmation = 0;
    this.printedBill = false;

    this.tableNote = null;
    this.holdFire = horeca;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getTableNote() {
    return tableNote;
  }

  /**
   * Status 7 orders count only toward the paid amount and are listed here only when tb is null;
   * status 8 orders with label 0 are dropped entirely. All others add to totals, dish counts and
   * the order list.
   */
  public void add(OrderSortByTable tb, Order o) {
    if (o.getStatus() == OrderDetail.STATUS.PAID) {
      totalPaidAmount += o.getPrintedActualTotal();
      if (tb != null) {
        tb.paymentPaid += o.getPrintedActualTotal();
      } else {
        lOrders.add(o);
      }
    } else if (o.getStatus() != OrderDetail.STATUS.CANCEL || o.getLabel() != OrderDetail.LABEL.NONE) {
      // A later order with a non-empty note overwrites the note from an earlier one, so the last
      // such order added wins.
      if (o.getTable() != null && !TextUtils.isEmpty(o.getTable().getTableNote())) {
        tableNote = o.getTable().getTableNote();
      }

      totalAmount += o.getTotalAmount();
      if (tb != null) {
        tb.paymentPending += o.getTotalAmount();
      }

      List<OrderDetail> l = o.getAll(true);
      for (OrderDetail od : l) {
        // Zero means unset here, so a detail whose create time is 0 can never become the earliest.
        if (earliestDate == 0 || earliestDate > od.getCreateTime()) {
          earliestDate = od.getCreateTime();
        }
        // A single unsynced detail marks the whole table unsynced; nothing sets it back to true.
        if (od.getSyncTime() == 0)
          synced = false;
        // Details with status 8 are skipped for dish counts and bill-printed detection but still
        // affect earliestDate and synced.
        if (od.getStatus() != OrderDetail.STATUS.CANCEL) {
          total += od.getQuantity();
          // Order of checks matters: status 5 and above counts as completed before any
          // waiting-confirmation test, and status 1 waits only when holdFire is 1.
          if (od.getStatus() >= OrderDetail.STATUS.DELIVERED) {
            completed += od.getQuantity();
          } else if (holdFire == 1 && od.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
            //only detect queue status in waiting confirmation if holdfire is on
            waitingConfirmation += od.getQuantity();
          } else if (od.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
            waitingConfirmation += od.getQuantity();
          }
          if (od.getPrintBillCount() > 0) {
            printedBill = true;
          }
        }
      }

      lOrders.add(o);
    }
  }

  public boolean isSynced() {
    return synced;
  }

  /**
   * Return the list of orders that associated with the floor table
   *
   * @return List<Order> lOrders
   */
  public List<Order> getListOrder() {
    return lOrders;
  }

  /**
   * Return the total orders (1 order = 1 order ticket = 1 or more food).
   *
   * @return int orderTotal
   */
  public int getOrderTotal() {
    return lOrders.size();
  }

  /**
   * Return the total dishes for the floor table
   *
   * @return int dishesTotal
   */
  public int getDishesTotal() {
    return total;
  }

  /**
   * Return the total amount paid
   *
   * @return double - payment received
   */
  public double getTotalPaidAmount() {
    return totalPaidAmount;
  }

  /**
   * Return the total amount pending
   *
   * @return double - payment pending
   */
  public double getTotalPendingAmount() {
    return totalAmount;
  }

  /**
   * Return the total dishes completed for the floor table
   *
   * @return int dishesCompleted
   */
  public int getDishesCompleted() {
    return completed;
  }

  /**
   * Return total food waiting confirmation
   *
   * @return int waiting orders
   */
  public int getWaitingConfirmation() {
    return waitingConfirmation;
  }

  /**
   * Return the earliest creation time of the table's order details
   *
   * @return long earliest creation time
   */
  public long getEarliestTime() {
    return earliestDate;
  }

  public boolean isBillPrinted() {
    return printedBill;
  }

  /**
   * Reset the table state and set its position
   *
   * @param x horizontal position
   * @param y vertical position
   */
  public void UpdateFloorTable(Float x, Float y) {
    this.progress = String.valueOf(0);
    this.status = "";
    // Round-trips through a string, so a null x or y yields the string "null" and parseFloat
    // throws NumberFormatException.
    this.x = Float.parseFloat(String.valueOf(x));
    this.y = Float.parseFloat(String.valueOf(y));
    this._bg_color = colorarray[0];
  }
}
