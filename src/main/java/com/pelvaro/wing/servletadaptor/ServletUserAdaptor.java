package com.pelvaro.wing.servletadaptor;

import com.pelvaro.wing.Component;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.util.Cookies;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves one request/response pair. Construct it, optionally call the setters, call initialize,
 * read or modify the maps, then call commitState at most once.
 */
public class ServletUserAdaptor implements UserEnvironmentAdaptor {

	public static final String DESCRIPTION = "Java Servlet User Environment Adaptor";

	/*------------------------------------------------------------------*/
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private HttpSession session = null;

	private Map sessionCache = null;
	private Map sessionState = null;
	private Map clientSessionState = null;
	private Map userState = null;
	private Map deviceState = null;

	private String userStateCookieName = DEF_USER_COOKIE_NAME;
	private boolean userStatePersistent = true;

	private boolean committed = false;
	private boolean shareDeviceState = false;

	/**
	 * Key in the session used to store the Session (user) cache Map.
	 */
	private static final String SESSION_CACHE_KEY = "Citrix.WING.SessionCacheKey";

	/**
	 * Prefix added to keys in the Map used to store session-scoped state attributes.
	 */
	private static final String SESSION_STATE_PREFIX = "WING.Sess.";

	private static final String SESSION_COOKIE_NAME = "WINGSession";

	private static final String DEVICE_COOKIE_NAME = "WINGDevice";

	private static final String DEF_USER_COOKIE_NAME = "WINGUser";

	/**
	 * The initial capacity for Maps created to hold state.
	 */
	private static final int STATE_INITIAL_CAPACITY = 15;

	/*------------------------------------------------------------------*/
	/**
	 * Assigns user state to cookies of the given name, used both to read incoming state
	 * and to write outgoing state. To save bandwidth, it is best to set this to null,
	 * unless your application actually needs user state.
	 *
	 * @param cookieName the name for a cookie to carry user state, null for no user state, or
	 * 	DEF_USER_COOKIE_NAME by default.
	 */
	public void setUserCookieName(String cookieName) {
		// Call before initialize. Both initialize and commitState read this, so changing it
		// between them reads state from one place and writes it to another.
		this.userStateCookieName = cookieName;
	}

	/**
	 * Sets whether user state should be written as a cookie to the user's
	 * computer (value of true, which is default), or whether user state should be written
	 * as a session-scoped attribute (value of false).
	 *
	 * User state persisted to a cookie survives across server-side session expirations.
	 * User state written as a session-scoped attribute does not.
	 *
	 * @param persist true if the state should be persisted over multiple user sessions, and
	 * 	false otherwise
	 */
	public void setUserStateIsPersistent(boolean persist) {
		this.userStatePersistent = persist;
	}

	/**
	 * Sets whether device state should be shared across applications on the server.
	 * Device state is carried in a cookie named DEVICE_COOKIE_NAME; when shared, the
	 * cookie path is "/" rather than the application's context path.
	 *
	 * @param shared true if the device state cookie should be shared, and false otherwise
	 */
	public void setShareDeviceState(boolean shared) {
		this.shareDeviceState = shared;
	}

	/*------------------------------------------------------------------*/
	public ServletUserAdaptor(HttpServletRequest request, HttpServletResponse response) {
		super();
		if(request == null) {
			throw new IllegalArgumentException("Servlet request must be non-null");
		}

		if(response == null) {
			throw new IllegalArgumentException("Servlet response must be non-null");
		}

		this.request = request;
		this.response = response;
	}

	public void initialize() {
		// getSession(false) never creates a session, so the caller must have created one
		// beforehand.
		this.session = this.request.getSession(false);
		if(this.session == null) {
			throw new IllegalStateException("There must be a session associated with the " +
					"supplied HttpServletRequest");
		}

		// sessionCache is assigned first and is always non-null afterwards. checkInitialized
		// treats it as the initialized flag.
		this.sessionCache = recoverSessionCache();
		this.sessionState = recoverSessionState();

		this.clientSessionState = recoverStateFromCookie(SESSION_COOKIE_NAME);

		if(this.userStateCookieName != null) {
			if(this.userStatePersistent) {
				this.userState = recoverStateFromCookie(this.userStateCookieName);
			} else {
				// Read as session state.
				this.userState = (Map) this.sessionState.get(this.userStateCookieName);
			}
		}
		// Guarantees a non-null map even when user state is disabled or absent.
		if(this.userState == null) {
			this.userState = new HashMap(STATE_INITIAL_CAPACITY);
		}

		this.deviceState = recoverStateFromCookie(DEVICE_COOKIE_NAME);
	}


	/*------------------------------------------------------------------*/

	public String getComponentDescription() {
		return ServletUserAdaptor.DESCRIPTION;
	}

	public int getComponentVersionMajor() {
		return 3;
	}

	public int getComponentVersionMinor() {
		return 3;
	}

	public long getComponentRevision() {
		return 0;
	}

	public String getComponentVendor() {
		return "Citrix Systems Inc.";
	}

	public Component [] getChildComponents() {
		return new Component [0];
	}


	/*----------------------------------------------------------------------------------*/
	// Public Methods


	public Map getSessionCache() {
		checkInitialized();
		return this.sessionCache;
	}

