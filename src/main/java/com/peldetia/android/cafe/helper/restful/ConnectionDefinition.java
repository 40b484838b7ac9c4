/*
 * Two enums each pair a constant with a fixed int: HttpCode holds HTTP status numbers such as C200
 * = 200, and ProcessErrorCode holds local failure codes 0 to 3, both read through getValue().
 */
package com.peldetia.android.cafe.helper.restful;

public class ConnectionDefinition {
	
	public enum HttpCode {
		C401 (401),
		C400 (400),
		C500 (500),
		C501 (501),
		C200 (200),
		C201 (201);
		
		private int value;
		
		private HttpCode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
	}
	
	public enum ProcessErrorCode {
		
		CAN_NOT_CONNECT_TO_SERVER (0),
		INVALID_URL_REQUEST (1),
		PARSE_TO_OBJECT_FAIL (2),
		UNKNOWN_ERROR (3);
		
		private int value;
		
		private ProcessErrorCode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
	}

}
