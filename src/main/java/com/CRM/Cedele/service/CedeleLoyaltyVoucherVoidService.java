/*
 * Voids an earlier loyalty transaction by sending a VOIDING command to the loyalty web service.
 * The mode given at construction chooses whether a sale, a voucher redemption or a rebate
 * redemption is voided. execute builds the request with buildRequest, sends it with encoded
 * credentials through CedeleLoyaltyWebService.commandRequest, and parses the reply into a
 * VoucherVoidResponse. The request includes the original receipt when the member's order carries
 * one.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.VoucherVoidResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyVoucherVoidService {
	private AscentisMember member;
	/**
	 * One of the MODE constants; it selects VoidTransactionType and decides whether a
	 * VoidVoucherLists block is written.
	 */
	private int mode;

	/**
	 * Integer codes for the mode argument; only SALES and VOUCHER are tested directly, and
	 * everything else is treated as a rebate void.
	 */
	public interface MODE {
		int SALES = 0;
		int REBATE = 1;
		int VOUCHER = 2;
	}
	
	public static String TAG = "VoucherVoidService";

	public CedeleLoyaltyVoucherVoidService(AscentisMember member, int mode) {
		this.member = member;
		this.mode = mode;
	}

	public static String COMMAND = "VOIDING";



	private void update(XmlSerializer serializer, String tag, String value)
			throws IOException {
		serializer.startTag("", tag);
		if (!TextUtils.isEmpty(value)) {
			serializer.text(value);
		}
		serializer.endTag("", tag);
	}

	/**
	 * Returns the parsed response, or null when the reply is null or fails to parse; parse
	 * failures are logged under TAG.
	 */
	public VoucherVoidResponse execute(Setup setup) throws IOException {

		String request = buildRequest(setup);

		String userName = Base64Utils.getBase64(setup.getUserName());
		String password = Base64Utils.getBase64(setup.getPassword());

		CedeleLoyaltyRequest wsRequest = new CedeleLoyaltyRequest();
		wsRequest.setPassword(password);
		wsRequest.setRequest(request);
		wsRequest.setUserName(userName);

		String returnData = CedeleLoyaltyWebService.commandRequest(setup,
				wsRequest);

		if (returnData != null) {
			try {
				VoucherVoidResponse response = VoucherVoidResponse
						.getResponse(returnData);
				return response;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				ExceptionUtils.logError(TAG, "voucherVoid", e);
			} catch (IOException e) {
				e.printStackTrace();

				ExceptionUtils.logError(TAG, "voucherVoid", e);
			}
		}

		return null;

	}

	/**
	 * Builds a RequestXML document with xmlns GenericVO.Voiding, starting with the same header
	 * block as the other loyalty commands.
	 */
	private String buildRequest(Setup setup) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "RequestXML");
			serializer.attribute("", "xmlns",
					"GenericVO.Voiding" );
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

			update(serializer, "CardNo", member.getCardNo());
			
			// Any mode other than 0 or 2 falls into the last branch; for example, mode 1 or an
			// out-of-range 5 both send REBATE REDEMPTION.
			if(mode == MODE.SALES) {
				update(serializer, "VoidTransactionType", "SALES");
			}else if(mode == MODE.VOUCHER) {
				update(serializer, "VoidTransactionType", "VOUCHER REDEMPTION");
			}else {
				update(serializer, "VoidTransactionType", "REBATE REDEMPTION");

			}
			
			update(serializer, "RetrieveReceiptMessage", "true");
			// OriginalReceiptNo is written only when the member has an order with a receipt number
			// above zero, formatted by DishManager.formatOrderNo.
			if(member.getOrder() != null && member.getOrder().getReceiptNo() > 0) {
				update(serializer, "OriginalReceiptNo", DishManager.formatOrderNo(member.getOrder().getReceiptNo()));
			}
			
			
			// Only voucher voids list a voucher: a single Voucher element whose Code attribute
			// comes from the member's first voucher.
			if(mode == MODE.VOUCHER) {
				serializer.startTag("", "VoidVoucherLists");
				serializer.startTag("", "Voucher");

				serializer.attribute("", "Code", member.getFirstVoucher().getCode());

				serializer.endTag("", "Voucher");
				serializer.endTag("", "VoidVoucherLists");
			}
			

			serializer.endTag("", "RequestXML");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// Rethrows as is; the method's IOException clause covers it because only checked
			// IOExceptions can arise in the try block.
			throw e;
		}
	}
}