	public Map getSessionState() {
		checkInitialized();
		return this.sessionState;
	}

	public Map getClientSessionState() {
		checkInitialized();
		return this.clientSessionState;
	}

	public Map getUserState() {
		checkInitialized();
		return this.userState;
	}

	public Map getDeviceState() {
		checkInitialized();
		return this.deviceState;
	}

	/**
	 * Cookies are added to the response here, so this must run before the response is committed or
	 * they will not reach the client.
	 */
	public void commitState() {
		checkInitialized();
		if(this.committed) {
			throw new IllegalStateException("Adaptor state already committed");
		}
		this.committed = true;

		//----------------------------------------------------------------------
		// No need to touch sessionCache, as it should already be in session.

		writeStateToCookie(SESSION_COOKIE_NAME, this.clientSessionState, false, false);

		// Placing user state into sessionState must happen before writeSessionState below, or it
		// would not reach the session.
		if(this.userStateCookieName != null) {
			if(this.userStatePersistent) {
				writeStateToCookie(this.userStateCookieName, this.userState, true, false);
			} else {
				// Write as session state.
				this.sessionState.put(this.userStateCookieName, this.userState);
			}
		}

		writeStateToCookie(DEVICE_COOKIE_NAME, this.deviceState, true, this.shareDeviceState);

		// For sessionState, write out to session attributes.
		writeSessionState();
	}

	public boolean isCommitted() {
		return this.committed;
	}

	public void destroy() {
	}

	/*----------------------------------------------------------------------------------*/
	// Private Methods

	private void checkInitialized() {
		if(this.sessionCache == null) {
			throw new IllegalStateException("Environment Adaptor has not been initialized");
		}
	}

	/**
	 * Gets the session cache from the session, creating it if it does not exist,
	 * and storing it under SESSION_CACHE_KEY for future requests.
	 */
	private Map recoverSessionCache() {
		Map result = (Map) this.session.getAttribute(SESSION_CACHE_KEY);

		if(result == null) {
			result = new HashMap(STATE_INITIAL_CAPACITY);
			// The same Map instance stays in the session, so later changes to it need no further
			// setAttribute.
			this.session.setAttribute(SESSION_CACHE_KEY, result);
		}

		return result;
	}

	/**
	 * Recovers session state from the session attributes, and returns it. Creates an empty
	 * session state object if no session state exists.
	 */
	private Map recoverSessionState() {
		Map result = new HashMap(STATE_INITIAL_CAPACITY);
		Enumeration names = this.session.getAttributeNames();
		String currentName;
		while(names.hasMoreElements()) {
			currentName = (String) names.nextElement();
			// Only prefixed attributes are state. The prefix is removed from the key, so
			// "WING.Sess.theme" becomes "theme".
			if(currentName.startsWith(SESSION_STATE_PREFIX)) {
				result.put(currentName.substring(SESSION_STATE_PREFIX.length()),
						this.session.getAttribute(currentName));
			}
		}

		return result;
	}

	/**
	 * Write the assigned session attributes back to the session object. This facilitates
	 * keeping the same session state across HTTP requests, even when the assigned Map isn't
	 * allowed to survive.
	 */
	private void writeSessionState() {
		// A RuntimeException stops the loop, and any keys not yet written are silently skipped.
		// Removing a key from sessionState does not remove its session attribute, so the value
		// reappears on the next request.
		try {
			String currentName;
			Iterator names = this.sessionState.keySet().iterator();
			while(names.hasNext()) {
				currentName = (String) names.next();
				this.session.setAttribute(SESSION_STATE_PREFIX + currentName,
						this.sessionState.get(currentName));			}
		} catch(RuntimeException re) {
			// Failures while writing to the session are ignored.
		}
	}

	private Map recoverStateFromCookie(String cookieName) {
		Map result = null;
		Cookie [] cookies = this.request.getCookies();
		if(cookies != null) {
			for(int i=0; i < cookies.length; i++) {
				// If several cookies share the name, only the first one is parsed.
				if(cookies[i].getName().equals(cookieName)) {
					result = Cookies.parseCookieValue(cookies[i].getValue());
					break;
				}
			}
		}

		if(result == null) {
			// No cookie found.
			result = new HashMap(STATE_INITIAL_CAPACITY);
		}

		return result;
	}

	private void writeStateToCookie(String cookieName, Map state, boolean survivesSession, boolean sharedPath) {
		// An empty map writes nothing, so an existing browser cookie keeps its previous value.
		if(state == null || state.isEmpty()) {
			// Don't write an empty state.
			return;
		}

		Cookie cookie = new Cookie(cookieName, Cookies.createCookieValue(state));
		// 31536000 seconds is 365 × 24 × 3600, one year. A value of -1 makes the cookie last only
		// for the browser session.
		if(survivesSession) {
			// Set cookie to persist for a year.
			cookie.setMaxAge(31536000);
		} else {
			// Non-persistent cookie.
			cookie.setMaxAge(-1);
		}
		// The context path "/app" gives the path "/app/", and the root context "" gives "/".
		cookie.setPath((sharedPath ? "/" : (this.request.getContextPath() + "/")));
		this.response.addCookie(cookie);
	}

}
