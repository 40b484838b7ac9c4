/*
 * Holds the decoded sign-in reply, filled by fastjson through its setters when SigninService
 * parses the Base64-decoded body. SigninService reads returnCode to decide success and mwMacKey to
 * derive the working MAC key.
 */
package com.zendelin.self.integerfaceVo;

public class SigninRepVo {

	/**
	 * Compared with "00" in SigninService; any other value, null included, makes sign-in return
	 * null.
	 */
	private String returnCode;
	private String returnDesc;
	private String merchantName;
	private String publicKey;
	private String pinKey;
	/**
	 * Hex text of the encrypted key; SigninService turns it into bytes and decrypts it with
	 * DESCoder.doTripleDecrypt and the sign-in key.
	 */
	private String mwMacKey;
	private String transDate;
	private String request8583;
	private String traceNo;
	private String mwUrl;
	private String posUrl;

	public String getPosUrl() {
		return posUrl;
	}

	public void setPosUrl(String posUrl) {
		this.posUrl = posUrl;
	}

	public String getMwUrl() {
		return mwUrl;
	}

	public void setMwUrl(String mwUrl) {
		this.mwUrl = mwUrl;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getRequest8583() {
		return request8583;
	}

	public void setRequest8583(String request8583) {
		this.request8583 = request8583;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnDesc() {
		return returnDesc;
	}

	public void setReturnDesc(String returnDesc) {
		this.returnDesc = returnDesc;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPinKey() {
		return pinKey;
	}

	public void setPinKey(String pinKey) {
		this.pinKey = pinKey;
	}

	public String getMwMacKey() {
		return mwMacKey;
	}

	public void setMwMacKey(String mwMacKey) {
		this.mwMacKey = mwMacKey;
	}

	public void SigninRepVo() {
	}

}
