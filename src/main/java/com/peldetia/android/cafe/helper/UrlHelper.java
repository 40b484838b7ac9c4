/*
 * Static helpers that split an encoded query string into an ordered key-to-value map and decode
 * single strings as UTF-8 URL text.
 */
package com.peldetia.android.cafe.helper;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UrlHelper {

	private static final String TAG = "UrlHelper";


	public static Map<String, String> splitQuery(String encodedQuery) {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		try {
			// A null query makes split throw; the outer catch logs it and an empty map is
			// returned.
			String[] pairs = encodedQuery.split("&");
			for (String pair : pairs) {
				// A pair with no '=' gives idx -1, so substring throws and parsing stops,
				// returning the pairs read so far. A repeated key keeps its first position but
				// takes the later value; "a=1&b=x%20y" gives a→1, b→"x y".
				int idx = pair.indexOf("=");
				try {
					query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Problem during parsing query args", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Problem during parsing query args", e);
		}
		return query_pairs;
	}

	/**
	 * @return the result of URLDecoder.decode(str, "UTF-8")
	 */
	public static String decodeStringWithUtf8(String str) {
		String decoded = str;
		try {
			decoded = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Do nothing
		}
		return decoded;
	}

}
