/*
 * Builds the header lines for a receipt or order slip from the key/value notes attached to an
 * Order. The map is built once in the constructor by KV.map and is only read afterwards. Key holds
 * the literal note keys that lookups use. getReceiptTop assembles its lines from getMethod,
 * getDay, getTime and several date keys. getOrderSlipTop returns exactly the same lines.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialNote {
	
	public interface Key {
		String Method = "Method";
		String Order_Type = "Order Type";
		
		String Day		  = "Day";
		String Time		  = "Time";
		String Order_Date = "Order Date";
		String Pickup_Date= "Pickup Date";
		String Schedule_Date = "Schedule Date";
		String Delivery_Date = "Delivery Date";
		
		String Cutlery = "Cutlery";
		String Express = "Express";
		
		String Name = "Name";
		String Email = "Email";
		String Contact = "Contact";

		String Address = "Address";
		String Address_Note = "Address Note";
		
		String Address_1 = "Address 1";
		
		String Delivery_Address = "Delivery Address";
		String Address_Location = "Address Location";
		String Address_Postal = "Address Postal";
		String Delivery_Postal_Code = "Delivery Postal Code";
		String Receiver_Name  = "Receiver Name";
		String Receiver_Phone = "Receiver Phone";
		String Delivery_Unit_No = "Delivery Unit No";
		String Delivery_Instruction = "Delivery Instruction";
		
		String Payment_Details = "Payment Details";
		
		String Ref_Id 	= "Ref Id";
		String PromoCode = "PromoCode";
		
		String Fee		= "Fee";
		String Other 	= "Other"; 
		
	}
	
	Order  order;
	/**
	 * Filled once in the constructor; every lookup in this class reads from it without modifying
	 * it.
	 */
	HashMap<String, String> list = null;

	public SpecialNote(Order _o) {
		order = _o;
		list = KV.map(_o);
	}

	/**
	 * Returns the raw stored text, which may be empty or the word "null"; use get when those
	 * should count as absent.
	 */
	public String find(String key) {
		return list.get(key);
	}
	
	/**
	 * Treats an empty value, or the text "null" in any letter case, as absent, so "NULL" yields
	 * null and the date line that depends on it is skipped.
	 */
	String get(String key) {
		String s = list.get(key);
		if ( TextUtils.isEmpty(s) || s.compareToIgnoreCase("null")==0 ) {
			s = null;
		}
		return s;
	}
	
	/**
	 * Returns null rather than an empty list when neither Method nor Order Type is set. Example:
	 * Method "Pickup", Time "12:30" and Order Date "D" give ["Pickup", "12:30", "Order Date: D"].
	 */
	public List<String> getReceiptTop() {
		List<String> top = null;
		String sm = getMethod();
		if ( !TextUtils.isEmpty(sm) ) {
			top = new ArrayList<String>();
			top.add(sm);
			
			if ( !TextUtils.isEmpty(getDay()))
				top.add(getDay());
			
			if ( !TextUtils.isEmpty(getTime()))
				top.add(getTime());

			String date = null;
			// Schedule Date takes precedence over Order Date; at most one of the two is printed,
			// while Pickup and Delivery dates are each added on their own.
			date = get(Key.Schedule_Date);
			if ( date != null ) {
				top.add("Schedule Date: " + date);
			} else {
				date = get(Key.Order_Date);
				if ( date != null )
					top.add("Order Date: " + date);
			}
			
			date = get(Key.Pickup_Date);
			if ( date != null )
				top.add("Pickup Date: " + date);
			date = get(Key.Delivery_Date);
			if ( date != null )
				top.add("Delivery Date: " + date);

			// Express and Cutlery come straight from the map without get's "null" check, so any
			// non-empty text is printed.
			if ( !TextUtils.isEmpty( list.get(Key.Express) ) )
				top.add("Express: " + list.get(Key.Express)); 
			
			if ( !TextUtils.isEmpty( list.get(Key.Cutlery) ) )
				top.add("Provide Cutlery: " + list.get(Key.Cutlery)); 
		}
		return top;
	}
	
	public List<String> getOrderSlipTop() {
		return getReceiptTop();
	}

	/**
	 * Method wins whenever it is non-empty; otherwise Order Type is returned as stored, which may
	 * be null or empty.
	 */
	public String getMethod() {
		String sm = null;
		if ( !TextUtils.isEmpty( list.get(Key.Method) ) ) {
			sm = list.get(Key.Method);
		} else {
			sm = list.get(Key.Order_Type);
		}
		return sm;
	}
	
	/**
	 * Day "Mon" with Time "12:00" gives "Mon (12:00)"; Time alone gives "12:00"; Day alone gives
	 * "Mon"; neither gives "".
	 */
	public String getDayTime() {
		String _d = list.get( Key.Day );
		String _t = list.get( Key.Time );
		
		StringBuilder _s = new StringBuilder();	

		if ( !TextUtils.isEmpty(_d) )
			_s.append(_d);
		if ( !TextUtils.isEmpty(_t) && _s.length() > 0 )
			_s.append(" ("+_t+")");
		else if ( !TextUtils.isEmpty(_t)  )
			_s.append(_t);
		return _s.toString();
	}
	
	public String getDay() {
		return list.get( Key.Day );
	}
	
	public String getTime() {
		return list.get( Key.Time );
		
	}
}
