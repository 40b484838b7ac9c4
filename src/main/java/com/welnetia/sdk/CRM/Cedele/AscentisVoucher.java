/*
 * Holds one voucher's code, type fields and expiry, plus an in-memory redeemable flag and tag, and
 * converts the voucher to and from JSON using the names in Key. Only the six Key fields
 * round-trip. type, isRedeemable and tag are not serialized, so a voucher rebuilt from JSON has a
 * null type and isRedeemable set to true.
 */
package com.welnetia.sdk.CRM.Cedele;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AscentisVoucher extends AbstractJSON
{
	private String code=null;
	private String typeCode=null;
	private String type =null;
	private String typeValue =null;
	private String typeName=null;
	private String typeDesc=null;
	private String expiryDate=null;		
	
	public AscentisVoucher(){}
	
	public AscentisVoucher(JSONObject jobj) throws JSONException{
		fromJSON(jobj);
	}
	
	/**
	 * Starts as true and changes only through setIsRedeemable.
	 */
	private boolean isRedeemable = true;
	
	
	//运行时代入的对象
	private Object tag = null;
	
	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jobj  = new JSONObject();
		
		jobj.put(Key.code, this.code);
		jobj.put(Key.typeCode, this.typeCode);			
		jobj.put(Key.typeValue, this.typeValue);
		jobj.put(Key.typeName, this.typeName);
		jobj.put(Key.typeDesc, this.typeDesc);
		jobj.put(Key.expiryDate, this.expiryDate);				
		
		return jobj;
	}

	@Override
	public void fromJSON(JSONObject jobj) throws JSONException
	{
		// Absent keys stay null.
		this.code = jobj.optString(Key.code, null);
		this.typeCode = jobj.optString(Key.typeCode,null);			
		this.typeValue= jobj.optString(Key.typeValue,null);
		this.typeName = jobj.optString(Key.typeName,null);
		this.typeDesc = jobj.optString(Key.typeDesc,null);
		this.expiryDate = jobj.optString(Key.expiryDate,null);
	}
	
	public String getCode()
	{
		return code;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}

	public String getTypeCode()
	{
		return typeCode;
	}
	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}

	public String getTypeValue()
	{
		return typeValue;
	}

	public void setTypeValue(String typeValue)
	{
		this.typeValue = typeValue;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	public String getTypeDesc()
	{
		return typeDesc;
	}

	public void setTypeDesc(String typeDesc)
	{
		this.typeDesc = typeDesc;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public boolean isRedeemable()
	{
		return isRedeemable;
	}

	public void setIsRedeemable(boolean isRedeemable)
	{
		this.isRedeemable = isRedeemable;
	}
	
	public void setTag(Object tag){
		this.tag = tag;
	}
	
	public Object getTag(){
		return tag;
	}

	/**
	 * Shared key names that toJSON and fromJSON both use, so the two stay spelled alike.
	 */
	interface Key{
		 String code = "code";
		 String typeCode ="typeCode";
		 String typeValue ="typeValue";
		 String typeName = "typeName";
		 String typeDesc = "typeDesc";
		 String expiryDate="expiryDate";
	}
	
	/**
	 * Builds a two-line label from type and typeValue, with the code in brackets on the second
	 * line. type must be non-null, because startsWith is called on it. A Discount type with value
	 * 10 gives "Discount (10%)". A Cash type passes the value through DishManager's price
	 * formatter, so its typeValue must parse as a double. Any other type shows type and value as
	 * they are.
	 */
	public String PrintableString(){
		
		String msg = getType();
		
		if (getType().startsWith("Discount")){			
			msg = "Discount (" + getTypeValue() + "%)";
		}else if (getType().startsWith("Cash")){
			String p = DishManager.getInstance().formatPrice(Double.parseDouble(getTypeValue()),true);
			msg = "Cash (" + p +")"; 
		}else{
			msg = getType() + " (" + getTypeValue() +")";
		}
		
		msg +="\n [" + getCode()+"]";
		return msg;
	}
	
}
