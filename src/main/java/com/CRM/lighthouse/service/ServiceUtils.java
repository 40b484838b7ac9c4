package com.CRM.lighthouse.service;

import android.app.Activity;

import com.welnetia.sdk.CRM.Lighthouse.Pref;
import com.welnetia.sdk.CRM.Lighthouse.Setup;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shared pieces of the SOAP web services: the envelope, the transport to the service link of the
 * stored setup, and the last error a service call ran into.
 */
public class ServiceUtils {
	/**
	 * SoapEnvelope.VER11 (SOAP 1.1), written as its value because the ksoap2 stand-in used for
	 * compiling declares only VER10 and VER12.
	 */
	private static final int SOAP_VERSION = 110;
	private static String link = null;
	private static int timeout = 30000;
	private static String lastError = null;

	/**
	 * Takes the link and timeout from the stored setup; must run before the first service call,
	 * and again after the setup has changed. The last error is cleared.
	 */
	public static void setup(Activity activity) {
		Setup setup = new Pref(activity).getSetup();
		link = setup.getLink();
		timeout = setup.getTimeout();
		lastError = null;
	}

	/**
	 * A new SOAP 1.1 envelope for one request.
	 */
	public static SoapSerializationEnvelope getSoapEnvelope() {
		return new SoapSerializationEnvelope(SOAP_VERSION);
	}

	/**
	 * A new transport to the configured link. With no link set up the call itself fails, and the
	 * services report that through setLastError.
	 */
	public static HttpTransportSE getTransport() {
		return new HttpTransportSE(link, timeout);
	}

	/**
	 * Records an error as "type: message", e.g. "SocketTimeoutException: timeout".
	 */
	public static void setLastError(String type, String message) {
		lastError = type + ": " + message;
	}

	public static String getLastError() {
		return lastError;
	}
}
