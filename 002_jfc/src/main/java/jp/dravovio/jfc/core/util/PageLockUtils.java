package jp.dravovio.jfc.core.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.LockManager;
import jp.dravovio.jfc.LockObject;
import jp.dravovio.jfc.dao.DaoHelper;
import jp.dravovio.jfc.model.ContainerBase;

import org.apache.log4j.Logger;

/**
 * 悲観ロック用ユーティリティクラスです。（ページロック用）<br>
 * ロックオブジェクトコンテナのキーは、リクエスト属性で指定されたものを利用します。
 */
public class PageLockUtils {

	/**
	 * Logger
	 */
	private final static Logger logger = Logger.getLogger(PageLockUtils.class);

	/** ロックオブジェクトコンテナのキーを指定するためのリクエスト属性名です。 */
	public static final String LOCKOBJECT_CONTAINER_APPMAP_KEY_REQUESTNAME = "__jfc_PageLockUtils_LOCKOBJECT_CONTAINER_APPMAP_KEY";

	/**
	 * This anonymous subclass overrides the key lookup. Each request can then choose its own lock
	 * container, while all lock logic stays in PageLock.
	 */
	private static PageLock pagelock = new PageLock() {

		@Override
		protected String getLockobjectContainerAppmapKey(final ActionParameter p) {
			// リクエスト属性に指定が無い場合は既定のキーを使用する
			String key = LockUtils.LOCKOBJECT_CONTAINER_APPMAP_KEY;

			// Non-String attribute values are ignored and the default key is kept. Without the
			// request attribute, this class and LockUtils therefore share one container.
			final Object obj = p.request.getAttribute(LOCKOBJECT_CONTAINER_APPMAP_KEY_REQUESTNAME);
			if (obj != null && obj instanceof String) {
				key = (String) obj;
			}

			// The guard skips building the message string when debug logging is off. This lookup
			// runs for every lock call that takes a request.
			if (logger.isDebugEnabled()) {
				logger.debug("key=" + key);
			}

			return key;
		}
	};

	/**
	 * コンストラクタです。外部用途で使用する事はありません。
	 */
	protected PageLockUtils() {
	};

	/**
	 * 悲観ロックを行います。
	 * @param <E> エンティティ
	 * @param <PK> 主キー
	 * @param entity エンティティ
	 * @param helper DAOヘルパー
	 */
	public static <E extends ContainerBase<E>, PK extends Serializable> void lock(final E entity, final DaoHelper<E, PK> helper) {
		// This overload has no ActionParameter, so getLockobjectContainerAppmapKey receives none
		// from this method. How the container is found is left to PageLock.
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
		// The result comes straight from PageLock. true means the old lock was released.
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
		pagelock.isLocked(modelId, p);
	}

	/**
	 * 既に悲観ロックされているかの検査を行います。<br>
	 * （検査対象のロックオブジェクトは指定されたFunctionで取得します。）
	 * @param getLockObjectFunction 該当ロック情報を持つロック固有情報を取得するFunction
	 * @param p アクションパラメータ
	 * */
	public static void isLocked(final Function<LockManager, LockObject> getLockObjectFunction, final ActionParameter p) {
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
		// Every method here mirrors LockUtils. The only difference is the container key, which is
		// taken from the request attribute.
		pagelock.release(lockObjects, p);
	}

	/**
	 * 管理者ロック解除処理<br>
	 * 全てのロックを解除します。<br>
	 * <br>
	 * @param p アクションパラメータ
	 */
	public static void releaseAll(final ActionParameter p) {
		pagelock.releaseAll(p);
	}

}
