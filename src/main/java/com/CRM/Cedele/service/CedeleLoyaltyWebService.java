/*
 * Sends one loyalty command to a SOAP web service and returns the reply as text. commandRequest
 * builds a SOAP 1.2 call to the XMLCommand method with the request XML as its requestXML
 * parameter. It adds an authentication header carrying the username and password from the
 * CedeleLoyaltyRequest, posts the call to the Setup's link with the Setup's timeout, and returns
 * the primitive result's string. Every service class calls commandRequest after building its XML.
 */
package com.CRM.Cedele.service;

import android.util.Log;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.setting.PrefManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class CedeleLoyaltyWebService {
	private static String METHOD_NAME = "XMLCommand";
	private static String NAMESPACE = "http://MatrixAPIs/";

	/**
	 * Computed during static initialization from the two fields declared above it, so those fields
	 * must remain declared first or the concatenation would see null.
	 */
	private static String SOAP_ACTION = NAMESPACE + METHOD_NAME;

	public static String commandRequest(Setup setup, CedeleLoyaltyRequest request) {

		SoapObject soap = new SoapObject(NAMESPACE, METHOD_NAME);

		// Header element in the service namespace containing strUserName, strPassword and
		// checkCode children, in that order.
		Element authenticationheader = new Element().createElement(NAMESPACE,
				"SOAPAuthHeader");
		authenticationheader.setPrefix("", NAMESPACE);

		// username element
		Element userheader = new Element().createElement(NAMESPACE,
				"strUserName");
		userheader.setPrefix("", NAMESPACE);
		userheader.addChild(Node.TEXT, request.getUserName());
		authenticationheader.addChild(Node.ELEMENT, userheader);

		// password element
		Element passwordheader = new Element().createElement(NAMESPACE,
				"strPassword");
		passwordheader.setPrefix("", NAMESPACE);
		passwordheader.addChild(Node.TEXT, request.getPassword());
		authenticationheader.addChild(Node.ELEMENT, passwordheader);

		// add checkCode element
		Element checkCode = new Element()
				.createElement(NAMESPACE, "checkCode");
		checkCode.setPrefix("", NAMESPACE);
		// checkCode is always sent as an empty text element.
		checkCode.addChild(Node.TEXT, "");
		authenticationheader.addChild(Node.ELEMENT, checkCode);

		// param for request XML
		soap.addProperty("requestXML", request.getRequest());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		// dotNet mode makes ksoap2 serialize the call in the style expected by .NET services.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soap);

		// The authentication element is the only outgoing header.
		envelope.headerOut = new Element[1];
		envelope.headerOut[0] = authenticationheader;

		// The endpoint is the configured link with ?wsdl appended; the timeout comes from
		// setup.getTimeout().
		HttpTransportSE httpTransportSE = new HttpTransportSE(setup.getLink()
				+ "?wsdl", setup.getTimeout());
		// Debug mode makes the transport keep requestDump and responseDump, which are logged
		// below.
		httpTransportSE.debug = true;
		try {
			httpTransportSE.call(SOAP_ACTION, envelope);

			if (PrefManager.isDebug()) {

				ExceptionUtils.logInfo("CedeleLoyaltyWebService", "commandRequest REQ",
						httpTransportSE.requestDump);
				ExceptionUtils.logInfo("CedeleLoyaltyWebService", "commandRequest REP",
						httpTransportSE.responseDump);
				
			}
			Log.i("rep", httpTransportSE.responseDump + "");
			// The result is cast to SoapPrimitive; a different result type throws and is handled
			// by the catch below.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			return response.toString();
		} catch (Exception e) {
			e.printStackTrace();
			
			
			ExceptionUtils.logError("CedeleLoyaltyWebService",
					"commandRequest", e);
		}
		return "";
	}
}
