/*
 * Sends ticket lock, unlock, cancel and purchase-confirm requests to the Lighthouse SOAP service
 * and turns each reply into an SDK response object. Every method follows the same path: build a
 * SoapObject under NAMESPACE, add the request fields, wrap it in an envelope from ServiceUtils,
 * call the transport from ServiceUtils, log the request and response dumps, then hand the body to
 * a new LockTicketParser. Any exception is caught. The error goes to ServiceUtils.setLastError and
 * DishManager, and the method returns null, so callers must treat null as failure.
 */
package com.CRM.lighthouse.service;

import android.util.Log;

import com.CRM.lighthouse.service.model.Ticket;
import com.CRM.lighthouse.service.parser.LockTicketParser;
import com.welnetia.sdk.CRM.Lighthouse.CancelTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.ConfirmTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.LockTicketResponse;
import com.welnetia.sdk.DishManager;

import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TicketWebService {
	/**
	 * Target namespace for every request element and for the Ticket type mapping; all four
	 * requests share it.
	 */
	private static String NAMESPACE="http://ws.pos.service.example/schemas";
	/**
	 * Empty SOAP action header used by lock, unlock and cancel; confirmTicket passes its method
	 * name instead.
	 */
	private static String SOAP_ACTION ="";
	private static String METHOD_NAME_LOCK_TICKET ="LockTicketRequest";
	private static String METHOD_NAME_UNLOCK_TICKET ="UnlockTicketRequest";
	private static String METHOD_NAME_CANCEL_TICKET ="CancelTicketRequest";
	private static String METHOD_NAME_CONFIRM ="ConfirmPurchaseRequest";
	
	/**
	 * Asks the service to hold the given tickets for memberId. Returns the parsed reply, or null
	 * after logging if anything throws, including a null tickets list or a response body that is
	 * not a SoapObject.
	 */
	public LockTicketResponse lockTicket(String memberId, List<Ticket> tickets) {
		HttpTransportSE ht = null;
		try {
			SoapObject requestMethod = new SoapObject(NAMESPACE,
					METHOD_NAME_LOCK_TICKET);
			requestMethod.addProperty("memberId", memberId);
			// Each ticket becomes its own property named tickets, so the request carries one
			// repeated tickets element per list entry; an empty list sends only memberId.
			for (Ticket ticket : tickets) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName("tickets");
				pi.setValue(ticket);
				pi.setType(ticket.getClass());
				requestMethod.addProperty(pi);
			}
			
			SoapSerializationEnvelope envelope = ServiceUtils.getSoapEnvelope();
			// Registers Ticket under NAMESPACE with the same element name given to each
			// PropertyInfo, so the envelope writes each ticket through Ticket's KvmSerializable
			// fields.
			envelope.addMapping(NAMESPACE,"tickets",Ticket.class);
			envelope.setOutputSoapObject(requestMethod);
			ht = ServiceUtils.getTransport();
			// debug must be set before call so the transport keeps requestDump and responseDump,
			// which the logging below and in the catch block read.
			ht.debug = true;
			ht.call(SOAP_ACTION, envelope);
			DishManager.eventInfo("CRM_Lighthouse", "LockTicket Req:"+ht.requestDump);
			DishManager.eventInfo("CRM_Lighthouse", "LockTicket Res:"+ht.responseDump);
			
			Log.i("LockTicketReq", ""+ht.requestDump);
			Log.i("LockTicketRes", ""+ht.responseDump);
			
			// bodyIn is the whole response body, which the parser receives as is.
			SoapObject result = (SoapObject) envelope.bodyIn;
			LockTicketParser parser = new LockTicketParser();
			return parser.parseLockTicket(result);
		}catch(Exception e){
			ServiceUtils.setLastError(e.getClass().getSimpleName(), e.getMessage());
			DishManager.eventError("CRM_Lighthouse", "LockTicketResponse has encountered " + e.getClass().toString()+":"+e.getMessage());
			// ht is still null if the failure came before the transport was obtained, so the dumps
			// are logged only when it exists.
			if(ht!=null){
				DishManager.eventError("CRM_Lighthouse", "Req:"+ht.requestDump);
				DishManager.eventError("CRM_Lighthouse", "Res:"+ht.responseDump);
			}
		}
		return null;
	}
	
	/**
	 * Releases tickets held for memberId; the request differs from lockTicket only in its element
	 * name.
	 */
	public LockTicketResponse unlockTicket(String memberId, List<Ticket> tickets) {
		HttpTransportSE ht = null;
		try {
			SoapObject requestMethod = new SoapObject(NAMESPACE,
					METHOD_NAME_UNLOCK_TICKET);
			requestMethod.addProperty("memberId", memberId);
			for (Ticket ticket : tickets) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName("tickets");
				pi.setValue(ticket);
				pi.setType(ticket.getClass());
				requestMethod.addProperty(pi);
			}
			
			SoapSerializationEnvelope envelope = ServiceUtils.getSoapEnvelope();
			envelope.addMapping(NAMESPACE, "tickets", Ticket.class);
			envelope.setOutputSoapObject(requestMethod);
			
			ht = ServiceUtils.getTransport();
			ht.debug = true;
			ht.call(SOAP_ACTION, envelope);
			DishManager.eventInfo("CRM_Lighthouse", "UnlockTicket Req:"+ht.requestDump);
			DishManager.eventInfo("CRM_Lighthouse", "UnlockTicket Res:"+ht.responseDump);
			
			Log.i("UnlockTicketReq", ""+ht.requestDump);
			Log.i("UnlockTicketRes", ""+ht.responseDump);
			
			SoapObject result = (SoapObject) envelope.bodyIn;
			LockTicketParser parser = new LockTicketParser();
			// The unlock reply is read by the same parseLockTicket method, so it comes back as a
			// LockTicketResponse.
			return parser.parseLockTicket(result);
		} catch (Exception e) {
			ServiceUtils.setLastError(e.getClass().getSimpleName(), e.getMessage());
			DishManager.eventError("CRM_Lighthouse", "unlockTicket has encountered " + e.getClass().toString()+":"+e.getMessage());
			if(ht!=null){
				DishManager.eventError("CRM_Lighthouse", "Req:"+ht.requestDump);
				DishManager.eventError("CRM_Lighthouse", "Res:"+ht.responseDump);
			}
		}
		return null;
	}
	
	/**
	 * Cancels a booking by id; all fields are plain strings, so no type mapping is registered on
	 * the envelope.
	 */
	public CancelTicketResponse cancelTicket(String memberId, String bookingId) {
		HttpTransportSE ht = null;
		try {
			SoapObject requestMethod = new SoapObject(NAMESPACE,
					METHOD_NAME_CANCEL_TICKET);
			requestMethod.addProperty("memberId", memberId);
			requestMethod.addProperty("bookingId", bookingId);
			SoapSerializationEnvelope envelope = ServiceUtils.getSoapEnvelope();
			envelope.setOutputSoapObject(requestMethod);
			ht = ServiceUtils.getTransport();
			ht.debug = true;
			ht.call(SOAP_ACTION, envelope);
			DishManager.eventInfo("CRM_Lighthouse", "CancelTicket Req:"+ht.requestDump);
			DishManager.eventInfo("CRM_Lighthouse", "CancelTicket Res:"+ht.responseDump);
			
			Log.i("CancelTicketReq", ""+ht.requestDump);
			Log.i("CancelTicketRes", ""+ht.responseDump);
			
			SoapObject result = (SoapObject) envelope.bodyIn;
			LockTicketParser parser = new LockTicketParser();
			return parser.parseCancelTicket(result);
		} catch (Exception e) {
			ServiceUtils.setLastError(e.getClass().getSimpleName(), e.getMessage());
			DishManager.eventError("CRM_Lighthouse", "cancelTicket has encountered " + e.getClass().toString()+":"+e.getMessage());
			if(ht!=null){
				DishManager.eventError("CRM_Lighthouse", "Req:"+ht.requestDump);
				DishManager.eventError("CRM_Lighthouse", "Res:"+ht.responseDump);
			}
		}
		return null;
	}
	
	/**
	 * Confirms a purchase of the listed tickets for memberId and returns the parsed confirmation,
	 * or null after logging any failure.
	 */
	public ConfirmTicketResponse confirmTicket(String memberId, String receiptNo,
			String paymentMode, String applySmouMembershipDiscount, String discountAmount, 
			List<Ticket> lstTicket) {
		HttpTransportSE ht = null;
		try {
			SoapObject requestMethod = new SoapObject(NAMESPACE,
					METHOD_NAME_CONFIRM);
			requestMethod.addProperty("memberId", memberId);
			requestMethod.addProperty("receiptNo", receiptNo);
			requestMethod.addProperty("paymentMode", "SMOU_CREDIT");
			requestMethod.addProperty("applySmouMembershipDiscount", applySmouMembershipDiscount);
			requestMethod.addProperty("discountAmount", discountAmount);
			
			for (Ticket ticket : lstTicket) {
				PropertyInfo pi = new PropertyInfo();
				// A quantity of 0 is sent as 1. The change is written into the caller's Ticket
				// objects, so it remains after the call.
				if(ticket.getQuantity()==0)
					ticket.setQuantity(1);
				pi.setName("tickets");
				pi.setValue(ticket);
				pi.setType(ticket.getClass());
				requestMethod.addProperty(pi);
			}
			SoapSerializationEnvelope envelope = ServiceUtils.getSoapEnvelope();
			envelope.addMapping(NAMESPACE,"tickets",Ticket.class);
			envelope.setOutputSoapObject(requestMethod);
			ht = ServiceUtils.getTransport();
			ht.debug = true;
			// Unlike the other requests, the SOAP action sent here is the string
			// ConfirmPurchaseRequest rather than the empty SOAP_ACTION.
			ht.call(TicketWebService.METHOD_NAME_CONFIRM, envelope);
			DishManager.eventInfo("CRM_Lighthouse", "ConfirmTicketResponse Req:"+ht.requestDump);
			DishManager.eventInfo("CRM_Lighthouse", "ConfirmTicketResponse Res:"+ht.responseDump);
			
			Log.i("ConfirmTicketReq", ""+ht.requestDump);
			Log.i("ConfirmTicketRep", ""+ht.responseDump);
			SoapObject result = (SoapObject) envelope.bodyIn;
			LockTicketParser parser = new LockTicketParser();
			return parser.parseConfirmTicket(result);
		} catch (Exception e) {
			ServiceUtils.setLastError(e.getClass().getSimpleName(), e.getMessage());
			DishManager.eventError("CRM_Lighthouse", "ConfirmTicketResponse has encountered " + e.getClass().toString()+":"+e.getMessage());
			if(ht!=null){
				DishManager.eventError("CRM_Lighthouse", "Req:"+ht.requestDump);
				DishManager.eventError("CRM_Lighthouse", "Res:"+ht.responseDump);
			}
		}
		return null;
	}
}
