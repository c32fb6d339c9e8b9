/*
 * Pessimistic locking of records and whole models on top of the process-wide LockManager. A lock
 * is owned by the requester's IP address and session ID, and each lock taken is also remembered in
 * a per-session set in the app map. Acquiring or checking a lock held by another owner throws
 * IllegalStateException. Entity overloads take the lock name from the model ID of the entity's
 * class and the key from its primary key.
 */
package jp.dravovio.jfc.core.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.LockManager;
import jp.dravovio.jfc.LockObject;
import jp.dravovio.jfc.dao.DaoHelper;
import jp.dravovio.jfc.model.ContainerBase;

/**
 * 悲観ロック（ページロック）の処理です。<br>
 * ロックはアプリケーション全体で一つの {@link LockManager} が保持し、ロックの所有者はIPアドレスとセッションIDです。<br>
 * 利用者ごとのロックオブジェクトコンテナ（自分のロックの一覧）は app map に保持します。<br>
 * 他の所有者のロックに当たった場合は IllegalStateException となります。
 */
public class PageLock {

	/** 既定のロックオブジェクトコンテナのキーです。 */
	public static final String DEFAULT_LOCKOBJECT_CONTAINER_APPMAP_KEY = "__jfc_lockobject_contaner";

	/** モデル全体のロック（モデルロック）のロックキーです。 */
	public static final String MODEL_LOCK_KEY = "*";

	/**
	 * App map key under which this instance keeps the per-session set of own locks; instances with
	 * different keys keep separate sets.
	 */
	private final String lockobjectContainerAppmapKey;

	public PageLock() {
		this(DEFAULT_LOCKOBJECT_CONTAINER_APPMAP_KEY);
	}

	public PageLock(final String lockobjectContainerAppmapKey) {
		this.lockobjectContainerAppmapKey = lockobjectContainerAppmapKey;
	}

	protected String getLockobjectContainerAppmapKey(final ActionParameter p) {
		return lockobjectContainerAppmapKey;
	}

	protected LockManager getLockManager() {
		return LockManager.getInstance();
	}

	/**
	 * ロックオブジェクトコンテナを返します。app map に存在しない場合は作成して登録します。
	 */
	@SuppressWarnings("unchecked")
	public Set<LockObject> getLockObjectContainer(final ActionParameter p) {
		final String key = getLockobjectContainerAppmapKey(p);
		// Locking the app map makes get-or-create atomic; the set itself is synchronized because
		// it is changed later outside this lock.
		synchronized (p.appMap) {
			Set<LockObject> container = (Set<LockObject>) p.appMap.get(key);
			if (container == null) {
				container = Collections.synchronizedSet(new LinkedHashSet<LockObject>());
				p.appMap.put(key, container);
			}
			return container;
		}
	}

	private static String ipAddress(final ActionParameter p) {
		return p.request.getRemoteAddr();
	}

	private static String sessionId(final ActionParameter p) {
		return p.request.getSession().getId();
	}

	private static <E extends ContainerBase<E>, PK extends Serializable> String lockKey(final E entity,
			final DaoHelper<E, PK> helper) {
		return String.valueOf(helper.getPrimaryKey(entity));
	}

	public <E extends ContainerBase<E>, PK extends Serializable> void lock(final E entity, final DaoHelper<E, PK> helper) {
		lock(ModelUtils.getModelId(entity.getClass()), lockKey(entity, helper), helper.getActionParameter());
	}

	public void lock(final String lockName, final String lockKey, final ActionParameter p) {
		lock(lockName, lockKey, false, p);
	}

	/**
	 * @param isReleaseSelfLock true の場合、同じロック名の自分のロックを解除してからロックします
	 */
	public void lock(final String lockName, final String lockKey, final boolean isReleaseSelfLock, final ActionParameter p) {
		final Set<LockObject> container = getLockObjectContainer(p);
		if (isReleaseSelfLock) {
			// Iterating a synchronizedSet needs its lock held by hand; removing through the
			// iterator avoids ConcurrentModificationException.
			synchronized (container) {
				for (final Iterator<LockObject> i = container.iterator(); i.hasNext();) {
					final LockObject own = i.next();
					// Every own lock with the same name is released whatever its key, e.g. a lock
					// on record 5 of a model before locking record 7.
					if (own.getLockName().equals(lockName)) {
						getLockManager().remove(own);
						i.remove();
					}
				}
			}
		}
		final LockObject lockObject = new LockObject(lockName, lockKey, ipAddress(p), sessionId(p));
		// If the same owner already holds this name and key, the returned object is equal and
		// locking succeeds again; the set keeps its single equal entry.
		final LockObject current = getLockManager().putIfAbsent(lockObject);
		if (!current.equals(lockObject)) {
			// With another owner's lock, nothing is added to the set, and own locks released above
			// stay released.
			throw new IllegalStateException(lockedMessage(current));
		}
		container.add(lockObject);
	}

