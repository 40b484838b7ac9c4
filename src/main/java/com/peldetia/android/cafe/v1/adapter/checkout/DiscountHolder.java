/*
 * Builds modal dialogs for choosing a named discount group and entering a percentage or a fixed
 * amount, with a live preview of the base amount, the discount amount and the result, plus two
 * smaller dialogs for typing a discount value or a tax rate. Each show method creates its own
 * DiscountHolder (or TaxHolder) that keeps the base amount in `before` and the current rate or
 * signed value in `per`. TextWatchers on the input fields rewrite `per` and redraw the preview
 * through the holder's getter formulas. A fixed amount is always kept as a negative `per`, and the
 * OK handlers use that sign to choose between a by-value discount and a percentage. The
 * Payment-based dialogs end by calling the payment's refresh methods, while the Order-based
 * dialogs write straight onto the order, mark it dirty and notify DishManager observers.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-dialog state shared by one dialog's widgets and listeners. A new instance is made on every
 * open, so nothing carries over between dialogs except what the OK and Clear handlers write back
 * to the payment or order.
 */
public class DiscountHolder {
  /**
   * Set to true only when the order already has a not-cancelled detail with the
   * DISCOUNT_BY_VALUE_VIRTUAL dish id. At open it swaps the percent field for the value field and
   * picks the by-value preview formulas.
   */
  boolean isDiscountByValue = false;
  Button buttonMore;
  Spinner sDiscountName;
  EditText etDiscountComment;
  /**
   * Base amount the discount is applied to. It is filled once when the dialog opens and no watcher
   * changes it, so every preview redraw uses the same base.
   */
  double before;
  /**
   * In percent mode this holds a positive rate, so 15 means 15 percent. In value mode it holds the
   * entered amount negated, so 30.00 off is stored as -30.
   */
  double per;// percentage or value
  TextView tvAfter;
  TextView tvBefore;
  TextView tvAmount;
  TextView tvDiscountPercentageSigned;
  /**
   * Filled only by the Order-based dialogs. The Payment-based dialogs keep an equivalent local
   * list captured by their spinner listener.
   */
  List<DiscountGroup> discountGroupList;

  /**
   * Result after a percentage discount. For example, before 200 and per 15 give 200 * (100 - 15) /
   * 100 = 170.
   */
  double getAfter() {
    return (before * (100 - per)) / 100;
  }

  /**
   * Adds `per` because value mode keeps it negative. For example, before 200 and an entered 30
   * give per -30 and a result of 170.
   */
  double getAfterDiscountByValue() {
    return before + per;
  }

  /**
   * Discount amount in percent mode. For example, before 200 and per 15 give 200 * 15 / 100 = 30.
   */
  double getAmount() {
    return (before * per) / 100;
  }

  /**
   * Negates the stored value so the previewed amount is positive. For example, per -30 shows 30.
   */
  double getAmountByValue() {
    return -per;
  }

  /**
   * Percentage discount dialog for a Payment. The base comes from getTotalAmountForDiscount and
   * the starting rate from getDiscount. The spinner can still switch the dialog to the
   * fixed-amount field, and OK then routes by the sign of per.
   */
  public static void showDialog(final Payment payment) {

    Activity activity = payment.activity;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.dialog_title_select_discount);
    View layout = activity.getLayoutInflater()
            .inflate(R.layout.dialog_discount, null);
    builder.setView(layout);

    final DiscountHolder discountHolder = new DiscountHolder();

    discountHolder.before = payment.getTotalAmountForDiscount();
    discountHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
    discountHolder.tvBefore = (TextView) layout
            .findViewById(R.id.textViewBefore);
    discountHolder.tvAmount = (TextView) layout
            .findViewById(R.id.textViewAmount);

    discountHolder.tvDiscountPercentageSigned = (TextView) layout
            .findViewById(R.id.editTextDiscountPercentageSigned);
    discountHolder.buttonMore = (Button) layout.findViewById(R.id.buttonMore);
    // The "more" button starts hidden. Its click handler is attached only after the dialog is
    // shown, because it has to dismiss that dialog before opening the plain enter-discount dialog.
    discountHolder.buttonMore.setVisibility(View.GONE);
    discountHolder.sDiscountName = (Spinner) layout
            .findViewById(R.id.spinnerDiscount);
    discountHolder.etDiscountComment = (EditText) layout
            .findViewById(R.id.editDiscount);
    discountHolder.etDiscountComment.setVisibility(View.VISIBLE);

    // Starting from the payment's current rate makes the preview drawn at open reflect the
    // discount already in effect.
    discountHolder.per = payment.getDiscount();

    EditText etPercentage = (EditText) layout.findViewById(R.id.editTextDiscount);
    final EditText pDiscountByValue = (EditText) layout.findViewById(R.id.editTextDiscountByValue);

    // Kept final so the watchers can fall back to the opening rate whenever the field is empty,
    // unparsable or over the allowance.
    final double orig = discountHolder.per;
    // Upper bound for a typed percentage: the logged-in user's discount allowance, or 100 when
    // nobody is logged in. For example, with an allowance of 20, typing 25 is rejected.
    final Double discountAllowMax = (payment.manager.getLogin() != null) ? new Double(payment.manager.getLogin().getDiscountAllow())
            : 100;

    // The current rate is shown only as a hint and the text stays empty. An empty field makes the
    // watcher use orig, so OK without typing keeps the existing rate.
    etPercentage.setHint(payment.manager.doubleToString(orig));
    etPercentage.setText("");

    if (discountHolder.isDiscountByValue) {
      etPercentage.setVisibility(View.GONE);
      discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
      etPercentage.setEnabled(false);
      pDiscountByValue.setVisibility(View.VISIBLE);
      pDiscountByValue.setText("");
      pDiscountByValue.setEnabled(true);
      pDiscountByValue.setHint(payment.manager.doubleToString(orig));
    }

