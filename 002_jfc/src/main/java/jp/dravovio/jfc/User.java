/*
 * Holds only the name of the logged-in user.
 */
package jp.dravovio.jfc;

/**
 * ログインユーザです。
 */
public class User {

	private final String username;

	public User(final String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
