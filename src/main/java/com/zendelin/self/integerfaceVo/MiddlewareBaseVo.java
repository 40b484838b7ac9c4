/*
 * Builds the signed envelope sent to the middleware: a payload object is turned into JSON,
 * Base64-encoded into body, and stamped with device, shop, brand and version values from EBuyPref
 * and a seconds timestamp. The envelope is then signed with a MAC key and serialized to JSON as a
 * whole. The same class is also the target type when a reply envelope is parsed, so its no-arg
 * constructor runs then too and needs DishManager to hold a context.
 */
package com.zendelin.self.integerfaceVo;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.zendelin.self.EBuyPref;
import com.zendelin.self.util.Helper;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class MiddlewareBaseVo {
	private String action;
	private String deviceNo;
	private String shopNo;
	private String brand;
	private String body;
	private String mwVersion;
	private String ptlVersion;
	private String posVersion;
	private String timestamp;
	private String sign;

	/**
	 * Has no getter, so fastjson leaves it out of the serialized envelope; it only feeds the
	 * EBuyPref lookups.
	 */
	private Context activity;

	public MiddlewareBaseVo() throws IOException {
		activity = DishManager.getInstance().getContext();
		mwVersion = EBuyPref.getmwVersion(activity);
		ptlVersion = EBuyPref.getptlVersion(activity);
		posVersion = EBuyPref.getPOSVersion(activity);
		// Milliseconds since the epoch cut to the first 10 digits, which is whole seconds while
		// the value has 13 digits: 1483372334123 becomes "1483372334".
		this.timestamp = String.valueOf(new Date().getTime()).substring(0, 10);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}

	public String getShopNo() {
		return shopNo;
	}

	public void setShopNo(String shopNo) {
		this.shopNo = shopNo;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMwVersion() {
		return mwVersion;
	}

	public void setMwVersion(String mwVersion) {
		this.mwVersion = mwVersion;
	}

	public String getPtlVersion() {
		return ptlVersion;
	}

	public void setPtlVersion(String ptlVersion) {
		this.ptlVersion = ptlVersion;
	}

	public String getPosVersion() {
		return posVersion;
	}

	public void setPosVersion(String posVersion) {
		this.posVersion = posVersion;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * With isUpdate true, device, shop and brand are reread from preferences; otherwise the values
	 * last set are kept, null if never set. The version fields and the timestamp are refreshed on
	 * every call.
	 */
	public String buildSignBaseReq(String tAction, Object repVo, String macKey, Boolean isUpdate)
			throws NoSuchAlgorithmException, IOException {
		if (isUpdate) {
			this.deviceNo = EBuyPref.getDeviceNo(activity);
			this.shopNo = EBuyPref.getShopNo(activity);
			this.brand = EBuyPref.getbrand(activity);
		}
		this.mwVersion = EBuyPref.getmwVersion(activity);
		this.ptlVersion = EBuyPref.getptlVersion(activity);
		this.posVersion = EBuyPref.getPOSVersion(activity);
		this.action = tAction;
		String jsonString = JSONObject.toJSONString(repVo);
		byte[] bodyLength = Base64.encodeBase64(jsonString.getBytes(StandardCharsets.UTF_8));

		this.body = new String(bodyLength, StandardCharsets.UTF_8);
		this.timestamp = String.valueOf(new Date().getTime()).substring(0, 10);

		// Runs only after every other field is filled, so Helper.sign sees this call's action,
		// body and timestamp. The result is set before the serialization below, so it appears in
		// the returned JSON.
		this.sign = Helper.sign(this, macKey);
		String doubleCommonString = JSONObject.toJSONString(this);

		DishManager.eventInfo(TAG, doubleCommonString);

		return doubleCommonString;
	}

	private static final String TAG = "E-Buy";
}
