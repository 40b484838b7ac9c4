/*
 * Sends a member-verification request built from four identity fields to the Lighthouse SOAP
 * service and parses the reply into a LighthouseMember, returning null after logging if any step
 * throws.
 */
package com.CRM.lighthouse.service;

import android.util.Log;

import com.CRM.lighthouse.service.parser.VerifyMembershipParser;
import com.welnetia.sdk.CRM.Lighthouse.LighthouseMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerifyMembershipWebService {
	private static String NAMESPACE="http://ws.pos.service.example/schemas";
	private static String SOAP_ACTION ="";
	private static String METHOD_NAME ="VerifyMembershipRequest";
	
	public LighthouseMember verifyMembershipRequest(String nricNo, String memberId,
            String mobileNumber, String birthday){
		HttpTransportSE ht = null;
		try{
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("nricNo", nricNo);
			request.addProperty("memberId", memberId);
			request.addProperty("mobileNumber", mobileNumber);
			request.addProperty("birthday", birthday);
			
			SoapSerializationEnvelope envelope = ServiceUtils.getSoapEnvelope();
			envelope.setOutputSoapObject(request);
			
			ht = ServiceUtils.getTransport();
			ht.debug = true;
			ht.call(SOAP_ACTION, envelope);
			// The dumps go to one place only: the DishManager event log when PrefManager reports
			// debug mode, otherwise Android's Logcat.
			if(PrefManager.isDebug()){
				DishManager.eventInfo("CRM_Lighthouse", "VerifyMember Req:"+ht.requestDump);
				DishManager.eventInfo("CRM_Lighthouse", "VerifyMember Res:"+ht.responseDump);
			}else{
				Log.i("VerifyMemberReq", ""+ht.requestDump);
				Log.i("VerifyMemberRes", ""+ht.responseDump);
			}
			
			
			// getResponse returns the element inside the body rather than the body itself, unlike
			// the ticket calls that pass bodyIn. A result that is not a SoapObject makes the cast
			// throw, and the method then returns null.
			SoapObject result = (SoapObject) envelope.getResponse();
			VerifyMembershipParser parser = new VerifyMembershipParser();
			return parser.parseVerifyMembership(result);
		} catch(Exception e){
			ServiceUtils.setLastError(e.getClass().getSimpleName(), e.getMessage());
			DishManager.eventError("CRM_Lighthouse", "verifyMembershipRequest has encountered " + e.getClass().toString()+":"+e.getMessage());
			if(ht!=null){
				DishManager.eventError("CRM_Lighthouse", "Req:"+ht.requestDump);
				DishManager.eventError("CRM_Lighthouse","Res:"+ht.responseDump);
			}
		}
		return null;
	}	

}
