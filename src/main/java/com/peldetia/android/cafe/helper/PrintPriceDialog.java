/*
 * Shows a dialog for printing one dish at its indicated price. The user may edit the name,
 * quantity, unit price, comment and copy count, or fill the price and comment from a weighing
 * scale. The quantity and price fields keep their last valid parsed values in their view tags, and
 * two text watchers recompute the total from those tags whenever either field changes. The OK
 * button reads the tags, not the raw text, builds a single OrderDetail and hands it to
 * AsyncTaskPrinter2 for the requested number of copies.
 */
package com.peldetia.android.cafe.helper;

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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.scaleHolder;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

public class PrintPriceDialog {
	
	/**
	 * Returns the dialog already shown. All working state lives in the views and their tags, which
	 * the listeners capture.
	 */
	public static Dialog showDialog(final Activity activity, final DishManager manager, final PriceDish pDish) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
		LayoutInflater inflater= activity.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_order_print, null);

		builder.setView(layout);
		
		final EditText 		name = (EditText) layout.findViewById(R.id.editTextNameOfDish);//text
		final TextView 		priceName = (TextView) layout.findViewById(R.id.textShowPiceName);
		final EditText 		comment = (EditText) layout.findViewById(R.id.editTextComment);
		final EditText 		qty = (EditText) layout.findViewById(R.id.editTextOrderQty);
		final EditText 		priceEdit = (EditText) layout.findViewById(R.id.editTextPrice);
		final TextView 		total = (TextView) layout.findViewById(R.id.textViewTotal);
		final TextView 		txtNumCopy = (TextView) layout.findViewById(R.id.editTexNumCopy);
		
		
		final Price			indicatedPrice = pDish.getIndicatedPrice();
		final Dish			dish = pDish.getDish();
		final Double		originalPrice = indicatedPrice.getValue();
		
		name.setText(dish.getName());
		name.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged (Editable s) {
					// The error is only a visual mark; OK reads the name text as it stands.
					if(TextUtils.isEmpty(s.toString())) {
						name.setError(activity.getString(R.string.err_name_not_empty));
					}
				}
		});
		priceName.setText(manager.pricesName.getPrintableName(indicatedPrice.getNameId()));
		
		comment.setText("");
		// Empty text with hint "1" means quantity 1. The tag is set directly because the quantity
		// watcher is not attached yet and would otherwise leave it unset.
		qty.setHint("1");
		qty.setText("");
		qty.setTag(1);
		qty.requestFocus();
		
		// Long-pressing the quantity field and tapping the weighing button run the same scale flow
		// with identical callbacks, so a change to one must be copied to the other.
		qty.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				final Dish dish = pDish.getDish();
				
				double price = pDish.getIndicatedPrice().getValue();
				double conversion = dish.getWeightConversion();
				
				AlertUtils.showWeighingScale(activity, dish.getName(), null, price, conversion, 
						dish.isOpen(), new OnCompleteListenerWithValue() {
					public void notifySuccess (Object result) {
						// If we get here, it means we get result from WEIGHTING scale
						if(result!=null && result instanceof scaleHolder) {
							
							scaleHolder shold = (scaleHolder)result;
							double qtyDishTmp = shold.getWeight();
							
							// A positive weight becomes the line price. For example, weight 0.5 at
							// unit price 12.00 puts 6.00 in the price field, then quantity is set
							// to 1 so the total is 6.00 × 1. Setting the price text first lets its
							// watcher store the amount in the price tag before the quantity
							// watcher reads it.
							if(qtyDishTmp > 0) {
								double amount = qtyDishTmp * shold.getUnitPrice();
								double price = shold.getUnitPrice();
								double conversion = shold.getConversion();
								
								//here we must do within code to be able to get MANAGER!
								priceEdit.setText(manager.formatPrice(amount, false));
								
								//Reset back to 1 after get result from weighting scale
								//because quantity will be applied to weight now
								qty.setText("1");
								// The comment gets the weight text plus unit price × conversion
								// and the price name, merged into any existing text by
								// OrderDetail.updateCommentWeight.
								comment.setText(OrderDetail.updateCommentWeight(comment.getText().toString(), 
				  						shold.weightToString() + " [" + manager.formatPrice(price * conversion, true) + " @ " + priceName.getText().toString() +"]"));
							} else {
								// A zero or negative weight sets quantity 0, which makes OK print
								// nothing. It also clears the price field, so the price watcher
								// restores the original price.
								qty.setText("0");
								comment.setText("");
								priceEdit.setText("");
							}
						}
					}
					public void notifyFailure (Object objectResult) {
					}
				});
				return true;
			}
		});
		
		layout.findViewById(R.id.buttonWeighing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dish dish = pDish.getDish();
				
				double price = pDish.getIndicatedPrice().getValue();
				
				double conversion = dish.getWeightConversion();
					
				AlertUtils.showWeighingScale(activity, dish.getName(), null, price, conversion, 
						dish.isOpen(), new OnCompleteListenerWithValue() {
					public void notifySuccess (Object result) {
						// If we get here, it means we get result from WEIGHTING scale
						if(result!=null && result instanceof scaleHolder) {
							
							scaleHolder shold = (scaleHolder)result;
							double qtyDishTmp = shold.getWeight();
							
							if(qtyDishTmp > 0) {
								double amount = qtyDishTmp * shold.getUnitPrice();
								double price = shold.getUnitPrice();
								double conversion = shold.getConversion();
								
								//here we must do within code to be able to get MANAGER!
								priceEdit.setText(manager.formatPrice(amount, false));
								
								//Reset back to 1 after get result from weighting scale
								//because quantity will be applied to weight now
								qty.setText("1");
								comment.setText(OrderDetail.updateCommentWeight(comment.getText().toString(), 
				  						shold.weightToString() + " [" + manager.formatPrice(price * conversion, true) + " @ " + priceName.getText().toString() +"]"));
							} else {
								qty.setText("0");
								comment.setText("");
								priceEdit.setText("");
							}
						}
					}
					public void notifyFailure (Object objectResult) {
					}
				});
			}});
		
		
		// The price tag holds the unit price used for totals and printing. It starts at the
		// indicated price, which is also shown as the hint while the field is empty.
		priceEdit.setTag(originalPrice);
		priceEdit.setText("");//show original price as hint
		priceEdit.setHint(originalPrice.toString());
		total.setText(manager.formatPrice(originalPrice*1.0, false));
		
		qty.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged (Editable s) {
				int 		qtyInt;
				String		qtyString = s.toString();
				
				// After a rejected entry the hint holds the last valid quantity, so clearing the
				// field keeps that quantity rather than 1.
				if(TextUtils.isEmpty(qtyString)) {
					// there is no input, use hint value
					if(qty.getHint()!=null)
						qtyString = qty.getHint().toString();
					else
						qtyString = "0";
				}
				try {
					qtyInt = Integer.parseInt(qtyString);
					qty.setTag(qtyInt);//save the qty value to the tag
				} catch (Exception e) {
					// On a parse failure the previous quantity stays in the tag. Clearing the text
					// re-enters this watcher with empty input, which then parses the hint just
					// set. For example, with tag 3 and a rejected input: hint "3", text "", total
					// = price × 3.
					qty.setError("Invalid Quantity!");
					qtyInt = (int)qty.getTag();//get original qty
					qty.setHint(Integer.toString(qtyInt));
					qty.setText("");
				}
				// The tag may hold a price set by the price watcher or the original price; either
				// way the total is formatted through manager.formatPrice.
				Double price = (Double)priceEdit.getTag();
				total.setText(manager.formatPrice(price * (double)qtyInt, false));
			}
		});
		
		priceEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged (Editable s) {
				String nprice = s.toString();
				Double 	p = 0.00;
				
				// A lone "-" or "." returns without touching the tag or total, so the user can go
				// on to type "-2" or ".5".
				if(!TextUtils.isEmpty(nprice)) {
					// Allow to input two characters "-" and "." directly
					if(nprice.compareTo("-")==0 || nprice.compareTo(".")==0)
						return;
					
					try {
						// Only a value that manager.parseDouble accepts replaces the price tag.
						p = manager.parseDouble(nprice);
						priceEdit.setTag(p);
					} catch (Exception e) {
						//wrong input from user, we continue to use OLD price
						priceEdit.setError(activity.getString(R.string.msg_invalid_value));
						// Clearing the text re-enters this watcher with empty input, which resets
						// the tag to the original price.
						priceEdit.setText("");
						p = originalPrice;
					}
				} else {
					// An empty field means the indicated price again, matching the hint shown.
					p = originalPrice;//set back original price because USER clear content then
					priceEdit.setTag(p);
				}
				
				// The total here is formatted through manager.formatPrice, as in the quantity
				// watcher.
				int qtyInt = (int)qty.getTag();
				//here we must update total!
				total.setText(manager.formatPrice((double)p * qtyInt, false));
			}
		});
		
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					Order order = new Order();
					
					// The values come from the tags, so a half-typed or rejected entry prints the
					// last valid price and quantity.
					String					comm = comment.getText().toString();
					Double					tempPrice = (Double)priceEdit.getTag();
					int 					qtyDish = (int)qty.getTag();
					String	 				dishName = name.getText().toString();
					// A non-numeric copy count throws here and is reported by the toast below.
					int						numCopy = Integer.parseInt(txtNumCopy.getText().toString());
					
					// Zero copies or zero quantity ends the click without printing anything.
					if(numCopy==0 || qtyDish==0) 
						return;
					
					// Creates one OrderDetail for this dish id, printable price name and current
					// unit price; its quantity, comment and name are set next.
					OrderDetail							orderDet = new OrderDetail(pDish.getDish().getId(), priceName.getText().toString(), tempPrice.doubleValue(), -1L);
					
					orderDet.setTag(pDish);
					orderDet.setTaxType(pDish.getDish().getTaxType());
					
					// The dish description, if there is one, goes before the user's comment,
					// separated by a newline.
					if(!TextUtils.isEmpty(pDish.getDish().getDescriptionOnly())) {
						if(TextUtils.isEmpty(comm)) {
							orderDet.setComment(pDish.getDish().getDescriptionOnly());
						} else {
							orderDet.setComment(pDish.getDish().getDescriptionOnly() + "\n" + comm);
						}
					} else {
						orderDet.setComment(comm);
					}
					
					orderDet.setQuantity(qtyDish);
						/*
						 * In case name of DISH changed
						 */
					orderDet.setDishName(dishName);
					// The item code is the getSmsDishIdPref value times 10 as a decimal string, so
					// 42 becomes "420".
					orderDet.setItemCode(Long.toString(pDish.getDish().getSmsDishIdPref() * 10L));
					List<OrderDetail> 		orderDetails = new ArrayList<OrderDetail>();
						// Add new OrderDetail to the list		
					orderDetails.add(orderDet);
					
					// The printer comes from the printer setting named by this preference. The
					// same name is inserted into the message that autoPrint receives for an
					// unconfigured printer.
					final String 			pricenamePrinter = PrefManager.getPricenamePrinter(activity);
					// Get pricename's printers settings
					PrinterSetting			allowPrinter = PrinterSetting.getPrinter(activity, pricenamePrinter);
					// Print the requested number of copies
					AsyncTaskPrinter2 	asyncPrinter = new AsyncTaskPrinter2(activity, activity, null, orderDetails, numCopy, allowPrinter);
					// Always print, otherwise notify
					asyncPrinter.autoPrint(activity.getString(R.string.msg_printer_barcode_not_setup, pricenamePrinter));
				} catch (Exception e) {
					// Any failure while building or starting the print job only shows its message
					// as a toast.
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	        	 	dialog.dismiss();
	         }
	    });
		
		
		final Dialog 			d = builder.create();
		
		if(d!=null) {
			// The keyboard stays hidden at first, even though the quantity field requested focus.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			d.show();
		}
		
		return d;
	}
}