    etPercentage.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Starts from orig so that deleting all the text returns the preview to the rate the
        // dialog opened with, instead of to zero.
        double per2 = orig;

        if (!TextUtils.isEmpty(text)) {
          try {
            // Any parse failure resets per2 to orig, shows an error and clears the field. Clearing
            // fires this watcher again with empty text, which settles per2 on orig once more.
            per2 = DishManager.getInstance().parseDouble(text);
          } catch (Exception e) {
            per2 = orig;
            etPercentage.setError(payment.activity.getString(R.string.msg_invalid_percentage));
            etPercentage.setText("");
          }
          // Runs after parsing, on the parsed value. For example, with allowance 20, typing "25"
          // parses to 25, exceeds 20, and is replaced by orig with an error and a cleared field.
          if (per2 > discountAllowMax) {
            per2 = orig;
            etPercentage.setError(payment.activity.getString(R.string.msg_exceed_allowable_discount_percentage));
            etPercentage.setText("");
          }

        }
        // Must be stored before the redraw, because getAmount and getAfter read the field rather
        // than the local.
        discountHolder.per = per2;

        discountHolder.tvAmount.setText(payment.manager.formatPrice(
                discountHolder.getAmount(), true));
        discountHolder.tvAfter.setText(payment.manager.formatPrice(
                discountHolder.getAfter(), true));
      }

    });

    // Watches the fixed-amount field. It becomes visible when a non-percentage group is selected,
    // and it stores the typed amount negated so that the OK handler sees a negative per.
    pDiscountByValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = 0;
        // An empty field, or text that is no number yet such as a lone ".", counts as 0.
        try {
          per2 = DishManager.getInstance().parseDouble(text);
        } catch (NumberFormatException e) {
          per2 = 0;
        }
        // Negation is what marks value mode. Typing 12 gives per -12, a previewed amount of 12 and
        // a result of before minus 12. An empty field gives -0.0, which is not below zero, so OK
        // treats it as a zero percentage.
        discountHolder.per = -per2;
        discountHolder.tvAmount.setText(payment.manager.formatPrice(
                discountHolder.getAmountByValue(), true));
        discountHolder.tvAfter.setText(payment.manager.formatPrice(
                discountHolder.getAfterDiscountByValue(), true));
      }

    });

    // Spinner entries are added in list order, so spinner position i always corresponds to
    // discountGroupList.get(i) in the selection listener.
    final List<DiscountGroup> discountGroupList = DiscountGroup.listDiscountGroupByPercentage();
    List<String> discountStrList = new ArrayList<String>();
    // The saved name has the form "group:comment". The part before the first colon selects the
    // spinner entry and the part after it prefills the comment. For example, "Staff:birthday"
    // selects Staff and fills in birthday.
    String discountName = payment.getDiscountName();

    if (discountName == null)
      discountName = "";
    // A null name has already become "", and splitting "" yields one empty element, so tt[0]
    // always exists. Text after a second colon is ignored, because only tt[1] is read.
    String[] tt = discountName.split(":");
    String elementFirst = tt[0].trim();
    if (tt.length > 1) {
      String elementSecond = tt[1].trim();
      if (!TextUtils.isEmpty(elementSecond)) {
        discountHolder.etDiscountComment.setText(elementSecond);
      }
    }
    int index = 0;
    int pos = 0;
    // A later match overwrites pos, so with duplicate names the last one wins. With no match, or
    // an empty saved name, the first group stays selected.
    for (DiscountGroup fg : discountGroupList) {
      discountStrList.add(fg.getName());
      if (!TextUtils.isEmpty(elementFirst) && !TextUtils.isEmpty(fg.getName())) {
        if (elementFirst.compareTo(fg.getName()) == 0) {
          pos = index;
        }
      }
      index++;

    }
    ArrayAdapter<String> discountListArrAdapter = new ArrayAdapter<String>(
            payment.activity, R.layout.spinner_layout, discountStrList);
    discountListArrAdapter
            .setDropDownViewResource(R.layout.spinner_dropdown_layout);
    discountHolder.sDiscountName.setAdapter(discountListArrAdapter);
    // The tag carries the selected group's name, and it is what OK reads. It is set here so that
    // it holds a name even before any selection callback runs. At least one group is required,
    // since get(pos) on an empty list throws IndexOutOfBoundsException.
    discountHolder.sDiscountName.setTag(discountStrList.get(pos));
    discountHolder.sDiscountName.setSelection(pos);
    discountHolder.sDiscountName
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              // A positive percentage group locks the percent field at its rate. A negative
              // non-percentage group locks the value field at the negated value. Any other
              // percentage group opens the percent field for entry, and the remaining groups open
              // the value field. Every setText here fires a watcher, so per and the preview follow
              // the selected group.
              public void onItemSelected(AdapterView<?> sp, View v, int i,
                                         long id) {
                DiscountGroup group = discountGroupList.get(i);
                discountHolder.sDiscountName.setTag(group.getName());
                if ((group.getValPercentage() > 0) && group.isDiscountPercentage()) {//phan tram duong
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText(payment.manager.doubleToString(group.getValPercentage()));
                  etPercentage.setEnabled(false);
                } else if ((group.getValPercentage() < 0)
                        && !group.isDiscountPercentage()) {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  // Negating the group's negative value shows a positive amount. The value watcher
                  // then negates it back, so a group valued -5 ends with per -5.
                  pDiscountByValue.setText(payment.manager.doubleToString(-group.getValPercentage()));
                  pDiscountByValue.setEnabled(false);
                } else if (group.isDiscountPercentage()) {
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText("");
                  etPercentage.setEnabled(true);
                } else {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  pDiscountByValue.setText("");
                  pDiscountByValue.setEnabled(true);
                }
              }

              public void onNothingSelected(AdapterView<?> arg0) {
              }
            });

    // The first draw uses the percentage formulas, since this dialog starts in percent mode.
    discountHolder.tvBefore.setText(payment.manager.formatPrice(
            discountHolder.before, true));
    discountHolder.tvAmount.setText(payment.manager.formatPrice(
            discountHolder.getAmount(), true));
    discountHolder.tvAfter.setText(payment.manager.formatPrice(
            discountHolder.getAfter(), true));

    // Focus is cleared first, then the name is built as "tag:comment" when a comment was typed, or
    // as the bare tag otherwise. This is the same format that is split at open. A negative per
    // goes to addDiscountByValue and anything else to setDiscount, followed by a refresh.
    builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String discountName;
                etPercentage.clearFocus();
                String comment = discountHolder.etDiscountComment.getText()
                        .toString();
                if (!TextUtils.isEmpty(comment)) {
                  discountName = (String) discountHolder.sDiscountName.getTag() + ":"
                          + comment;
                } else {
                  discountName = (String) discountHolder.sDiscountName.getTag();
                }

                if (discountHolder.per < 0) {
                  payment.addDiscountByValue(discountName, discountHolder.per);
                } else {
                  payment.setDiscount(discountName, discountHolder.per);
                }
                payment.refresh(true, true);
              }
            });

    // Clearing resets the payment to the configured default discount name with a rate of 0 and
    // refreshes. The typed values and the spinner choice are ignored.
    builder.setNeutralButton(R.string.button_clear_option,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                payment.setDiscount(
                        PrefManager.getDiscountDefaultName(payment.activity), 0);
                payment.refresh(true, true);
              }
            });

    builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

    // Not cancelable, so back or an outside tap cannot close the dialog. Only the three buttons
    // close it.
    builder.setCancelable(false);

    final Dialog discountDialog = builder.create();
    if (discountDialog != null) {
      // Shows the keyboard as soon as the dialog opens. The Order-based dialogs keep it hidden
      // instead.
      discountDialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      discountDialog.show();
    }
    discountHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (discountDialog != null)
          discountDialog.dismiss();
        showEnterDiscountDialog(payment);
      }
    });
  }

  /**
   * Fixed-amount variant for a Payment. The base is getSubTotalValue. An existing by-value detail
   * on the order prefills per and the group name and switches the dialog into value mode. OK
   * replaces any by-value detail on the order before applying the new value.
   */
  public static void showDiscountByValueDialog(final Payment payment) {

    Activity activity = payment.activity;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.button_discount_by_value);
    android.view.LayoutInflater layoutInflater = activity.getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.dialog_discount, null);
    builder.setView(layout);

    final DiscountHolder discountHolder = new DiscountHolder();

    discountHolder.before = payment.getSubTotalValue();
    discountHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
    discountHolder.tvBefore = (TextView) layout
            .findViewById(R.id.textViewBefore);
    discountHolder.tvAmount = (TextView) layout
            .findViewById(R.id.textViewAmount);

    discountHolder.tvDiscountPercentageSigned = (TextView) layout
            .findViewById(R.id.editTextDiscountPercentageSigned);
    discountHolder.buttonMore = (Button) layout.findViewById(R.id.buttonMore);
    discountHolder.buttonMore.setVisibility(View.GONE);
    discountHolder.sDiscountName = (Spinner) layout
            .findViewById(R.id.spinnerDiscount);
    discountHolder.etDiscountComment = (EditText) layout
            .findViewById(R.id.editDiscount);
    discountHolder.etDiscountComment.setVisibility(View.VISIBLE);
    ((TextView) layout.findViewById(R.id.txt_percentage))
            .setText(layout.getContext().getString(R.string.price_unit_value));

    discountHolder.per = payment.getDiscount();

    EditText etPercentage = (EditText) layout.findViewById(R.id.editTextDiscount);

    String discountName = null;
    // The existing detail supplies the stored price as per, and its dish name as the
    // "group:comment" string that is split further down to preselect the spinner.
    if (payment.order != null &&
            payment.order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
      OrderDetail orderDetail = payment.order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
      discountHolder.per = orderDetail.getPriceValue();
      discountName = orderDetail.getDishName();
      discountHolder.isDiscountByValue = true;
    }
    final EditText pDiscountByValue = (EditText) layout.findViewById(R.id.editTextDiscountByValue);

    final double orig = discountHolder.per;
    final Double discountAllowMax = (payment.manager.getLogin() != null) ? new Double(payment.manager.getLogin().getDiscountAllow())
            : 100;

    etPercentage.setHint(payment.manager.doubleToString(orig));
    etPercentage.setText("");

    if (discountHolder.isDiscountByValue) {
      etPercentage.setVisibility(View.GONE);
      discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
      etPercentage.setEnabled(false);
      pDiscountByValue.setVisibility(View.VISIBLE);
      pDiscountByValue.setText("");
      pDiscountByValue.setEnabled(true);
      pDiscountByValue.setHint(payment.manager.doubleToString(orig));
    }

    etPercentage.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = orig;

        if (!TextUtils.isEmpty(text)) {
          try {
            per2 = DishManager.getInstance().parseDouble(text);
          } catch (Exception e) {
            per2 = orig;
            etPercentage.setError(payment.activity.getString(R.string.msg_invalid_percentage));
            etPercentage.setText("");
          }
          if (per2 > discountAllowMax) {
            per2 = orig;
            etPercentage.setError(payment.activity.getString(R.string.msg_exceed_allowable_discount_percentage));
            etPercentage.setText("");
          }

        }
        discountHolder.per = per2;

        discountHolder.tvAmount.setText(payment.manager.formatPrice(
                discountHolder.getAmount(), true));
        discountHolder.tvAfter.setText(payment.manager.formatPrice(
                discountHolder.getAfter(), true));
      }

    });

    pDiscountByValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = 0;
        try {
          per2 = DishManager.getInstance().parseDouble(text);
        } catch (NumberFormatException e) {
          per2 = 0;
        }
        discountHolder.per = -per2;
        discountHolder.tvAmount.setText(payment.manager.formatPrice(
                discountHolder.getAmountByValue(), true));
        discountHolder.tvAfter.setText(payment.manager.formatPrice(
                discountHolder.getAfterDiscountByValue(), true));
      }

    });

    // Value groups fill the spinner here. The selection listener below still handles percentage
    // groups the same way as the percentage dialog does.
    final List<DiscountGroup> discountGroupList = DiscountGroup.listDiscountGroupByValue();
    List<String> discountStrList = new ArrayList<String>();


    if (discountName == null)
      discountName = "";
    String[] tt = discountName.split(":");
    String elementFirst = tt[0].trim();
    if (tt.length > 1) {
      String elementSecond = tt[1].trim();
      if (!TextUtils.isEmpty(elementSecond)) {
        discountHolder.etDiscountComment.setText(elementSecond);
      }
    }
    int index = 0;
    int pos = 0;
    for (DiscountGroup fg : discountGroupList) {
      discountStrList.add(fg.getName());
      if (!TextUtils.isEmpty(elementFirst) && !TextUtils.isEmpty(fg.getName())) {
        if (elementFirst.equals(fg.getName())) {
          pos = index;
        }
      }
      index++;

    }
    ArrayAdapter<String> discountListArrAdapter = new ArrayAdapter<String>(
            payment.activity, R.layout.spinner_layout, discountStrList);
    discountListArrAdapter
            .setDropDownViewResource(R.layout.spinner_dropdown_layout);
    discountHolder.sDiscountName.setAdapter(discountListArrAdapter);
    discountHolder.sDiscountName.setTag(discountStrList.get(pos));
    discountHolder.sDiscountName.setSelection(pos);
    discountHolder.sDiscountName
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              public void onItemSelected(AdapterView<?> sp, View v, int i,
                                         long id) {
                DiscountGroup group = discountGroupList.get(i);
                discountHolder.sDiscountName.setTag(group.getName());

                //phan tram duong
                if ((group.getValPercentage() > 0) && group.isDiscountPercentage()) {
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText(payment.manager.doubleToString(group.getValPercentage()));
                  etPercentage.setEnabled(false);
                } else if ((group.getValPercentage() < 0)
                        && !group.isDiscountPercentage()) {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  pDiscountByValue.setText(payment.manager.doubleToString(-group.getValPercentage()));
                  pDiscountByValue.setEnabled(false);
                } else if (group.isDiscountPercentage()) {
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText("");
                  etPercentage.setEnabled(true);
                } else {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  pDiscountByValue.setText("");
                  pDiscountByValue.setEnabled(true);
                }
              }

              public void onNothingSelected(AdapterView<?> arg0) {
              }
            });

    discountHolder.tvBefore.setText(payment.manager.formatPrice(
            discountHolder.before, true));
    // The first draw follows isDiscountByValue: by-value formulas when an existing detail was
    // found, percentage formulas otherwise.
    discountHolder.tvAmount.setText(payment.manager.formatPrice(
            discountHolder.isDiscountByValue ? discountHolder.getAmountByValue() : discountHolder.getAmount(), true));
    discountHolder.tvAfter.setText(payment.manager.formatPrice(
            discountHolder.isDiscountByValue ? discountHolder.getAfterDiscountByValue() : discountHolder.getAfter(), true));

    builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //Check CanBillDiscount
                List<OrderDetail> orderList = payment.order.getListAvailableOrders();
                // When the order refuses a bill discount, a toast is shown and the handler returns
                // with the payment unchanged. The dialog still closes, because AlertDialog buttons
                // dismiss after their listener runs.
                if (!payment.order.canBillDiscount(orderList, payment.order)) {
                  AlertUtils.showToast(payment.activity, R.string.can_not_apply_discount);
                  return;
                }
                String discountName;
                etPercentage.clearFocus();
                String comment = discountHolder.etDiscountComment.getText()
                        .toString();
                if (!TextUtils.isEmpty(comment)) {
                  discountName = (String) discountHolder.sDiscountName.getTag() + ":"
                          + comment;
                } else {
                  discountName = (String) discountHolder.sDiscountName.getTag();
                }
                // Removal runs before both branches, so confirming with a non-negative per also
                // drops the previous by-value detail before setDiscountByValue is called.
                payment.order.removeDiscountByValueOrder();
                if (discountHolder.per < 0) {
                  payment.addDiscountByValue(discountName, discountHolder.per);
                } else {
                  payment.setDiscountByValue(discountName, discountHolder.per);
                }
                payment.refreshByValue(true, true);
              }
            });

    builder.setNeutralButton(R.string.button_clear_option,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing removes the by-value detail and then sets the default name with 0
                // through setDiscountByValue, followed by the by-value refresh.
                payment.order.removeDiscountByValueOrder();
                payment.setDiscountByValue(
                        PrefManager.getDiscountDefaultName(payment.activity), 0);
                payment.refreshByValue(true, true);
              }
            });

    builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

    builder.setCancelable(false);

    final Dialog discountDialog = builder.create();
    if (discountDialog != null) {
      discountDialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      discountDialog.show();
    }
    discountHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (discountDialog != null)
          discountDialog.dismiss();
        showEnterDiscountDialog(payment);
      }
    });
  }

  /**
   * Percentage discount dialog that writes straight to an Order. The base is
   * getTotalAmountToBeDiscounted, the rate is getDiscount, and the spinner preselection comes from
   * the order's discount note, or from the configured default name when the note is empty. This
   * dialog has only the percent field, and its confirm handler stores the rate and note on the
   * order.
   */
  public static void showDialog(Activity activity, final Order order) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final DishManager manager = DishManager.getInstance();
    builder.setTitle(R.string.dialog_title_select_discount);
    View layout = activity.getLayoutInflater()
            .inflate(R.layout.dialog_discount, null);
    builder.setView(layout);
    final EditText etPercentage = (EditText) layout.findViewById(R.id.editTextDiscount);

    final DiscountHolder discountHolder = new DiscountHolder();

    discountHolder.before = order.getTotalAmountToBeDiscounted();
    discountHolder.sDiscountName = (Spinner) layout
            .findViewById(R.id.spinnerDiscount);
    discountHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
    discountHolder.tvBefore = (TextView) layout
            .findViewById(R.id.textViewBefore);
    discountHolder.tvAmount = (TextView) layout
            .findViewById(R.id.textViewAmount);
    discountHolder.per = order.getDiscount();

    discountHolder.etDiscountComment = (EditText) layout
            .findViewById(R.id.editDiscount);
    discountHolder.etDiscountComment.setVisibility(View.VISIBLE);

    // The default name is used unless the order has a note. A note such as "Staff:regular"
    // overrides it with "Staff" and fills "regular" into the comment field.
    String strName = PrefManager.getDiscountDefaultName(activity);
    String tempDiscountNote = order.getDiscountNote();
    if (!TextUtils.isEmpty(tempDiscountNote)) {
      String[] tt = tempDiscountNote.split(":");
      strName = tt[0].trim();
      if (tt.length > 1) {
        String elementSecond = tt[1].trim();
        if (!TextUtils.isEmpty(elementSecond)) {
          discountHolder.etDiscountComment.setText(elementSecond);
        }
      }
    }

    discountHolder.discountGroupList = DiscountGroup.listDiscountGroupByPercentage();

    List<String> discountStrList = new ArrayList<String>();
    int pos = 0;
    int index = 0;

    for (DiscountGroup fg : discountHolder.discountGroupList) {
      discountStrList.add(fg.getName());
      if (!TextUtils.isEmpty(strName) && fg.getName().equals(strName))
        pos = index;
      index++;
    }
    ArrayAdapter<String> discountListArrAdapter = new ArrayAdapter<String>(
            activity, R.layout.spinner_layout, discountStrList);
    discountListArrAdapter
            .setDropDownViewResource(R.layout.spinner_dropdown_layout);
    discountHolder.sDiscountName.setAdapter(discountListArrAdapter);
    discountHolder.sDiscountName.setSelection(pos);
    discountHolder.sDiscountName.setTag(discountStrList.get(pos));
    discountHolder.sDiscountName
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              public void onItemSelected(AdapterView<?> sp, View v, int i,
                                         long id) {
                DiscountGroup group = discountHolder.discountGroupList.get(i);
                discountHolder.sDiscountName.setTag(group.getName());

                // Only two cases exist here. A positive percentage group locks the field at its
                // rate. Every other group, including value groups, clears the field and enables
                // it, and the watcher then falls back to orig.
                if ((group.getValPercentage() > 0) && group.isDiscountPercentage()) {
                  etPercentage.setText(manager.doubleToString(group.getValPercentage()));
                  etPercentage.setEnabled(false);
                } else {
                  etPercentage.setText("");
                  etPercentage.setEnabled(true);
                }
              }

              public void onNothingSelected(AdapterView<?> arg0) {

              }
            });
    // The fallback and the allowance are computed after the spinner listener is attached. This
    // still works because the listener does not read them and both exist before any text watcher
    // is added.
    final double orig = discountHolder.per;
    final Double discountAllowMax = (manager.getLogin() != null) ? new Double(manager.getLogin().getDiscountAllow()) : 100;

    etPercentage.setHint(manager.doubleToString(orig));
    etPercentage.setText("");
    etPercentage.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = orig;

        if (!TextUtils.isEmpty(text)) {
          try {
            per2 = manager.parseDouble(text);
          } catch (Exception e) {
            per2 = orig;
            etPercentage.setError(activity.getString(R.string.msg_invalid_percentage));
            etPercentage.setText("");
          }
          if (per2 > discountAllowMax) {
            per2 = orig;
            etPercentage.setError(activity.getString(R.string.msg_exceed_allowable_discount_percentage));
            etPercentage.setText("");
          }

        }
        discountHolder.per = per2;

        discountHolder.tvAmount.setText(manager.formatPrice(discountHolder.getAmount(), true));
        discountHolder.tvAfter.setText(manager.formatPrice(discountHolder.getAfter(), true));
      }
    });

    discountHolder.tvBefore.setText(manager.formatPrice(discountHolder.before, true));
    discountHolder.tvAmount.setText(manager.formatPrice(discountHolder.getAmount(), true));
    discountHolder.tvAfter.setText(manager.formatPrice(discountHolder.getAfter(), true));

    builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //Check CanBillDiscount
                List<OrderDetail> orderList = order.getListAvailableOrders();
                // The same canBillDiscount gate as in the by-value Payment dialog. On refusal the
                // order is left untouched and only a toast is shown.
                if (!order.canBillDiscount(orderList, order)) {
                  AlertUtils.showToast(activity, R.string.can_not_apply_discount);
                  return;
                }
                etPercentage.clearFocus();
                String discountName;
                String comment = discountHolder.etDiscountComment.getText()
                        .toString();
                if (!TextUtils.isEmpty(comment)) {
                  discountName = discountHolder.sDiscountName.getTag() + ":"
                          + comment;
                } else {
                  discountName = (String) discountHolder.sDiscountName.getTag();
                }
                // The note stores the full "group:comment" string, which is exactly what the next
                // open splits to restore the spinner and the comment.
                order.setDiscountNote(discountName);
                order.setDiscount(discountHolder.per);
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNeutralButton(R.string.button_clear_option,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // A null note makes the next open fall back to the default discount name. A rate
                // of 0 removes the percentage.
                order.setDiscountNote(null);
                order.setDiscount(0);
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

    builder.setCancelable(false);

    Dialog dialog = builder.create();
    if (dialog != null) {
      dialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      dialog.show();
    }
  }

  /**
   * Fixed-amount dialog that writes straight to an Order. The base is getSubTotalAmount, and an
   * existing by-value detail prefills per, the group and the comment. Confirming either replaces
   * that detail with a new virtual one or removes it.
   */
  public static void showDialogWithDiscountByValue(Activity activity, final Order order) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final DishManager manager = DishManager.getInstance();
    builder.setTitle(R.string.button_discount_by_value);
    LayoutInflater layoutInflater = activity.getLayoutInflater();

    View layout = layoutInflater.inflate(R.layout.dialog_discount, null);
    builder.setView(layout);
    final EditText etPercentage = (EditText) layout.findViewById(R.id.editTextDiscount);

    // thiet lap cho discount by value
    final EditText pDiscountByValue = (EditText) layout.findViewById(R.id.editTextDiscountByValue);
    final DiscountHolder discountHolder = new DiscountHolder();

    discountHolder.tvDiscountPercentageSigned = (TextView) layout
            .findViewById(R.id.editTextDiscountPercentageSigned);
    discountHolder.before = order.getSubTotalAmount();
    discountHolder.sDiscountName = (Spinner) layout
            .findViewById(R.id.spinnerDiscount);
    discountHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
    discountHolder.tvBefore = (TextView) layout
            .findViewById(R.id.textViewBefore);
    discountHolder.tvAmount = (TextView) layout
            .findViewById(R.id.textViewAmount);

    discountHolder.etDiscountComment = (EditText) layout
            .findViewById(R.id.editDiscount);
    discountHolder.etDiscountComment.setVisibility(View.VISIBLE);
    ((TextView) layout.findViewById(R.id.txt_percentage))
            .setText(layout.getContext().getString(R.string.price_unit_value));

    discountHolder.per = order.getDiscount();
    String strName = null;
    // The lookup is repeated to fetch the detail. Its price becomes per and its dish name is the
    // "group:comment" string split below.
    if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
      OrderDetail orderDetail = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
      discountHolder.per = orderDetail.getPriceValue();
      strName = orderDetail.getDishName();
      discountHolder.isDiscountByValue = true;
    }

    discountHolder.discountGroupList = DiscountGroup.listDiscountGroupByValue();

    List<String> discountStrList = new ArrayList<String>();
    int pos = 0;
    int index = 0;
    // A missing by-value detail leaves the name empty, so no group matches and the first spinner
    // entry is preselected.
    if (strName == null)
      strName = "";
    String[] tt = strName.split(":");
    String elementFirst = tt[0].trim();
    if (tt.length > 1) {
      String elementSecond = tt[1].trim();
      if (!TextUtils.isEmpty(elementSecond)) {
        discountHolder.etDiscountComment.setText(elementSecond);
      }
    }

    for (DiscountGroup fg : discountHolder.discountGroupList) {
      discountStrList.add(fg.getName());
      if (!TextUtils.isEmpty(elementFirst) && elementFirst.equals(fg.getName()))
        pos = index;
      index++;
    }
    ArrayAdapter<String> discountListArrAdapter = new ArrayAdapter<String>(
            activity, R.layout.spinner_layout, discountStrList);
    discountListArrAdapter
            .setDropDownViewResource(R.layout.spinner_dropdown_layout);
    discountHolder.sDiscountName.setAdapter(discountListArrAdapter);
    discountHolder.sDiscountName.setSelection(pos);
    discountHolder.sDiscountName.setTag(discountStrList.get(pos));
    discountHolder.sDiscountName
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              public void onItemSelected(AdapterView<?> sp, View v, int i,
                                         long id) {
                DiscountGroup group = discountHolder.discountGroupList.get(i);
                discountHolder.sDiscountName.setTag(group.getName());
                //phan tram duong
                if ((group.getValPercentage() >= 0) && group.isDiscountPercentage()) {
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText(manager.doubleToString(group.getValPercentage()));
                  etPercentage.setEnabled(false);
                } else if ((group.getValPercentage() < 0)
                        && !group.isDiscountPercentage()) {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  pDiscountByValue.setText(manager.doubleToString(-group.getValPercentage()));
                  pDiscountByValue.setEnabled(false);
                } else if (group.isDiscountPercentage()) {
                  pDiscountByValue.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.VISIBLE);
                  etPercentage.setVisibility(View.VISIBLE);
                  etPercentage.setText("");
                  etPercentage.setEnabled(true);
                } else {
                  etPercentage.setVisibility(View.GONE);
                  discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
                  etPercentage.setEnabled(false);
                  pDiscountByValue.setVisibility(View.VISIBLE);
                  pDiscountByValue.setText("");
                  pDiscountByValue.setEnabled(true);
                }
              }

              public void onNothingSelected(AdapterView<?> arg0) {

              }
            });
    final double orig = discountHolder.per;
    final Double discountAllowMax = (manager.getLogin() != null) ? new Double(manager.getLogin().getDiscountAllow()) : 100;

    etPercentage.setHint(manager.doubleToString(orig));
    etPercentage.setText("");
    // Existing by-value discount: the percent field is hidden, the value field is shown empty, and
    // the stored value appears as its hint. Until the user types, per stays at the stored price.
    if (discountHolder.isDiscountByValue) {
      etPercentage.setVisibility(View.GONE);
      discountHolder.tvDiscountPercentageSigned.setVisibility(View.INVISIBLE);
      etPercentage.setEnabled(false);
      pDiscountByValue.setVisibility(View.VISIBLE);
      pDiscountByValue.setText("");
      pDiscountByValue.setEnabled(true);
      pDiscountByValue.setHint(manager.doubleToString(orig));
    }

    etPercentage.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = orig;

        if (!TextUtils.isEmpty(text)) {
          try {
            per2 = manager.parseDouble(text);
          } catch (Exception e) {
            per2 = orig;
            etPercentage.setError(activity.getString(R.string.msg_invalid_percentage));
            etPercentage.setText("");
          }

          if (per2 > discountAllowMax) {
            per2 = orig;
            etPercentage.setError(activity.getString(R.string.msg_exceed_allowable_discount_percentage));
            etPercentage.setText("");
          }

        }
        discountHolder.per = per2;

        discountHolder.tvAmount.setText(manager.formatPrice(discountHolder.getAmount(), true));
        discountHolder.tvAfter.setText(manager.formatPrice(discountHolder.getAfter(), true));
      }
    });

    pDiscountByValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per2 = 0;
        try {
          per2 = DishManager.getInstance().parseDouble(text);
        } catch (NumberFormatException e) {
          per2 = 0;
        }
        discountHolder.per = -per2;
        discountHolder.tvAmount.setText(manager.formatPrice(
                discountHolder.getAmountByValue(), true));
        discountHolder.tvAfter.setText(manager.formatPrice(
                discountHolder.getAfterDiscountByValue(), true));
      }

    });

    discountHolder.tvBefore.setText(manager.formatPrice(discountHolder.before, true));
    discountHolder.tvAmount.setText(manager.formatPrice(
            discountHolder.isDiscountByValue ? discountHolder.getAmountByValue() : discountHolder.getAmount(), true));
    discountHolder.tvAfter.setText(manager.formatPrice(
            discountHolder.isDiscountByValue ? discountHolder.getAfterDiscountByValue() : discountHolder.getAfter(), true));

    builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                etPercentage.clearFocus();
                String discountName;
                String comment = discountHolder.etDiscountComment.getText()
                        .toString();
                if (!TextUtils.isEmpty(comment)) {
                  discountName = discountHolder.sDiscountName.getTag() + ":"
                          + comment;
                } else {
                  discountName = (String) discountHolder.sDiscountName.getTag();
                }
                // Only a negative per is saved. It becomes one virtual detail with the
                // DISCOUNT_BY_VALUE_VIRTUAL id, a price of per, quantity 1 and a near-maximum sort
                // key. A non-negative per, including a percentage typed in this dialog, only
                // removes the by-value detail, and no percentage is stored on the order.
                if (discountHolder.per < 0) {
                  order.removeDiscountByValueOrder();
                  // The detail is created with the current time in milliseconds and the discount's
                  // signed value, and it is named after the chosen group and comment on the next
                  // line.
                  OrderDetail orderDetail = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, "[DA]", discountHolder.per, System.currentTimeMillis());
                  orderDetail.setDishName(discountName);
                  orderDetail.setQuantity(1);
                  orderDetail.setDishSort(Long.MAX_VALUE - 1);
                  order.addDetailItemDiscount(orderDetail, true, false);
                } else {
                  order.removeDiscountByValueOrder();
                }
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNeutralButton(R.string.button_clear_option,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing removes only the by-value detail. The order's percentage discount and
                // note are left as they were.
                order.removeDiscountByValueOrder();
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

    builder.setCancelable(false);
    Dialog dialog = builder.create();
    if (dialog != null) {
      dialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      dialog.show();
    }
  }

  /**
   * Plain entry dialog for one discount amount. A positive value no larger than the payment's
   * total zeroes the order's percentage discount and then adds the negated amount, either as a
   * by-value discount or as a "Std" item discount, according to the stored preference. This
   * happens only when the activity is a CheckOut.
   */
  public static void showEnterDiscountDialog(final Payment payment) {
    final Activity activity = payment.activity;
    final String title = PrefManager.getDiscountDefaultName(activity);
    final DiscountHolder discountHolder = new DiscountHolder();

    // The preference is read once when the dialog is built, so changing it while the dialog is
    // open has no effect on this confirm.
    boolean isEnterDiscountByValue = PrefManager
            .getDiscountByValue(activity);

    LayoutInflater factory = LayoutInflater.from(activity);
    final View textEntryView = factory.inflate(R.layout.dialog_enter_tax, null);
    final EditText edit = (EditText) textEntryView.findViewById(R.id.editTax);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.text_enter) + " " + title)
            .setView(textEntryView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                  double value = DishManager.getInstance().parseDouble(edit.getText().toString());
                  // Zero or a negative value only shows a "<name> = 0" toast. Text that fails to
                  // parse falls to the NumberFormatException toast below. A host activity that is
                  // not a CheckOut makes a valid value do nothing.
                  if (value > 0) {
                    if (activity instanceof CheckOut) {

                      // For example, with a total of 50, entering 60 shows the exceed message and
                      // changes nothing, while entering 50 is accepted.
                      if (value > payment.getTotalValue()) {
                        Toast.makeText(activity,
                                R.string.msg_exceed_allowable_discount_percentage,
                                Toast.LENGTH_SHORT).show();
                      } else {
                        discountHolder.per = payment.getDiscount();
                        discountHolder.before = payment.getTotalAmountForDiscount();
                        payment.order.setDiscount(0);
                        if (isEnterDiscountByValue) {
                          ((CheckOut) activity).addDiscountByValue(-value);
                        } else {
                          ((CheckOut) activity).addItemDiscount(title, "Std", -value);
                        }
                      }
                    }

                  } else {
                    Toast.makeText(activity,
                            title + " = 0",
                            Toast.LENGTH_SHORT).show();
                  }
                } catch (NumberFormatException e) {
                  Toast.makeText(activity,
                          R.string.msg_error_invalid_quantity_number,
                          Toast.LENGTH_SHORT).show();
                }
              }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.show();

  }

  /**
   * Tax rate dialog for an Order. Type 1 edits the tax applied before discount, type 2 edits tax 1
   * and type 3 edits tax 2, and each type reads and writes its own pair of order getters and
   * setters. Any other type leaves the title null and the holder unset, so OK and Clear only mark
   * the order dirty and notify.
   */
  public static void showTaxHolderDialog(Activity activity, final Order order, final int type) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final DishManager manager = DishManager.getInstance();
    final TaxHolder taxHolder = new TaxHolder();

    // type: 1 = tax before discount, 2 = tax 1, 3 = tax 2
    String title = null;
    switch (type) {
      case 1:
        title = activity.getString(R.string.dialog_title_select_before_discount,
                PrefManager.getTaxBeforeName(activity));
        // When the configured before-discount tax is negative, the rate is shown as a positive
        // number and isNegative makes OK negate it back. For example, a stored -5 is edited as 5
        // and saved as -5. Zero is kept as 0 so the hint does not read -0.0.
        if (PrefManager.getTaxBeforePercentage(activity) < 0) {
          if (order.getTaxBefore(false) == 0) {
            taxHolder.per = 0;
          } else {
            taxHolder.per = -order.getTaxBefore(false);
          }
          taxHolder.isNegative = true;
        } else {
          taxHolder.per = order.getTaxBefore(false);
          taxHolder.isNegative = false;
        }
        taxHolder.before = order.getTotalAmountToBeTaxBefore();
        break;

      case 2:
        title = activity.getString(R.string.dialog_title_select_tax1,
                PrefManager.getTax1Name(activity));
        taxHolder.per = order.getTax1();
        taxHolder.before = order.getTotalAmountToBeTax1();
        break;
      case 3:
        title = activity.getString(R.string.dialog_title_select_tax2,
                PrefManager.getTax2Name(activity));
        taxHolder.per = order.getTax2();
        taxHolder.before = order.getTotalAmountToBeTax2();
        break;
      default:
        break;

    }
    builder.setTitle(title);
    View layout = activity.getLayoutInflater().inflate(R.layout.dialog_tax,
            null);
    builder.setView(layout);

    taxHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
    taxHolder.tvBefore = (TextView) layout.findViewById(R.id.textViewBefore);
    taxHolder.tvAmount = (TextView) layout.findViewById(R.id.textViewAmount);
    final double orig = taxHolder.per;
    EditText etPercentage = (EditText) layout.findViewById(R.id.editTextDiscount);
    // The hint here uses Double.toString rather than the manager's doubleToString, so 5 shows as
    // "5.0".
    etPercentage.setHint(Double.toString(taxHolder.per));
    etPercentage.setText("");

    etPercentage.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        double per = orig;
        // There is no allowance check for tax. An unparsable entry shows an error and falls back
        // to orig, but the text stays in the field.
        if (!TextUtils.isEmpty(text)) {
          try {
            per = DishManager.getInstance().parseDouble(text);
          } catch (Exception e) {
            per = orig;
            etPercentage.setError(activity.getString(R.string.msg_invalid_percentage));
          }
        }
        // Stored before the redraw, because the holder's amount and result getters read per.
        taxHolder.per = per;
        taxHolder.tvAmount.setText(manager.formatPrice(taxHolder.getAmount(), true));
        taxHolder.tvAfter.setText(manager.formatPrice(taxHolder.getAfter(), true));
      }

    });

    taxHolder.tvBefore.setText(manager.formatPrice(taxHolder.before, true));
    taxHolder.tvAmount.setText(manager.formatPrice(taxHolder.getAmount(), true));
    taxHolder.tvAfter.setText(manager.formatPrice(taxHolder.getAfter(), true));

    builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                switch (type) {
                  case 1:

                    // The sign is restored from isNegative, which was fixed when the dialog
                    // opened, and every type then marks the order dirty and notifies.
                    if (taxHolder.isNegative) {
                      order.setTaxBefore(-taxHolder.per);
                    } else {
                      order.setTaxBefore(taxHolder.per);
                    }

                    break;
                  case 2:
                    order.setTax1(taxHolder.per);
                    break;
                  case 3:
                    order.setTax2(taxHolder.per);
                    break;
                  default:
                    break;
                }
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNeutralButton(R.string.button_clear_option,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing sets only the selected tax to 0, whatever was typed, then marks the
                // order dirty and notifies.
                switch (type) {
                  case 1:
                    order.setTaxBefore(0);
                    break;
                  case 2:
                    order.setTax1(0);
                    break;
                  case 3:
                    order.setTax2(0);
                    break;
                  default:
                    break;
                }
                order.setDirty(true);
                manager.notifyDishManagerObserver(null);
              }
            });

    builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

    builder.setCancelable(false);

    Dialog dialog = builder.create();
    if (dialog != null) {
      dialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      dialog.show();
    }
  }

}
