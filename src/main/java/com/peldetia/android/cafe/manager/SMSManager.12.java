package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.CRM.Pineapple.Setup;
import com.welnetia.sdk.CRM.Pineapple.SocialMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.ReportCloud;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseObject;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {

    static SMSManager manager = null;
	
	String lastMessage = null;
	JSONObject lastMessageObj = null;
	public DecimalFormat formatter = null;
	
	public static class SendEmail extends Thread {
		String senderEmail;
		String fromEmail=null;
		String subject;
		String content;
		public SendEmail(String senderEmail, String subject, String content) {
			this.senderEmail = senderEmail;
			this.subject = subject;
			this.content = content.replace("\n", "<br/>");;
		}
		public SendEmail(String fromEmail, String senderEmail, String subject, String content) {
			this.senderEmail = senderEmail;
			this.fromEmail = fromEmail;
			this.subject = subject;
			this.content = content.replace("\n", "<br/>");;
		}
		
		@Override
		public void run() {
			if(!Email.postData(senderEmail, subject, content, fromEmail)) {
				DishManager.eventError("SMSManager", "Failed to forward the message ("+content+") via email");
			}
		}
	}
	
	class Online {
		Context context;
		DishManager manager;
		long orderCreateTime;
		String agent = "online";
        String user = "web";
		AbstractJSONMember member = null;
		String pineapple = null;
        String contactName = null;
        String contactEmail = null;
        String contactContact = null;
        String createOrderId="";
        String pickupTimeStr = "";
        long pickupTime = 0;
		int exponent = -1;
		StringBuilder remarks = new StringBuilder();
		String paymentNote = null;
        PaymentDetail paymentDetail = null;
		Sender sender = new Sender();
		boolean verified = true;
		TerminalPaymentData data = null;
		boolean mustAccept = false;
        Order curOrder = null;
		String deliveryNote = null;
		
		void processOrder(DishManager manager, Context context, Setup setup, String prefix, SimpleDateFormat df, int qrCodeId, long qrCodeTime, ParseJsonObject msg, long curTime, long expiretime, boolean direct, boolean printError, int autoAccept, boolean eOrder, int grabfood) throws ErrorException, JSONException {
			this.orderCreateTime = curTime;
			this.manager = manager;
			this.context = context;

            System.out.println(String.valueOf(msg.toString()));
            // if success is set, then, the message is already processed.
            if(msg.has("success")) {
				DishManager.eventWarning("SMSManager", "Order Verification Code " + msg.getString("key") + " has already been processed.\n" + msg.toString());
				return;
			}
			this.orderCreateTime = msg.getCreatedAt().getTime();
			if(!direct && msg.has("type")) {
				String type = msg.getString("type");
				if(type.compareToIgnoreCase("web") == 0) {
					if(PrefManager.getQROffline(context) == 1) {
						verified = false;
						lastMessage = PrefManager.getOfflineMsg(manager.getContext());
						lastMessageObj = createError(lastMessage, null);
					}
				}else if(type.compareToIgnoreCase("gpay") == 0) {
					if(PrefManager.getGPayOffline(context) == 1) {
						verified = false;
						lastMessage = PrefManager.getOfflineMsg(manager.getContext());
						lastMessageObj = createError(lastMessage, null);
					}
				}
			}
			if(msg.has("payment")) {
				try {
					this.paymentNote = msg.getString("payment");
					JSONObject pay = new JSONObject(this.paymentNote);
					String payType = pay.getString("method").toLowerCase();
					if(payType.compareToIgnoreCase("cash") == 0) {
						this.paymentNote = null;
						mustAccept = false;
						if(PrefManager.getQROffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
					}else if(Grabfood(pay, payType)) {
						if(PrefManager.getGrabFoodOffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
						grabfood = -1;
					}else if(FoodPanda(pay, payType)) {
						if(PrefManager.getFoodPandaOffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
						grabfood = 1;
					}else {
						if(!TextUtils.isEmpty(this.paymentNote)) {
							mustAccept = true;
						}
					}
				}catch (Exception ex) {
				}
			}
			if(!mustAccept && PrefManager.getOfflineStatus(manager.getContext()) == 1) {
				verified = false;
				lastMessage = PrefManager.getOfflineMsg(manager.getContext());
				lastMessageObj = createError(lastMessage, null);
			}else if(direct && !msg.has("payment") && (this.orderCreateTime + expiretime < curTime)) {
				verified = false;
				lastMessage = "Order has expired! Please order again!";
				lastMessageObj = createError(lastMessage, null);
			}else {
				if (msg.has("type")) {
					agent = msg.getString("type");
				}
				if(msg.has("social")) {
					JSONObject json = null;
					try {
						json = new JSONObject(msg.getString("social"));
						// only the "eber" provider gives an Eber member; any other or missing provider is a social login
						if (json.has("provider") && json.getString("provider").equals("eber")) {
							EberMember curMember = new EberMember(json);
							curMember.setDisplay_name(json.getString("name"));
							curMember.setMemberId(json.getString("eberId"));
							if (json.has("phone_code")) {
								if (json.has("phone")) {
									curMember.setPhone(json.getString("phone"));
									curMember.setPhone_code(json.getString("phone_code"));
								}
							}
							if (json.has("email")) {
								curMember.setEmail(json.getString("email"));
							}
							boolean hasEberId = json.has("eberId");
							if (json.has("rewards")) {
								curMember.setRewardOnlineOrdering(json.getJSONArray("rewards"));
								curMember.setRewards(json.getJSONArray("rewards"));
							}
							member = curMember;
							if (!hasEberId) {
								member = null;
							}
						} else {
							SocialMember socialMember = new SocialMember();
							member = socialMember;
							if (json.has("provider")) {
								socialMember.setSource(json.getString("provider"));
							}
							boolean provided = false;
							if (json.has("name")) {
								provided = true;
								socialMember.setName(json.getString("name"));
								contactName = json.getString("name");
							}
							if (json.has("email")) {
								provided = true;
								socialMember.setEmail(json.getString("email"));
								contactEmail = json.getString("email");
								pineapple = json.getString("email");
							}
							if (json.has("id")) {
								provided = true;
								socialMember.setId(json.getString("id"));
							}
							if (!provided) {
								member = null;
							}
						}
					} catch (Exception ex) {
					}
				}else if(verified) {
					if (msg.has("sms")) {
						sender.phone = msg.getString("sms");
						pineapple = msg.getString("sms");
                        contactContact = msg.getString("sms");
					}
					if (msg.has("email")) {
						if (TextUtils.isEmpty(sender.phone)) {
							sender.phone = msg.getString("email");
							pineapple = msg.getString("email");
                            contactEmail = msg.getString("email");
						} else {
							sender.phone = sender.phone + "(E:" + msg.getString("email") + ")";
							pineapple = msg.getString("email");
                            contactEmail = msg.getString("email");
						}
					}
					if (msg.has("fbId")) {
						sender.facebook = msg.getString("fbId");
					}
					if (msg.has("fbName")) {
						sender.name = msg.getString("fbName");
                        contactName = msg.getString("fbName");
					}
					if (msg.has("name")) {
						if (TextUtils.isEmpty(sender.name)) {
							sender.name = msg.getString("name");
						} else {
							sender.name = msg.getString("name") + " (" + sender.name + ")";
						}
                        contactName = sender.name;
					}
				}
				if(msg.has("input_email")) {
					contactEmail = msg.getString("input_email");
				}
				if (msg.has("input_time") || msg.has("input_day")) {
					String time = msg.getString("input_time");
					String day = msg.getString("input_day");
					if (!TextUtils.isEmpty(day)) {
						pickupTimeStr = day;
					}
					if (!TextUtils.isEmpty(time)) {
						if (TextUtils.isEmpty(pickupTimeStr)) {
							pickupTimeStr = time;
						} else {
							pickupTimeStr += " (" + time + ")";
						}
					}
					pickupTime = getTimestamp(orderCreateTime, day, time);
				}
				if (setup != null) {
					String name = null;
					if (msg.has("user")) {
						name = msg.getString("user");
					}
					if (!TextUtils.isEmpty(name) && name.compareToIgnoreCase("undefined") != 0 && name.compareToIgnoreCase("null") != 0) {
						PineappleMember retMember = null;
						try {
							retMember = PineappleMember.findByInfo(setup, manager, null, name);
						} catch (Exception ex) {
							DishManager.eventInfo("SMSManager", "PineappleMember.findByInfo has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
							retMember = null;
							pineapple = null;
						}
						if (retMember == null) {
							if (TextUtils.isEmpty(pineapple)) {
								remarks.append("Member (" + name + ") not found! Please check with staff.\n");
							}
						} else {
							member = retMember;
							pineapple = null;
						}
					}
					if (!TextUtils.isEmpty(pineapple)) {
						List<PineappleMember> members = null;
						try {
							members = PineappleMember.listByInfo(setup, manager, null, pineapple);
						} catch (Exception ex) {
							DishManager.eventInfo("SMSManager", "PineappleMember.findByInfo has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
							members = null;
							pineapple = null;
							member = null;
						}
						if (members != null && members.size() > 0) {
							if (members.size() == 1) {
								member = members.get(0);
							} else {
								DishManager.eventWarning("SMSManager", "More then one member (" + members.size() + ") has the same id:" + pineapple);
								member = null;
								pineapple = null;
							}
						} else {
							if (member != null && member instanceof SocialMember && msg.has("createPineapple")) {
								if (Boolean.parseBoolean(msg.getString("createPineapple"))) {
									PineappleMember registerMember = PineappleMember.register(manager, setup, (SocialMember) member);
									if (registerMember != null) {
										member = registerMember;
									}
								}
							}
						}
					}
					if(member instanceof EberMember) {
						DishManager.eventInfo("SMSManager", "EberMember applied to user");
					}
				}
				if (TextUtils.isEmpty(sender.ip) && msg.has("ip")) {
					sender.ip = msg.getString("ip");
					if (TextUtils.isEmpty(user)) {
						user = sender.ip;
					} else {
						user = user + ":" + sender.ip;
					}
				}
				String tag = null;
				if (msg.has("tag")) {
					tag = msg.getString("tag");
					if(tag.compareToIgnoreCase("null") != 0) {
						sender.tag = msg.getString("tag");
					}
				}
				if (msg.has("table")) {
					sender.table = msg.getString("table");
				}
				if (msg.has("input_method")) {
					if (!TextUtils.isEmpty(sender.tag)) {
						if (TextUtils.isEmpty(agent)) {
							agent = sender.tag;
						} else {
							agent += " (" + sender.tag + ")";
						}
					} else {
						sender.tag = msg.getString("input_method");
					}
				}
				if (msg.has("pax")) {
					sender.pax = msg.getString("pax");
				}
				sender.enable = true;
				if (msg.has("key")) {
					sender.pin = msg.getString("key");
				}
				if (msg.has("pin")) {
					sender.verificationCode = msg.getString("pin");
				} else {
					sender.verificationCode = null;
				}
                if(msg.has("paymentType") && msg.has("paymentAmount")) {
                    try {
                        String paymentType = msg.getString("paymentType");
                        Double amount = Double.parseDouble(msg.getString("paymentAmount"));
                        paymentDetail = new PaymentDetail();
                        paymentDetail.set(amount, amount, paymentType);
                    }catch (Exception ex) {
                    }
                }
                if (msg.has("payment")) {
                    try {
                        paymentNote = msg.getString("payment");
                        JSONObject pay = new JSONObject(paymentNote);
                        String payType = pay.getString("method").toLowerCase();
                        if(payType.compareTo("grabfood") == 0) {
                            Grabfood(pay, payType);
                        }else if(payType.compareTo("foodpanda") == 0) {
                            FoodPanda(pay, payType);
                        }else if (payType.compareTo("grab_online") == 0) {
							String amtInRm = pay.getString("amt");
							Double amount = Double.parseDouble(amtInRm) / 100;
							paymentDetail = new PaymentDetail();
							paymentDetail.set(amount, amount, "grab_online");
							String partnertxID = pay.optString("partnerTxID", null);
							paymentNote = "Payment: GrabPay";
							if (!TextUtils.isEmpty(partnertxID)) {
								paymentNote += "\nPartnerTxID: " + partnertxID;
							}
							data = new TerminalPaymentData(new JSONObject());
							data.setProvider("grab_online");
							data.setAllowReopen(false);
							data.setStatus("APPROVED");
							data.setAccount("grab_online");
							data.setTranId(partnertxID);
							data.setAmount(amtInRm);
							mustAccept = true;
						} else if (payType.compareTo("paypal") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "paypal");

                            String payId = pay.optString("paymentID", null);
                            String email = pay.optString("email", null);

                            paymentNote = "Payment: PayPal";
                            if (!TextUtils.isEmpty(payId)) {
                                paymentNote += "\nPaymentID: " + payId;
                            }
                            if (!TextUtils.isEmpty(email)) {
                                paymentNote += "\nEmail: " + email;
                                contactEmail = email;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("paypal");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAccount("paypal");
                            data.setTranId(payId);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        } else if (payType.compareTo("stripe") == 0) {
							String amtInRm = pay.getString("amt");
							Double amount = Double.parseDouble(amtInRm);
							paymentDetail = new PaymentDetail();
							paymentDetail.set(amount, amount, "stripe");
							String id = pay.optString("id", null);

							paymentNote = "Payment: Stripe";
							if (!TextUtils.isEmpty(id)) {
								paymentNote += "\nID: " + id;
							}
							data = new TerminalPaymentData(new JSONObject());
							data.setProvider("stripe");
							data.setAllowReopen(false);
							data.setStatus("APPROVED");
							data.setAccount("stripe");
							data.setTranId(id);
							data.setAmount(amtInRm);
							mustAccept = true;
						} else if (payType.compareTo("eghl") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "eGHL");
                            String tranx = pay.optString("TransId", null);

                            paymentNote = "Payment: eGHL";
                            if (!TextUtils.isEmpty(tranx)) {
                                paymentNote += "\nTrasnId: " + tranx;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("eghl");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAccount("eGHL");
                            data.setTranId(tranx);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        } else if (payType.compareTo("ipay88") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "iPay88");
                            String tranx = pay.optString("TransId", null);
                            String ref = pay.optString("RefNo", null);

                            paymentNote = "Payment: iPay88";
                            if (!TextUtils.isEmpty(tranx)) {
                                paymentNote += "\n \nTransId: " + tranx;
                            }
                            if (!TextUtils.isEmpty(ref)) {
                                paymentNote += "\n \nRefNo: " + ref;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("ipay88");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAmount(amtInRm);
                            data.setAccount("iPay88");
                            data.setTranId(tranx);
                            mustAccept = true;
						} else if(payType.compareTo("cash") == 0) {
							paymentNote = "Payment: Cash";
							paymentDetail = null;
                            msg.remove("payment");
                            mustAccept = false;
                        }else if(payType.compareTo("t05pay") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "eT05Pay");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: T05 Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nRef Id: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("t05pay");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("eT05Pay");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        }else if(payType.compareTo("dbs") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "DBS");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: DBS Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nRef Id: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("dbs");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("DBS");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        }else if(payType.compareTo("adyen") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "adyen");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: Adyen Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nREF ID: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("adyenlocal");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("adyen");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            StringBuilder note = new StringBuilder();
                            if(pay.has("cardType") && pay.has("cardValue")) {
                                note.append("\n"+pay.getString("cardType") +": "+ pay.getString("cardValue"));
                            }
                            note.append("\nAMT: "+ DishManager.getInstance().formatPrice(Double.valueOf(amtInRm), true));
                            if(pay.has("timestamp")) {
                                data.setTranDate(pay.optString("timestamp", ""));
                                note.append("\nTIME: "+data.getTranDate());
                            }
                            if(pay.has("transId")) {
                                note.append("\nTRAN ID: "+pay.optString("transId", ""));
                            }
                            if(pay.has("approvalCode")) {
                                String code = pay.optString("approvalCode", "");
                                if(!TextUtils.isEmpty(code)) note.append("\nAPPROVAL CODE: "+code);
                            }

                            paymentNote += note.toString();
                            mustAccept = true;
                        }else if(payType.compareTo("gpay") == 0) {
                            if(tag != null) {
                                agent = "gpay  (" + tag +")";
                                createOrderId = tag;
                            }else {
                                agent = "gpay";
                            }
                            user = "gpay";
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "GooglePay");
                            String payInfo = pay.optString("info", null);
                            String user = pay.optString("contact", null);

                            paymentNote = "Payment: Google Pay";
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("gpay");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAmount(amtInRm);
                            data.setAccount("GooglePay");
                            data.setTranId(createOrderId);
                            mustAccept = true;
                            if(!TextUtils.isEmpty(payInfo)) {
                                String message = null;
                                try {
                                    JSONObject info = new JSONObject(payInfo);
                                    data.setMessage(payInfo);
                                    if(info.has("cardNetwork")) {
                                        String network = info.getString("cardNetwork");
                                        String details = info.getString("cardDetails");
                                        if(!TextUtils.isEmpty(network) && !TextUtils.isEmpty(details)) {
                                            message = network + "\n" + details;
                                        }
                                    }
                                }catch (Exception ex){}
                                if(message == null) {
                                    paymentNote += "\n" + payInfo;
                                }else {
                                    paymentNote += "\n" + message;
                                }
                                if(!TextUtils.isEmpty(createOrderId)) {
                                    paymentNote += "\nRef Id: " + createOrderId;
                                }
                            }
                            if(!TextUtils.isEmpty(user)) {
                                String usermsg = null;
                                try {
                                    JSONObject userInfo = new JSONObject(user);
                                    data.setUser(userInfo);
                                    if(userInfo.has("displayName")) {
                                        String name = userInfo.getString("displayName");
                                        String phoneNumber = userInfo.optString("phoneNumber", "");
                                        String email = userInfo.optString("email", "");
                                        if(!TextUtils.isEmpty(email)) contactEmail=email;
                                        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNumber)) {
                                            usermsg =  name + "\n" + phoneNumber;
                                            contactName = name;
                                            contactContact = phoneNumber;
                                        }
                                    }
                                }catch (Exception ex){}
                                if(usermsg == null) {
                                    paymentNote += "\n" + user;
                                }else {
                                    paymentNote += "\n" + usermsg;
                                }
                            }
						} else {
                            DishManager.eventInfo("SMSManager", "Payment: unknown (" + payType + ") or not supported. " + this.paymentNote);
                        }
                        if(pay.has("user")) {
                            String userJson = pay.getString("user");
                            if(!TextUtils.isEmpty(userJson)) {
                                try {
                                    StringBuilder user = new StringBuilder();
                                    JSONObject userdata = new JSONObject(userJson);
                                    if(userdata.has("name")) {
                                        String value = userdata.getString("name");
                                        if(user.length()!=0) user.append("\n");
                                        contactName = value;
                                        user.append(value);
                                    }
                                    if(userdata.has("email")) {
                                        String value = userdata.getString("email");
                                        if(user.length()!=0) user.append("\n");
                                        contactEmail = value;
                                        user.append("Email: "+value);
                                    }
                                    if(userdata.has("contact")) {
                                        String value = userdata.getString("contact");
                                        if(user.length()!=0) user.append("\n");
                                        contactContact = value;
                                        user.append("Contact: "+value);
                                    }
                                    if(user.length()>0) {
                                        paymentNote += "\n" + user.toString();
                                    }
                                }catch (Exception ex){}
                            }
                        }
                    }catch (Exception ex) {
                        DishManager.eventError("SMSManager", "Payment Error("+ex.getClass().getSimpleName()+":+"+ex.getMessage()+") : "+msg.getString("payment"));
                    }
                }
                boolean directPrint = direct && !mustAccept && printError;
				if(direct && !mustAccept && qrCodeId > 0) {
					if(TextUtils.isEmpty(sender.verificationCode)) {
						verified = false;
						lastMessage = "Invalid QR Code(missing verification code)! Please ask for a new QR Code.";
						lastMessageObj = createError(lastMessage, null);
					}else {
						int codeState = PrefManager.onlineVerificationCodeGetSet(context, qrCodeId, qrCodeTime, sender.verificationCode);
						if (codeState == 1) {
							verified = false;
							lastMessage = "QR Code(Verification Code) has Expired! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						} else if (codeState == 2) {
							verified = false;
							lastMessage = "QR Code(Verification Code) has closed! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						} else if(codeState == 3) {
							verified = false;
							lastMessage = "Invalid QR Code(Verification Code)! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						}
					}
				}
				if(msg.has("delivery")) {
					try {
						deliveryNote = msg.getString("delivery");
						if(!TextUtils.isEmpty(deliveryNote)) {
							deliveryNote = deliveryNote.replaceAll("#smsObjectId#", msg.getParseObject().getObjectId());
						}
					}catch(Exception ex) {
						DishManager.eventWarning("SMSManager", "Decoding delivery has Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
					}
				}
				
				if(verified) {
					if (msg.has("remarks")) {
						remarks.append("Remarks: " + msg.getString("remarks"));
					}
					if (msg.has("method")) {
						String method = msg.getString("method");
						if(method.compareTo("takeaway") == 0 && PrefManager.getOnlineTakeaway(context) == 2) {
							if(!TextUtils.isEmpty(sender.table) && !sender.table.contains("[NPT]")) {
								sender.table += "[NPT]";
							}
							if(!TextUtils.isEmpty(sender.tag) && !sender.tag.contains("[NPT]")) {
								sender.tag += "[NPT]";
							}
						}
						if (remarks.length() > 0) {
							remarks.append("\nMethod: " + method);
						} else {
							remarks.append("Method: " + method);
						}
					}
					if (msg.has("input")) {
						if (TextUtils.isEmpty(paymentNote)) {
							paymentNote = msg.getString("input");
						} else {
							paymentNote = paymentNote + "\n" + msg.getString("input");
						}
					}
					int autoConfirm = 0;
					if (autoAccept == 1) {
						if(!mustAccept) {
							autoConfirm = 20;
						}else {
							autoConfirm = 1;
						}
					} else if (autoAccept == 3) {
						if (paymentDetail != null) {
							if (mustAccept) {
								autoConfirm = 1;
							} else {
								autoConfirm = 20;
							}
						}
					} else if (autoAccept == 2) {
						if (paymentDetail == null) {
							autoConfirm = 1;
						} else if(!mustAccept){
							autoConfirm = 20;
						}
					}
					String order = msg.getString("order");
					List<String> messages = preOrderCheck(order, eOrder);
					lastMessage = null;
					lastMessageObj = null;
					int printOptions = !mustAccept ? PrefManager.getOnlineOutOfStock(context) : 0;
					verified = false;
                    curOrder = new Order();
                    {
						ParseObject parseObject = msg.getParseObject();
						if(parseObject!=null) {
							String objId = parseObject.getObjectId();
							if (!TextUtils.isEmpty(objId)) {
								curOrder.setOnlineObject(objId);
							}
                        }
                    }
					if(data != null) {
						curOrder.addPaymentTerminal(data);
						if(data.getProvider().compareTo("grabfood") == 0) {
							curOrder.setStatusPartner(0, "CREATED");
						}else if(data.getProvider().compareTo("foodpanda") == 0) {
							curOrder.setStatusPartner(0, "CREATED");
						}
					}
					curOrder = takeOrder(context, manager, sender, messages, true, agent, user, member, paymentDetail, paymentNote, printOptions, remarks.toString(), orderCreateTime, direct, directPrint, autoConfirm, pickupTime, exponent, mustAccept, curOrder, grabfood, deliveryNote);
					if(curOrder != null) {
						if(data != null) curOrder.addPaymentTerminal(data);
						verified = true;
						if (direct) {
							msg.put("orderNo", DishManager.formatOrderNo(curOrder.getReceiptNo()));
							msg.put("amountTotal", Double.valueOf(curOrder.getTotalAmount()));
							JSONObject receipt = new JSONObject();
							if (curOrder.getSubTotalAmount() != 0) {
								receipt.put("sub", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getSubTotalAmount()));
								receipt.put("sub_name", "SubTotal");
							} else {
								receipt.put("sub", 0);
							}
							receipt.put("discount", 0);
							if (curOrder.getTaxBeforeDiscountAmount(false) != 0) {
								receipt.put("taxBefore", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getTaxBeforeDiscountAmount(false)));
								receipt.put("taxBefore_name", PrefManager.getTaxBeforeName(context));
							}
							if (curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
								OrderDetail discountDetail = curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
								receipt.put("discount", manager.getPriceFormatted(formatter, discountDetail.getPriceValue()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", discountDetail.getDishName());

							}
							if (curOrder.getTax1Amount() != 0) {
								receipt.put("tax1", manager.getPriceFormatted(formatter, curOrder.getTax1Amount()));
								receipt.put("tax1_name", PrefManager.getTax1Name(context));
							} else {
								receipt.put("tax1", 0);
							}
							if (curOrder.getTax2Amount() != 0) {
								receipt.put("tax2", manager.getPriceFormatted(formatter, curOrder.getTax2Amount()));
								receipt.put("tax2_name", PrefManager.getTax2Name(context));
							} else {
								receipt.put("tax2", 0);
							}
							if (curOrder.getTotalAmount() != 0) {
								receipt.put("total", manager.getPriceFormatted(formatter, curOrder.getTotalAmount()));
								receipt.put("total_name", "Total");
							} else {
								receipt.put("total", 0);
							}
							msg.put("receipt", receipt.toString());
						} else {
							JSONObject receipt = new JSONObject();
							if (curOrder.getSubTotalAmount() != 0) {
								receipt.put("sub", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getSubTotalAmount()));
								receipt.put("sub_name", "SubTotal");
							} else {
								receipt.put("sub", 0);
							}
							if (curOrder.getTaxBeforeDiscountAmount(false) != 0) {
								receipt.put("taxBefore", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getTaxBeforeDiscountAmount(false)));
								receipt.put("taxBefore_name", PrefManager.getTaxBeforeName(context));
							} else {
								receipt.put("taxBefore", 0);
							}
							receipt.put("discount", 0);
							if(curOrder.getDiscountAmount() != 0) {
								receipt.put("discount", manager.getPriceFormatted(formatter, curOrder.getDiscountAmount()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", curOrder.getDiscountNote());
							}

							if (curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
								OrderDetail discountDetail = curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
								receipt.put("discount", manager.getPriceFormatted(formatter, discountDetail.getPriceValue()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", discountDetail.getDishName());
							}
							if (curOrder.getTax1Amount() != 0) {
								receipt.put("tax1", manager.getPriceFormatted(formatter, curOrder.getTax1Amount()));
								receipt.put("tax1_name", PrefManager.getTax1Name(context));
							} else {
								receipt.put("tax1", 0);
							}
							if (curOrder.getTax2Amount() != 0) {
								receipt.put("tax2", manager.getPriceFormatted(formatter, curOrder.getTax2Amount()));
								receipt.put("tax2_name", PrefManager.getTax2Name(context));
							} else {
								receipt.put("tax2", 0);
							}
							if (curOrder.getTotalAmount() != 0) {
								receipt.put("total", manager.getPriceFormatted(formatter, curOrder.getTotalAmount()));
								receipt.put("total_name", "Total");
							} else {
								receipt.put("total", 0);
							}
							msg.put("receipt", receipt.toString());
						}
						TableInfo table = curOrder.getTable();
						if (table != null) {
							msg.put("table", table.getTableNo());
							msg.put("tag", table.getTableNote());
						}
					}
				}
			}
			msg.put("createOrderId", createOrderId);
			msg.put("pickup", pickupTimeStr);
			msg.put("pickupTime", new Double(pickupTime));
			if(curOrder != null && verified) {
				if (curOrder.getStatus() > 0) mustAccept = true;
			}
			if(!mustAccept && verified && direct) {
				msg.put("merchant_status", 1);
				if(lastMessage != null) msg.put("merchant_remark", lastMessage);
				lastMessage = null;
			}else {
				msg.put("success", verified);
				if(verified) {
					if(msg.has("merchant_status")) {
						msg.put("merchant_status", 2);
					}
					msg.put("merchant_remark", "Auto Accept");
				}else {
					msg.put("merchant_status", 100);
					msg.put("merchant_remark", "Auto Reject");
				}
			}
			if(lastMessage != null) {
				msg.put("lastMessage", lastMessage);
			}
			if(!verified && lastMessageObj != null) {
				msg.put("lastMessageObj", lastMessageObj.toString());
			}
			if(!verified && PrefManager.getOnlinePrintMessage(manager.getContext())) {
				StringBuilder notes = new StringBuilder();
				if(msg.has("key")) {
					notes.append("Key:" + msg.getString("key") + "\n\n");
				}
				if(msg.has("tag")) {
					notes.append("Table: " + msg.getString("tag") + "\n\n");
				}
				if(msg.has("order")) {
					notes.append("Order:" + msg.getString("order") + "\n\n");
				}
				if(msg.has("payment")) {
					notes.append("Payment:" + msg.getString("payment") + "\n\n");
				}
				if(!TextUtils.isEmpty(paymentNote)) {
					notes.append("Note:"+paymentNote+"\n\n");
				}else if(msg.has("input")) {
					notes.append(msg.getString("input")+"\n\n");
				}
				if (direct) {
					AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null, context, null, false, "####################"+"\n\nOrderHub Online Error\n==============\n\nDate/Time: "+df.format(new Date(System.currentTimeMillis()))+"\n\nMessage:\n"+lastMessage+"\n\n"+notes.toString()+"####################", PrefManager.getReceiptPrinter(context));
					if(printer.hasNetworkPrinterAttached())printer.printNow();
				}
			}
			String key = "";
			if(msg.has("key")) {
				key = msg.getString("key");
			}
			if (msg.has("type") && msg.getString("type").compareToIgnoreCase("kiosk") == 0) {
				msg.put("receiptUrl", generateReceiptBitmapLink(context, manager, curOrder));
			}
			if(direct) {
				if (!TextUtils.isEmpty(contactEmail) && !TextUtils.isEmpty(lastMessage)) {
					StringBuilder message = new StringBuilder();
					String title = null;
					if (verified) {
						if (!TextUtils.isEmpty(lastMessage)) {
							title = "["+prefix+"] "+key+" You have placed an Order";
							message.append(lastMessage);
						}
					} else {
						title = "["+prefix+"] "+key+" Fail to process your Order " + key;
						message.append(lastMessage);
						if(msg.has("order")) {
							message.append("Order:" + msg.getString("order") + "\n\n");
						}
						if (msg.has("payment")) {
							message.append("\n\nPayment:" + msg.getString("payment") + "\n\n");
						}
					}
					if (message.length() > 0 && title != null) {
						message.append("\n\nPowered by orderhub.example");
						new SendEmail("orders@mail.example", contactEmail, title, message.toString()).start();
					}
				}
				String emailForward = PrefManager.getEmailForward(context);
				if(!TextUtils.isEmpty(emailForward) && !TextUtils.isEmpty(lastMessage)) {
					StringBuilder message = new StringBuilder();
					String title = null;
					if (verified) {
						title = "[" + prefix + "] " + key + " You have received an Order";
						message.append(lastMessage);
					} else {
						title = "["+prefix+"] "+key+" Fail to process an Order " + key + "\n\n";
						message.append(lastMessage+"\n\n");
						if(msg.has("order")) {
							message.append(" Order:" + msg.getString("order") + "\n\n");
						}
						if (msg.has("payment")) {
							message.append(" Payment:" + msg.getString("payment") + "\n\n");
						}
                        if(!TextUtils.isEmpty(paymentNote)) {
                            message.append(paymentNote+"\n\n");
                        }else if(msg.has("input")) {
                            message.append(" "+msg.getString("input")+"\n\n");
                        }
					}
					message.append("Powered by orderhub.example\n");
					// entries are separated by '#': "telegram|chat1;chat2" goes to Telegram chats, anything else is an e-mail address
					String[] emails = emailForward.split("#");
					String attachmentLink = null;
					String orgTitle = title;
					for(String email:emails) {
						if(email.startsWith("telegram")) {
							String[] arg = email.split("\\|");
							if(arg.length > 1) {
								if(verified && attachmentLink == null) {
									String body = message.toString();
									if (body.indexOf("<body>") > 0 && body.indexOf("</body>") > 0) {
										body = body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>"));
									}
									String source = PrefManager.getDevice() + System.currentTimeMillis() * 1000;
									String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"shortcut icon\" href=\"https://www.orderhub.example/public/img/favicon.png\"/><title>"+title+"</title><meta name=\"og:title\" content=\""+title+"\"/><meta name=\"og:type\" content=\"Restaurant Supply\"/><meta name=\"og:site_name\" content=\""+title+"\"/><meta charset=\"utf-8\"></head><body>"+body.replace("\n", "<br>")+"</body></html>";
									attachmentLink = Email.uploadFile(true, source+".html", "html", html);
									if(!TextUtils.isEmpty(paymentNote)) {
										orgTitle = title + AsyncTaskPrinter2.extractNote(paymentNote, attachmentLink);
									}
								}
								Telegram telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
								String[] names = arg[1].split(";");
								for(String name:names) {
									if(attachmentLink == null) {
										String msgTxt = orgTitle + "\n\n" + message;
										try {
											msgTxt = URLEncoder.encode(msgTxt, "utf-8");
										} catch (Exception ex) {
										}
										telegram.sendMessage(name, msgTxt.replace("\n", " %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
											@Override
											public void onResponse(Call call, Message response) {
											}

											@Override
											public void onFailure(Call call, Exception ex) {
											}
										});
									}else {
										String msgTxt = attachmentLink + "\n\n" + orgTitle;
										try {
											msgTxt = URLEncoder.encode(msgTxt, "utf-8");
										} catch (Exception ex) {
										}
										telegram.sendMessage(name, msgTxt.replace("\n", " %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
											@Override
											public void onResponse(Call call, Message response) {
											}

											@Override
											public void onFailure(Call call, Exception ex) {
											}
										});
									}
								}
							}
						}else {
							new SendEmail("orders@mail.example", email, title, message.toString()).start();
						}
					}
				}
				if(data != null) {
					if (verified) {
						if(!TextUtils.isEmpty(data.getCallbackAccept()) && data.getAutoAccept() == 1) {
							if(data.getProvider().compareTo("grabfood") == 0) {
								String ret = manager.getGrabFoodManager().updateOnlineOrder(data, true);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error GrabFood update status: "+ret);
								}
							}else if(data.getProvider().compareTo("foodpanda") == 0) {
								String ret = manager.getFoodPandaManager().updateOnlineOrder(data, 0);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error FoodPanda update status: "+ret);
								}
							}
						}
					}else {
						if(!TextUtils.isEmpty(data.getCallbackError())) {
							if(data.getProvider().compareTo("grabfood") == 0) {
								String ret = manager.getGrabFoodManager().updateOnlineOrder(data, false);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error GrabFood update status: "+ret);
								}
							}else if(data.getProvider().compareTo("foodpanda") == 0) {
								String ret = manager.getFoodPandaManager().updateOnlineOrder(data, 1);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error FoodPanda update status: "+ret);
								}
							}
						}
					}
				}
			}
			if(!msg.save()) {
				throw new ErrorException(-201, "Failed to save the online order to cloud.");
			}
			PrefManager.setOnlineWelneTiaLastTransaction(context, msg.getCreatedAt().getTime());
		}
	}
	
	class ParseJsonObject {
		ParseObject p;
		ReportCloud report;
		JSONObject j;
		String msgKey;
		ParseJsonObject(JSONObject json, String key) {
			j = json;
			msgKey = key;
		}
		ParseJsonObject(ReportCloud report, ParseObject p) {
			this.p = p;
			this.report = report;
		}
		boolean has(String key) {
			if(p != null) {
				return p.has(key);
			}else {
				return j.has(key);
			}
		}
		String getString(String key) {
			if(p != null) {
				return p.getString(key);
			}else {
				return j.optString(key, "");
			}
		}
		public Date getCreatedAt() {
			if(p != null) {
				return p.getCreatedAt();
			}else {
				Date d = null;
				long time = j.optLong("_createTime", 0);
				d = new Date();
				d.setTime(time * 1000L);
				return d;
			}
		}
		public void remove(String key) {
			if(p != null) {
				p.remove(key);
			}else {
				j.remove(key);
			}
		}
		public void put(String key, boolean value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, String value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, int value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, Double value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public ParseObject getParseObject() {
			return p;
		}
		public boolean save() throws JSONException {
			if(p != null) {
				return report.saveOrder(p);
			}else {
				String siteUrl = j.getString("siteUrl");
				j.put("status", "1");
				String content = Email.postDataFormData(siteUrl+"updateOrder/"+PrefManager.getDevice()+"/"+msgKey+"?accessToken="+Messaging.getOnlineAccessToken(), j.toString());
				if(content == null) {
					return true;
				}else {
					DishManager.eventInfo("SMSManager", "Failed to save msg: "+content);
					return false;
				}
			}
		}
	}
}
