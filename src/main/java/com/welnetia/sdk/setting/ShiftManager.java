/*
 * Tracks shifts as a list of start times, newest first, together with a global shift index and a
 * reopen flag, all kept in the "shiftSetting" preferences. The constructor restores this state and
 * seeds the first start from the cloud's first create time when nothing is stored. closeShift
 * pushes a new start and reopenShift undoes the latest close once. Lookup methods map times onto
 * shift boundaries. autoSettlement stamps orders and closes the shift at the day's opening time,
 * and each mutating call saves at once.
 */
package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.data.Order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftManager {
	
	private Context context;
	
	public ShiftManager(Context context,CloudManager cm) {
		this.context = context;
		restore(cm);
	}
	
	public static final String PREF_NAME = "shiftSetting";
	
	public interface Key{
		String START_TIME = "start";
		String END_TIME = "end";
		String INDEX = "index";
		
	}
	
	public interface Pref{
		
		String REOPEN = "reopen";
		String GLOBAL_INDEX = "index";
		String TIME_ARR = "time";
		
	}
	

	
	boolean reopen = false;
	long shiftGlobalIndex;
	/**
	 * Index 0 is the current shift's start. Each close inserts at the front, so the shift at index
	 * i ends at entry i-1 minus 1.
	 */
	List<Long> lShiftTime;
	
	public long getShiftIndex() {
		return shiftGlobalIndex;
	}
	 /**
	  * Works only after closeShift set the flag and while two or more starts exist. It drops the
	  * newest start, decrements the index and clears the flag, so a second call without a new
	  * close returns false.
	  */
	 public boolean reopenShift(){
		 if(reopen && lShiftTime.size()>1){
			 PrefManager.resetShiftTime();
			 lShiftTime.remove(0);
			 shiftGlobalIndex--;
			 reopen = false;
			 return save();
		 }
		 
		 return false;
		 
		 
	 }
	 
	 public boolean disableReopen(){
		 reopen = false;
		 return save();
	 }
	 
	 public boolean canReopen(){
		 return reopen;
	 }
	 
	 /**
	  * Returns -1 for an index beyond the list; index 0 is the current shift's start.
	  */
	 public long getShiftStartTime(int index){
		 if(this.lShiftTime.size()>index){
			 
			 return this.lShiftTime.get(index);
		 }
		 
		 return -1;
	 }
	 
	 /**
	  * Stores time+1 as the new start so the previous shift ends exactly at time: closing at 1000
	  * starts the next shift at 1001.
	  */
	 public boolean closeShift(long time){
		 PrefManager.resetShiftTime();
		 shiftGlobalIndex ++;
		 lShiftTime.add(0,time+1);
		 reopen = true;
		 return save();
	 }
	 
	 public class ShiftTime{
		 long globalIndex;
		 long startTime;
		 long endTime;
		 ShiftTime(long globalIndex,long startTime,long endTime){
			 this.globalIndex = globalIndex;
			 this.startTime = startTime;
			 this.endTime = endTime;
			 
		 }
		 
		 
		 public long getStartTime() {
			return startTime;
		}
		 
		 public long getEndTime() {
			return endTime;
		}
		 /**
		  * The "user" field is read through the enclosing ShiftManager's context.
		  */
		 JSONObject toJSON() throws JSONException {
			 JSONObject json = new JSONObject();
			 json.put("user", PrefManager.getUser(context));
			 json.put(Key.START_TIME,this.startTime);
			 json.put(Key.END_TIME, this.endTime);
			 json.put(Key.INDEX, this.globalIndex);
			 return json;
		 } 
	 }
	 
	 /**
	  * Walks from the oldest boundary to the newest, treating each start minus 1 as a close time.
	  * The first close inside [time1,time2) takes that shift's start from entry i+1, and every
	  * close inside updates the end. With [3001,2001,1001,0], time1 1500 and time2 2500, close
	  * 1000 is skipped, close 2000 sets start 1001 and end 2000, and 3000 stops the loop. If no
	  * close falls in range, a zero-length span at time1 is returned.
	  */
	 public ShiftTime getShiftTime(long time1,long time2){
		 if(this.lShiftTime.size()>1){
			 long eTime = 0;
			 long sTime = 0;
			 boolean sFound = false;
			 for(int i=(lShiftTime.size()-2);i>=0;i--){
				 long shiftT = lShiftTime.get(i)-1;
				 if(shiftT>=time1 && shiftT<time2){
					 if(!sFound){
						 
						 sTime = lShiftTime.get(i+1);
						 sFound = true;
					 }
	            	eTime = shiftT;
	             }
				 if(shiftT>time2){
					 break;
				 }
			 }
			 
			 if(eTime==0){
				 return new ShiftTime(0,time1,time1);
			 }else{
			
			 	return new ShiftTime(0,sTime,eTime);
			 }
		 }
		  
		 return new ShiftTime(0,time1,time1);
		 
		 
	 }
	 
	 /**
	  * Removes starts older than sTime from the oldest end and stops at the first one that is not
	  * older. Index 0 is never removed. When sTime is 0 or less, nothing changes and true is
	  * returned without saving.
	  */
	 public boolean removeShift(long sTime){
		 if(sTime>0){
		 	for(int i=this.lShiftTime.size()-1;i>0;i--){
		 		if(this.lShiftTime.get(i)<sTime){
		 			this.lShiftTime.remove(i);
		 		}else{
		 			break;
		 		}
		 		
		 	}
		 	
		 	return save();
		 	}
		 return true;
	 }
	 
	 
	 /**
	  * Finds the newest start not after time and returns that start minus 1, the end of the shift
	  * before it. With [3001,2001,1001,0], time 2500 gives 2000. A time in the oldest shift gives
	  * -1.
	  */
	 public long getShiftPrev(long time){
		 for(int i=0;i<lShiftTime.size();i++){
			 if(time>=lShiftTime.get(i)){
				 if((lShiftTime.size()-1) > i){
				 
					 return lShiftTime.get(i) - 1;
				 }
				 return -1;
			 }
		 }
		 return -1;
	 }

    /**
     * Acts only when both report-shift and auto-settlement are enabled and the current shift began
     * before today's opening time. With checkOnly set it only reports true. Otherwise it stamps
     * orders up to the opening time as "system1", then closes the shift so the next one starts at
     * openingTime+1.
     */
    public boolean autoSettlement(DishManager dm, boolean checkOnly) {
         if(PrefManager.getReportShift(context) && PrefManager.getReportAutoSettlement(context)){
             long openingTime = PrefManager.getOpeningTimeOfTheDay(context, true);
             if (getShiftStartTime(0) < openingTime){
                 if (!checkOnly) {
                     DishManager.eventInfo("CloudManager",
                             "Auto Settlement (" + openingTime + ") for Shift Index " + getShiftIndex());
                     updateOrder(dm, "system1", -1, openingTime, getShiftIndex());
                     closeShift(openingTime);
                 }
                 return true;
             }
         }
         return false;
    }

     public void updateOrder(DishManager dm, String user, long startTime, long endTime, long shiftIndex){

         List<Order> listOrder = dm.getListOrder(false);
         // without a start time, use the earliest order's creation time
         if (startTime <= 0){
             for(Order order : listOrder){
                 long orderCreateTime = order.getCreateTime();
                 if (startTime <= 0 || orderCreateTime<startTime)
                     startTime = orderCreateTime;
             }
         }
         JSONObject body = new JSONObject();
         try {
             body.put("user",user);
             body.put(Key.START_TIME,startTime);
             body.put(Key.END_TIME,endTime);
             body.put(Key.INDEX, shiftIndex);
         } catch (Exception e) {
         }
         for(Order order : listOrder){
             long orderCreateTime = order.getCreateTime();

             // An order is stamped when it was created in [startTime, endTime).
             if(startTime<=0 || orderCreateTime >= startTime) {
                 if (orderCreateTime < endTime){
                     order.shiftClose(body);
                     dm.saveOrder(order, false);
                 }
             }
         }
     }
	 
	 /**
	  * The times are written as the string of a JSON array, and the commit result is returned.
	  */
	 private boolean save(){
		 SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		 SharedPreferences.Editor ed = sp.edit();
		 ed.putBoolean(Pref.REOPEN,reopen);
		 ed.putLong(Pref.GLOBAL_INDEX,shiftGlobalIndex);
		 JSONArray value = new JSONArray();
		 for(Long t:lShiftTime){
			value.put(t); 
		 }
		 ed.putString(Pref.TIME_ARR, value.toString());
		 return ed.commit();
	 }
	 
	 /**
	  * After clearing, restore(null) rebuilds the defaults: reopen false, index 2 and a single
	  * start time of 0.
	  */
	 public boolean reset(){
		 SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		 SharedPreferences.Editor ed = sp.edit();
		 ed.clear();
		 ed.commit();
		 return restore(null);
	 }
	 
	 public JSONObject getJSONObject(){
		 try{
			 JSONObject json = new JSONObject();
			 json.put(Pref.REOPEN,reopen);
			 json.put(Pref.GLOBAL_INDEX,shiftGlobalIndex);
			 JSONArray value = new JSONArray();
			 for(Long t:lShiftTime){
				value.put(t); 
			 }
			 // TIME_ARR is stored as the array's string form, matching save.
			 json.put(Pref.TIME_ARR, value.toString());
			 return json;
		 }catch(Exception ex){
			 return null;
		 }
	 }
	 /**
	  * The index defaults to 2 when absent, and a readable stored array is loaded without saving.
	  * If parsing fails, 0 is appended to whatever was read and the state is saved. With no stored
	  * array, the list is seeded with the cloud's first create time or 0.
	  */
	 private boolean restore(CloudManager cm){
		 lShiftTime = new ArrayList<Long>();
		 SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		 reopen = sp.getBoolean(Pref.REOPEN,false);
		 shiftGlobalIndex = sp.getLong(Pref.GLOBAL_INDEX, 2);
		 if(sp.contains(Pref.TIME_ARR)){
			 //try to read
			 try{
				 JSONArray value = new JSONArray(sp.getString(Pref.TIME_ARR, ""));
				for(int i=0;i<value.length();i++){
					lShiftTime.add(new Long(value.getLong(i)));
				}
				return true;
				 
			 }catch(Exception ex){
				 
				 this.lShiftTime.add(new Long(0));
				 return save();
			 }

		 }
		 if(cm!=null){
			 this.lShiftTime.add(new Long(cm.getFirstCreateTime()));
		 }else{
			 this.lShiftTime.add(new Long(0));
		 }
		 return save();

	 }
}
