/*
 * Immutable pair of a logged-on username and the ID of the session it logged on with.
 */
package jp.dravovio.jfc;

/**
 * ログオン中のユーザとそのセッションです。
 */
public class LogonStatus {

	private final String username;
	private final String sessionId;

	public LogonStatus(final String username, final String sessionId) {
		this.username = username;
		this.sessionId = sessionId;
	}

	public String getUsername() {
		return username;
	}

	public String getSessionId() {
		return sessionId;
	}
}
