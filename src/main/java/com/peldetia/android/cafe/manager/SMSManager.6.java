package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {
	class CompareQty {
		int qty;
		String order;

		CompareQty(int qty, String order) {
			this.qty = qty;
			this.order = order;
		}
	}

	class CompareAmountDiscount {
		double amount;
		int discount;
		String note;

		CompareAmountDiscount(double amount, int discount, String note) {
			this.amount = amount;
			this.discount = discount;
			this.note = note;
		}
	}

	class CompareAmount {
		double amount;
		String order;

		CompareAmount(double amount, String order) {
			this.amount = amount;
			this.order = order;
		}
	}

	private Order takeOrder(Context context, DishManager dm, Sender sender,
			List<String> order, boolean eberDiscount, String agentCode,
			String actorCode, AbstractJSONMember member,
			PaymentDetail paymentDetail, String onlineOrderingData,
			int done, String specialNote, long createdTime, boolean acceptOrder,
			boolean checkTable, int orderNo, long pickup, int maxPrice,
			boolean waiterOrdering, Order order2, int waiterStatus,
			String reference) {
		String msg = null;
		List<SMSManager.CompareAmount> list_c_am = new ArrayList<SMSManager.CompareAmount>();
		List<SMSManager.CompareQty> list_c_qty = new ArrayList<SMSManager.CompareQty>();
		List<SMSManager.CompareAmountDiscount> list_c_discount = new ArrayList<SMSManager.CompareAmountDiscount>();
		Map<String, String> category_price_map = null;
		double amount_to_min = 0.0;
		String amount_to_min_msg = null;


		if (paymentDetail != null) {
			PaymentSetting ps = paymentDetail.getType().getPaymentSetting();
			if (ps != null) {
				order2.setPaymentSettingDefault(ps);
				msg = ps.getPaymentTerminal();
			}
		} else {
			String paymentSettingId = PrefManager.getOnlinePaymentType(context);
			if (!TextUtils.isEmpty(paymentSettingId)) {
				PaymentSetting ps = PaymentSetting.get(paymentSettingId);
				if (ps != null) {
					order2.setPaymentSettingDefault(ps);

					order2.setDiscount(ps.getDiscountPer());
					if (ps.getDiscountPer() != 0) {
						if (!TextUtils
								.isEmpty(PrefManager.getDiscountDefaultName(context))) {
							order2.setDiscountNote(PrefManager
									.getDiscountDefaultName(context));
						}
					}

					if (ps.getTaxBeforeStatus() != 0) {
						order2.setTaxBefore(PrefManager.getTaxBeforeName(context),
								PrefManager.getTaxBeforePercentage(context));
					}else{
						order2.setTaxBefore(0);
					}
					if (ps.getTax1Status() != 0) {
						order2.setTax1(PrefManager.getTax1Name(context),
								PrefManager.getTax1Percentage(context));
					}else{
						order2.setTax1(0);
					}
					if (ps.getTax2Status() != 0) {
						order2.setTax2(PrefManager.getTax2Name(context),
								PrefManager.getTax2Percentage(context),
								PrefManager.getTax2IncludeTaxBefore(context));
					}else{
						order2.setTax2(0);
					}

					msg = ps.getPaymentTerminal();
				}
			}
		}
		String online_preprocess = PrefManager.getOnlinePreProcess(context);
		if (!TextUtils.isEmpty(online_preprocess)) {
			if(msg == null){
				msg = online_preprocess;
			}else{
				msg += "\n"+online_preprocess;
			}
		}

		String origMsg = onlineOrderingData;
		if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(origMsg)) {

			String[] terminals = msg.split("\n");
			for (String str : terminals) {
				String[] cmd = str.split("#", 4);
				if (cmd[0].compareToIgnoreCase("online") == 0 && cmd.length >= 4) {
					String search = cmd[1].toLowerCase();
					if (onlineOrderingData.toLowerCase().contains(search)) {
						//found
						String cppcmd = cmd[2].toLowerCase();
						if (cppcmd.compareTo("additem") == 0) {
							String key = cmd[3];
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										order.add(Long.toString(d.getId()*10)+ " " + 1);
									} else {
										order.add(Long.toString(d.getId()*10)+"#"+value+ " " + 1);
									}
									break;
								}
							}
						} else if (cppcmd.compareTo("additemamountgreater") == 0) {
							String[] param = cmd[3].split("#",2);
							if(param.length < 2){
								continue;
							}
							String key = param[0];
							String odr = null;
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										odr = Long.toString(d.getId()*10)+ " " + 1;
									} else {
										odr = Long.toString(d.getId()*10)+"#"+value+ " " + 1;
									}
									break;
								}
							}
							if(TextUtils.isEmpty(odr)){
								continue;
							}
							try {
								double v = Double.parseDouble(param[1]);
								list_c_am.add(new CompareAmount(v, odr));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Error when parsing command additemamountgreater "+e.getClass().getSimpleName()+": "+e.getMessage());
							}
						} else if (cppcmd.compareTo("additemqtygreater") == 0) {
							String[] param = cmd[3].split("#",2);
							if(param.length < 2){
								continue;
							}
							String key = param[0];
							String odr = null;
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										odr = d.getId() * 10+ " " + 1;
									} else {
										odr = d.getId() * 10+"#"+value+ " " + 1;
									}
									break;
								}
							}
							if(TextUtils.isEmpty(odr)){
								continue;
							}
							try {
								int v = Integer.parseInt(param[1]);
								list_c_qty.add(new CompareQty(v, odr));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Error when parsing command additemamountqty "+e.getClass().getSimpleName()+": "+e.getMessage());
							}
						} else if (cppcmd.compareTo("billdis") == 0 ||
								cppcmd.compareTo("billdisc") == 0) {

							String[] param = cmd[3].split("#", 3);
							try {
								int v = Integer.parseInt(param[0]);
								double amount = 0;
								String note = null;
								if (param.length >= 2) {
									note = param[1];

									if (param.length > 2) {
										amount = Double.parseDouble(param[2]);
									}
								}
								list_c_discount.add(new CompareAmountDiscount(amount, v, note));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Decode Bill Discount has encountered " + e.getClass().getSimpleName() + ": " +
										e.getMessage());
							}

						} else if (cppcmd.compareTo("addremarks") == 0) {
							String str_remarks = cmd[3].replaceAll("n", "\n");
							onlineOrderingData += "\n" + str_remarks;
						} else if (cppcmd.compareTo("mintotal") == 0) {
							String[] tmp = cmd[3].split("#", 2);
							if (tmp.length >= 2) {
								try {
									amount_to_min = Double.parseDouble(tmp[0]);
									amount_to_min_msg = tmp[1];
								} catch (Exception e) {
									DishManager.eventError("SMSManager", "Error when parsing command mintotal "+e.getClass().getSimpleName()+": "+e.getMessage());
								}
							}
						}else if (cppcmd.compareTo("promo") == 0) {
							HashSet<String> cats = new HashSet<>();
							for(int j = 0; j<order.size(); j++){
								String li = order.get(j).trim();
								if(TextUtils.isEmpty(li)){
									continue;
								}
								String[] ar = li.split(" ",2);
								if(ar.length > 0){

									try{
										long id = 0;
										String key = ar[0];
										try{
											if(key.startsWith("b")){
												continue;
											}
											if(key.startsWith("a")){
												continue;
											}
											id = Long.parseLong(key);
										}catch (Exception ex){

										}
										if(id <= 0){
											continue;
										}
										long mod = id %10;

										String cat = null;
										if(mod == 9){
											if(category_price_map == null){
												category_price_map = dm.loadPriceCategoryMasterMap();
											}
											cat = category_price_map.get(Long.toString(id));
										}
										if(!TextUtils.isEmpty(cat)){
											cats.add(cat);
										}else{
											cats.add("Regular");
										}
									}catch (Exception e){

									}
								}
							}
							if(cats.size()>0) {
								String[] cmds = cmd[3].split("#");
								if(cmds.length >= 2) {
									int chr = Integer.parseInt(cmds[0]);
									if (cats.size() > chr) {
										int popcnt = cats.size() - chr;

										String search_key = cmds[1];
										for (Dish d : dm.listDish()) {
											if (d.getMasterItemCode().compareTo(
													search_key) == 0) {
												String cat_string = null;
												for(String cat:cats){
													if(cat_string == null){
														cat_string = cat;
													}else{
														cat_string += "; "+cat;
													}
												}
												order.add(Long.toString(d.getId() * 10) + " " + popcnt + " " + cat_string);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (!TextUtils.isEmpty(agentCode)) {
			order2.setAgentCode(agentCode, true);
		}

		TableInfo ti = order2.getTable();

		if(!TextUtils.isEmpty(sender.facebook)){
			ti.setFacebook(sender.getSenderInfo());
		}else if(!TextUtils.isEmpty(sender.ip)){
			ti.setIP(sender.getSenderInfo());
		}else {
			ti.setMobile(sender.getSenderInfo());
		}

		String table = null;
		String name = null;

		if (!TextUtils.isEmpty(sender.table)) {
			table = sender.table;
			if (!TextUtils.isEmpty(sender.tag)) {
				name = sender.tag;
			}
			if (!TextUtils.isEmpty(sender.pin)) {
				name = sender.pin;
			}
		} else if (!TextUtils.isEmpty(sender.tag)) {
			name = sender.tag;
			table = sender.tag;
			if (!TextUtils.isEmpty(sender.pin)) {
				name = sender.pin;
			}
		}

		if (checkTable) {
			boolean supported = false;
			if (!TextUtils.isEmpty(table)) {
				String table_list = PrefManager.getTableList(context);
				String[] tables = table_list.split(",");

				int idx = table.indexOf("[");

				String search = table;
				if (idx > 0) {
					search = table.substring(0, idx);
				}
				search = search.trim();

				for (String tbl : tables) {
					int idx2 = tbl.indexOf("[");
					String t = tbl;
					if (idx2 > 0) {
						t = tbl.substring(0, idx2);
					}
					if (search.compareTo(t.trim()) == 0) {
						supported = true;
						break;
					}
				}
			}
			if (!supported) {
				String sms = "Invalid Table No/Tag: " + table;
				send(context, sender, sms, createError(sms, null));
				return null;
			}
		}

		if (!TextUtils.isEmpty(sender.verificationCode)) {
			if (name != null) {
				name = name + "#code=" + sender.verificationCode + "#";
			} else {
				name = "#code=" + sender.verificationCode + "#";
			}
		}

		if (!TextUtils.isEmpty(sender.pax)) {
			try{
				order2.setNoPax(Integer.parseInt(sender.pax));
			}catch (Exception e){

			}
		}

		if (!TextUtils.isEmpty(table)) {
			if (!TextUtils.isEmpty(name)) {
				ti.setTable(table, name);
			} else {
				ti.setTable(table);
			}
		}

		long tempCreateTime = System.currentTimeMillis();
		long tempCreateTime2 = System.currentTimeMillis();
		String cancelReason = null;
		OrderDetail setmaeParent = null;
		int qty = 0;
		int isSetMeal = 0;
		double amount = 0;

		for (int i = 0; i <= order.size(); i++) {
			String odr = null;
			if(i < order.size()) {
				odr = order.get(i).trim();
			}else{
				// after the last item: apply bill discounts and the amount/quantity add-on rules
				if(list_c_discount.size() > 0){
					for(CompareAmountDiscount cp:list_c_discount){
						if(amount >= cp.amount){
							order2.setDiscount(cp.discount);
							if(!TextUtils.isEmpty(cp.note)){
								order2.setDiscountNote(cp.note);
								break;
							}
						}
					}
				}

				if(list_c_am.size() > 0){
					CompareAmount cp = null;
					for(CompareAmount c:list_c_am){
						if(amount >= c.amount){
							if(cp == null || cp.amount <= c.amount){
								cp = c;
							}
						}
					}
					if(cp!=null){
						odr = cp.order;
					}
				}

				if(odr == null) {
					if (list_c_qty.size() > 0) {
						CompareQty cp = null;
						for (CompareQty c : list_c_qty) {
							if (qty >= c.qty) {
								if(cp == null || cp.qty <= c.qty) {
									cp = c;
								}
							}
						}
						if (cp != null) {
							odr = cp.order;
						}
					}
				}
			}
			if (!TextUtils.isEmpty(odr) == false) {
				continue;
			}

			String[] inc = odr.split(" ", 2);
			List<Dish> dishList = dm.listDish();
			if (inc.length > 0) {
				String itemCode = null;
				Double newPrice = null;
				String promo_id = null;
				double promo_dis = 0;
				boolean datasetSetMealItem = false;
				String newComment = "";
				String dishCode = null;
				Integer priceIndex = null;
				Long dishId = null;

				try {
					try {
						itemCode = inc[0].trim();

						String[] item = itemCode.split("#", 2);

						if (item.length > 1) {
							itemCode = item[0];
							newPrice = getAmount(item[1], maxPrice);
						}
					} catch (Exception e) {
						itemCode = "";
						throw e;
					}


					if (itemCode.startsWith("b")) {
						isSetMeal++;
						itemCode = itemCode.replaceFirst("b", "");
						datasetSetMealItem = true;

						if(newPrice !=null){
							newPrice = 0d;
						}
					} else if (itemCode.startsWith("a")) {
						isSetMeal++;
						itemCode = itemCode.replaceFirst("a", "");
						if(newPrice !=null){
							newPrice = 0d;
						}
					} else {
						cancelReason = null;
						isSetMeal = 0;
					}


					// open item: "o" + code + 5-digit price in cents, optionally followed by "-" and a comment
					String idCode = itemCode;
					if (itemCode.startsWith("o")) {
						String[] part = itemCode.split("-", 2);
						if (part.length > 1) {
							newComment = part[1];
						}
						idCode = part[0];
						if (idCode.length() > 7) {
							int pos = idCode.length() - 5;
							String price = idCode.substring(pos, pos + 5);
							dishCode = idCode.substring(1, pos);
							newPrice = dm.getPriceFormatted(
									order2.getFormatterCurrency(),
									Double.parseDouble(price) / 100);
						}
					}

					if (dishCode == null) {
						long tmp_id = Long.parseLong(idCode);
						// ids ending in 9 carry a promotion with its discount percentage
						if (tmp_id % 10 == 9) {
							if(category_price_map == null){
								category_price_map = dm.loadPriceCategoryMasterMap();
							}
							if(category_price_map == null){
								String sms = "Invalid Promotion";
								send(context,sender,sms,createError(sms, itemCode));
								return null;
							}
							promo_id = category_price_map.get(Long.toString(tmp_id));
							if(!TextUtils.isEmpty(promo_id)){
								CategoryMaster cm = dm.findCategoryMaster(promo_id);
								if(cm!=null){
									if(dm.checkCategoryMasterEnable(cm,createdTime) == false){
										String sms = "Promotion ("+promo_id+") is not available!";
										send(context,sender,sms,createError(sms,itemCode));
										return null;
									}
								}else{
									String sms = "Invalid Promotion ("+tmp_id+")";
									send(context,sender,sms,createError(sms, itemCode));
									return null;
								}
							}else {
								String sms = "Invalid Promotion (" + tmp_id + ")";
								send(context, sender, sms, createError(sms, itemCode));
								return null;
							}
							tmp_id = tmp_id/10;
							if(newPrice == null){
								promo_dis = tmp_id % 100000 /100;
							}
							tmp_id = tmp_id /100000;
						}
						dishCode = Long.toString(tmp_id);
						priceIndex = (int) (tmp_id % 10);
						dishId = tmp_id / 10;
					}
				} catch (Exception e) {
					String sms = "Invalid dish id (" + inc[0] + ")";
					send(context, sender, sms, createError(sms, itemCode));
					return null;
				}

				int quantity = 1;
				boolean isEberDiscount = false;
				String specialComment = null;

				if (inc.length > 1) {
					specialComment = inc[1].trim();
					String[] wtf = specialComment.split(" ", 2);
					if (wtf != null && wtf.length > 0) {
						try {
							quantity = Integer.parseInt(wtf[0]);
							if (wtf.length > 1 && eberDiscount) {

								specialComment = wtf[1].trim();

								if (specialComment.contains("[EberDiscount]")) {
									isEberDiscount = true;
									specialComment = specialComment.replace("[EberDiscount]", "");
									specialComment = specialComment.trim();
								}
							} else {
								specialComment = null;
							}
						} catch (Exception e) {

						}
					}
				}
				
				if(!TextUtils.isEmpty(specialNote)){
					if(specialComment == null){
						specialComment = specialNote;
					}else{
						specialComment+="\n"+specialNote;
					}
				}
				if(!TextUtils.isEmpty(newComment)){
					if(specialComment == null){
						specialComment = newComment;
					}else{
						specialComment = newComment+"\n"+specialComment;
					}
				}
				
				Price itemPrx = null;
				Dish itemName = null;
				
				
				for (Dish dish : dishList) {
					if (dishId != null && dish.getOnlineDishIdPref() == dishId) {
						itemName = dish;
						break;
					}
					if(!TextUtils.isEmpty(dish.getMasterItemCode()) && dish.getMasterItemCode().compareTo(dishCode) == 0){
						itemName = dish;
						priceIndex = 0;
						break;
					}

					if(dishId != null) {
						if (isSetMeal > 0) {
							if(dish.getId() == dishId){
								itemName = dish;
								break;
							}
						}
					}
				}
				if(itemName == null){
					String sms = "Not found for dish id "+inc[0]+"";
					send(context,sender,sms,createError(sms, itemCode));
					return null;
				}
				if(!waiterOrdering) {
					if (isSetMeal == 0) {
						if (!itemName.isEnable() && done != 2) {
							if (done == 0) {
								String sms = "Your order has been rejected because " + itemName.getName() + "(" + inc[0] + ") has been sold out.";
								send(context, sender, sms, createError(sms, itemCode));
								return null;
							}
							cancelReason = "Sold Out";
						}
					}
					if (itemName.isStockAlert() && done != 2) {
						if (done == 0) {
							String sms = "Your order has been rejected because " + itemName.getName() + "(" + inc[0] + ") has been out of stock.";
							send(context, sender, sms, createError(sms, itemCode));
							return null;
						}
						cancelReason = "Out Of Stock";
					}
				}

				if(newPrice == null) {
					if (priceIndex < itemName.getListPrices().size()) {
						itemPrx = (Price) itemName.getListPrices().get(priceIndex);
						newPrice = itemPrx.getValue();
					} else {
						String sms = "Not found for dish id (" + inc[0] + ") with price index (" + priceIndex + ")";
						send(context, sender, sms, createError(sms, itemCode));
						return null;
					}
				}else{
					itemPrx = (Price) itemName.getListPrices().get(priceIndex);
				}

				String dishName = itemName.getName();

				if (datasetSetMealItem) {
					newPrice = 0d;
				}


				// open-price dish: comment starts with the price, the rest becomes the dish name
				if (newPrice != null && itemName.isOpen() && !TextUtils.isEmpty(specialComment)) {
					inc = specialComment.split(" ", 2);
					try {
						newPrice = Double.parseDouble(inc[0]);
						if (inc.length > 1) {
							specialComment = inc[1];
						}
					} catch (Exception e) {

					}
					dishName = specialComment;
					specialComment = null;
				}

				tempCreateTime--;
				tempCreateTime2++;
				OrderDetail orderDetail = order2.findOrderDetail(
						itemName, dm.pricesName.getPrintableName(itemPrx.getNameId()), newPrice, tempCreateTime,
						itemPrx.getUsages(1, false), promo_id, specialComment);

				orderDetail.setQuantity(orderDetail.getQuantity() + quantity);
				
				if (isEberDiscount) {
					orderDetail.setIsEberDiscount(isEberDiscount);
				}
				
				orderDetail.setItemCode(dishCode);
				if (!itemName.getMasterItemCode().isEmpty()) {
					orderDetail.setItemCode(itemName.getMasterItemCode());
				}

				orderDetail.setDishName(dishName);
				orderDetail.setLabel(orderNo);
				orderDetail.setTempCreateTime(tempCreateTime2);
				orderDetail.setItemOnlineCode(itemCode);
				orderDetail.setPickup(pickup);

				if (!TextUtils.isEmpty(promo_id)){
					orderDetail.setCategoryMaster(promo_id);
				}

				StringBuilder comment = new StringBuilder();
				if (!TextUtils.isEmpty(orderDetail.getComment(true,false))){
					comment.append(orderDetail.getComment(true,false)+" ");
				}

				if (specialComment != null){
					comment.append(specialComment);
				}

				if (comment.length()>0){
					orderDetail.setComment(comment.toString());
				}


				if (setmaeParent != null && isSetMeal > 0) {
					orderDetail.setAsSetmeal(itemName, setmaeParent,
							tempCreateTime, null);
				} else {
					setmaeParent = orderDetail;
				}

				if(promo_dis >0){
					orderDetail.setOriginalPriceVal(orderDetail.getPriceValue());
					orderDetail.logAction("item_discount_log",PrefManager.getActorInfo(context));
					if(!TextUtils.isEmpty(promo_id)){
						orderDetail.setItemDiscountNote(promo_id+" ("+dm.formatPercent(promo_dis)+")");
						orderDetail.setMessage(promo_id+" ("+dm.formatPercent(promo_dis)+")");
					}else {
						orderDetail.setItemDiscountNote(dm.formatPercent(promo_dis)+" OFF");
						orderDetail.setMessage(dm.formatPercent(promo_dis)+" OFF");
					}
					orderDetail.setPriceValue(dm.getPriceFormatted(order2.getFormatterCurrency(), orderDetail.getPriceValue() * (100 - promo_dis) / 100));
				}

				order2.addDetail(orderDetail, false, false);
				if (orderDetail.getParentGlobalId() > 0) {
					for (OrderDetail pd : order2.getAll(false)) {
						if (pd.getKey().equals(orderDetail.getParentGlobalKey())) {
							pd.setTempCreateTime(orderDetail.getTempCreateTime() +1);
							tempCreateTime2++;
							break;
						}
					}
				}

				if (!TextUtils.isEmpty(cancelReason)) {
					orderDetail.setStatus(8);
					orderDetail.setCancelNote(cancelReason);
					orderDetail.setPrintReceipt(1);
					if(isSetMeal == 0) {
						cancelReason = orderDetail.getDishName() + " ("+cancelReason+")";
					}
				} else {
					qty += orderDetail.getQuantity();
					amount +=orderDetail.getPriceValue() * orderDetail.getQuantity();
				}
			}
		}

		if (order2.getAll(false).size() > 0) {
			order2.scanPromo(dm);
			if (!acceptOrder) {
				for (OrderDetail od : order2.getAll(false)) {
					od.setId(OrderDetail.CLOUD_READ_ONLY);
				}
			}

			if(member != null) {
				order2.setMember(member);

				if(paymentDetail == null){
					if(member instanceof PineappleMember){
						if(((PineappleMember) member).getTierDiscount() > 0) {
							order2.setDiscount(((PineappleMember) member).getTierDiscount());
						}
					}

				}



				if(member instanceof EberMember){
					EberMember eber_member = (EberMember)order2.getMember();
					if (eber_member.getRewardOnlineOrdering().length() > 0) {
						JSONArray eberReward = eber_member.getRewardOnlineOrdering();

						for (int i = 0; i < eberReward.length(); i++) {
							try {
								JSONObject object = eberReward.getJSONObject(i);
								switch (eber_member.getRewardType(object)) {
									case "BILL_DISCOUNT_AMOUNT":
										addEberItemDiscount(order2, "Eber #" + object.getString("redeem_name"), "[DA]", -object.optInt("pos_redeem_amount"));
										order2.setMember(eber_member);
										break;
									case "BILL_DISCOUNT_PERCENTAGE":
										int discountPercent = object.optInt("pos_redeem_percentage");
										String redeemName = object.getString("redeem_name");
										order2.setDiscount(discountPercent);
										order2.setDiscountNote("Eber #" + redeemName);
										break;
									case "ITEM_DISCOUNT_SKU_AMOUNT":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemSKUCode = object.getString("pos_redeem_sku");
												if(orderDetail.getItemCode() != null) {
													if (orderDetail.getItemCode().equals(itemSKUCode)) {
														int discountAmount = object
																.optInt("pos_redeem_amount");
														setItemDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountAmount);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_SKU_PERCENTAGE":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemSKUCode = object.getString("pos_redeem_sku");
												if (orderDetail.getItemCode() != null) {
													if (orderDetail.getItemCode().equals(itemSKUCode)) {
														int discountPercentage = object
																.optInt("pos_redeem_percentage");
														setItemPercentageDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountPercentage);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemCategory = object.getString("pos_redeem_category");
												if (orderDetail.getCategoryNameWithoutFilter(true) != null)
												{
													if (itemCategory.contains(orderDetail.getCategoryNameWithoutFilter(true))) {
														int discountAmount = object
																.optInt("pos_redeem_amount");
														setItemDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountAmount);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemCategory = object.getString("pos_redeem_category");
												if (orderDetail.getCategoryNameWithoutFilter(true) != null)
												{
													if (itemCategory.contains(orderDetail.getCategoryNameWithoutFilter(true))) {
														int discountPercentage = object
																.optInt("pos_redeem_percentage");
														setItemPercentageDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountPercentage);
													}
												}
											}
										}
										break;
								}
							} catch (JSONException e) {

								DishManager.eventInfo("SMSManager","Parse JSON has encountered" + e.getMessage());
							}
						}
					}
				}

			}

			if (!TextUtils.isEmpty(specialNote)) {
				order2.setSpecialNote(specialNote, true);
			}

			if(!TextUtils.isEmpty(reference)){
				order2.setDeliveryNote(reference);
			}

			try {
				if (paymentDetail != null) {

					double taxBeforeAmount = -1;
					double discountAmount = -1;
					double tax1Amount = -1;
					double tax2Amount = -1;
					if (paymentDetail.getTag() != null && paymentDetail.getTag() instanceof JSONObject) {
						JSONObject obj = (JSONObject) paymentDetail.getTag();

						taxBeforeAmount = obj.optDouble("taxBeforeDiscount", -1);
						discountAmount = obj.optDouble("discount", -1);
						tax1Amount = obj.optDouble("tax1", -1);
						tax2Amount = obj.optDouble("tax2", -1);
					}

					PaymentSetting ps = PaymentSetting.get(paymentDetail.getType().toString());
					if (ps != null) {
						if (order2.getDiscount() == 0) {
							if (ps.getDiscountStatus() != 0) {
								if (discountAmount >= 0) {
									order2.setDiscount(discountAmount);
								} else {
									order2.setDiscount(ps.getDiscountPer());
								}

								order2.setDiscountNote(PrefManager.getDiscountDefaultName(context));
							}else{
								order2.setDiscount(0);
							}
						}
						if (ps.getTaxBeforeStatus() != 0) {
							if (taxBeforeAmount >= 0){
								order2.setTaxBefore(PrefManager.getTaxBeforeName(context),taxBeforeAmount);
							}else {
								order2.setTaxBefore(PrefManager.getTaxBeforeName(context),PrefManager.getTaxBeforePercentage(context));
							}
						}else{
							order2.setTaxBefore(0);
						}
						if (ps.getTax1Status() != 0) {
							if (tax1Amount >= 0) {
								order2.setTax1(PrefManager.getTax1Name(context),tax1Amount);
							} else {
								order2.setTax1(PrefManager.getTax1Name(context),PrefManager.getTax1Percentage(context));
							}
						}else{
							order2.setTax1(0);
						}
						if (ps.getTax2Status() != 0) {
							if (tax2Amount > 0){
								order2.setTax2(PrefManager.getTax2Name(context),tax2Amount,PrefManager.getTax2IncludeTaxBefore(context));
							}else {
								order2.setTax2(PrefManager.getTax2Name(context),PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
							}
						}else{
							order2.setTax2(0);
						}
						order2.resetCache();
						order2.getPaymentCache(false);
					}  else {
						DishManager.eventError("SMSManager","Invalid payment type: "+ paymentDetail.getType().toString());
					}
					PaymentMode paymentMode = new PaymentMode(order2);
					paymentMode.add(paymentDetail.getType().toString(), paymentDetail.getAmount(), paymentDetail.getAmount());

					order2.setPaidMode(paymentMode);
					order2.setPrintedSubTotal(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getSubTotalAmount()));
					double auto_rounding = dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTotalAmount());
					order2.setPaidRounding(auto_rounding);
					order2.setPrintedTotal(auto_rounding);
					order2.setPrintedActualTotal(paymentDetail.getAmount());
					order2.setPrintedTaxBefore(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTaxBeforeDiscountAmount(false)));
					order2.setPrintedDiscount(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getDiscountAmount()));
					order2.setPrintedTax1(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTax1Amount()));
					order2.setPrintedTax2(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTax2Amount()));
					if (paymentDetail.getAmount() > auto_rounding) {
						order2.setPaidTip(dm.getPriceFormatted(order2.getFormatterCurrency(), paymentDetail.getAmount() - auto_rounding));
					} else {
						order2.setPaidTip(0);
					}
				}else{
					if(amount_to_min > 0){
						if(amount_to_min > order2.getSubTotalAmount()){
							String sms = String.format( amount_to_min_msg, dm.formatPrice(order2.getSubTotalAmount(),false));
							send(context, sender, sms, createError(sms, null));
							return null;
						}
					}
				}
				saveOrder(order2, dm, context, false, actorCode, paymentDetail, onlineOrderingData, 0, waiterStatus);
				return  order2;
			}catch (ErrorException e){

			}

		}

		return null;
	}

}
