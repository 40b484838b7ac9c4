/*
 * Turns digit key codes into small numbers through one lazily created shared instance whose buffer
 * persists between calls; a leading zero is held until a second digit completes it.
 */
package com.ALBENEX;

import android.content.Context;
import android.widget.Toast;

public class KDSKeyManager {
	
	private String currentValue = "";
	private static KDSKeyManager kdsKeyManager;
	
	private KDSKeyManager(){}
	
	public static KDSKeyManager instance(){
		if(kdsKeyManager == null)
		kdsKeyManager = new KDSKeyManager();
		return kdsKeyManager;
	}
	
	/**
	 * Returns 0 for a non-digit key or a lone leading '0', which stays buffered and shows a
	 * prompt; otherwise it parses and clears the buffer, e.g. '0' then '7' shows "7" and returns
	 * 7, while '5' alone returns 5.
	 */
	public int update(Context context, int code){
		if (getNumberByKeyCode(code) == null) {
			return 0;				
		}
		currentValue += getNumberByKeyCode(code);
		if (currentValue.equals("0")) {
			Toast.makeText(context, "Enter 2 digits",
					Toast.LENGTH_SHORT).show();
			return 0;
		} else {
			if (currentValue.length() == 2)
				Toast.makeText(context, currentValue.substring(1),
						Toast.LENGTH_SHORT).show();
			int value = Integer.parseInt(currentValue);
			currentValue = "";
			return value;
		}
	}
	
	// codes are the character values of '0' to '9'
	private String getNumberByKeyCode(int keyCode){
		switch (keyCode) {
		case 48:		
			return "0";
		case 49:
			return "1";
		case 50:
			return "2";
		case 51:
			return "3";
		case 52:
			return "4";
		case 53:
			return "5";
		case 54:
			return "6";
		case 55:
			return "7";
		case 56:
			return "8";
		case 57:
			return "9";
		}
		return null;
	}
}
