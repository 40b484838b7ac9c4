/*
 * Deducts a rebate amount from a member's card for an order by sending a REBATE REDEMPTION command
 * to the loyalty web service. execute builds the request with buildRequest and sends it with
 * encoded credentials through CedeleLoyaltyWebService.commandRequest. In debug mode it logs both
 * sides of the exchange, then parses the reply into a RebateResponse. The order and rebate given
 * at construction are used twice: in the request and again by the parser.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.RebateResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleRebateRedemptService {
	private static String COMMAND_ATTRIBUTE = "GenericVO.RebateRedemption";
	private static String COMMAND = "REBATE REDEMPTION";

	private static String TAG = "CedeleRebateRedemptService";
	/**
	 * Order whose receipt number is sent; it is also passed to RebateResponse.getResponse together
	 * with the rebate.
	 */
	private Order order;
	AscentisMember member;
	/**
	 * Rebate amount to deduct, written as text with Double.toString.
	 */
	private double rebate;

	public CedeleRebateRedemptService(Order order, AscentisMember member,
			double rebate) {
		this.order = order;
		this.rebate = rebate;
		this.member = member;
	}

	private void update(XmlSerializer serializer, String tag, String value)
			throws IOException {
		serializer.startTag("", tag);
		if (!TextUtils.isEmpty(value)) {
			serializer.text(value);
		}
		serializer.endTag("", tag);
	}

	/**
	 * Returns the parsed RebateResponse, or null when the reply is null or parsing throws.
	 */
	public RebateResponse execute(Setup setup) throws IOException {
		String request = buildRequest(setup);

		String userName = Base64Utils.getBase64(setup.getUserName());
		String password = Base64Utils.getBase64(setup.getPassword());

		CedeleLoyaltyRequest wsRequest = new CedeleLoyaltyRequest();
		wsRequest.setPassword(password);
		wsRequest.setRequest(request);
		wsRequest.setUserName(userName);

		String returnData = CedeleLoyaltyWebService.commandRequest(setup,
				wsRequest);

		// Logs the request XML and the raw reply only when debug preferences are on.
		if (PrefManager.isDebug()) {
			ExceptionUtils.logInfo(TAG, "Req:", request);
			ExceptionUtils.logInfo(TAG, "Resp:", returnData);
		}

		if (returnData != null) {
			try {
				RebateResponse response = RebateResponse.getResponse(
						returnData, order, rebate);
				return response;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				ExceptionUtils.logError(TAG, "execute", e);
			} catch (IOException e) {
				e.printStackTrace();
				ExceptionUtils.logError(TAG, "execute", e);
			}
		}

		return null;
	}

	/**
	 * Builds a RequestXML document with xmlns GenericVO.RebateRedemption; the usual header block
	 * of command, database, enquiry, outlet, POS, cashier and IgnoreCCNchecking comes first.
	 */
	public String buildRequest(Setup setup) throws IOException {
		DishManager.getInstance();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "RequestXML");
			serializer.attribute("", "xmlns", COMMAND_ATTRIBUTE);
			{
				serializer.startTag("", "Command");
				serializer.text(COMMAND);
				serializer.endTag("", "Command");
				serializer.startTag("", "DB");
				serializer.text(setup.getDatabase());
				serializer.endTag("", "DB");
				serializer.startTag("", "EnquiryCode");
				serializer.text(setup.getEnquiryCode());
				serializer.endTag("", "EnquiryCode");
				serializer.startTag("", "OutletCode");
				serializer.text(setup.getOutletCode());
				serializer.endTag("", "OutletCode");
				serializer.startTag("", "PosID");
				serializer.text(setup.getPosID());
				serializer.endTag("", "PosID");
				serializer.startTag("", "CashierID");
				serializer.text(DishManager.getUserId_2());
				serializer.endTag("", "CashierID");
				serializer.startTag("", "IgnoreCCNchecking");
				serializer.text("false");
				serializer.endTag("", "IgnoreCCNchecking");

				// Sends fixed codes 3 for PointsCalculationType and 2 for RebateUsage, followed by
				// the card number and the formatted receipt number.
				update(serializer, "PointsCalculationType", "3");
				update(serializer, "CardNo", member.getCardNo());
				// Unlike the void and voucher requests, ReceiptNo is always written here, with no
				// check for a positive receipt number.
				update(serializer, "ReceiptNo", DishManager.formatOrderNo(order
						.getReceiptNo()));
				update(serializer, "RebateUsage", "2");
				// Double.toString gives a decimal string; for example, a rebate of 5 is sent as
				// "5.0" and 12.5 as "12.5".
				update(serializer, "RebateToBeDeducted", Double.toString(rebate));

			}
			serializer.endTag("", "RequestXML");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw e;
		}
	}

}
