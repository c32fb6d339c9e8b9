/*
 * A named java.security permission whose name, prefixed with ROLE_, is the role a user must hold.
 */
package jp.dravovio.jfc;

import java.security.BasicPermission;

/**
 * アプリケーションの権限です。名前はロール名（ユーザの権限 ROLE_名前）に対応します。
 */
public class JFCAppPermission extends BasicPermission {

	private static final long serialVersionUID = 1L;

	public JFCAppPermission(final String name, final String actions) {
		super(name, actions);
	}
}
