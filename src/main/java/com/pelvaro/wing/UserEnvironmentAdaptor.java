/*
 * Exposes one request's user state as five Maps (session cache, session, client-session, user and
 * device) between initialize and destroy, with commitState and isCommitted marking when that state
 * is saved.
 */
package com.pelvaro.wing;

import java.util.Map;

/**
 * Gives the framework, for one request, the user's state: a session cache, session state, and
 * client-session, user and device state.
 */
public interface UserEnvironmentAdaptor extends Component {

	public void initialize();

	public Map getSessionCache();

	public Map getSessionState();

	public Map getClientSessionState();

	public Map getUserState();

	public Map getDeviceState();

	public void commitState();

	public boolean isCommitted();

	public void destroy();

}
