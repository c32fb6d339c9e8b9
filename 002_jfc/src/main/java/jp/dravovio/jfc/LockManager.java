/*
 * Process-wide singleton registry of held locks, keyed by lock name and lock key. Every method is
 * synchronized on the one instance, so checking and registering a lock happen atomically across
 * threads.
 */
package jp.dravovio.jfc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * アプリケーション全体で一つのロックマネージャです。ロック名とロックキーごとにロックオブジェクトを保持します。
 */
public class LockManager {

	private static final LockManager instance = new LockManager();

	private final Map<String, LockObject> locks = new LinkedHashMap<String, LockObject>();

	public static LockManager getInstance() {
		return instance;
	}

	protected LockManager() {
	}

	private static String key(final String lockName, final String lockKey) {
		// For example, lock name order and key 42 give the map key order, a newline, then 42.
		return lockName + "\n" + lockKey;
	}

	/**
	 * @return 指定されたロック。ロックされていない場合は null
	 */
	public synchronized LockObject getLockObject(final String lockName, final String lockKey) {
		return locks.get(key(lockName, lockKey));
	}

	/**
	 * ロックを登録します。
	 * @return 登録できた場合はそのロック、他の所有者がロックしている場合はそのロック
	 */
	public synchronized LockObject putIfAbsent(final LockObject lockObject) {
		final String key = key(lockObject.getLockName(), lockObject.getLockKey());
		final LockObject current = locks.get(key);
		// An existing lock wins even when it belongs to the caller; callers compare the result
		// with their own object to tell success from a conflict.
		if (current != null) {
			return current;
		}
		locks.put(key, lockObject);
		return lockObject;
	}

	/**
	 * 指定されたロックオブジェクトがロックを保持していれば解除します。
	 * @return 解除した場合は true
	 */
	public synchronized boolean remove(final LockObject lockObject) {
		final String key = key(lockObject.getLockName(), lockObject.getLockKey());
		// LockObject.equals includes the owner, so a lock held by another IP address or session is
		// left in place.
		if (lockObject.equals(locks.get(key))) {
			locks.remove(key);
			return true;
		}
		return false;
	}

	/**
	 * 全てのロックを解除します。
	 */
	public synchronized void clear() {
		locks.clear();
	}
}
