/*
 * Carries the loyalty connection settings plus a free-form option string, and looks up single
 * options in that string by key. OPTION_KEY names the keys that the default option string in Pref
 * provides. Pref fills and saves instances, and the member class reads payment names through
 * findOption.
 */
package com.welnetia.sdk.CRM.Cedele;

import android.text.TextUtils;

public class Setup {
	
	public interface OPTION_KEY{
		String REGISTER_EMAIL = "regEmail";
		String VIEW_EMAIL = "viewEmail";
		String VIEW_PHONE = "viewPhone";
		String RENWAL_MESSAGE = "renewalMsg";
		String REGISTER_MESSAGE = "regMsg";		
		String REGISTER_ITEMCODE = "regItemCode";
		String RENWAL_ITEMCODE = "renewalItemCode";
		String PAYMENT_REDEEM_TYPE_NAME = "paymentRedeemName";
		String PAYMENT_VOUCHER_CASH_TYPE_NAME = "paymentVoucherCashName";
		String DEFAULT_ITEM_CATEGORY_CODE = "defaultItemCategoryCode";
	}

	private String link=null;
	private String userName=null;
	private String password=null;	
	private String database=null;
	private String enquiryCode=null;
	private String outletCode=null;
	private String posID=null;
	/**
	 * Kept whenever setTimeout receives text that does not parse as an int.
	 */
	private int timeout=5000;
	
	private String option;
	

	public void setLink(String link)
	{
		this.link = link;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public void setEnquiryCode(String enquiryCode)
	{
		this.enquiryCode = enquiryCode;
	}

	public void setOutletCode(String outletCode)
	{
		this.outletCode = outletCode;
	}

	public void setPosID(String posID)
	{
		this.posID = posID;
	}
	
	/**
	 * Null or non-numeric text leaves timeout unchanged: "abc" keeps 5000 on a fresh Setup, while
	 * "8000" sets 8000.
	 */
	public void setTimeout(String timeoutStr){
		try{
			timeout = Integer.parseInt(timeoutStr);
		}catch(Exception e){
			
		}
	}

	public String getLink()
	{
		return link;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDatabase()
	{
		return database;
	}

	public String getEnquiryCode()
	{
		return enquiryCode;
	}

	public String getOutletCode()
	{
		return outletCode;
	}

	public String getPosID()
	{
		return posID;
	}
	
	public int getTimeout(){
		return this.timeout;
	}
	
	public String getOption(){
		return option;
	}
	
	public void setOption(String str){
		option = str;
	}
	
	/**
	 * Splits the option string on semicolons, then splits each item at its first colon. Items
	 * without a colon are skipped, and the first item whose trimmed key matches wins. With option
	 * "a:1; b: x:y", key b returns "x:y". A missing key or an empty option gives an empty string.
	 */
	public String findOption(String key){
		//分解成items
		if (!TextUtils.isEmpty(option)){
			String[] items = option.split(";");
			for (String itemStr: items){				
				String[] keyValue = itemStr.split(":", 2);//拆成key:value; 如果value里面有:的话，不参与拆分					
				if (keyValue.length>1){
					if (keyValue[0].trim().compareTo(key)==0){
						return keyValue[1].trim();						
					}					
				}
			}												
		}
		
		return "";
	}
	
	/**
	 * Runs the same search as findOption(key) but returns defaultValue when the key is absent. A
	 * key that is present with an empty value still returns an empty string, not the default.
	 */
	public String findOption(String key, String defaultValue){
		//分解成items
		if (!TextUtils.isEmpty(option)){
			String[] items = option.split(";");
			for (String itemStr: items){				
				String[] keyValue = itemStr.split(":", 2);//拆成key:value; 如果value里面有:的话，不参与拆分					
				if (keyValue.length>1){
					if (keyValue[0].trim().compareTo(key)==0){
						return keyValue[1].trim();						
					}					
				}
			}												
		}
		
		return defaultValue;
	}

	public String getMemberFeePaymentType(){
		return "Member Fee";
	}
	
	public String getMemberFeeTableNo(){
		return "NS[S2][NPT]";
	}
}
