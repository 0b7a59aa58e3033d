/*
 * Drives ServletUserAdaptor through Spring mock requests that all share one MockHttpSession,
 * reading back the cookies and session attributes that commitState writes. request builds each
 * request and replaces the response field, so assertCookie and getCookies look at the latest
 * response. Cookies reach the next request only when a test passes them in.
 */
package com.pelvaro.wing.servletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.wing.util.Cookies;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Tests the user adaptor over requests of one session, carrying cookies from each response
 * to the next request.
 */
public class ServletUserAdaptorTest {

	private MockHttpSession session = new MockHttpSession();
	private MockHttpServletResponse response;

	private ServletUserAdaptor request(Cookie [] cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With context path /app, the cookies in the first test come back with path /app/.
		request.setContextPath("/app");
		request.setSession(this.session);
		if(cookies != null) {
			request.setCookies(cookies);
		}
		this.response = new MockHttpServletResponse();
		return new ServletUserAdaptor(request, this.response);
	}

	private void assertCookie(String name, String value, int maxAge, String path) {
		Cookie cookie = this.response.getCookie(name);
		// Every test stores a single key n, so each cookie must decode to exactly that one entry.
		assertEquals(Collections.singletonMap("n", value), Cookies.parseCookieValue(cookie.getValue()));
		assertEquals(maxAge, cookie.getMaxAge());
		assertEquals(path, cookie.getPath());
	}

	@Test
	public void testStateSurvivesToNextRequest() {
		ServletUserAdaptor adaptor = request(null);
		adaptor.initialize();
		adaptor.getSessionCache().put("n", "cache");
		adaptor.getSessionState().put("n", "session");
		adaptor.getClientSessionState().put("n", "client");
		adaptor.getUserState().put("n", "user");
		adaptor.getDeviceState().put("n", "device");
		adaptor.commitState();
		assertTrue(adaptor.isCommitted());
		// Max age -1 keeps the client-session cookie only for the browser session; user and device
		// cookies last 31536000 seconds, which is 365 days of 86400 seconds.
		assertCookie("WINGSession", "client", -1, "/app/");
		assertCookie("WINGUser", "user", 31536000, "/app/");
		assertCookie("WINGDevice", "device", 31536000, "/app/");
		// Session state is kept in a session attribute whose key has the prefix WING.Sess., not in
		// a cookie.
		assertEquals("session", this.session.getAttribute("WING.Sess.n"));

		Map cache = adaptor.getSessionCache();
		adaptor = request(this.response.getCookies());
		adaptor.initialize();
		// The session cache comes back as the same Map object, while the other states only match
		// in content.
		assertSame(cache, adaptor.getSessionCache());
		assertEquals(Collections.singletonMap("n", "session"), adaptor.getSessionState());
		assertEquals(Collections.singletonMap("n", "client"), adaptor.getClientSessionState());
		assertEquals(Collections.singletonMap("n", "user"), adaptor.getUserState());
		assertEquals(Collections.singletonMap("n", "device"), adaptor.getDeviceState());
	}

	@Test
	public void testSessionStateTakesPrefixedAttributesOnly() {
		this.session.setAttribute("WING.Sess.theme", "dark");
		this.session.setAttribute("theme", "light");
		ServletUserAdaptor adaptor = request(null);
		adaptor.initialize();
		// The prefix is stripped on reading, and attributes without it are left out.
		assertEquals(Collections.singletonMap("theme", "dark"), adaptor.getSessionState());
	}

	@Test
	public void testCorruptCookieReadsAsEmptyState() {
		ServletUserAdaptor adaptor = request(new Cookie [] {new Cookie("WINGDevice", "n=%zz")});
		adaptor.initialize();
		// The bad %-escape makes parseCookieValue return null, and the adaptor reads that as empty
		// state instead of failing.
		assertEquals(new HashMap(), adaptor.getDeviceState());
	}

	@Test
	public void testUserStateInSessionAndSharedDeviceCookie() {
		ServletUserAdaptor adaptor = request(null);
		// When user state is not persistent it is kept in the session and no WINGUser cookie is
		// written; a shared device state gets cookie path / instead of /app/.
		adaptor.setUserStateIsPersistent(false);
		adaptor.setShareDeviceState(true);
		adaptor.initialize();
		adaptor.getUserState().put("n", "user");
		adaptor.getDeviceState().put("n", "device");
		adaptor.commitState();
		assertNull(this.response.getCookie("WINGUser"));
		assertNull(this.response.getCookie("WINGSession"));
		assertCookie("WINGDevice", "device", 31536000, "/");

		adaptor = request(null);
		adaptor.setUserStateIsPersistent(false);
		adaptor.initialize();
		// The second request carries no cookies, so the user value can only have come through the
		// shared session.
		assertEquals(Collections.singletonMap("n", "user"), adaptor.getUserState());
	}

	@Test
	public void testNoUserCookieWhenNameIsNull() {
		ServletUserAdaptor adaptor = request(new Cookie [] {new Cookie("WINGUser", "n=user")});
		// With a null user cookie name the incoming WINGUser cookie is ignored and none is
		// written; the other states stay empty and add no cookies.
		adaptor.setUserCookieName(null);
		adaptor.initialize();
		assertEquals(new HashMap(), adaptor.getUserState());
		adaptor.getUserState().put("n", "user");
		adaptor.commitState();
		assertEquals(0, this.response.getCookies().length);
	}

	@Test
	public void testErrors() {
		try {
			new ServletUserAdaptor(null, new MockHttpServletResponse());
			fail();
		} catch(IllegalArgumentException expected) {
		}
		try {
			new ServletUserAdaptor(new MockHttpServletRequest(), null);
			fail();
		} catch(IllegalArgumentException expected) {
		}
		try {
			// This mock request has no session, so initialize fails.
			new ServletUserAdaptor(new MockHttpServletRequest(), new MockHttpServletResponse()).initialize();
			fail();
		} catch(IllegalStateException expected) {
		}
		ServletUserAdaptor adaptor = request(null);
		try {
			adaptor.getUserState();
			fail();
		} catch(IllegalStateException expected) {
		}
		adaptor.initialize();
		adaptor.commitState();
		try {
			// commitState runs only once per adaptor.
			adaptor.commitState();
			fail();
		} catch(IllegalStateException expected) {
		}
	}

}
