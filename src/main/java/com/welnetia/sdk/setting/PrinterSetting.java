/*
 * Holds one printer's configuration and derives its device behaviour from a numeric type code, an
 * address and free-form "special" text; subclasses supply only the preference-key prefix. An
 * instance built with a positive type works from its own fields, and its setters change only those
 * fields. One built from a Context alone reads and writes the default SharedPreferences under keys
 * formed as prefix plus a fixed suffix. A printer with a master defers shared settings (copies,
 * order mode, buzzer, grouping, category, locations, tag, order-slip text) to that master, which
 * is how getRetryPrinter links fallback printers to their primary. The special text is scanned
 * line by line for keyed options, and a valid bitmap option overrides the type-range defaults for
 * paging, buffering and post-print timing, while the USB methods probe vendor/product pairs,
 * request permission and run a queued task once the controller reports a connection.
 */
package com.welnetia.sdk.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.printer.LanguageHelper;
import com.welnetia.sdk.printer.LanguageVietHelper;
import com.zj.usbsdk.UsbController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses only provide getPrefNamePrefix; every other member works from the type code, the
 * address and the special text.
 */
public abstract class PrinterSetting {
	public static final  String BRAND_INTERNAL="internal";
	public static int MAX_LINE_PER_PAGE =2000;
	/**
	 * When set, the getters that check it return the master's value instead of this instance's,
	 * except where a positive pType is tested first and a default is returned.
	 */
	PrinterSetting master=null;
	/**
	 * Returned by getTag only when there is no master.
	 */
	Object tag=null;
	String brand=null;
	/**
	 * Cache for checkBitmap: null means not parsed yet, an empty string means the special text has
	 * no bitmap line, and any other value is the raw option that filled the PRINTER_ fields.
	 * setSpecial resets it to null.
	 */
	String bitmapSetting=null;
	/**
	 * These PRINTER_ fields are filled only by a successful checkBitmap parse and are read only
	 * after checkBitmap returns true.
	 */
	int  PRINTER_PAGE_SIZE;
	int PRINTER_BUFFER_SIZE;
	boolean  PRINTER_CHECK_AFTER_PRINT;
	long PRINTER_SLEEP_AFTER_PRINT ;
	int PRINTER_LINEFEED;
	int PRINTER_RESET;
	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}
	/**
	 * The master's tag wins when present, so slaves report the same tag as their primary.
	 */
	public Object getTag() {
		if(master!=null)
			return master.getTag();
		else
			return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	Context c;
	/**
	 * A positive value puts the instance in fixed mode: address, port, column count and type come
	 * from the fields, setters update the fields and return false, and the other settings return
	 * their defaults. The Context-only constructor sets -1 so everything is read from preferences.
	 */
	int pType;
	String pAddress;
	/**
	 * Overrides the stored special text when non-null; setSpecial sets it, so later reads on this
	 * instance skip preferences.
	 */
	String pSpecial;
	int pPort;
	int pCol;
	
	/**
	 * Shared by isConnectedUSB and both connectUSB methods, reused when already present and
	 * cleared by closeUSB.
	 */
	public UsbController usbCtrl=null;
	/**
	 * The device found by the latest probe, or null when none of the candidate pairs matched.
	 */
	public UsbDevice dev=null;
	/**
	 * Task waiting for USB permission; the controller's handler runs and clears it on the connect
	 * message.
	 */
	private AsyncTask usbTask=null;
	/**
	 * getRetryPrinter calls this on every fallback printer it builds, pointing it at the primary.
	 */
	public void setMaster(PrinterSetting master){
		this.master=master;
	}
	public PrinterSetting(Context c ){
		this.c=c;
		this.pType=-1;
	}
	/**
	 * Fixed-mode constructor; pType must be positive for these fields to be used, otherwise the
	 * getters fall back to preferences. Special text is still read from preferences until
	 * setSpecial is called.
	 */
	public PrinterSetting(Context c, int pType, String pAddress, int pPort, int pCol){
			this.c=c;
			this.pType=pType;
			this.pAddress=pAddress;
			this.pSpecial=null;
			this.pPort=pPort;
			this.pCol=pCol;
	}
	/**
	 * Namespaces every preference key, so subclasses with different prefixes keep separate
	 * settings in the same default preferences file.
	 */
	public abstract String getPrefNamePrefix();
	
	
	/**
	 * Key suffixes appended to getPrefNamePrefix(); with a prefix P the address is stored under
	 * P_network_printer_ip.
	 */
	static final String pref_ip="_network_printer_ip";
	static final String pref_port="_network_printer_port";
	static final String pref_col="_network_printer_col";
	static final String pref_delay="_delay";
	static final String pref_copy="_copy";
	static final String pref_english="_network_printer_english";
	static final String pref_buzzer="_network_printer_buzzer";
	static final String pref_group_dish="_network_printer_group_dish";
	static final String pref_category="_cat";
	static final String pref_location="_location";
	static final String pref_type="_type";
	static final String pref_order_mode="_order_mode";
	static final String pref_enable_disable="_printer_enable_disable";
	
	static final String pref_special="_special";
	/**
	 * Defaults are kept as strings because every setting is stored as a string and parsed on read;
	 * the integer and long twins hold the same numbers.
	 */
	public static String DEFAULT_PORT="9100";
	public static int DEFAULT_PORT_INTEGER=9100;
	public static String DEFAULT_COL="40";
	public static String DEFAULT_COPY="1";
	public static String DEFAULT_DELAY="2000";
	public static int DEFAULT_DELAY_INTEGER=2000;
	public static String DEFAULT_ENGLISH_ONLY="true";
	public static String DEFAULT_BUZZER="0";
	public static String DEFAULT_GROUP_DISH="0";
	public static String DEFAULT_CATEGORY="1";
	public static String DEFAULT_LOCATION="-1";
	public static long DEFAULT_LOCATION_LONG=-1;
	public static String DEFAULT_TYPE="0";
	public static String DEFAULT_SPECIAL="";
	public static String DEFAULT_ORDER_MODE="0";
	public static String DEFAULT_Enable_Disable="1";
	
	/**
	 * Each getter below joins the subclass prefix with one suffix; clearPrinterSetting removes
	 * keys through them.
	 */
	public String getPrefNameIP(){
		return getPrefNamePrefix()+pref_ip;
	}
	public String getPrefNamePort(){
		return getPrefNamePrefix()+pref_port;
	}
	
	public String getPrefNameNoOfCol(){
		return getPrefNamePrefix()+pref_col;

	}
	public String getPrefNameDelay(){
		return getPrefNamePrefix()+pref_delay;

	}
	public String getPrefNameNoOfCopy(){
		return getPrefNamePrefix()+pref_copy;

	}
	public String getPrefNameEnglishOnly(){
		return getPrefNamePrefix()+pref_english;

	}
	public String getPrefNameBuzzer(){
		return getPrefNamePrefix()+pref_buzzer;

	}
	
	public String getPrefNameGroupDish(){
		return getPrefNamePrefix()+pref_group_dish;

	}
	public String getPrefNameCategory(){
		return getPrefNamePrefix()+pref_category;
	}
	public String getPrefNameLocation(){
		return getPrefNamePrefix()+pref_location;
	}
	public String getPrefNameType(){
		return getPrefNamePrefix()+pref_type;
	}
	
	public String getPrefNameOrderMode()
	{
		return getPrefNamePrefix()+pref_order_mode;
	}
	public String getprefNameEnableDisable() {
		return getPrefNamePrefix()+pref_enable_disable;
	}
	
	public String getPrefNameSpecial(){
		return getPrefNamePrefix()+pref_special;
	}
	
	/**
	 * Removes the keys in one editor; apply returns before the disk write finishes and reports no
	 * result, unlike the setters' commit. One removal uses getBrand() itself as the key.
	 */
	public void clearPrinterSetting(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor=prefs.edit();
        editor.remove(getPrefNameIP());  
        editor.remove(getPrefNameCategory());
        editor.remove(getPrefNameLocation());
        editor.remove(getBrand());
        editor.remove(getPrefNameOrderMode());
        editor.remove(getPrefNameNoOfCol());  
        editor.remove(getPrefNameNoOfCopy());
        editor.remove(getPrefNameBuzzer());
        editor.remove(getPrefNameGroupDish());
        editor.remove(getPrefNameType());
        editor.remove(getPrefNameSpecial());
        editor.remove(getPrefNamePort());  
        editor.remove(getPrefNameEnglishOnly());
        editor.remove(getPrefNameDelay());
        editor.remove(getprefNameEnableDisable());
        editor.apply();
	}
	/**
	 * The bitmap option wins. Otherwise types 350–399 give 128 and the rest of 300–399 give 256,
	 * because the narrower range is tested first. Example: type 355 → 128, type 320 → 256, type
	 * 100 → 0.
	 */
	public int getSendBufferSize(){
		
		if(checkBitmap()){
			return PRINTER_BUFFER_SIZE;
		}
		if(getType()>=350 && getType()<=399 )
			return 128;
		if(getType()>=300 && getType()<=399 )
			return 256;
		
		return 0;
	}
	
	/**
	 * False for types 300–399 and 980–989, true for all others.
	 */
	public boolean checkStablePrinter(){
		if( (getType()>=300 && getType()<=399 ) || (getType()>=980 && getType()<990)  )
			return false;
		return true;
	}
	/**
	 * Large fonts are refused for types 300–399 and for 600–619 when fewer than 100 columns are
	 * configured; getIsLargeFont and getFontType both consult this first.
	 */
	public boolean supportLargeFont(){
		if(  (getType()>=300 && getType()<=399) || (getType()>=600 && getType()<620 &&  getCol()<100 )   )
			return false;
		return true;
	}
	
	/**
	 * Parses the bitmap option once and caches the raw string in bitmapSetting; later calls only
	 * test that cache until setSpecial clears it. Example: the special line bitmap:24#256#1#300#5
	 * sets page size 24, buffer 256, check-after-print true, sleep 300, line feed 5 and reset 1
	 * because the sixth field is absent.
	 */
	public boolean checkBitmap(){
		try{
			if(bitmapSetting!=null)
				return !TextUtils.isEmpty(bitmapSetting);
			// format: pageSize#bufferSize#checkAfterPrint#sleepAfterPrint#lineFeed[#reset]
			String bitmapString= this.getBitmap();
			if(!TextUtils.isEmpty(bitmapString)){
				String data[]= bitmapString.split("#");
				// Fewer than five fields fails without caching, so the text is parsed again on the
				// next call.
				if(data.length<5)
					return false;
				PRINTER_PAGE_SIZE=Integer.parseInt(data[0]);
				PRINTER_BUFFER_SIZE=Integer.parseInt(data[1]);
				// Any nonzero third field turns post-print checking on.
				if(Integer.parseInt(data[2])==0)
					PRINTER_CHECK_AFTER_PRINT=false;
				else
					PRINTER_CHECK_AFTER_PRINT=true;
				PRINTER_SLEEP_AFTER_PRINT=Integer.parseInt(data[3]);
				PRINTER_LINEFEED=Integer.parseInt(data[4]);
				// Reset defaults to 1 when the optional sixth field is missing.
				if(data.length>=6)
					PRINTER_RESET=Integer.parseInt(data[5]);
				else
					PRINTER_RESET=1;
				
			}
			else{
				// Caching an empty string lets later calls return false without rereading
				// preferences.
				bitmapSetting="";
				return false;
			}
			bitmapSetting=bitmapString;
			return true;
		}catch(Exception e){
			return false;
		}
		
	}
	/**
	 * Returns 1 unless a valid bitmap option supplies its sixth field.
	 */
	public int getSupportReset(){
		if(checkBitmap()){
			return PRINTER_RESET;
		}
		return 1;
	}

	
	/**
	 * Bitmap line-feed count first, else 5 for types 350–399, else 0.
	 */
	public int getLineFeedBeforeCut(){
		if(checkBitmap()){
			return PRINTER_LINEFEED;
		}
		
		if(getType()>=350 && getType()<=399 )
			return 5;
		return 0;
	}
	/**
	 * Bitmap sleep value first, else 500 for types 300–399, else 100.
	 */
	public long getDelayAfterCmd(){
		
		if(checkBitmap()){
			return PRINTER_SLEEP_AFTER_PRINT;
		}
		if(getType()>=300 && getType()<=399 )
			return 500;
		return 100;
	}
	
	/**
	 * Bitmap page size first; otherwise the type picks it. Examples: 360 → 48; 301 → 8 (likewise
	 * 311, 321, 331, 341); 320 → 24; 250 → 48; anything else → 1024.
	 */
	public int getPageSize(){
		
		if(checkBitmap()){
			return PRINTER_PAGE_SIZE;
		}
		if(getType()>=300 && getType()<=399 )
			
		{
			if(getType()>=350 && getType()<=399 )
				return 48;
			if(getType()==301 || getType()==311 || getType()==321 || getType()==331 || getType()==341)
				return 8;
			return 24;
		}
		else if(getType()>=200 && getType()<=299 )
			return 48;
		return 1024 ;
	}
	/**
	 * 6000 for types 300–399, 3000 for all others.
	 */
	public int getInternalTimeout() {
		if(getType()>=300 && getType()<=399 )
			return 6000;
		return 3000;
	}
	
	/**
	 * Because && binds tighter than ||, this reads as three ranges: 60–99, 560–569 and 700–709.
	 */
	public boolean isVirtual(){
		if(  getType()>=60 && getType()<100 ||  getType()>=560 && getType()<570|| getType()>=700 && getType()<710  )
			return true;
		return false;
	}
	/**
	 * True only for font types 2 and 3, that is types whose last digit is 5 or 6 and which allow
	 * large fonts.
	 */
	public boolean getIsLargeFont() {
		if(!supportLargeFont())
			return false;
		return  getFontType()>1;
	}
	/**
	 * When large fonts are supported, the type's last digit picks the font: 5 → 2, 6 → 3, 1 → 0,
	 * anything else → 1. Example: type 105 → 2, type 111 → 0, type 305 → 1 because large fonts are
	 * refused for 300–399.
	 */
	public int getFontType() {
		if(!supportLargeFont())
			return 1;
		
		if(getType()%10==5)
			return 2;
		if(getType()%10==6)
			return 3;
		if(getType()%10==1)
			return 0;
		return 1;
	}
	/**
	 * Uses the strict form, so share addresses also count as having no drawer.
	 */
	public boolean supportCashierDrawer(){
		return !isEmail(true);
	}
	public  boolean supportGraphics(){
		return checkSupportGraphics(getType());
		
	}
	public boolean supportText(){
		return checkSupportText(getType());
	}
	
	/**
	 * Static, so callers can test a raw type code without an instance. Returns false for 140–149
	 * and for 700–980 inclusive.
	 */
	public static  boolean checkSupportGraphics(int type){
		
		if(type>=140 && type<150)
			return false;
		if(type>=700&& type<=980)
			return false;
		
		return true;
		
	}
	/**
	 * False for 500–549 and 130–138; 139 is outside the second range because of the strict < test.
	 */
	public static boolean checkSupportText(int type){
		if (   (  (type>=500 && type<=549)  || (type>=130 && type<139)   )  )
			return false;
		return true;
	}
	/**
	 * The bitmap flag overrides. Otherwise checking is off for the ranges tested by isSunmi,
	 * isIMin and isAdyen (80–89, 1010–1019, 1020–1029) and for types 120–129 and 300–499, and on
	 * for everything else.
	 */
	public boolean checkAfterPrint(){
		
		
		if(checkBitmap()){
			return PRINTER_CHECK_AFTER_PRINT;
		}
		int type=getType();
		boolean fix=isSunmi() || isIMin() || isAdyen() ||( (type>=120 && type<=129) ||(  (type>=300 && type<=399) || (type>=400 && type<=499) ));
		if(fix)
			return false;
		return true;
	}
	
	/**
	 * True only for types 700–709 whose address begins with 127, such as a loopback address.
	 */
	public boolean checkSupportLineDisplay() {
		int type = getType();
		if ((type >= 700) && (type < 710)&&(getAddess().startsWith("127"))) {
			return true;
		}
		return false;
	}


	
	/**
	 * Fixed mode returns pAddress as given; otherwise the stored IP key, or an empty string when
	 * unset. The transport and built-in checks below all read the address through this.
	 */
	public String getAddess(){
		if(pType>0)
			return this.pAddress;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString(getPrefNameIP(), "");
	}
	/**
	 * Fixed mode only updates the field and returns false, since nothing is persisted; otherwise
	 * the result is commit's success flag. The other setters follow the same pattern.
	 */
	public boolean setAddess(String value){
		if(pType>0){
			this.pAddress=value;
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameIP(), value);
		 return editor.commit();
	}
	/**
	 * pSpecial takes priority, so after setSpecial this instance no longer reads the stored value.
	 */
	public String getSpecial(){
		if(pSpecial!=null)
			return pSpecial;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString(getPrefNameSpecial(), "");
	}
	/**
	 * Writes to preferences even in fixed mode, unlike most setters; the value is stored as a
	 * string.
	 */
	public boolean setEnableDisable(int value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getprefNameEnableDisable(), Integer.toString(value));
		 return editor.commit();
	}
	
	/**
	 * Reads the string form first. If the key holds a non-string value, getString throws
	 * ClassCastException and the int form is read instead. Defaults to 1 when unset.
	 */
	public int getEnableDisable()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		int getEnableDisable;
		
		try{
				getEnableDisable = Integer.parseInt(sp.getString(getprefNameEnableDisable(),DEFAULT_Enable_Disable));
		}
		catch(ClassCastException E){
				getEnableDisable = sp.getInt(getprefNameEnableDisable(),Integer.parseInt(DEFAULT_Enable_Disable));			
		}
		return getEnableDisable;
	
	}
	/**
	 * Keeps only the trimmed special lines that end with the literal four characters backslash, r,
	 * backslash, n, and joins them with real newlines, leaving that suffix in place. Example: of
	 * three lines where only the first and last carry the suffix, the result is those two lines
	 * separated by one newline.
	 */
	public String getCustomizeLabel() {
		String special;
		if(pSpecial!=null)
			special= pSpecial;
		else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			special=prefs.getString(getPrefNameSpecial(), "");
		}
		
		String lines[]=special.split("\n");
		StringBuilder sb_label=new StringBuilder();
		for(String line:lines){
			line=line.trim();
			if(line.endsWith("\\r\\n")) {
				if(sb_label.length()!=0)
					sb_label.append("\n");
				sb_label.append(line);
			}
		}
		return sb_label.toString();
	}
	/**
	 * Clears the bitmap cache so checkBitmap reparses, holds the text on this instance and
	 * persists it, in fixed mode too.
	 */
	public boolean setSpecial(String value){
		bitmapSetting=null;
		pSpecial=value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameSpecial(), value);
		 return editor.commit();
	}
	
	/**
	 * Fixed mode gives 0 and a slave asks its master; otherwise the stored value is used, with
	 * default 0. A non-numeric stored value throws NumberFormatException, as in the other parsing
	 * getters.
	 */
	public int getOrderMode() {
		if(pType>0){
			return Integer.parseInt(DEFAULT_ORDER_MODE);
		}
		if(master!=null){
			
			return master.getOrderMode();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameOrderMode(), DEFAULT_ORDER_MODE));
	}
	 public boolean setOrderMode(int ordermode){
		 if(pType>0)
			 return false;
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameOrderMode(), Integer.toString(ordermode));
		 return editor.commit();
	 }
	
	/**
	 * Graphic printing is inferred from the column count: 100 or more columns.
	 */
	public boolean isGraphicPrint(){
		return getCol()>=100;
	}
	/**
	 * Column count comes from the field in fixed mode, else from preferences with default 40.
	 */
	public int getCol(){
		if(pType>0)
			return this.pCol;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameNoOfCol(), DEFAULT_COL));
	}
	public boolean setCol(int value){
		if(pType>0){
			this.pCol=value;
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameNoOfCol(), Integer.toString(value));
		 return editor.commit();
	}
	/**
	 * In preference mode the stored type is used, with default 0; a zero type makes isAvailable
	 * false.
	 */
	public int getType(){
		if(pType>0)
			return this.pType;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameType(), DEFAULT_TYPE));
	}
	/**
	 * In fixed mode, a value of zero or less turns this instance into a preference-backed one,
	 * since the getters test pType>0.
	 */
	public boolean setType(int value){
		if(pType>0){
			this.pType=value;
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameType(), Integer.toString(value));
		 return editor.commit();
	}
	/**
	 * Port comes from the field in fixed mode, else from preferences with default 9100.
	 */
	public int getPort(){
		if(pType>0)
			return this.pPort;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNamePort(), DEFAULT_PORT));
	}
	
	public boolean setPort(int value){
		if(pType>0){
			this.pPort=value;
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNamePort(), Integer.toString(value));
		 return editor.commit();
	}
	/**
	 * Fixed instances return the default delay; others read the delay from preferences.
	 */
	public int getDelay(){
		if(pType>0)
			return Integer.parseInt(DEFAULT_DELAY);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameDelay(), DEFAULT_DELAY));
	}
	public boolean setDelay(int value){
		if(pType>0)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameDelay(), Integer.toString(value));
		 return editor.commit();
	}
	/**
	 * Fixed mode gives 1 and a slave uses its master's count; otherwise the stored value is used,
	 * with default 1.
	 */
	public int getNumCopy(){
		if(pType>0)
			return Integer.parseInt(DEFAULT_COPY);
		if(master!=null){
			return master.getNumCopy();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameNoOfCopy(), DEFAULT_COPY));
	}
	public boolean setNumCopy(int value){
		if(pType>0)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameNoOfCopy(), 
				 Integer
				 .toString(value));
		 return editor.commit();
	}
	/**
	 * Boolean.parseBoolean maps anything but a case-insensitive "true" to false; fixed mode and
	 * unset keys give true.
	 */
	public boolean getEnglishOnly(){
		if(pType>0)
			return Boolean.parseBoolean(DEFAULT_ENGLISH_ONLY);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Boolean.parseBoolean(prefs.getString(getPrefNameEnglishOnly(), DEFAULT_ENGLISH_ONLY));
	}
	public boolean setEnglishOnly(boolean value){
		if(pType>0)
			return false;SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameEnglishOnly(), 
				 Boolean.toString(value));
		 return editor.commit();
	}
	
	/**
	 * Fixed mode gives 0. A slave passes through its master's value only when order is true, gets
	 * 0 when it is false, and reads its own stored value when order is null. Example: a slave
	 * asked with order=false returns 0 even if the master's buzzer is set.
	 */
	public int getBuzzer(Boolean order){
		if(pType>0)
			return Integer.parseInt(DEFAULT_BUZZER);
		
		if(master!=null && order!=null){
			if(order)
				return master.getBuzzer(order);
			else
				return 0;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameBuzzer(), DEFAULT_BUZZER));
	}
	public boolean setBuzzer(int value){
		if(pType>0)
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameBuzzer(), 
				 Integer.toString(value));
		 return editor.commit();
	}
	
	/**
	 * Fixed mode gives 0 and a slave uses its master's value; otherwise the stored value is used,
	 * with default 0.
	 */
	public int getGroupDish(){
		if(pType>0)
			return Integer.parseInt(DEFAULT_GROUP_DISH);
		if(master!=null){
			return master.getGroupDish();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameGroupDish(), DEFAULT_GROUP_DISH));
	}
	public boolean setGroupDish(int value){
		if(pType>0)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameGroupDish(), 
				 Integer.toString(value));
		 return editor.commit();
	}

	/**
	 * Fixed mode gives 1 and a slave uses its master's value; otherwise the stored value is used,
	 * with default 1.
	 */
	public int getcategory(){
		if(pType>0)
			return Integer.parseInt(DEFAULT_CATEGORY);
		if(master!=null){
			return master.getcategory();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.parseInt(prefs.getString(getPrefNameCategory(), DEFAULT_CATEGORY));
	}
	public boolean setCategory(int value){
		if(pType>0)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameCategory(), 
				 Integer.toString(value));
		 return editor.commit();
	}

	
	/**
	 * Fixed mode yields [-1] and a slave returns its master's list. Otherwise the stored comma
	 * list is split and entries that fail to parse are dropped. Example: 3,5,x → [3, 5]; the
	 * default -1 → [-1].
	 */
	public List<Long> getLocationList(){
		List <Long> list=new ArrayList<Long>();
		
		if(pType>0)
			list.add(-1L);
		else if(master!=null){
			return master.getLocationList();
		}
		else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String locations= prefs.getString(getPrefNameLocation(),DEFAULT_LOCATION);
			String []s_locations=locations.split(",");
			for(String s_location:s_locations){
				try{
					Long id=Long.parseLong(s_location);
					list.add(id);
				}catch(Exception e){
					
				}
			}
		}
		
		return list;
	}
	/**
	 * Same parsing as getLocationList, but into a map whose key and value are both the id, so
	 * duplicates collapse and callers can test membership.
	 */
	public Map<Long, Long> getLocation(){
		Map<Long, Long> filter=new HashMap<Long, Long>();
		
		if(pType>0)
			filter.put(-1L,-1L);
		else if(master!=null){
			return master.getLocation();
		}
		else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String locations= prefs.getString(getPrefNameLocation(),DEFAULT_LOCATION);
			String []s_locations=locations.split(",");
			for(String s_location:s_locations){
				try{
					Long id=Long.parseLong(s_location);
					filter.put(id, id);
				}catch(Exception e){
					
				}
			}
		}
		
		return filter;
	}
	
	/**
	 * Returns the seq-th non-negative id, or -1 when seq is past the end. Negative ids, including
	 * the default -1, are skipped in preference mode, so with nothing stored every seq gives -1.
	 * Example: 4,-1,7 with seq 1 → 7.
	 */
	public long getLocation(int seq){
		List<Long> list=new ArrayList<Long>();
		
		if(pType>0)
			list.add(-1L);
		else if(master!=null){
			return master.getLocation(seq);
		}
		else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String locations= prefs.getString(getPrefNameLocation(),DEFAULT_LOCATION);
			String []s_locations=locations.split(",");
			for(String s_location:s_locations){
				try{
					Long id=Long.parseLong(s_location);
					if(id>=0)
					list.add(id);
				}catch(Exception e){
					
				}
			}
		}
		if(seq>=list.size())
			return -1;
		return list.get(seq);
	}
	
	
	/**
	 * Joins the ids with commas, for example [3, 5] → 3,5. An empty list stores the default -1,
	 * which getLocationList reads back as [-1].
	 */
	public boolean setLocation(List<Long> values){
		if(pType>0)
			return false;
		String filters=null;
		for(long value:values){
			if(filters==null)
				filters=Long.toString(value);
			else
				filters+=","+Long.toString(value);
		}
		if(filters==null)
			filters=DEFAULT_LOCATION;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(getPrefNameLocation(), 
				 filters);
		 return editor.commit();
	}
	
	/**
	 * getEnglishOnly true selects LanguageVietHelper and false the base LanguageHelper; a new
	 * helper is built on each call.
	 */
	public LanguageHelper getLanguageHelper() {
		if(getEnglishOnly()){
			return new LanguageVietHelper();
		}
		else{
			return new LanguageHelper();
		}
	}
	/**
	 * Sets up a new formatter with the column count, mode and language helper. UCS2 is then turned
	 * on for built-in devices per isSunmiBuildIn or isIMinBuildIn, for strict message addresses,
	 * for the internal brand, or when an encoding line exists.
	 */
	public FormatText getFormatter(int mode){
		FormatText formatter=new FormatText();
		formatter.setup(c, this,getCol(), mode,getLanguageHelper());
		if(isSunmiBuildIn() || isIMinBuildIn() || isEmail(true)){
			formatter.setSupportUCS2(true);
		}  else if(TextUtils.isEmpty(getBrand())==false && getBrand().compareTo(PrinterSetting.BRAND_INTERNAL)==0){
			formatter.setSupportUCS2(true);
		}
		else if (!TextUtils.isEmpty(getEncoding())){
			formatter.setSupportUCS2(true);
		}
		return formatter; 
	}
	
	
	
	/**
	 * Finds the first line starting with encoding:, in any case, and returns the trimmed text
	 * between the first and second colon. Example: encoding: X → X. A line with leading spaces
	 * does not match, and trim removes a trailing carriage return.
	 */
	public String getEncoding(){

		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){
			if(line.toLowerCase().startsWith("encoding:")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}
		
		return null;

	}
	/**
	 * The prefix test has no colon, so any line beginning setmealitem matches. A matching line
	 * with no colon has no value, and the search moves on to later lines.
	 */
	public String getPrintSetMealItem(){


		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){

			if(line.toLowerCase().startsWith("setmealitem")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}

		return null;

	}
	
	/**
	 * Returns the value after the first colon of the first imagetop line, scanned as in
	 * getPrintSetMealItem.
	 */
	public String getPrintImageTop(){

		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){

			if(line.toLowerCase().startsWith("imagetop")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}

		return null;

	}
	
	/**
	 * Returns the value after the first colon of the first imagebottom line, scanned as in
	 * getPrintSetMealItem.
	 */
	public String getPrintImageBottom(){

		
		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){
			

			if(line.toLowerCase().startsWith("imagebottom")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}
		
		return null;

	}
	
	
	/**
	 * Maps a short code to a configured printer: r1 → PrefManager.getReceiptPrinter, r2 →
	 * getPaidPrinter, and o plus a number → the order printer with that number. Every o is removed
	 * before parsing, so o2 → 2. Unknown codes return null, and exceptions such as a bad number
	 * are logged and also give null.
	 */
	public static  PrinterSetting getPrinter(Context c, String type){
		type=type.toLowerCase().trim();
		try {
			if(type.compareTo("r1")==0)
				return PrefManager.getReceiptPrinter(c);
			else if(type.compareTo("r2")==0)
				return PrefManager.getPaidPrinter(c);
			else if(type.startsWith("o")){
				type= type.replace("o", "");
				return PrefManager.getOrderPrinter(c, Integer.parseInt(type));

			}
		}
		catch (Exception e) {
			DishManager.eventError("PrinterManager", "getPrinter("+type+") has enountered " +e.getClass().getSimpleName()+":"+e.getMessage());

		}
		return null;
	}
	
	/**
	 * Builds fallback printers from retry lines, for example retry:o1:r2 yields order printer 1
	 * and the paid printer. The leading retry token matches no code and is dropped by the null
	 * check. Each result gets this printer as master, and a printer that already has a master
	 * returns an empty list, so chains built here stay one level deep.
	 */
	public List<PrinterSetting> getRetryPrinter(Context c){
		String special=getSpecial();
		List<PrinterSetting> list=new ArrayList<PrinterSetting>();
		if(TextUtils.isEmpty(special) || this.master!=null)
			return list;
		String lines[]=special.split("\n");
		for(String line:lines){
			
			if(line.toLowerCase().startsWith("retry:")){

				String [] parameters=line.split(":");
				
				for(String parameter:parameters){
					PrinterSetting p=getPrinter( c, parameter);
					if(p!=null){
						p.setMaster(this);
						list.add(p);
					}
				}

				

			}
		}
		return list;
	}
	
	/**
	 * Returns the value after the first colon of the first codepage: line, matched in any case, or
	 * null.
	 */
	public String getCodePage(){

		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){
			if(line.toLowerCase().startsWith("codepage:")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}
		
		return null;
	}
	/**
	 * Raw value of the first bitmap: line, which checkBitmap parses; any text after a second colon
	 * is lost.
	 */
	public String getBitmap(){

		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){
			if(line.toLowerCase().startsWith("bitmap:")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}

		return null;
	}
	
	/**
	 * Returns the value after the first colon of the first imin: line, matched in any case, or
	 * null.
	 */
	public String getiMin(){
		
		String special=getSpecial();
		if(TextUtils.isEmpty(special))
			return null;
		String lines[]=special.split("\n");
		for(String line:lines){
			if(line.toLowerCase().startsWith("imin:")){
				String [] str=line.split(":");
				if(str.length>1)
					return str[1].trim();
			}
		}
		
		return null;

	}
	
	/**
	 * Requires both a non-empty address and a positive type.
	 */
	public boolean isAvailable(){
		return !TextUtils.isEmpty(getAddess()) && getType()>0;
	}
	/**
	 * Address prefixes select the transport: usb and bt here, message-style prefixes in isEmail.
	 */
	public boolean isUSB(){
		String address=getAddess();
		return !TextUtils.isEmpty(address) && address.startsWith("usb");
	}
	public boolean isBluetooth(){
		String address=getAddess();
		return !TextUtils.isEmpty(address) && address.startsWith("bt");
	}
	
	
	/**
	 * True for addresses beginning email, sms or the two listed messaging prefixes; a share
	 * address counts only when strict is true.
	 */
	public boolean isEmail(boolean strict){
		String address=getAddess();
		return (!TextUtils.isEmpty(address) && (address.startsWith("email") 
				|| address.startsWith("sms")
				||address.startsWith("whatsapp")
				||address.startsWith("telegram")
				||(address.startsWith("share") && strict  )
				));
	}

	public boolean isSunmi(){
		int type=getType();
		return type>=80 && type<=89;
	}
	public boolean isIMin(){
		int type=getType();
		return type>=1010 && type<=1019;
	}
	public boolean isAdyen(){
		int type=getType();
		return type>=1020 && type<=1029;
	}
	
	public boolean isSunmiBuildIn(){
		int type=getType();
		if(type>=80 && type<=89){
			String address=getAddess();
			if(!TextUtils.isEmpty(address) && (address.startsWith("127.0.0.1")||address.startsWith("localhost"))){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true for any type in 1010–1019.
	 */
	public boolean isIMinBuildIn(){
		int type=getType();
		if(type>=1010 && type<=1019){
			String address=getAddess();
			if(!TextUtils.isEmpty(address) &&( address.startsWith("usb")||address.startsWith("bt"))){
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns true for any type in 1020–1029.
	 */
	public boolean isAdyenBuildIn(){
		int type=getType();
		if(type>=1020 && type<=1029){
			String address=getAddess();
			if(!TextUtils.isEmpty(address) &&( address.startsWith("lan")||address.startsWith("local"))){
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Covers 10000–11000 inclusive.
	 */
	public boolean isCloud(){
		int type=getType();
		return type>=10000 && type<=11000;
	}
	
	public boolean isPowa(){
		int type=getType();
		return type>=400 && type<=499;
	}
	public boolean isEpson(){
		int type=getType();
		return type>=100 && type<=199;
	}
	public boolean isStar(){
		int type=getType();
		return type>=500 && type<=549;
	}
	public boolean isStarMPOP(){
		int type=getType();
		return type>=550 && type<=569;
	}
	
	public boolean isBixolon(){
		int type=getType();
		return type>=600 && type<620;
	}
	public boolean isLabel(){
		int type=getType();
		return type>=900 && type<1000;
	}
	
	/**
	 * Closing also drops the controller, so the next connect call builds a new one and installs a
	 * fresh handler.
	 */
	public void closeUSB(){
			if(usbCtrl!=null){
				usbCtrl.close();
				usbCtrl=null;
				dev=null;
			}
	}

	/**
	 * Lists every attached device; the order follows the HashMap and is not stable.
	 */
	public static List<UsbDevice> listUSBDevices(Context c){
		List<UsbDevice> result=new ArrayList<UsbDevice>();
		UsbManager usbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for(String key:deviceList.keySet()){
			UsbDevice dev=deviceList.get(key);
			result.add(dev);
			
		}
		return result;

	}

	/**
	 * Returns candidate vendor/product pairs in probe order. A usb:V:P address, with V and P in
	 * decimal, comes first (usb:100:200 → vendor 100, product 200), followed by a fixed list that
	 * is always appended. A malformed address logs a warning and leaves only the fixed list.
	 */
	private List<USBCode> getUSBDeviceCode() {
		ArrayList<USBCode> codes=new ArrayList<USBCode>();
		String usb=getAddess();
		if(!TextUtils.isEmpty(usb) && usb.startsWith("usb")) {
			String[] token=usb.split(":");
			if(token!=null && token.length>=3){
				try {
					int vendorId = Integer.valueOf(token[1], 10);
					int productId = Integer.valueOf(token[2], 10);
					codes.add(new USBCode(vendorId, productId));
				}
				catch (Exception e) {
					DishManager.eventWarning("PrinterManager", "Invalid Printer USB code:" +usb);

				}
			}
		}
		codes.add(new USBCode(7358, 3));
		codes.add(new USBCode(7344, 3));
		codes.add(new USBCode(1155, 22336));
		codes.add(new USBCode(1171, 34656));
		codes.add(new USBCode(4070, 33054));
		codes.add(new USBCode(1157, 30017));
		codes.add(new USBCode(7358, 2));
		codes.add(new USBCode(7531, 3));
		codes.add(new USBCode(7531, 2));
		return codes;
	}
	
	/**
	 * Probes without requesting permission: returns true only when a matching device is found and
	 * access is already granted. A controller created here has no handler, and the connect methods
	 * reuse an existing controller, so connect and disconnect messages are handled only when
	 * connectUSB creates it first.
	 */
	public boolean  isConnectedUSB(Activity activity) {
		try {
			List<USBCode> codes = getUSBDeviceCode();
			if (usbCtrl == null) {
				usbCtrl = new UsbController(activity, null);
			}
			// Closes any open connection before probing, so calling this drops a live link.
			usbCtrl.close();
			for (int i = 0; i < codes.size(); i++) {
				UsbDevice dev = usbCtrl.getDev(codes.get(i).vendorId, codes.get(i).productId);
				// Assigned on every pass, so dev ends null when no pair matches.
				this.dev = dev;

				if (dev != null) {

				    if(PrefManager.isDebug())
					DishManager.eventInfo("PrinterManager", "Found USB Printer " + String.format("Vendor %X Product %X", codes.get(i).vendorId, codes.get(i).productId));
					break;
				}

			}
			if (this.dev != null) {
				if(!usbCtrl.isHasPermission(this.dev)){
					
					return false;
				}
				
				return true;
				
			}
            return false;
		}catch(Exception e){
			DishManager.eventError("PrinterManager", "USB Encounter " +e.getClass().toString()+":"+e.getMessage());
            return false;
		}

	}
	
	
	/**
	 * Returns -1 when a device was found (the task runs now, or from the handler after permission
	 * is granted) and 0 when none is found or an error occurs. On connect the handler runs the
	 * task of the latest call that requested permission.
	 */
	public int  connectUSB(Activity activity,final AsyncTask task) {
		try {
			List<USBCode> codes = getUSBDeviceCode();
			if (usbCtrl == null) {
				// Message 0 reports a connection and runs the pending task; message 1 reports a
				// disconnection and closes and forgets the controller.
				usbCtrl = new UsbController(activity, new Handler() {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 0:
								Toast.makeText(activity, "Connected to USB Printer", Toast.LENGTH_SHORT).show();
								if(usbTask!=null){
									// Cleared before execute, so the task runs at most once even
									// if another connect message arrives.
									AsyncTask pending=usbTask;
									usbTask=null;
									pending.execute();
								}
								break;
							case 1:

								Toast.makeText(activity, "USB Printer is disconnected!", Toast.LENGTH_SHORT).show();
								closeUSB();
								break;
							default:
								break;
						}
					}
				});
			}
			usbCtrl.close();
			for (int i = 0; i < codes.size(); i++) {
				UsbDevice dev = usbCtrl.getDev(codes.get(i).vendorId, codes.get(i).productId);
				this.dev = dev;

				if (dev != null) {

					DishManager.eventInfo("PrinterManager","Found USB Printer " +String.format("Vendor %X Product %X" ,codes.get(i).vendorId, codes.get(i).productId));
					break;
				}

			}
			if (this.dev != null) {
				if(!usbCtrl.isHasPermission(this.dev)){
					usbTask=task;
					usbCtrl.getPermission(this.dev);
					return -1;
				}
				// Permission is already held, so the task starts now and nothing is queued for the
				// handler.
				task.execute();
				return -1;
			}
			DishManager.eventError("PrinterManager", "No usb printer is connected");

			return 0;
		}catch(Exception e){
			DishManager.eventError("PrinterManager", "USB Encounter " +e.getClass().toString()+":"+e.getMessage());
			return 0;
		}

	}

	/**
	 * Runs the same probe as the task variant, but returns true as soon as a device is found,
	 * whether permission is held or only requested. It queues no task, so a task left by an
	 * earlier connectUSB call still runs on the next connect message.
	 */
	public boolean  connectUSB(Activity activity) {
		try {
			List<USBCode> codes = getUSBDeviceCode();
			if (usbCtrl == null) {
				usbCtrl = new UsbController(activity, new Handler() {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 0:
								Toast.makeText(activity, "Connected to USB Printer", Toast.LENGTH_SHORT).show();
								if(usbTask!=null){
									AsyncTask pending=usbTask;
									usbTask=null;
									pending.execute();
								}
								break;
							case 1:
								Toast.makeText(activity, "USB Printer is disconnected!", Toast.LENGTH_SHORT).show();
								closeUSB();
								break;
							default:
								break;
						}
					}
				});
			}
			usbCtrl.close();
			for (int i = 0; i < codes.size(); i++) {
				UsbDevice dev = usbCtrl.getDev(codes.get(i).vendorId, codes.get(i).productId);
				this.dev = dev;
				if (dev != null) {

					DishManager.eventInfo("PrinterManager", "Found USB Printer " + String.format("Vendor %X Product %X",codes.get(i).vendorId, codes.get(i).productId));
					break;
				}

			}
			if (this.dev != null) {
				if(!usbCtrl.isHasPermission(this.dev)){
					usbCtrl.getPermission(this.dev);
				}
				return true;
			}
			DishManager.eventError("PrinterManager", "No usb printer is connected");

			return false;
		}catch(Exception e){
			DishManager.eventError("PrinterManager", "USB Encounter " +e.getClass().toString()+":"+e.getMessage());
			return false;
		}

	}


	/**
	 * The constructor takes the vendor id first, then the product id.
	 */
	class USBCode{
		int productId;
		int vendorId;
		USBCode(int vendorId,int productId){
			this.productId=productId;
			this.vendorId=vendorId;
		}
	}
	
	/**
	 * A slave uses its master's header; otherwise the app-wide header comes from PrefManager.
	 */
	public  String getOrderSlipPrefix(){
		if(master!=null)
			return master.getOrderSlipPrefix();
		return PrefManager.getOrderslipHeader(c);	
	}
	/**
	 * A slave uses its master's footer; otherwise the app-wide footer comes from PrefManager.
	 */
	public String getOrderSlipFooter(){
		if(master!=null)
			return master.getOrderSlipFooter();
		return PrefManager.getOrderslipFooter(c);
	}
	

}
