package jp.dravovio.jfc.core.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.LockManager;
import jp.dravovio.jfc.LockObject;
import jp.dravovio.jfc.dao.DaoHelper;
import jp.dravovio.jfc.model.ContainerBase;

/**
 * 悲観ロック用ユーティリティクラスです。（ページロック用）
 */
public class LockUtils {

	/** ロックオブジェクトコンテナを保持するためのキーです。 */
	public static final String LOCKOBJECT_CONTAINER_APPMAP_KEY = "__jfc_lockobject_contaner";

	/**
	 * One shared PageLock, fixed to the container key above, serves every caller. Every method in
	 * this class delegates to it unchanged.
	 */
	private static PageLock pagelock = new PageLock(LOCKOBJECT_CONTAINER_APPMAP_KEY);

	/**
	 * コンストラクタです。外部用途で使用する事はありません。
	 */
	protected LockUtils() {
	};

	/**
	 * ロックオブジェクトコンテナを初期化します。（app mapに登録しておきます。）<br>
	 * app mapにロックオブジェクトコンテナが存在しない場合に初回アクセス時に作成し、保持しておきます。
	 * @param p アクションパラメータ
	 */
	public static void initAppMap(final ActionParameter p) {
		// Called only for its side effect of creating and registering the container. The returned
		// container is discarded.
		pagelock.getLockObjectContainer(p);
	}

	/**
	 * 悲観ロックを行います。
	 * @param <E> エンティティ
	 * @param <PK> 主キー
	 * @param entity エンティティ
	 * @param helper DAOヘルパー
	 */
	public static <E extends ContainerBase<E>, PK extends Serializable> void lock(final E entity, final DaoHelper<E, PK> helper) {
		// This overload takes no ActionParameter. Any request context comes from PageLock's
		// handling of the entity and helper.
		pagelock.lock(entity, helper);
	}

	/**
	 * 悲観ロックを行います。<br>
	 * 領域についてはIPセッションID固定となります。
	 * @param lockName ロック名
	 * @param lockKey ロックキー
	 * @param p アクションパラメータ
	 */
	public static void lock(final String lockName, final String lockKey, final ActionParameter p) {
		pagelock.lock(lockName, lockKey, p);
	}

	/**
	 * 悲観ロックを行います。<br>
	 * @param lockName ロック名
	 * @param lockKey ロックキー
	 * @param isReleaseSelfLock 自分のロックを解除して悲観ロックをするかを判定する
	 * @param p アクションパラメータ
	 */
	public static void lock(final String lockName, final String lockKey, final boolean isReleaseSelfLock, final ActionParameter p) {
		// With isReleaseSelfLock, the meaning of the flag is decided entirely by PageLock. This
		// method passes it through untouched.
		pagelock.lock(lockName, lockKey, isReleaseSelfLock, p);
	}

	/**
	 * 悲観ロックを行います。
	 * @param modelId モデルID（ロック名として使用されます）
	 * @param p アクションパラメータ
	 */
	public static void modelLock(final String modelId, final ActionParameter p) {
		pagelock.modelLock(modelId, p);
	}

	/**
	 * 悲観ロックを行います。
	 * @param modelId モデルID（ロック名として使用されます）
	 * @param isReleaseSelfLock 自分のロックを解除して悲観ロックをするかを判定する
	 * @param p アクションパラメータ
	 */
	public static void modelLock(final String modelId, final boolean isReleaseSelfLock, final ActionParameter p) {
		pagelock.modelLock(modelId, isReleaseSelfLock, p);
	}

	/**
	 * 指定された旧ロックオブジェクトと属性が一致した自分自身のロックを解除します。（解除しないことも可能）
	 * @param oldLockObject 旧ロックオブジェクト
	 * @param p アクションパラメータ
	 * @return 結果 true=解除済み, false=未解除
	 */
	public static boolean releaseSelfLock(final LockObject oldLockObject, final ActionParameter p) {
		// The true or false result comes from PageLock unchanged. Callers should check it rather
		// than assume the old lock is gone.
		return pagelock.releaseSelfLock(oldLockObject, p);
	}

