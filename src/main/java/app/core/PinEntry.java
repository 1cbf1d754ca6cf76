/*
 * Immutable holder for one saved login, with its user id, password, channel id and login mode, all
 * set once in the constructor and read back through getters.
 */
package app.core;

/**
 * One saved PIN login: a row of KioskLoginDetails.
 */
public class PinEntry {

	private final String pinUserId;
	private final String password;
	private final String channelId;
	private final String loginMode;

	public PinEntry(String pinUserId, String password, String channelId, String loginMode) {
		this.pinUserId = pinUserId;
		this.password = password;
		this.channelId = channelId;
		this.loginMode = loginMode;
	}

	public String getPinUserId() {
		return pinUserId;
	}

	public String getPassword() {
		return password;
	}

	public String getChannelId() {
		return channelId;
	}

	/** "0" means a login by PIN. */
	public String getLoginMode() {
		return loginMode;
	}
}
