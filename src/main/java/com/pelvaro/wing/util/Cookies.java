/*
 * createCookieValue and parseCookieValue undo each other for Maps of strings. Encoding turns every
 * '=' and '&' inside keys and values into %-escapes, so parsing can split on the raw separators.
 * Keys and values that are not strings come back as their String.valueOf text.
 */
package com.pelvaro.wing.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a state Map into a cookie value and back. Each entry is written as key=value, both
 * URL-encoded in UTF-8, and entries are joined by '&', so the value holds only characters a
 * cookie may carry.
 */
public class Cookies {

	private static final String ENCODING = "UTF-8";

	/**
	 * Returns the cookie value for the given state; each key and value is written through
	 * String.valueOf.
	 */
	public static String createCookieValue(Map state) {
		StringBuilder result = new StringBuilder();
		try {
			Iterator entries = state.entrySet().iterator();
			while(entries.hasNext()) {
				Map.Entry entry = (Map.Entry) entries.next();
				// Adds '&' only between entries, so an empty Map gives an empty string and a
				// single entry gives k=v with no separator.
				if(result.length() > 0) {
					result.append('&');
				}
				result.append(URLEncoder.encode(String.valueOf(entry.getKey()), ENCODING));
				result.append('=');
				result.append(URLEncoder.encode(String.valueOf(entry.getValue()), ENCODING));
			}
		} catch(UnsupportedEncodingException uee) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(uee.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns a new Map of the entries in the given cookie value, or null if the value is not
	 * in the form that createCookieValue writes. An empty value gives an empty Map.
	 */
	public static Map parseCookieValue(String value) {
		Map result = new HashMap();
		// Handled apart because splitting an empty string gives one empty part with no '=', which
		// would otherwise return null.
		if(value.length() == 0) {
			return result;
		}
		try {
			// The -1 limit keeps trailing empty parts, so a value ending in '&' yields an empty
			// part without '=' and is rejected rather than quietly trimmed.
			String [] parts = value.split("&", -1);
			for(int i=0; i < parts.length; i++) {
				// The first '=' splits key from value; the encoder escapes every '=' in real text,
				// so in a value from createCookieValue a raw one is the separator.
				int split = parts[i].indexOf('=');
				if(split < 0) {
					return null;
				}
				// Duplicate keys are not rejected; a later part overwrites an earlier one in the
				// Map.
				result.put(URLDecoder.decode(parts[i].substring(0, split), ENCODING),
						URLDecoder.decode(parts[i].substring(split + 1), ENCODING));
			}
		} catch(IllegalArgumentException iae) {
			// A bad %-escape.
			return null;
		} catch(UnsupportedEncodingException uee) {
			throw new IllegalStateException(uee.getMessage());
		}
		return result;
	}

}