	/**
	 * 既に悲観ロックされているかの検査を行います。
	 * @param <E> エンティティ
	 * @param <PK> 主キー
	 * @param entity エンティティ
	 * @param helper DAOヘルパー
	 */
	public static <E extends ContainerBase<E>, PK extends Serializable> void isLocked(final E entity, final DaoHelper<E, PK> helper) {
		// No result is returned. Whatever outcome the check has is carried by the PageLock call
		// itself.
		pagelock.isLocked(entity, helper);
	}

	/**
	 * 既に悲観ロックされているかの検査を行います。
	 * @param lockName ロック名
	 * @param lockKey ロックキー
	 * @param p アクションパラメータ
	 */
	public static void isLocked(final String lockName, final String lockKey, final ActionParameter p) {
		pagelock.isLocked(lockName, lockKey, p);
	}

	/**
	 * 既に悲観ロックされているかの検査を行います。<br>
	 * （検査method指定により、同モデル内でのロック種別間の排他制御が可能）
	 * @param modelId モデルID（ロック名として使用されます）
	 * @param p アクションパラメータ
	 * */
	public static void isLocked(final String modelId, final ActionParameter p) {
		// The model ID alone serves as the lock name here. No separate lock key is supplied.
		pagelock.isLocked(modelId, p);
	}

	/**
	 * 既に悲観ロックされているかの検査を行います。<br>
	 * （検査対象のロックオブジェクトは指定されたFunctionで取得します。）
	 * @param getLockObjectFunction 該当ロック情報を持つロック固有情報を取得するFunction
	 * @param p アクションパラメータ
	 * */
	public static void isLocked(final Function<LockManager, LockObject> getLockObjectFunction, final ActionParameter p) {
		// The Function picks which LockObject to test from the LockManager. This lets callers
		// define the lookup themselves.
		pagelock.isLocked(getLockObjectFunction, p);
	}

	/**
	 * 悲観ロックを解除します。
	 * @param <E> エンティティ
	 * @param <PK> 主キー
	 * @param entity エンティティ
	 * @param helper DAOヘルパー
	 */
	public static <E extends ContainerBase<E>, PK extends Serializable> void release(final E entity, final DaoHelper<E, PK> helper) {
		pagelock.release(entity, helper);
	}

	/**
	 * 悲観ロックを解除します。
	 * @param lockName ロック名
	 * @param lockKey ロックキー
	 * @param p アクションパラメータ
	 */
	public static void release(final String lockName, final String lockKey, final ActionParameter p) {
		pagelock.release(lockName, lockKey, p);
	}

	/**
	 * 悲観ロックを解除します。
	 * @param modelId モデルID（ロック名として使用されます）
	 * @param p アクションパラメータ
	 */
	public static void releaseModelLock(final String modelId, final ActionParameter p) {
		pagelock.releaseModelLock(modelId, p);
	}

	/**
	 * 悲観ロックを解除します。この処理を利用する場合、ロックマネージャからロックオブジェクトを選択しておく必要があります。
	 * @param lockObject ロックオブジェクト
	 * @param p アクションパラメータ
	 */
	public static void release(final LockObject lockObject, final ActionParameter p) {
		pagelock.release(lockObject, p);
	}

	/**
	 * 悲観ロックを解除します。
	 * @param lockObjects ロックオブジェクトのコレクション
	 * @param p アクションパラメータ
	 */
	public static void release(final Collection<LockObject> lockObjects, final ActionParameter p) {
		pagelock.release(lockObjects, p);
	}

	/**
	 * 管理者ロック解除処理<br>
	 * 全てのロックを解除します。<br>
	 * <br>
	 * @param p アクションパラメータ
	 */
	public static void releaseAll(final ActionParameter p) {
		// This releases every lock in the shared container, not only the caller's own. It is meant
		// for administrator use.
		pagelock.releaseAll(p);
	}

}
