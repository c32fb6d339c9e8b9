/*
 * Immutable description of one held lock: what is locked (name and key) and who holds it (IP
 * address and session ID).
 */
package jp.dravovio.jfc;

import java.io.Serializable;

/**
 * ロック情報です。ロック名、ロックキーと所有者（IPアドレス、セッションID）を持ちます。
 */
public class LockObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String lockName;
	private final String lockKey;
	private final String ipAddress;
	private final String sessionId;

	public LockObject(final String lockName, final String lockKey, final String ipAddress, final String sessionId) {
		this.lockName = lockName;
		this.lockKey = lockKey;
		this.ipAddress = ipAddress;
		this.sessionId = sessionId;
	}

	public String getLockName() {
		return lockName;
	}

	public String getLockKey() {
		return lockKey;
	}

	/**
	 * @return 同じ所有者（IPアドレスとセッションID）であれば true
	 */
	public boolean isOwner(final String ipAddress, final String sessionId) {
		return this.ipAddress.equals(ipAddress) && this.sessionId.equals(sessionId);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof LockObject)) {
			return false;
		}
		final LockObject l = (LockObject) o;
		// Equality includes the owner, so two sessions locking the same name and key produce
		// unequal objects; LockManager and PageLock rely on this to detect conflicts.
		return lockName.equals(l.lockName) && lockKey.equals(l.lockKey) && isOwner(l.ipAddress, l.sessionId);
	}

	@Override
	public int hashCode() {
		// Hashes only name and key, which stays consistent with equals because equal objects
		// always share those two fields.
		return (lockName + "\n" + lockKey).hashCode();
	}

	@Override
	public String toString() {
		return lockName + "/" + lockKey + "(" + ipAddress + "," + sessionId + ")";
	}
}
