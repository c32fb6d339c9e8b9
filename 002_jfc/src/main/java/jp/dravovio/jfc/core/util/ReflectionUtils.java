package jp.dravovio.jfc.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * privateなフィールド・メソッドが参照可能なユーティリティです。
 * 
 */
public class ReflectionUtils {

	/** Logger */
	private static final Log logger = LogFactory.getLog(ReflectionUtils.class);

	/**
	 * 外部用途で使用する事はありません。
	 */
	protected ReflectionUtils() {}

	/**
	 * プライベートフィールドの値を返します。<br>
	 * fieldnameプライベートフィールドが存在しない場合、例外となります。
	 * 
	 * @param target 対象オブジェクト
	 * @param fieldname プライベートフィールド名
	 * @param <E> フィールドの型
	 * @return フィールドの値
	 */
	@SuppressWarnings("unchecked")
	public static <E> E getPrivateField(final Object target, final String fieldname) {
		try {
			// getDeclaredField searches only the runtime class, not its superclasses. An inherited
			// field ends in IllegalStateException. A null target throws NullPointerException.
			final Field privateField = target.getClass().getDeclaredField(fieldname);
			privateField.setAccessible(true);
			return (E) privateField.get(target);
		} catch (NoSuchFieldException e) {
			// Checked reflection exceptions are wrapped as unchecked ones, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * プライベートフィールドに値を設定します。<br>
	 * fieldnameプライベートフィールドが存在しない場合、例外となります。
	 * 
	 * @param target 対象オブジェクト
	 * @param fieldname プライベートフィールド名
	 * @param value 値
	 * @param <E> フィールドの型
	 */
	public static <E> void setPrivateField(final Object target, final String fieldname, final E value) {
		if (target == null) {
			throw new IllegalArgumentException("target must not be NULL.");
		}
		// The runtime class is used for the lookup, so the field must be declared on that exact
		// class.
		setPrivateField(target.getClass(), target, fieldname, value);
	}

	/**
	 * プライベートフィールドに値を設定します。<br>
	 * fieldnameのプライベートフィールドが存在しない場合、例外となります。<br>
	 * 本メソッドは、static（静的）メンバフィールド向けに使用します。
	 * 
	 * @param clazz 対象クラス
	 * @param fieldname プライベートフィールド名
	 * @param value 値
	 * @param <E> フィールドの型
	 */
	public static <E> void setPrivateStaticField(final Class<?> clazz, final String fieldname, final E value) {
		// A null target is how Field.set writes a static field. For an instance field, the
		// NullPointerException is not in the catch list and escapes unwrapped.
		setPrivateField(clazz, null, fieldname, value);
	}

	/**
	 * プライベートフィールドに値を設定します。<br>
	 * fieldnameのプライベートフィールドが存在しない場合、例外となります。
	 * 
	 * @param clazz 対象クラス（フィールドの検索に使用されます。）
	 * @param target 対象オブジェクト（static（静的）メンバフィールドの場合はnullとなります。）
	 * @param fieldname プライベートフィールド名
	 * @param value 値
	 * @param <E> フィールドの型
	 */
	private static <E> void setPrivateField(final Class<?> clazz, final Object target, final String fieldname, final E value) {
		try {
			final Field privateField = clazz.getDeclaredField(fieldname);
			privateField.setAccessible(true);
			privateField.set(target, value);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		} catch (SecurityException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * プライベートなstaticフィールドの値を返します。<br>
	 * fieldnameプライベートフィールドが存在しない場合、例外となります。
	 * 
	 * @param clazz 対象クラス
	 * @param fieldname プライベートフィールド名
	 * @param <E> フィールドの型
	 * @return フィールドの値
	 */
	@SuppressWarnings("unchecked")
	public static <E> E getPrivateStaticField(final Class<?> clazz, final String fieldname) {
		try {
			final Field privateStaticField = clazz.getDeclaredField(fieldname);
			privateStaticField.setAccessible(true);
			// Reading with a null target works only for static fields. An instance field throws
			// NullPointerException, which is not wrapped.
			return (E) privateStaticField.get(null);
		} catch (final NoSuchFieldException e) {
			throw new IllegalStateException(e);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * プライベートメソッドを実行します。<br>
	 * 
	 * @param instance インスタンス
	 * @param name メソッド名
	 * @return メソッドの返却値
	 */
	public static <E> E invokePrivateMethod(final Object instance, final String name) {
		// Null parameter types and arguments act as empty arrays, so this finds and calls a
		// no-argument method.
		return invokePrivateMethod(instance, name, null, null);
	}

	/**
	 * プライベートメソッドを実行します。<br>
	 * インスタンスがnullの場合は何も実行せずnullを返します。
	 * 
	 * @param instance インスタンス
	 * @param name メソッド名
	 * @param parameterTypes 引数の型
	 * @param parameters 引数
	 * @return メソッドの返却値
	 */
	@SuppressWarnings("unchecked")
	public static <E> E invokePrivateMethod(final Object instance, final String name, final Class<?>[] parameterTypes, final Object[] parameters) {

		// A null instance returns null without any lookup. The static variant instead fails on a
		// null class.
		if (instance == null) {
			return null;
		}

		try {
			Method method = instance.getClass().getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			return (E) method.invoke(instance, parameters);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * プライベートな静的メソッドを実行します。<br>
	 * <br>
	 * @param clazz 対象クラス
	 * @param name メソッド名
	 * @return メソッドの返却値
	 */
	public static <E> E invokePrivateStaticMethod(final Class<?> clazz, final String name) {
		return invokePrivateStaticMethod(clazz, name, null, null);
	}

	/**
	 * プライベートな静的メソッドを実行します。<br>
	 * <br>
	 * @param clazz 対象クラス
	 * @param name メソッド名
	 * @param parameterTypes 引数の型
	 * @param parameters 引数
	 * @return メソッドの返却値
	 */
	@SuppressWarnings("unchecked")
	public static <E> E invokePrivateStaticMethod(final Class<?> clazz, final String name, final Class<?>[] parameterTypes, final Object[] parameters) {
		try {
			Method method = clazz.getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			// A null receiver is correct only for static methods. For an instance method, the
			// resulting NullPointerException is wrapped like any other failure.
			return (E) method.invoke(null, parameters);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
