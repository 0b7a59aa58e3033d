/*
 * Checks that Cookies round-trips keys and values holding separators, spaces, '%', non-ASCII
 * letters and empty text, and rejects values it could not have written.
 */
package com.pelvaro.wing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Tests the cookie value format.
 */
public class CookiesTest {

	@Test
	public void testRoundTripKeepsAwkwardCharacters() {
		Map state = new HashMap();
		state.put("a key=1&2", "x; y, 100% \u00e9t\u00e9");
		state.put("", "");
		String value = Cookies.createCookieValue(state);
		// The pattern is the URL encoder's output characters plus the two separators, so no raw
		// space, ';' or ',' gets through.
		assertTrue(value, value.matches("[A-Za-z0-9%+*._\\-=&]*"));
		assertEquals(state, Cookies.parseCookieValue(value));
		assertEquals(new HashMap(), Cookies.parseCookieValue(Cookies.createCookieValue(new HashMap())));
	}

	@Test
	public void testMalformedValueGivesNull() {
		// b has no '=', and %zz is not a valid escape.
		assertNull(Cookies.parseCookieValue("a=1&b"));
		assertNull(Cookies.parseCookieValue("a=%zz"));
	}

}
