/*
 * Holds one loyalty member's card details, profile, points and vouchers, and turns them into JSON
 * and into printed enquiry, receipt and customer-display text. fromJSON and toJSON carry the same
 * scalar fields plus the used-voucher array. The voucher list, phone, email and order are kept
 * only in memory. During a sale, setSales moves the current balance into prevPoints and records
 * the awarded points, and printReceiptInfo later uses these to choose between a balance breakdown
 * and a single total. updateMemberInfo merges a freshly fetched member into this one, and
 * setReadableNote builds up note lines that appear on the prints.
 */
package com.welnetia.sdk.CRM.Cedele;

import android.app.Activity;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AscentisMember extends AbstractJSONMember
{	
	private String cardNo=null;
	private String name=null;
	private String expiryDate=null;
	private String totalPoints=null;
	private String memberType=null;
	private String memberStatus=null;
	private String dob=null;
	
	//set by setSales
	private String awardedPoints;
	/**
	 * Balance before the last setSales call. When it is empty, no sale has shifted it yet, and
	 * getPrevPoints falls back to totalPoints.
	 */
	private String prevPoints;
	
	private String rebatePoints;
	
	private String readableNote; //lines separated by \n
	
	/**
	 * Vouchers applied to the current bill, kept apart from list (the vouchers supplied through
	 * setList or updateMemberInfo). Of the two, only this one is written to JSON.
	 */
	private List<AscentisVoucher> usedList=null;	
	
	private String phone=null;
	private String email=null;	
	private List<AscentisVoucher> list=null;

	private Order order;
	
	/**
	 * Leaves list null. It also leaves usedList null when the JSON carries an empty usedVouchers
	 * array, unlike the no-argument constructor.
	 */
	public AscentisMember(JSONObject jobj) throws JSONException
	{
		fromJSON(jobj);
	}
	
	public AscentisMember()
	{
		list = new ArrayList<AscentisVoucher>();
		usedList = new ArrayList<AscentisVoucher>();
	}
	
	public Order getOrder(){
		return order;
	}
	
	public void setOrder(Order o){
		order = o;
	}	
	
	public String getCardNo()
	{
		return cardNo;
	}
	public void setCardNo(String cardNo)
	{
		this.cardNo = cardNo;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getExpiryDate()
	{
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}
	public String getTotalPoints()
	{
		return totalPoints;
	}
	
	/**
	 * Parses the points string as a number, returning 0 instead of throwing for null, empty or
	 * non-numeric text; e.g. "250.5" gives 250.5 and "abc" gives 0.
	 */
	public double getTotalRedeemablePoints(){
		try{
			return Double.parseDouble(getTotalPoints());
		}catch (Exception e){
			return 0;
		}
	}
	
	/**
	 * An empty totalPoints leaves all three fields untouched. Otherwise the old total becomes
	 * prevPoints: with total "100", setSales("120", "20") leaves prev "100", total "120" and
	 * awarded "20".
	 */
	public void setSales(String totalPoints, String awardedPoints){
		if (!TextUtils.isEmpty(totalPoints)){
			this.prevPoints = this.totalPoints;
			this.totalPoints = totalPoints;
			
			this.awardedPoints = awardedPoints;
		}
		
	}
	
	public String getAwardedPoints()
	{
		return awardedPoints;
	}
	
	public String getPrevPoints()
	{
		if (TextUtils.isEmpty(prevPoints)){
			return totalPoints;
		}else{
			return prevPoints;
		}
	}
	public void setTotalPoints(String totalPoints)
	{
		this.totalPoints = totalPoints;
	}
	
	public String getRebatePoints(){
		return rebatePoints;
	}
	
	public void setRebatePoints(String rebatePoints){
		this.rebatePoints = rebatePoints;
	}
	
	public String getMemberType()
	{
		return memberType;
	}
	public void setMemberType(String memberType)
	{
		this.memberType = memberType;
	}
	public String getMemberStatus()
	{
		return memberStatus;
	}
	public void setMemberStatus(String memberStatus)
	{
		this.memberStatus = memberStatus;
	}
	public String getDob()
	{
		return dob;
	}
	public void setDob(String dob)
	{
		this.dob = dob;
	}
	public String getPhone()
	{
		return phone;
	}
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}

	public List<AscentisVoucher> getList()
	{
		return list;
	}
	public void setList(List<AscentisVoucher> list)
	{
		this.list = list;
	}
	
	public List<AscentisVoucher> getUsedVoucher(){
	
		return usedList;
	}
	
	/**
	 * Callers must make sure usedList holds at least one voucher, because ArrayList get and remove
	 * throw on an empty list.
	 */
	public AscentisVoucher getFirstVoucher(){
		return usedList.get(0);
	}
	public AscentisVoucher removeFirstVoucher(){
		return usedList.remove(0);
	}	
	
	/**
	 * Creates the list on demand, since the JSON constructor can leave usedList null.
	 */
	public void addUsedVoucher(AscentisVoucher e){
		if (usedList==null){
			usedList = new ArrayList<AscentisVoucher>();
		}
		usedList.add(e);
	}
	
	public String getReadableNote(){
		return readableNote;
	}
	
	/**
	 * With update true and an existing note, v is appended on a new line, so "A" followed by ("B",
	 * true) gives the two lines A and B. Otherwise v replaces the note.
	 */
	public void setReadableNote(String v, boolean update){
		if (update && !TextUtils.isEmpty(readableNote)){
			readableNote = readableNote+"\n" + v;
		}else{
			readableNote = v;
		}
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes made through either side are
	 * shared.
	 */
	public void setUsedVoucherList(List<AscentisVoucher> voucherList){
		this.usedList = voucherList;
	}
	

	@Override
	public void fromJSON(JSONObject jobj) throws JSONException
	{
		// The null fallback keeps absent keys as null rather than empty strings.
		this.cardNo = jobj.optString("cardNo",null);
		this.name = jobj.optString("name", null);
		this.expiryDate = jobj.optString("expiryDate", null);			
		this.totalPoints = jobj.optString("totalPoints", null);						
		this.memberType = jobj.optString("memberType", null);
		this.memberStatus = jobj.optString("memberStatus", null);
		this.dob = jobj.optString("dob", null);
		
		this.prevPoints = jobj.optString("prevPoints",null);
		this.awardedPoints = jobj.optString("awardedPoints",null);		
		this.rebatePoints = jobj.optString("rebatePoints",null);
		
		this.readableNote = jobj.optString("readableNote", null);
		
				
		// getJSONArray throws JSONException when usedVouchers is missing or is not an array. An
		// empty array leaves usedList as it was.
		JSONArray jarr =jobj.getJSONArray("usedVouchers");
		if (jarr!=null && jarr.length()>0){
			usedList = new ArrayList<AscentisVoucher>();
			for (int i = 0; i< jarr.length(); i++){
				 // Reuses the jobj parameter for each element, because the outer object is not
				 // read again after this point.
				 jobj = jarr.getJSONObject(i);
				 AscentisVoucher v = new  AscentisVoucher(jobj);
				 usedList.add(v);
			}
		}		
	}

	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jobj = new JSONObject();

		// On Android, JSONObject.put with a null value removes the key, so null fields are left
		// out and read back as null.
		jobj.put("cardNo", this.cardNo);
		jobj.put("name", this.name);
		jobj.put("expiryDate", this.expiryDate);		
		jobj.put("totalPoints", this.totalPoints);								
		jobj.put("memberType", this.memberType);
		jobj.put("memberStatus", this.memberStatus);
		jobj.put("dob", this.dob);
		
		jobj.put("prevPoints", this.prevPoints);
		jobj.put("awardedPoints", this.awardedPoints);		
		jobj.put("rebatePoints",this.rebatePoints);
		jobj.put("readableNote", this.readableNote);
				

		//Reconstruct voucher list.
		JSONArray jarr = new JSONArray();
		// A null usedList is written as an empty array, so toJSON always emits the usedVouchers
		// key that fromJSON requires.
		if (usedList!=null){
			for (AscentisVoucher e: usedList){
				jarr.put(e.toJSON());
			}
		}
		jobj.put("usedVouchers", jarr);
		return jobj;
	}
		
	/**
	 * 
	 * @param newMem
	 * @param overwrite set to false, only overwrite if newMem attributes not empty or null.
	 */
	public void updateMemberInfo(AscentisMember newMem, boolean overwrite){
		// cardNo, phone, email, the note, the order, usedList and the three point-change fields
		// are never copied. With overwrite false, each field changes only when newMem's value is
		// non-empty, so a partial reply leaves existing data in place.
		if (overwrite || (!TextUtils.isEmpty(newMem.getName()))){
			this.name = newMem.getName();
		}
		
		if (overwrite || (!TextUtils.isEmpty(newMem.getExpiryDate()))){
			this.expiryDate = newMem.getExpiryDate();
		}
		
		if (overwrite || (!TextUtils.isEmpty(newMem.getTotalPoints()))){
			this.totalPoints = newMem.getTotalPoints();
		}
		
		if (overwrite || (!TextUtils.isEmpty(newMem.getMemberType()))){
			this.memberType = newMem.getMemberType();
		}
		
		if (overwrite || (!TextUtils.isEmpty(newMem.getMemberStatus()))){
			this.memberStatus = newMem.getMemberStatus();
		}
		
		if (overwrite||(!TextUtils.isEmpty(newMem.getDob()))){
			this.dob = newMem.getDob();
		}
		
		// The voucher list is taken by reference only when it is non-empty. Under overwrite it is
		// always taken, and it may then become null.
		if (overwrite || (newMem.getList()!=null && (newMem.getList().size()!=0))){
			this.list = newMem.getList();
		}
	}
	
	@Override
	public String printEnquiryInfo(){
		StringBuilder b = new StringBuilder();
		
		
		
		b.append("Member Enquiry\n");
		// Stamps the device's current time, formatted with the default locale.
		b.append("\n Date    : " + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));    
		b.append("\n==============================");				    
		
		b.append("\n  Card No :" + getCardNo());  
		b.append("\n  Name    :" + getName());  
		b.append("\n  Points  :" + getTotalPoints());   
		b.append("\n  Expiry  :" + getExpiryDate());   		
		b.append("\n  Type    :" + getMemberType());
		
		if (!TextUtils.isEmpty(getReadableNote())){
			b.append("\n==============================");
			b.append(getReadableNote());
		}
		
		return b.toString();
	}
	
	public String getCustomerDisplay(){
		StringBuilder b = new StringBuilder();
		b.append("Member ID: " + getMaskCardNo());
		if (!TextUtils.isEmpty(getReadableNote())){
			b.append("\n" + getReadableNote());
		}
		
		return b.toString();
	}
	
	/**
	 * Replaces the 2nd to 5th characters of the card no with 'X'.
	 * @return
	 */
	public String getMaskCardNo(){
		// Replaces characters at indices 1 to 4 with X, stopping at the string's length; e.g.
		// "12345678" gives "1XXXX678" and "AB" gives "AX".
		if (getCardNo()==null){
			return "";
		}
		StringBuilder sb = new StringBuilder(getCardNo());
		for (int i = 1; i< 5 && i< sb.length(); i++){
			sb.setCharAt(i, 'X');
		}
		
		return sb.toString();
	}
	
	String showEmptyIfNull(String v){		
		return TextUtils.isEmpty(v)?"":v;
	}
	
	/**
	 * Treats null, empty, non-numeric and zero values alike: "0.00" and "abc" return true, while
	 * "15" returns false.
	 */
	boolean doubleStrIsEmpty(String v){
		if (!TextUtils.isEmpty(v)){
			try{
				return Double.parseDouble(v)==0;
			}catch(Exception e){
				
			}			
		}
		
		return true;
	}
	
	public boolean hasRebatePoints(){
		return !doubleStrIsEmpty(rebatePoints);
	}
	
	/**
	 * Return true if points awarded to member this bill.
	 * @return
	 */	
	public boolean hasRewardsPoints(){
		return !doubleStrIsEmpty(awardedPoints);
	}
	
	String redeemPaymentName=null;
	String cashVoucherPaymentName=null;
	/**
	 * Each name is read from the stored option string once and then cached on this member. A blank
	 * result is looked up again on the next call.
	 */
	public String getRedeemPaymentName(Activity act){
		if (TextUtils.isEmpty(cashVoucherPaymentName)){
			cashVoucherPaymentName = new Pref(act).getSetup().findOption(Setup.OPTION_KEY.PAYMENT_REDEEM_TYPE_NAME,"Member Points");
		}
		
		return cashVoucherPaymentName;
	}
	
	public String getCashPaymentName(Activity act){
		if (TextUtils.isEmpty(redeemPaymentName)){
			redeemPaymentName = new Pref(act).getSetup().findOption(Setup.OPTION_KEY.PAYMENT_VOUCHER_CASH_TYPE_NAME, "Cash Voucher");
		}
		return redeemPaymentName ;
	}
	/**
	 * Print member info when print receipt.
	 * @return
	 */
	@Override
	public String printReceiptInfo(){
			StringBuilder b = new StringBuilder();
			b.append(" Member ID: " + showEmptyIfNull(getMaskCardNo()));				
			b.append("\n Member Name: " + showEmptyIfNull(getName()));	
			b.append("\n Expiry Date: " + getExpiryDate());
				
			// Non-zero awarded points switch the receipt to separate previous, awarded and
			// new-balance lines, e.g. 100, 20 and 120. Otherwise a single total line is printed.
			if (!doubleStrIsEmpty(getAwardedPoints())){	
				b.append("\n Prev Balance: " + showEmptyIfNull(getPrevPoints()));	
				b.append("\n Points Awarded: " + showEmptyIfNull(getAwardedPoints()));
				b.append("\n New Points Bal: " + getTotalPoints());
			}else{
				b.append("\n Total Points:" + getTotalPoints());
			}
			
			return b.toString();
	}

	@Override
	public String getProvider()
	{
		return "Ascentis";
	}

	@Override
	public String getMemberInfo()
	{
		// Shows an empty card part when the card number is missing.
		return this.getName() + "(" +this.getMaskCardNo() +")";
	}

	/**
	 * The bill hooks do nothing for this member type: the two bill methods return null and the two
	 * need checks return false.
	 */
	@Override
	public String closedBill(DishManager dm, Order order)
	{
		return null;
	}

	@Override
	public String reopenedBill(DishManager dm, Order order)
	{
		return null;
	}

	@Override
	public boolean needClosedBill(DishManager dm, Order order)
	{
		return false;
	}

	@Override
	public boolean needReopenedBill(DishManager dm, Order order)
	{
		return false;
	}
	
}
