package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {
	
	public static Order makePayment(String gateway, String id, String reference, JSONObject jsonEx) throws ErrorException {
		try {
			DishManager manager = DishManager.getInstance();
			if(manager != null) {
				SMSManager sms = getInstance();
				if(sms != null) {
					int onlineAutoAccept = PrefManager.getOnlineAutoAccept2(manager.getContext());
					Order order = getOrderByTable(manager, id, reference);
					// The order may be null here; any exception, including one from setTag, is
					// swallowed, and the method returns null on every path.
					String orderCheckKey = sms.payment(manager, order, gateway, jsonEx, 32, onlineAutoAccept);
					if(orderCheckKey != null) {
						order.setTag(orderCheckKey);
					}
				}
			}
		} catch(Exception e) {

		}
		return null;
	}

	private String billJson(Context context, DishManager manager, String id, String reference, int printerNo) {
		Order order = getOrderByTable(manager, id, reference);
		if(order != null) {
			// Only a String receipt is returned; any other result type, or a null order, yields
			// null.
			Object tmp = getReceipt(context, manager, order, 0, printerNo, true);
			if(tmp != null) {
				if(tmp instanceof String) {
					return (String)tmp;
				} 
			}
		}
		return null;
	}
	
	private String billJson2(Context context, DishManager manager, String gateway, String id, String reference, int printerNo) {
		Order order = getOrderByTable(manager, id, reference);
		if(order != null) {
			// The cache is reset before the taxes and discount are reapplied, so totals read later
			// reflect this gateway's settings rather than earlier values.
			order.resetCache();
			
			// An unknown gateway falls back to the default payment setting, so the tax and
			// discount switches below are never read from a null setting.
			PaymentSetting setting = PaymentSetting.get(gateway);
			if(setting == null) {
				setting = PaymentSetting.getDefault();
			}
			
			// Each charge is either set from preferences or forced to zero, so a setting that is
			// switched off also clears any value the order already held.
			if(setting.getTaxBeforeStatus() != 0) {
				order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
			} else {
				order.setTaxBefore(0.0);
			}
			if(setting.getDiscountStatus() != 0) {
				order.setDiscount(setting.getDiscountPer());
				order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
			} else {
				order.setDiscount(0.0);
			}
			if(setting.getTax1Status() != 0) {
				order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
			} else {
				order.setTax1(0.0);
			}
			if(setting.getTax2Status() != 0) {
				order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context), PrefManager.getTax2IncludeTaxBefore(context));
			} else {
				order.setTax2(0.0);
			} 

			double collected = order.getTotalAmount();
			// Rounding is applied only when the gateway's setting enables it; the rounded figure,
			// not the raw total, becomes the printed total and the paid amount.
			if(setting.getCurrencyRoundingStatus() != 0) {
				collected = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(context), collected);
				collected = manager.getPriceFormatted(order.getFormatterCurrency(), collected);
			}
			order.setPrintedActualTotal(collected);
			
			PaymentMode paid = new PaymentMode(order);
			// The whole collected amount is recorded as paid through this gateway, with nothing
			// split across other modes.
			paid.add(gateway, collected, collected);
			order.setPaidMode(paid);
			
			Object tmp = getReceipt(context, manager, order, 0, printerNo, false);
			if(tmp != null) {
				if(tmp instanceof String) {
					try {
						JSONObject json = new JSONObject();		
							json.put("orderNo", order.getReceiptNo());
							json.put("subTotal", order.getSubTotalAmount());
							json.put("paymentType", order.getPaidMode().getPaidType(false));
							json.put("taxBeforeDiscountName", order.getTaxBeforeName());
							json.put("taxBeforeDiscount", order.getTaxBefore(true));
							json.put("discountName", order.getDiscountNote());
							json.put("discount", order.getDiscount());
							json.put("tax1", order.getTax1());
							json.put("tax2", order.getTax2());
							// "total" is the formatted order total, while "collected" may differ
							// from it because of currency rounding.
							json.put("total", manager.getPriceFormatted(order.getFormatterCurrency(), order.getTotalAmount()));
							json.put("collected", collected);
							json.put("receipt", (String)tmp);
						return json.toString();
					} catch(Exception e) {
						return null;
					}
				} 
			}
		}
		return null;
	}

	private String listJson(Context context, DishManager manager, String listing, int printerNo) throws JSONException {
		HashMap<String, Double> list = new HashMap<String, Double>();
		
		int type = 0;
		// The listing name must match exactly and is case-sensitive; any other value leaves type
		// at 0 and the method returns null.
		if(listing.compareTo("agent") == 0) {
			type = 1;
		} else if(listing.compareTo("waiter") == 0) {
			type = 2;
		} else if(listing.compareTo("cashier") == 0) {
			type = 3;
		} else if(listing.compareTo("tab") == 0) {
			type = 4;
		} else if(listing.compareTo("table") == 0) {
			type = 5;
		}
		
		if(type > 0) {
			List<OrderDetail> items = manager.getListOrderByDepartment(-1L, printerNo, null);
			if(items != null) {		
				for(OrderDetail item: items) {
					// Each item adds quantity times unit price to its group, for example 3 at 2.50
					// adds 7.50.
					double subtotal = item.getQuantity() * item.getPriceValue();
					String name = "unknown";
					// Items with no usable key fall into the "unknown" group; for the table and
					// tab listings a null or empty name skips the item instead.
					if(type == 5) {
						name = item.getTableNo();
					} else if(type == 4) {
						TableInfo info = new TableInfo();
							info.set(item.getTableNo());
						name = info.getTableNote();	
					} else if(type == 3) {
						// The cashier listing prefers the user who marked the item paid and falls
						// back to the user who took it.
						String username = item.getUsername("PAID");
						if(!TextUtils.isEmpty(username)) {
							name = username;
						} else {
							String taken = item.getUser();
							if(!TextUtils.isEmpty(taken)) {
								name = taken;
							}
						}
					} else if(type == 2) {
						String taken = item.getUser();
						if(!TextUtils.isEmpty(taken)) {
							name = taken;
						}
					} else if(type == 1) {
						String code = item.getAgentCode();
						if(!TextUtils.isEmpty(code)) {
							name = code;
						}
					}
					if(!TextUtils.isEmpty(name)) {
						Double grouped = list.get(name);
						if(grouped == null) {
							grouped = new Double(0.0);
						}
						list.put(name, grouped + subtotal);
					}				
				}
			}
			JSONArray json = new JSONArray();
			// The order of entries in the result follows HashMap iteration and is not stable.
			for(String key: list.keySet()) {
				Double grouped = list.get(key);
				JSONObject tmp = new JSONObject();
					tmp.put("id", key);
					tmp.put("value", manager.getPriceFormatted(formatter, grouped));
				json.put(tmp);
			}
			return json.toString();
		}
		return null;
	}
	
	/**
	 * The "items" field holds the JSON array as a string, not as a nested array.
	 */
	JSONObject createError(String message, String success) {
		JSONObject error = new JSONObject();
		try {
			error.put("message", message);
			if(!TextUtils.isEmpty(success)) {
				JSONArray arr = new JSONArray();
					arr.put(success);
				error.put("items", arr.toString());
			}
		} catch(Exception e) {
			try {
				error.put("message", "Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			} catch(Exception ee) {
				
			}
		}
		return error;
	}

	/**
	 * Both the text and the word are lower-cased, so the key match ignores case; a line is used
	 * only if it has exactly one colon.
	 */
	String getValue(String info, String word) {
		String itemsArr[] = info.toLowerCase().split("\n");
		word = word.toLowerCase();
		
		for (String item : itemsArr) {
			if(!TextUtils.isEmpty(item)) {
				if(item.startsWith(word)) {		
					String itemArr[] = item.split(":");			
					if(itemArr.length == 2) {
						String values = itemArr[1].trim();
						Double quantity = null;
						
						try {
							// The value must parse as a number, but the trimmed text is returned
							// rather than the parsed value, and a non-numeric first match ends the
							// search with null.
							if(!TextUtils.isEmpty(values)) {
								quantity = Double.parseDouble(values);
							} else {
								return null;
							}
						} catch(Exception e) {
							return null;
						}
						if(quantity != null) {
							return values;
						}
					}
				}
			}
		}	
		return null;
	}
	
	public DecimalFormat formatter = null;
}
