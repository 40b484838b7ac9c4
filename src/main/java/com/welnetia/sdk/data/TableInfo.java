/*
 * Stores where a customer or table came from as a source tag plus content, printed as
 * "source:content". Source "t" means the content is a table number, optionally followed by
 * ",note". The other setters tag phone, Facebook id or IP content as "s", "f" or "i". set(String)
 * parses the printed form back.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

/***** Table info kept as source:content ****/
public class TableInfo {

	String content = "";
	/**
	 * Defaults to "t", so a fresh instance prints as "t:".
	 */
	String source = "t";
	static final String separator = ":";

	public String getContent() {
		return this.content;
	}
	
	public String getSource() {
		return this.source;
	}
	
	public void set(TableInfo tinfo) {
		this.content = tinfo.getContent();
		this.source  = tinfo.getSource();
	}
	
	/**
	 * Expect source:table 
	 * <br>Format1 f:ND,2 [TABLE] 
	 * @param raw string
	 */
	public void set(String raw) {
		if ( TextUtils.isEmpty( raw ) ) {
			source  = "t";
			content = "";
			return ;
		}
		// The limit of 2 splits only at the first colon: "f:ND,2" gives source "f" and content
		// "ND,2", "a:b:c" keeps "b:c" as content, and "12" with no colon becomes table "12".
		String str[] = raw.split(separator,2);
		if ( str.length >= 2 ) {
			source  = str[0];
			content = str[1];
		} else {
			source  = "t";
			content = raw;
		}
	}

	public void setTable(String tableNo) {
		this.content = tableNo;
		this.source = "t";
	}

	/**
	 * tableNo "12" with note "VIP" stores "12,VIP", which getTableNo and getTableNote split apart
	 * again.
	 */
	public void setTable(String tableNo, String optionalTableNote) {
		this.content = tableNo;
		if ( !TextUtils.isEmpty(optionalTableNote) )
			this.content += "," + optionalTableNote;
		this.source = "t";
	}

	public String getTableNo() {
		if ( TextUtils.isEmpty( content ) )
			return "";
		// Only the first comma separates number from note, so a note may itself contain commas.
		String str[] = content.split(",", 2);
		return str[0];
	}

	/**
	 * Removes every "[S2]" and then only the first "[NPT...]" tag, so "[NPT004]12[S2]" becomes
	 * "12". Input shorter than 3 characters is returned unchanged. When no "[NPT" tag is found,
	 * the substring call fails inside the try, and the text comes back with only "[S2]" removed.
	 */
	public static String removeKeywords(String raw) {
		if ( TextUtils.isEmpty( raw ) || raw.length() < 3 ) {
			return raw;
		}
		
		raw = raw.replace("[S2]", "");
		
		//try to remove the first [NPT...] tag, e.g. [NPT004]
		String keyword = "[NPT";
		try {
			int s = raw.indexOf("[NPT");
			int e = raw.indexOf("]", s);
			keyword =  raw.substring(s, e+1);
			raw = raw.replace(keyword, "");
		} catch ( Exception e ) {
			// NO NPT keywords
		}
		
		return raw;
	}
	
	public String getTableNote() {
		if ( TextUtils.isEmpty( content ) )
			return null;
		String str[] = content.split(",", 2);
		// Without a comma there is no note, so "12" returns null while "12,VIP" returns "VIP".
		if ( str.length == 2 ) {
			return str[1];
		}
		return null;
	}

	public void setMobile(String phone) {
		this.content = phone;
		this.source  = "s";
	}

	public void setFacebook(String fbid) {
		this.content = fbid;
		this.source  = "f";
	}
	
	public void setIP(String ip) {
		this.content = ip;
		this.source  = "i";
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		// An empty source prints the content alone; otherwise the output has the same
		// "source:content" shape that set(String) parses.
		if ( TextUtils.isEmpty(this.source) ) {
			return this.content;
		} else
			return this.source+":"+this.content;
	}
}
