/*
 * Bridges one order line and the point-of-sale dialogs that edit it. Subclasses supply the line's
 * name, prices, quantity, status and discount accessors, and the concrete methods here build the
 * dialogs and write results back through those setters. showDialogEdit either routes a MODE to a
 * dedicated dialog or builds the edit form, whose text watchers keep live values in view tags that
 * the OK handler commits. The manager and activity fields must be set before any dialog is shown,
 * and priceEdit, per and before hold state shared by whichever dialog ran last. Most changes end
 * with save and a refresh of the checkout or quick-order list adapter.
 */
package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.data.scaleHolder;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.CRM.Lighthouse.LighthouseMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public abstract class UIOpenDishComment {
	public abstract boolean supportAddOrder();

	public abstract String getComment();

	/**
	 * Null is allowed here; the edit form then shows the default logo instead of a thumbnail.
	 */
	public abstract Dish getDish();

	public abstract OrderDetail getOrderDetail();

	/**
	 * A null result makes the split task stop and report that splitting is not supported for this
	 * line.
	 */
	public abstract OrderDetail cloneOrderDetail();

	public abstract boolean addOrderDetail(OrderDetail clone);

	/**
	 * A value of 0 is treated as "no catalog price": getPriceValWithWeight then falls back to the
	 * typed price.
	 */
	public abstract double getOriginalPriceValue();

	public abstract double getPriceValue();

	public abstract String getPriceName();

	public abstract boolean isOpen();

	/**
	 * Compared against OrderDetail.STATUS constants throughout; values at or below 0 get the
	 * cancel-only progress list, and COOKING and above lock most edits for non-cashiers.
	 */
	public abstract int getStatus();

	public abstract String getOriginalDishName();

	public abstract String getOrderDetailDishName();

	public abstract String getMessage();

	public abstract void setMessage(String message);

	public abstract double getPriceBeforeDiscountValue();

	public abstract double getWeight();

	public abstract double getWeightConversion();

	public abstract int getQuantity();

	public abstract void setComment(String comment);

	public abstract void setStatus(int status);

	public abstract void setCancel(String cancel);

	public abstract void setOriginalPriceValue(double priceValue);

	public abstract void setPriceValue(double priceValue);

	public abstract void setPriceBeforeDiscountValue(double priceValue);

	public abstract void setOrderDetailDishName(String dishName);

	public abstract boolean setQuantity(int quantity);

	public abstract void setDiscount(String name, double percentage);

	public abstract void setDiscountComplimentary(String name,
												  double percentage);

	public abstract void setWaste(String waste);

	public abstract void setAction(String action);

	/**
	 * Called with null after this wrapper's own line changes, and with a specific detail for a
	 * split clone or a quick-order cancel.
	 */
	public abstract void save(OrderDetail orderDetail);
	public abstract long getOrderNo();
	public abstract Order.SetMeal getSetMeal();
	/**
	 * COMPLIMENTORY, WASTAGE_SPILL, PROGRESS_STATUS, DISCOUNT, MEMBER and SPLIT each open their
	 * own dialog from showDialogEdit; AUTO, WEIGHING_SCALE and QUANTITY open the edit form and
	 * only differ in whether the weighing dialog opens at once; SVC and NO_SVC are the cases
	 * takeAway acts on.
	 */
	public enum MODE {
		AUTO, WEIGHING_SCALE, QUANTITY, COMPLIMENTORY, WASTAGE_SPILL, PROGRESS_STATUS, MEMBER, DISCOUNT, SPLIT, SVC, NO_SVC
	}

	/**
	 * Both fields are read by every dialog method without null checks on manager, so they must be
	 * assigned before any show call.
	 */
	public DishManager manager;
	public Activity activity;

	/**
	 * Set by showDialogEdit and later read by getEditPrice, the weighing callback and the price
	 * spinner listener, so those only work once the edit form has been built.
	 */
	EditText priceEdit = null;

	/**
	 * Returns the catalog price, or the typed price when the catalog price is 0; for example
	 * original 0 and field "3.5" gives 3.5, which the weighing dialog uses as its unit price.
	 */
	public double getPriceValWithWeight() {
		double ret = getOriginalPriceValue();
		if (ret == 0)
			ret = getEditPrice();

		return ret;
	}

	/**
	 * Reads the price field as a plain double. Text that does not parse, such as a lone "-" or
	 * ".", gives 0, while the field's watcher goes through manager.parseDouble and catches errors.
	 */
	double getEditPrice() {
		if (priceEdit != null && !TextUtils.isEmpty(priceEdit.getText().toString())) {
			try {
				return Double.parseDouble(priceEdit.getText().toString());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Same as passing AUTO, so the weighing dialog opens by itself only for weighed dishes with a
	 * price.
	 */
	public Dialog showDialogEdit() {
		return showDialogEdit(MODE.AUTO);
	}

	/**
	 * Commits the edit form. It reads the values the watchers left in the view tags rather than
	 * the raw text, so an untouched field still carries the value the form opened with.
	 */
	private void save(final TextView tvDishName, final TextView tvComment, final TextView tvQty, final Double val) {
		// A blank or whitespace-only comment is stored as an empty string, never null.
		final String comment = tvComment.getText().toString().trim();
		if (!TextUtils.isEmpty(comment)) {
			setComment(comment);
		} else
			setComment("");

		final String newDishName = tvDishName.getText().toString();
		// The tag holds the name shown as the hint when the form opened; empty text or text equal
		// to it leaves the stored name unchanged.
		String tag = (String) tvDishName.getTag();
		if (!TextUtils.isEmpty(newDishName) && newDishName.compareTo(tag) != 0) {
			setOrderDetailDishName(newDishName);
		}

		// val is the catalog price passed from the OK handler and the tag is the watched price;
		// for example catalog 5.00 and typed 4.50 differ, so the catalog price stays 5.00, 4.50
		// becomes the price before discount, the change is logged and 4.50 becomes the price.
		final Double editPrice = (Double) priceEdit.getTag();
		if (val.compareTo(editPrice) != 0) {
			setOriginalPriceValue(val);
			setPriceBeforeDiscountValue(editPrice);
			DishManager.eventWarning("AlertUtils", DishManager.getUsername() + " has modified the dish(" + getDishName()
					+ ") price from " + manager.formatPrice(getPriceValue(), false) + " to "
					+ manager.formatPrice(editPrice, false));
			setPriceValue(editPrice);
		} else {
			// When the prices match, any earlier message on the line is cleared, which also drops
			// a complimentary name kept in it.
			setPriceValue(editPrice);
			setMessage("");
		}
		// The quantity tag defaults to the current quantity, so only a typed different number
		// takes one of the branches below.
		final int newQty = (Integer) tvQty.getTag();
		if (newQty != getQuantity()) {
			// A line waiting for confirmation goes through the reason chooser, which may cancel
			// and save asynchronously after this method returns.
			if (newQty == 0 && getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
					getCancelReason();
				DishManager.eventWarning("AlertUtils", DishManager.getUsername()
						+ " has cancelled the WAITING CONFIRMATION dish(" + getDishName() + ")");
			} else if (newQty == 0) {
				// Setting the quantity to 0 on any other status cancels without a reason and
				// leaves the quantity itself as it was.
				setCancel(null);
				DishManager.eventWarning("AlertUtils", DishManager.getUsername() + " has modified the dish("
						+ getDishName() + ") qty from " + getQuantity() + " to 0 (Cancel)");
			} else {
				DishManager.eventWarning("AlertUtils", DishManager.getUsername() + " has modified the dish("
						+ getDishName() + ") qty from " + getQuantity() + " to " + Integer.toString(newQty));
				setQuantity(newQty);
			}
		}
		// Persists the name, price and quantity changes made above regardless of which quantity
		// branch ran.
		save(null);

		// update order
		CheckOut co = new CheckOut();
		if (co.adapter instanceof CheckOutItemAdapter) {
			co.adapter.notifyDataSetChanged();
		}
		if (activity != null && activity instanceof BrowseQuick) {
			((BrowseQuick) activity).adpterOrderDetail.notifyDataSetChanged();
		}
	}

	/**
	 * Prefers the catalog name and falls back to the order line's own name; used only in the audit
	 * messages.
	 */
	private String getDishName() {
		final String getOriginalDishName = getOriginalDishName();

		return TextUtils.isEmpty(getOriginalDishName) ? getOrderDetailDishName() : getOriginalDishName ;
	}

	/**
	 * Dedicated modes return null because their dialogs are built and shown elsewhere; only the
	 * edit form's Dialog is returned to the caller.
	 */
	public Dialog showDialogEdit(MODE weighting) {
		if (weighting == MODE.COMPLIMENTORY) {
			showDialogCoupon();
			return null;
		} else if (weighting == MODE.WASTAGE_SPILL) {
			showDialogWastage();
			return null;
		} else if (weighting == MODE.PROGRESS_STATUS) {
			showDialogPorgress();
			return null;
		} else if (weighting == MODE.DISCOUNT) {
			showDiscountDialogItem();
			return null;
		}  else if (weighting == MODE.MEMBER) {
			showDialogMember();
			return null;
		}  else if (weighting == MODE.SPLIT) {
			showSplitQtyItemDialog();
			return null;
		}
		// Once a line is cooking or further along, only cashiers may open the edit form.
		if(getStatus() >= OrderDetail.STATUS.COOKING && !manager.isUserCashier()){
			Toast.makeText(activity, "You don't have the permission to edit order", Toast.LENGTH_SHORT).show();
			return null;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View vv = inflater.inflate(R.layout.dialog_order_edit, null);
		alert.setView(vv);

		ImageView imageViewTicket = (ImageView) vv.findViewById(R.id.imageViewDish);
		final EditText etDishName = (EditText) vv.findViewById(R.id.editTextNameOfDish);
		final TextView tvPrice = (TextView) vv.findViewById(R.id.textShowPiceName);
		final EditText etComment = (EditText) vv.findViewById(R.id.editTextComment);
		final EditText etQty = (EditText) vv.findViewById(R.id.editTextOrderQty);
		this.priceEdit = (EditText) vv.findViewById(R.id.editTextPrice);
		final TextView tvTotal = (TextView) vv.findViewById(R.id.textViewTotal);
		final Double val = getPriceValue();
		final Double currentPrice = getOriginalPriceValue();
		final boolean isOpen = isOpen();
		if (imageViewTicket != null) {
			Bitmap myBitmap = (getDish() != null ? manager.getImageThumb(
					getDish().getPicture(0), true) : null);
			if (myBitmap == null)
				imageViewTicket.setImageResource(R.drawable.logo_white);
			else
				imageViewTicket.setImageBitmap(myBitmap);
		}

		// The name field starts empty with the current name as hint and tag, so save can tell "no
		// change" from a rename; with no name at all the literal "empty" is used for both.
		if (TextUtils.isEmpty(getOrderDetailDishName())) {
			if (!TextUtils.isEmpty(getOriginalDishName())){
				etDishName.setText("");
				etDishName.setHint(getOriginalDishName());
				etDishName.setTag(getOriginalDishName());
			} else {
				etDishName.setText("");
				etDishName.setHint("empty");
				etDishName.setTag("empty");
			}
		}else {
			etDishName.setHint(getOrderDetailDishName());
			etDishName.setText("");
			etDishName.setTag(getOrderDetailDishName());
		}
		etDishName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if(TextUtils.isEmpty(str)){
					etDishName.setError(activity.getString(R.string.err_name_not_empty));
				}
			}
		});
		// The price label shows the catalog price, while the price field below shows the current
		// price only when it differs from it.
		tvPrice.setText(getPriceName() + " (" + manager.formatPrice(currentPrice, true) + ")");
		etComment.setText(getComment());
		etQty.setHint(Integer.toString(getQuantity()));
		etQty.setText("");

		// The tag, not the text, carries the live quantity; watchers and save read it, and an
		// empty field falls back to the hint.
		etQty.setTag(getQuantity());
		// A long press on the quantity is a second way into the weighing dialog besides the weigh
		// button.
		etQty.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				openWeightDialog(etComment, etQty);
				return true;
			}
		});

		Button btnWeight = (Button) vv.findViewById(R.id.buttonWeighing);
		// Dishes without a weight conversion hide the weigh button, but the long press above still
		// reaches the weighing dialog.
		if(getWeightConversion() == 0) {
			btnWeight.setVisibility(View.GONE);
		}
		btnWeight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openWeightDialog(etComment, etQty);
			}
		});

		// The price tag starts at the current price, so an untouched price field commits the
		// existing price.
		priceEdit.setTag(val);
		priceEdit.setHint(manager.formatPrice(currentPrice, false));

		if (val.compareTo(currentPrice) == 0) {
			priceEdit.setText("");
		} else {
			priceEdit.setText(manager.formatPrice(val, false));
		}
			// The name can be edited only for open dishes that have not reached COOKING.
			if (isOpen && getStatus() < OrderDetail.STATUS.COOKING) {
				etDishName.setEnabled(true);
				etDishName.requestFocus();
		} else
			etDishName.setEnabled(false);
		// Price edits are allowed for zero-priced or open dishes, or when the price-modify
		// preference is on; otherwise the weigh button stays usable unless the line is cooking and
		// that preference is off.
		if (val.doubleValue() == 0
				|| isOpen
				|| PrefManager.getOrderModifyPrice(activity) ) {
			btnWeight.setEnabled(true);
			priceEdit.setEnabled(true);
			priceEdit.requestFocus();
		} else {
			priceEdit.setEnabled(false);
			if (getStatus() >= OrderDetail.STATUS.COOKING && !PrefManager.getOrderModifyPrice(activity))
				btnWeight.setEnabled(false);
			else btnWeight.setEnabled(true);

		}
		// Quantity stays editable until the line reaches WAITING_COOKING unless the checkout
		// preference allows it later.
		if (PrefManager.getCheckoutModifyQuantity(activity) || getStatus() < OrderDetail.STATUS.WAITING_COOKING) {
			etQty.setEnabled(true);
			etQty.requestFocus();
		} else {
			etQty.setEnabled(false);
		}
		tvTotal.setText(manager.formatPrice(val * getQuantity(), true));
		etQty.addTextChangedListener(new TextWatcher() {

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
				// An empty field reads the hint, which holds the last valid quantity; for example
				// clearing "3" when the hint is "2" totals with 2.
				String txt = s.toString();
				int qty = 0;
				if (TextUtils.isEmpty(txt)) {
					if (etQty.getHint() != null)
						txt = etQty.getHint().toString();
					else
						txt = "0";
				}
				try {
					qty = Integer.parseInt(txt);
					etQty.setTag(qty);
				} catch (Exception e) {
					AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_quantity));
					qty = (Integer) etQty.getTag();
					etQty.setHint(Integer.toString(qty));
					etQty.setText("");
				}
				// The total always multiplies by the price tag, so it stays in step with the price
				// watcher's last accepted value.
				final Double curPriceVal = (Double) priceEdit.getTag();

				tvTotal.setText(manager.formatPrice(curPriceVal * qty, true));
			}
		});
		priceEdit.addTextChangedListener(new TextWatcher() {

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
				String txt = s.toString();
				double number = 0;
				if (!TextUtils.isEmpty(txt)) {
					// A lone "-" or "." is an unfinished number, so the watcher returns without
					// touching the tag or the total.
					if (txt.compareTo("-") == 0 || txt.compareTo(".") == 0)
						return;
					try {
						number = manager.parseDouble(txt);
					} catch (Exception e) {
						// On a parse failure the tag falls back to the catalog price; clearing the
						// text re-runs this watcher through the empty branch, which sets the same
						// value.
						number = currentPrice;
						priceEdit.setError(activity.getString(R.string.msg_invalid_value));
						priceEdit.setText("");
					}
					priceEdit.setTag(number);
				} else {
					// An emptied price field means the catalog price, for example catalog 5.00 and
					// qty 2 totals 10.00.
					number = currentPrice;
					priceEdit.setTag(number);

				}

				// Uses the quantity tag so the total matches the quantity watcher even while the
				// quantity field is empty.
				int qty = (Integer) etQty.getTag();
				tvTotal.setText(manager.formatPrice(number * qty, true));
			}
		});
		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Passes the catalog price captured when the form opened, so save compares the new
				// price against it rather than the current price.
				save(etDishName, etComment, etQty, currentPrice);
				dialog.cancel();
			}
		});

		// The delete button only appears for lines whose status is negative, and deleting sets an
		// empty cancel reason before saving.
		if (getOrderDetail() != null && getOrderDetail().getStatus() < 0)
			alert.setNegativeButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setCancel("");
					save( null);
					dialog.dismiss();
				}
			});
		// Disables dismissal by back press or outside touch, so the form closes only through its
		// buttons.
		alert.setCancelable(false);
		Dialog dialog = alert.create();
		if (dialog != null) {
			// The weighing dialog opens straight away for WEIGHING_SCALE, or for AUTO when the
			// conversion is above 1 and a price exists; the keyboard is then kept hidden under it.
			double weight = getPriceValWithWeight();
			if (weighting != MODE.QUANTITY
					&& (weighting == MODE.AUTO && getWeightConversion() > 1 && weight > 0 || weighting == MODE.WEIGHING_SCALE)) {
				dialog.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.show();
				openWeightDialog(etComment, etQty);
			} else {
				etQty.requestFocus();
				dialog.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
			}
		}
		return dialog;
	}

	/**
	 * Opens the scale reader with the current name, comment, unit price and conversion; its result
	 * is written into the edit form fields, and save picks them up later through the watchers'
	 * tags.
	 */
	private void openWeightDialog(EditText etComment, final EditText etQty) {
		AlertUtils.showWeighingScale(activity, getOrderDetailDishName(), etComment.getText().toString(),
				getPriceValWithWeight(), getWeightConversion(), isOpen(), new OnCompleteListenerWithValue() {

					@Override
					public void notifySuccess(Object result) {
						if (result != null && result instanceof scaleHolder) {
							scaleHolder scaleHolder = (scaleHolder) result;
							double weight = scaleHolder.getWeight();
							// A positive weight sets the price to weight times unit price, for
							// example 0.5 at 12.00 gives 6.00, and the price watcher then stores
							// that in the tag.
							if (weight > 0) {
								double unitPrice = scaleHolder.getUnitPrice();
								double price = weight * unitPrice;
								unitPrice = scaleHolder.getUnitPrice();
								double conversion = scaleHolder.getConversion();
								priceEdit.setText(manager.formatPrice(price, false));
								// An empty, unparseable or at most 1 quantity is forced to "1"; a
								// larger typed quantity is kept.
								String strQty = etQty.getText().toString();
								if (TextUtils.isEmpty(strQty))
									strQty = etQty.getHint().toString();
								try {
									if (TextUtils.isEmpty(strQty) || Integer.parseInt(strQty) <= 1)
										strQty = null;
								} catch (Exception e) {
									strQty = null;
								}
								if (strQty == null)
									etQty.setText("1");
								// The ticket text records the weight and the unit price times
								// conversion; if the existing comment already holds weight text,
								// updateCommentWeight's merged result replaces it.
								String ticket = scaleHolder.weightToString() + " ["
										+ manager.formatPrice(unitPrice * conversion, true) + " @ " + getPriceName()
										+ "]";
								String weightContentExist = OrderDetail.updateCommentWeight(etComment.getText().toString(),
										ticket);
								if (!TextUtils.isEmpty(weightContentExist))
									ticket = weightContentExist;
								etComment.setText(ticket);
							} else {
								// A zero or negative weight empties price and comment and sets the
								// quantity to 0, which save treats as a cancel.
								etQty.setText("0");
								etComment.setText("");
								priceEdit.setText("");
							}
						}

					}

					@Override
					public void notifyFailure(Object result) {
					}
				});

	}
	/**
	 * Asks for confirmation before cancelling a member-linked ticket; on confirm the member
	 * service cancels it first and the local cancel and save happen only in its success callback.
	 */
	private void cancelLighthouseTicket(final String cancel) {
		final String cardId = getOrderDetail().getItemMember();
		AlertUtils.showConfirmationDialog(activity, activity.getString(R.string.title_member_cancel_ticket_confirmation),
				activity.getString(R.string.msg_member_cancel_ticket_confirmation, cardId), new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				LighthouseMember.cancelItem(activity, manager, getOrderDetail(), cancel, new OnCompleteListenerWithValue() {
					@Override
					public void notifySuccess(Object result) {
						setCancel(cancel);
						save(null);
					}

					@Override
					public void notifyFailure(Object result) {
						// Member-side errors are shown only when they come back as a string;
						// otherwise the line stays uncancelled without a message.
						if(result instanceof String)
							AlertUtils.showDialogMsg(activity, "Cancel Ticket Error", String.valueOf(result));
					}
				});}

			@Override
			public void notifyFailure() {
				// When the confirmation listener reports failure, the line is still cancelled
				// locally with the reason, without the member-side call.
				setCancel(cancel);
				save(null);
			}
		});
	}
	/**
	 * Cancels the line, asking for a reason first when a reason list is configured and the current
	 * order's status is above 0; otherwise it cancels at once with a null reason.
	 */
	public void getCancelReason(){

		List<String> list = PrefManager.listReopenReasonList(activity);

		if (list != null && !list.isEmpty() && manager.getCurOrder().getStatus() > 0){

			final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
			builderSingle.setTitle(R.string.title_cancel_reason);

			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
			for (String string : list) {
				arrayAdapter.add(string);
			}

			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen reason string is what reaches setCancel, cancelLighthouseTicket
					// or the member service.
					String cancel = arrayAdapter.getItem(which);
					OrderDetail orderDetail = getOrderDetail();
					if (LighthouseMember.needToCancel(orderDetail)) {
						cancelLighthouseTicket(cancel);
						return;
					}
					// On the checkout path the chosen reason is set again before saving. The
					// quick-order path also goes through adapter.setCancel.
					setCancel(cancel);
					CheckOut co = new CheckOut();
					if(co.adapter instanceof CheckOutItemAdapter){
						setCancel(cancel);
						co.adapter.notifyDataSetChanged();
						save(null);
					}
					if (activity != null && activity instanceof BrowseQuick) {
						QuickOrderItemAdapter adpter = ((BrowseQuick) activity).adpterOrderDetail;
							adpter.setCancel(orderDetail);
							adpter.notifyDataSetChanged();
							save(orderDetail);
						}
					}
			});
			// Back only closes the chooser, leaving the line as it was.
			builderSingle.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builderSingle.setCancelable(false);
			builderSingle.show();
			return;
		}
		// Without a reason list, member-linked lines still go through the confirmation and member
		// cancel, just with a null reason.
		OrderDetail orderDetail = getOrderDetail();
		if (LighthouseMember.needToCancel(orderDetail)) {
			cancelLighthouseTicket(null);
			return;
		}
		CheckOut co = new CheckOut();
		if (co.adapter instanceof CheckOutItemAdapter) {
			setCancel(null);
			co.adapter.notifyDataSetChanged();
			save(null);
		}

		// Quick-order screens cancel through their own adapter and save the specific detail rather
		// than calling setCancel.
		if (activity != null && activity instanceof BrowseQuick) {
			QuickOrderItemAdapter adpter = ((BrowseQuick) activity).adpterOrderDetail;
			adpter.setCancel(orderDetail);
			adpter.notifyDataSetChanged();
			save(orderDetail);
		}

	}
	/**
	 * Cashiers get the full option list plus four configurable shortcut labels appended at the
	 * end; others get the short list, and both are dispatched by position through the same switch,
	 * so array order must match the cases.
	 */
	public Dialog showDialogMore() {

		int len = activity.getResources().getStringArray(R.array.edit_order_options).length + 4;

		String firstDishCommentArray1[] = new String[len];
		for(int i =0; i < activity.getResources().getStringArray(R.array.edit_order_options).length;i++){
			firstDishCommentArray1[i] = activity.getResources().getStringArray(R.array.edit_order_options)[i];
		}
		// the last four options are the configurable shortcuts
		firstDishCommentArray1[len - 4] = PrefManager.getShortCutSVC(activity);
		firstDishCommentArray1[len - 3] = PrefManager.getShortCutNoSVC(activity);
		firstDishCommentArray1[len - 2] = PrefManager.getShortCutNoDisc(activity);
		firstDishCommentArray1[--len] = PrefManager.getShortCutNoBD(activity);

		// The short array is indexed by the same switch, so its items must line up with the first
		// positions of the full list.
		String[] options = manager.isUserCashier() ? firstDishCommentArray1
				: activity.getResources().getStringArray(R.array.edit_order_options_short);


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getOrderDetailDishName());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						// Cancelling is refused after payment; for lines already sent (status
						// above 0) the user also needs cancel-order permission.
						if (getStatus() < OrderDetail.STATUS.PAID) {
							if (getStatus() > 0) {
								boolean isUserCancelOrder = manager.isUserCancelOrder();
							if (!isUserCancelOrder) {
									AlertUtils.showToast(activity, R.string.msg_cancel_order_not_allowed);
									return;
								}
							}
							getCancelReason();
						} else
							AlertUtils.showToast(activity, R.string.msg_checkout_edit_progress_not_allowed_after_paid);
						break;
					case 1:
						showDialogEdit();
						break;
					case 2:
						showDialogPorgress();
						break;
					case 3:
						showSplitQtyItemDialog();
						break;
					case 4:
						showDiscountDialogItem();
						break;
					case 5:
						showDialogCoupon();
						break;
					case 6:
						showDialogMember();
						break;
					case 7:
						showDialogWastage();
						break;
					// Service-charge add and remove are delegated to whichever host activity is
					// showing, BrowseQuick or CheckOut.
					case 8:
						if (activity instanceof BrowseQuick)
							((BrowseQuick) activity).addServiceCharge(getOrderDetail());
						else {
							if (activity instanceof CheckOut)
								((CheckOut) activity).addServiceCharge(getOrderDetail());
						}
						break;
					case 9:
						if (activity instanceof BrowseQuick)
							((BrowseQuick) activity).removeServiceCharge(getOrderDetail());
						else if (activity instanceof CheckOut)
							((CheckOut) activity).removeServiceCharge(getOrderDetail());
						break;
					case 10:
						Toast.makeText(activity, "Coming soon...", Toast.LENGTH_SHORT).show();
						break;
					case 11:
						Toast.makeText(activity, "Coming soon...", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		Dialog dlg = builder.create();
		if (dlg != null)
			dlg.show();
		return dlg;

	}
	/**
	 * Toggles the no-service-charge suffix on the line's name and on each set-meal child whose
	 * parent id equals the line's initial create time, then reports success, or failure when
	 * nothing needed changing; modes other than SVC and NO_SVC call neither listener.
	 */
	public void takeAway(OnCompleteListener ti, Order order ,MODE type){
		final OrderDetail orderDetail = getOrderDetail();
		switch (type){
			case SVC:
				String svc = PrefManager.getShortCutAppendNoSVC(activity);
				// Restoring takes the dish's catalog name, so any renamed text on the line is
				// replaced along with the suffix.
				if (orderDetail.getDishName().contains(svc)){
					orderDetail.setDishName(manager.getDish(orderDetail.getDishId()).getName());

					for (OrderDetail od : order.getAll(false)) {
						if (od.getParentGlobalId() > 0
								&& od.getParentGlobalId() == orderDetail
								.getInitialCreateTime()
								&& od.getDishName().contains(svc)) {
							od.setDishName(manager.getDish(od.getDishId()).getName());
						}
					}
					manager.setCurOrderDetail(orderDetail);
					if (ti != null)
						ti.notifySuccess();
				} else {
					if (ti != null)
						ti.notifyFailure();
				}
				break;
			case NO_SVC:
				String  str= PrefManager.getShortCutAppendNoSVC(activity);
				if (!orderDetail.getDishName().contains(str)){
					// The suffix is trimmed and joined with one space, for example "Latte" becomes
					// "Latte " plus the trimmed suffix.
					orderDetail.setDishName(orderDetail.getDishName() + " " + str.trim());
					for (OrderDetail od : order.getAll(false)) {
						if (od.getParentGlobalId() > 0
								&& od.getParentGlobalId() == orderDetail
								.getInitialCreateTime()
								&& !od.getDishName().contains(str) ) {
							od.setDishName(od.getDishName() + " " + str.trim());
						}
					}

					manager.setCurOrderDetail(orderDetail);
					if(ti != null)
						ti.notifySuccess();
				}else {
					if(ti != null)
						ti.notifyFailure();
				}
				break;

		}
	}
	/**
	 * Splitting needs an advance-billing plan level of at least 1; both outcomes are tracked, and
	 * trackingEvent runs either way.
	 */
	private void showSplitQtyItemDialog() {
		if (MyPlan.getPlanAdvanceBill(activity) >= 1) {
			AsyncTaskSpiltOrderDetail task = new AsyncTaskSpiltOrderDetail();
			task.show();
			AnalyticsManager.trackEvent("Paid Features",
					"Spilt Order Click",
					"Advance Billing - Active");
		} else {
			AlertUtils.showPlanFeatureNotAvailableDialog(activity,
					activity.getString(R.string.text_plan_advance_billing));
			AnalyticsManager.trackEvent("Paid Features",
					"Spilt Order Click",
					"Advance Billing - Expired");
		}
		trackingEvent("Split Order");
	}
	private void showDiscountDialogItem() {
		if (MyPlan.getPlanAdvanceBill(activity) >= 1) {
			showDialogDiscount();
			AnalyticsManager.trackEvent("Paid Features",
					"Discount By Click",
					"Advance Billing - Active");
		} else {
			AlertUtils.showPlanFeatureNotAvailableDialog(activity,
					activity.getString(R.string.text_plan_advance_billing));
			AnalyticsManager.trackEvent("Paid Features",
					"Discount By Click",
					"Advance Billing - Expired");
		}
		trackingEvent("Discount By");
	}
	/**
	 * The event category is "PlanE_" plus the plan code when the plan is expired and "Plan_" plus
	 * the code otherwise.
	 */
	private void trackingEvent(String action) {
		if (MyPlan.isPlanExpired(activity, 0)) {
			AnalyticsManager.trackEvent("PlanE_"+String.valueOf(MyPlan.getPlanCode(activity)),
					"2Action", action);
		} else {
			AnalyticsManager.trackEvent("Plan_"+String.valueOf(MyPlan.getPlanCode(activity)),
					"2Action", action);
		}
	}
	/**
	 * Used once per split: show builds the chooser dialog and calls execute from its button, and
	 * the background work clones the line and reduces the original quantity.
	 */
	class AsyncTaskSpiltOrderDetail extends
			AsyncTask<Integer, Integer, String> {

		private ProgressDialog dialog;
		public AsyncTaskSpiltOrderDetail(){

		}

		public void show() {
			// Waiter-only users may not split a line that is cooking or later, or whose hold-fire
			// value is 0.
			if( !manager.isUserCashier() && !manager.isUserAdmin() && manager.isUserWaiter() &&(getOrderDetail()
					.getStatus() >= OrderDetail.STATUS.COOKING || getOrderDetail().getHoldFire() == 0)){
				AlertUtils.showToast(activity, "You don't have the permission " +
						"to split the quantity");
				return;
			}
			// A quantity of 1 or less cannot be divided into two non-empty parts.
			if (getQuantity() <= 1) {
				AlertUtils.showToast(activity, R.string.msg_spilt_order_not_qty_one);
				return;
			}
			if (getOrderDetail().getParentGlobalId() > 0) {
				AlertUtils.showToast(activity, R.string.msg_spilt_set_meal_not_supported);
				return;
			}
			Order.SetMeal setMeal = getSetMeal();
			if (setMeal != null && setMeal.children != null && !setMeal.children.isEmpty()) {
				AlertUtils.showToast(activity, R.string.msg_spilt_set_meal_not_supported);
				return;
			}
			final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			View vv = inflater.inflate(R.layout.dialog_spilt_order, null);
			alert.setView(vv);
			alert.setTitle(activity.getString(R.string.dialog_spilt_title, getOrderDetailDishName()));
			final SeekBar seekBar = (SeekBar) vv.findViewById(R.id.seekBarOrder);
			final EditText tvOrder1 = (EditText) vv.findViewById(R.id.textViewOrder1);
			final EditText tvOrder2 = (EditText) vv.findViewById(R.id.textViewOrder2);
			// The seek bar ranges over the full quantity; its progress is the part moved out and
			// the second field shows the remainder.
			seekBar.setMax(getQuantity());
			seekBar.setKeyProgressIncrement(1);
			tvOrder1.setText("0");
			tvOrder2.setText(Integer.toString(getQuantity()));

			tvOrder1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A null tag marks a programmatic text change: the watcher only records the
					// text and skips recalculation, which is why every code-driven setText below
					// clears the tag first.
					if (tvOrder1.getTag() == null) {
						tvOrder1.setTag(s.toString());
					} else {
						String txt1 = s.toString();
						String txt2 = tvOrder2.getText().toString();
						int a = 0, b = 0;
						try {
							b = Integer.parseInt(txt2);
							// For example quantity 5 with "2" typed gives b = 3 and progress 2,
							// and the seek bar listener rewrites both fields to match.
							a = seekBar.getMax() - b;
							if (TextUtils.isEmpty(txt1))
								a = 0;
							else
								a = Integer.parseInt(txt1);
							// A value over the quantity is rejected and the field is reset to the
							// previous left-hand value derived from the right field.
							if (a > seekBar.getMax()) {
								a = seekBar.getMax() - b;
								AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_quantity, txt1));
								tvOrder1.setTag(null);
								tvOrder1.setText(Integer.toString(a));
							} else {
								b = seekBar.getMax() - a;
								tvOrder2.setTag(null);
								tvOrder2.setText(Integer.toString(b));
								seekBar.setProgress(a);
								if (a == 0) {
									tvOrder1.setTag(null);
									tvOrder1.setText("");
								}
							}
						} catch (Exception e) {
							// Non-numeric input shows a toast and writes back a, which is whatever
							// had been computed before parsing failed.
							AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_quantity, txt1));
							tvOrder1.setTag(null);
							tvOrder1.setText(Integer.toString(a));
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Clearing both tags first makes the field watchers treat these updates as
					// programmatic.
					tvOrder1.setTag(null);
					tvOrder2.setTag(null);
					tvOrder1.setText(Integer.toString(progress));
					tvOrder2.setText(Integer.toString(getQuantity() - progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Starts with one unit moved out, so the first proposal is 1 against quantity minus 1.
			seekBar.setProgress(1);

			alert.setPositiveButton(R.string.button_spilt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Nothing runs when the bar sits at 0 or at the full quantity, since one part
					// would be empty.
					if (seekBar.getProgress() != getQuantity() && seekBar.getProgress() != 0)
						execute(seekBar.getProgress());
				}
			});
			alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable spinner blocks input while the split runs.
			dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(R.string.msg_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				int qty = params[0];
				OrderDetail clone = cloneOrderDetail();
				if (clone == null) {
					return activity.getString(
							R.string.msg_spilt_order_not_supported);
				}
				// The set-meal checks are repeated here because the line may have changed between
				// the dialog and the task.
				if (clone.getParentGlobalId() > 0)
					return activity.getString(R.string.msg_spilt_set_meal_not_supported);

				Order.SetMeal setMeal = getSetMeal();
				if (setMeal != null && setMeal.children != null && !setMeal.children.isEmpty())
					return activity.getString(R.string.msg_spilt_set_meal_not_supported);

				// request new orderNumber
				if (UIOpenDishComment.this.getStatus() > 0) {
					long globalId = manager.getNextOrderNo();
					if (globalId <= 0) {
						return activity.getString(R.string.msg_spilt_order_has_failed);
					} else {
						clone.setGlobalId(globalId * 100);
					}
				}
				// For example quantity 5 split 2 leaves 3 on the original and 2 on the clone; the
				// clone gets a fresh create time, is marked dirty and has auto-combine turned off.
				clone.setQuantity(qty);
				setQuantity(getQuantity() - qty);
				long now = System.currentTimeMillis();
				clone.resetCreateTime();
				clone.setCreateTime(now);
				clone.setDirty(true);
				clone.setAutoCombine(false);
				addOrderDetail(clone);
				// The clone is saved on its own first and then the reduced original.
				save(clone);
				save(null);
				return activity.getString(R.string.msg_spilt_order_ok);
			} catch (Exception e) {
				String error = activity.getString(R.string.msg_spilt_order_exception) + e.getClass().toString() + ":"
						+ e.getMessage();
				DishManager.eventError("SpiltOrderDetail", error);
				return error;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (!TextUtils.isEmpty(result))
				AlertUtils.showToast(activity, result);
			// Checkout observers are notified even when the split failed.
			manager.notifyCheckoutObserver();
			super.onPostExecute(result);
		}
	}
	/**
	 * Shared by the discount, coupon and wastage dialogs: per is a percentage from 0 to 100 and
	 * before is the base price; getAfter and getAmount derive from them, for example base 20 at 15
	 * gives amount 3 and after 17.
	 */
	double per=0;
	double before;
	TextView tvAfter;
	TextView tvBefore;
	TextView tvAmount;

	double getAfter() {
		return before * (100-per) / 100;
	}
	double getBefore() {
		return before;
	}
	double getAmount() {
		return before * per / 100;
	}

	/**
	 * Builds the percentage discount form; the base price is chosen and written back as the
	 * original price before the form is shown, and OK applies the selected group name and
	 * percentage.
	 */
	public void showDialogDiscount() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_title_select_discount);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_discount, null);
		alert.setView(view);
		per = 0;
		// Non-open, non-weighed dishes with a catalog price use it as base; otherwise the current
		// price, raised to the price before discount when that is higher, for example current 8
		// and before-discount 10 gives 10.
		if (!isOpen() && getOriginalPriceValue() != 0 && getWeight() <= 0)
			before = getOriginalPriceValue();
		else {
			before = getPriceValue();
			if (before < getPriceBeforeDiscountValue())
				before = getPriceBeforeDiscountValue();
		}
		// A zero base would make every discount 0, so the dialog is not shown.
		if(before == 0){
			AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_discount_no_price));
			return;
		}
		setOriginalPriceValue(before);
		tvAfter = (TextView) view.findViewById(R.id.textViewAfter);
		tvBefore = (TextView) view.findViewById(R.id.textViewBefore);
		tvAmount = (TextView) view.findViewById(R.id.textViewAmount);
		final  DishManager manager = DishManager.getInstance();
		// The limit is the logged-in user's allowance, or 100 when no one is logged in.
		Double maxPercent = 100.0;
		if (manager.getLogin() != null)
			maxPercent = new Double(manager.getLogin().getDiscountAllow());
		Double val = this.per;
		final EditText discountInput = (EditText) view.findViewById(R.id.editTextDiscount);
		discountInput.setHint(Double.toString(val));
		discountInput.setText("");
		final Double finalMaxPercent = maxPercent;
		final Double finalVal = val;
		discountInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String number = s.toString();

				// Empty input means 0, since finalVal is the per just reset to 0; invalid or
				// over-limit input shows an error, clears the field and also falls back to 0.
				double value = finalVal;
				if (!TextUtils.isEmpty(number)) {
					try {
						value = Double.parseDouble(number);
					} catch (Exception e) {
						discountInput.setError(activity.getString(R.string.msg_invalid_percentage));
						discountInput.setText("");
						value = finalVal;
					}
					if (value > finalMaxPercent) {
						discountInput.setError(
								activity.getString(R.string.msg_exceed_allowable_discount_percentage));
						discountInput.setText("");
						value = finalVal;
					}
				}
				per= value;
				tvAmount.setText(manager.formatPrice(getAmount(), true));
				tvAfter.setText(manager.formatPrice(getAfter(), true));
			}
		});


		tvBefore.setText(manager.formatPrice(before, true));
		tvAmount.setText(manager.formatPrice(getAmount(), true));
		tvAfter.setText(manager.formatPrice(getAfter(), true));

		final List<DiscountGroup> discountGroupList = DiscountGroup.listDiscountGroupByPercentage();
		List<String> discountNameList = new ArrayList<>();
		for (DiscountGroup discountGroup : discountGroupList) {
			discountNameList.add(discountGroup.getName());
		}

		final Spinner sDiscountName = (Spinner) view.findViewById(R.id.spinnerDiscount);
		// The tag starts with the first group's name, or empty when no percentage discount groups
		// exist.
		sDiscountName.setTag(discountNameList.isEmpty() ? "" : discountNameList.get(0));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_layout, discountNameList);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);

		sDiscountName.setAdapter(dataAdapter);
		sDiscountName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				DiscountGroup discountGroup = discountGroupList.get(position);
				sDiscountName.setTag(discountGroup.getName());
				// A group with a fixed positive percentage fills in and locks the input; any other
				// group clears and unlocks it for manual entry.
				if (discountGroup.getValPercentage() > 0 && discountGroup.isDiscountPercentage()) {
					discountInput.setText(Double.toString(discountGroup.getValPercentage()));
					discountInput.setEnabled(false);
				} else {
					discountInput.setText("");
					discountInput.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Lines that refuse bill discounts keep their price, and the dialog closes without
				// change.
				if (!getOrderDetail().canBillDiscount()) {
					AlertUtils.showToast(activity, R.string.can_not_apply_discount);
					return;
				}
				discountInput.clearFocus();
				setDiscount((String) sDiscountName.getTag(), per);
				CheckOut check = new CheckOut();
				if (check.adapter instanceof CheckOutItemAdapter) {
					check.adapter.notifyDataSetChanged();
				}

				setAction("discount");
				check = new CheckOut();
				if (check.adapter instanceof CheckOutItemAdapter) {
					check.adapter.notifyDataSetChanged();
				}
				if (activity != null && activity instanceof BrowseQuick) {
					((BrowseQuick) activity).adpterOrderDetail.notifyDataSetChanged();

				}
			}
		});
		alert.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				discountInput.clearFocus();
				// Clearing restores the base price as the current price before removing the
				// discount name and percentage.
				setPriceValue(getBefore());
				setDiscount("", 0);
				if (CheckOut.adapter != null)
					CheckOut.adapter.notifyDataSetChanged();
				if (activity != null && activity instanceof BrowseQuick) {
					((BrowseQuick) activity).adpterOrderDetail.notifyDataSetChanged();

				}
			}
		});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.setCancelable(false);
		Dialog dialog = alert.create();
		if (dialog != null) {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dialog.show();
		}
	}

	/**
	 * Marks the line complimentary at 100 percent; only users allowed a 100 percent discount can
	 * open it.
	 */
	public void showDialogCoupon() {
		double percent = manager.userAllowableDiscount();
		if (percent < 100) {
			AlertUtils.showDialogMsg(activity, R.string.title_no_permission, manager.getContext().getString(
					R.string.msg_no_permmsion_discount, 100));
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.title_coupon);
		per = 0;
		if (!isOpen() && getOriginalPriceValue() != 0)
			before = getOriginalPriceValue();
		else
			before = getPriceValue();

		final EditText input = new EditText(activity);
		if (!TextUtils.isEmpty(getMessage())){
			// The message stores the complimentary name before the first "@", so that part is
			// offered for editing.
			input.setText(getMessage().split("\\@")[0].trim());
		}
		input.setHint(R.string.hint_coupon);
		input.setMinLines(2);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layParam.setMargins(10, 20, 10, 20);
		linearLayout.addView(input, layParam);

		alert.setView(linearLayout);

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				CharSequence name = input.getText().toString();
				if (TextUtils.isEmpty(name))
					name = PrefManager.getComplimentaryName(activity);
				// An "@" in the name would be cut off by the split above when read back, so it is
				// replaced with "#".
				name = name.toString().replace("@","#");
				setDiscountComplimentary((String) name, 100);
				CheckOut co = new CheckOut();
				if (co.adapter instanceof CheckOutItemAdapter) {
					co.adapter.notifyDataSetChanged();
				}
			}
		});
		alert.setNeutralButton(R.string.button_undo_option, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				setDiscountComplimentary("", 0);
				CheckOut co = new CheckOut();
				if (co.adapter instanceof CheckOutItemAdapter) {
					co.adapter.notifyDataSetChanged();
				}
			}
		});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Chooses the member screen from the plan's membership value; unlisted values show a message
	 * and start nothing.
	 */
	public void showDialogMember() {
		Intent intent = null;
		int planMembership = MyPlan.getPlanMembership(activity);

		switch (planMembership){
			case 2:{
				intent = new Intent(activity, ViewMemberActivity.class);
				break;
			}
			case 100:
			case 10:
			case 11:{
				intent = new Intent(activity, PineappleActivity.class);
				break;
			}
			default:{
				AlertUtils.showDialogMsg(activity, R.string.title_member_redeem_item, R.string.msg_no_member_redeem_item);
				return;
			}
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("REQUESTOR", 3);
		intent.putExtra("REQUEST", 7);
		// The line is made the manager's current order detail before the member screen starts.
		OrderDetail od = getOrderDetail();
		manager.setCurOrderDetail(od);
		activity.startActivity(intent);
	}

	/**
	 * Marks the line as wastage with a note; like the coupon, it needs a 100 percent discount
	 * allowance.
	 */
	public void showDialogWastage() {
		double percent = manager.userAllowableDiscount();
		if (percent < 100) {
			AlertUtils.showDialogMsg(activity, R.string.title_no_permission, R.string.msg_no_permmsion_wastage);
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(getOriginalDishName());
		per=0;
		if (!isOpen() && getOriginalPriceValue() != 0)
			before = getOriginalPriceValue();
		else
			before = getPriceValue();
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_waste, null);
		alert.setView(view);
		final EditText input = (EditText) view.findViewById(R.id.editComment);
		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// The note starts with the wastage tag text and appends any typed comment, with
				// "@" turned into "#".
				String note = activity.getString(R.string.tag_wastage);
				if (input != null && !TextUtils.isEmpty(input.getText()))
					note += " " + input.getText();
				setWaste(note.replace("@","#"));
			}
		});
		alert.setNeutralButton(R.string.button_undo_option, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Null removes the wastage mark.
				setWaste(null);

			}
		});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Only cashiers get past the first check, and paid lines cannot change progress.
	 */
	public void showDialogPorgress() {
		if (!manager.isUserCashier()) {
			Toast.makeText(activity, "You don't have permission to edit the progress", Toast.LENGTH_SHORT).show();
			return;
		}
		if (getStatus() < OrderDetail.STATUS.PAID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getOrderDetailDishName());
			// Lines at status 0 or below only offer cancel, and any choice goes through the reason
			// chooser.
			if (getStatus() <= 0) {
				builder.setItems(activity.getResources().getStringArray(R.array.order_progress_cancel_only),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

								getCancelReason();

					}
				});
			} else if (manager.isUserAdmin() || manager.isUserCashier() || manager.isUserProgress()) {
				builder.setItems(activity.getResources().getStringArray(R.array.order_progress_min_cancel_set_1),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 means cancel and position n sets status n, for example
						// position 3 sets status 3.
						int status = which - 1;
						if (status < 0)
							status = OrderDetail.STATUS.CANCEL;
						else
							status = status + 1;
						if (status == OrderDetail.STATUS.CANCEL) {
							getCancelReason();
						} else {
							setStatus(status);
							save( null);
							dialog.dismiss();
						}
					}
				});
			} else if (getStatus() > OrderDetail.STATUS.COOKING) {
				AlertUtils.showToast(activity, R.string.msg_checkout_edit_progress_not_allowed);
				return;
			} else {
				builder.setItems(activity.getResources().getStringArray(R.array.order_progress_min_set_1),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setStatus(which + 1);
						save(null);
						dialog.dismiss();
					}
				});
			}
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		} else
			AlertUtils.showToast(activity, R.string.msg_checkout_edit_progress_not_allowed_after_paid);
	}

	/**
	 * Writes an audit warning of the form "user has <msg> the dish(name) for Order No n".
	 */
	void log(String msg) {
		DishManager
				.eventWarning("AlertUtils", DishManager.getUsername() + " has " + msg + " the dish("
						+ getOriginalDishName() + ") for Order No " + getOrderNo());
	}

	/**
	 * Fills the edit form's price field from a price-list spinner, reacting only to selections
	 * that follow a touch so the spinner's own initial selection is ignored.
	 */
	public class SpinnerInteractPrepareStationListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

		boolean userSelect = false;
		List<String> priceList;

		public SpinnerInteractPrepareStationListener(List<String> priceList) {
			super();
			this.priceList = priceList;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (userSelect) {
				// Takes the text after the last "(" without its final character, for example
				// "Large (5.50)" gives "5.50"; an entry without "(" just loses its last character.
				String[] split = priceList.get(position).split("\\(");
				int len = split.length == 1 ? 0 : split.length - 1;
				priceEdit.setText(split[len].substring(0, split[len].length() - 1));
				// Resetting the flag means each touch allows exactly one price update.
				userSelect = false;
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userSelect = true;
			// Returning false lets the spinner still handle the touch and open its list.
			return false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