	public void modelLock(final String modelId, final ActionParameter p) {
		// The key * stands for the whole model, yet LockManager treats it as an ordinary key, so
		// lock alone does not stop record locks of that model.
		lock(modelId, MODEL_LOCK_KEY, p);
	}

	public void modelLock(final String modelId, final boolean isReleaseSelfLock, final ActionParameter p) {
		lock(modelId, MODEL_LOCK_KEY, isReleaseSelfLock, p);
	}

	/**
	 * @return 自分のロックで解除した場合は true
	 */
	public boolean releaseSelfLock(final LockObject oldLockObject, final ActionParameter p) {
		// Only the caller's own lock is released; null or another owner's lock returns false
		// without changing anything.
		if (oldLockObject == null || !oldLockObject.isOwner(ipAddress(p), sessionId(p))) {
			return false;
		}
		getLockObjectContainer(p).remove(oldLockObject);
		return getLockManager().remove(oldLockObject);
	}

	public <E extends ContainerBase<E>, PK extends Serializable> void isLocked(final E entity, final DaoHelper<E, PK> helper) {
		isLocked(ModelUtils.getModelId(entity.getClass()), lockKey(entity, helper), helper.getActionParameter());
	}

	public void isLocked(final String lockName, final String lockKey, final ActionParameter p) {
		// Passes when nothing is locked or the caller holds the lock; otherwise throws.
		check(getLockManager().getLockObject(lockName, lockKey), p);
	}

	public void isLocked(final String modelId, final ActionParameter p) {
		isLocked(modelId, MODEL_LOCK_KEY, p);
	}

	/**
	 * Lets a caller pick any lock from the manager and apply the same owner check.
	 */
	public void isLocked(final Function<LockManager, LockObject> f, final ActionParameter p) {
		check(f.apply(getLockManager()), p);
	}

	private void check(final LockObject lockObject, final ActionParameter p) {
		if (lockObject != null && !lockObject.isOwner(ipAddress(p), sessionId(p))) {
			throw new IllegalStateException(lockedMessage(lockObject));
		}
	}

	private static String lockedMessage(final LockObject lockObject) {
		return lockObject.getLockName() + " " + lockObject.getLockKey() + " は他のユーザがロックしています。";
	}

	public <E extends ContainerBase<E>, PK extends Serializable> void release(final E entity, final DaoHelper<E, PK> helper) {
		release(ModelUtils.getModelId(entity.getClass()), lockKey(entity, helper), helper.getActionParameter());
	}

	/**
	 * 自分のロックであれば解除します。
	 */
	public void release(final String lockName, final String lockKey, final ActionParameter p) {
		final LockObject lockObject = getLockManager().getLockObject(lockName, lockKey);
		if (lockObject != null && lockObject.isOwner(ipAddress(p), sessionId(p))) {
			release(lockObject, p);
		}
	}

	public void releaseModelLock(final String modelId, final ActionParameter p) {
		release(modelId, MODEL_LOCK_KEY, p);
	}

	/**
	 * ロックマネージャから選択したロックを解除します。
	 */
	public void release(final LockObject lockObject, final ActionParameter p) {
		// The manager removes the lock only if it equals the held one, i.e. has the same owner;
		// this session's set drops it either way.
		getLockManager().remove(lockObject);
		getLockObjectContainer(p).remove(lockObject);
	}

	public void release(final Collection<LockObject> lockObjects, final ActionParameter p) {
		for (final LockObject lockObject : lockObjects) {
			release(lockObject, p);
		}
	}

	/**
	 * 全ての利用者の全てのロックを解除します。（管理者用）
	 */
	public void releaseAll(final ActionParameter p) {
		// Clears every owner's locks in the manager but only this session's set; other sessions'
		// sets keep entries the manager no longer holds.
		getLockManager().clear();
		getLockObjectContainer(p).clear();
	}
}
