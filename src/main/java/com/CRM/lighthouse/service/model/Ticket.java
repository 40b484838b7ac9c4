/*
 * Holds one ticket line, a rate id and a quantity, exposed to ksoap2 as two indexed properties so
 * it can be written into SOAP requests.
 */
package com.CRM.lighthouse.service.model;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Ticket implements KvmSerializable{
	private long rateId;
	private int quantity;
	
	public long getRateId() {
		return rateId;
	}
	public void setRateId(long rateId) {
		this.rateId = rateId;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	@Override
	public Object getProperty(int index) {
		// Indexes 0 and 1 must stay in step with setProperty, getPropertyInfo and the count of 2;
		// any other index yields null.
		switch(index) { 
		case 0:
			return rateId;
		case 1:
			return quantity;
		}
		return null;
	}
	@Override
	public void setProperty(int index, Object value) {
		switch(index) { 
		case 0:
			rateId = Integer.parseInt(value.toString());
			break; 
		case 1:
			quantity = Integer.parseInt(value.toString());
			
		}
	}
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo pi) {
		switch(index) { 
		case 0:
			pi.type = PropertyInfo.INTEGER_CLASS;
			pi.name = "rateId";
			break;
		case 1:
			pi.type = PropertyInfo.INTEGER_CLASS;
			pi.name = "quantity";
			break;
		}
	}
	@Override
	public int getPropertyCount() {
		return 2;
	}
}
