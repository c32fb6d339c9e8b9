/*
 * Wraps reflective construction so callers get unchecked exceptions. Both the no-argument path and
 * the copy-constructor path go through create. create turns reflection failures into
 * IllegalArgumentException and turns an exception thrown by the constructor itself into
 * IllegalStateException carrying that cause.
 */
package jp.dravovio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * クラスユーティリティです。例外は実行時例外として返します。
 */
public class ClassUtils {

	/**
	 * 引数なしのコンストラクタでインスタンスを作成します。
	 */
	public static Object newInstance(final Class<?> clazz) {
		try {
			// getDeclaredConstructor also finds non-public constructors, but no setAccessible call
			// is made, so calling an inaccessible one ends in IllegalAccessException, which is
			// rethrown as IllegalArgumentException.
			return create(clazz.getDeclaredConstructor());
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * ソースコードに書く型名を返します。（例: java.util.Map$Entry は java.util.Map.Entry、int[] は int[]）
	 */
	public static String getProperReturnType(final Class<?> clazz) {
		// getCanonicalName returns null for local and anonymous classes.
		return clazz.getCanonicalName();
	}

	/**
	 * オブジェクトのクラスのコピーコンストラクタで複製します。
	 */
	public static Object newInstanceByCopyConstructor(final Object obj) {
		// Uses the runtime class, so a subclass instance needs a copy constructor of its own; a
		// null obj throws NullPointerException.
		return newInstanceByCopyConstructor(obj.getClass(), obj);
	}

	/**
	 * 指定されたクラスのコピーコンストラクタ（引数が clazz 型のもの）で複製します。
	 */
	public static Object newInstanceByCopyConstructor(final Class<?> clazz, final Object obj) {
		try {
			// getConstructor finds only a public constructor whose single parameter type is
			// exactly clazz.
			return create(clazz.getConstructor(clazz), obj);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object create(final Constructor<?> constructor, final Object... args) {
		try {
			return constructor.newInstance(args);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped before wrapping, so callers see the
			// real cause rather than the reflection wrapper.
			throw new IllegalStateException(e.getTargetException());
		}
	}
}
