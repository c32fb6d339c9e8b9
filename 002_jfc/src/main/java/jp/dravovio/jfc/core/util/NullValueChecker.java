package jp.dravovio.jfc.core.util;

import java.lang.reflect.Array;
import java.util.Collection;

import jp.dravovio.jfc.core.filter.NullFilter;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * NULL値のチェックを行います。<br>
 * <br>
 */
public class NullValueChecker {

	/**
	 * コンストラクタは外部用途で使用する事はありません。
	 */
	protected NullValueChecker() {}

	/**
	 * NULL値の有無を判定します。<br>
	 * <br>
	 * NULL値の場合、判定用フラグにtrueを設定します。<br>
	 * このメソッドでは、配列、コレクションだけを特別な処理としています。<br>
	 * また、文字列は空文字もNULL値と判定します。<br>
	 * それ以外のクラスは通常通りの判定をします。<br>
	 * <br>
	 * 配列、コレクションの場合、NullFilterで除外した結果が空であればNULL値と判定します。<br>
	 * <br>
	 * @param value 判定対象の値
	 * @param isNullValue null値判定用フラグ
	 * @return 判定対象
	 * @param <E> 判定対象の型
	 */
	public static <E> E filter(final E value, final MutableBoolean isNullValue) {
		// A null flag turns the check off, and the value is returned as is.
		if (isNullValue == null) {
			return value;
		}
		if (value == null) {
			isNullValue.setValue(true);
			return value;
		}

		if (value.getClass().isArray()) {
			// A primitive array holds no nulls, so only an empty one is a null value.
			if (value.getClass().getComponentType().isPrimitive()) {
				if (Array.getLength(value) == 0) {
					isNullValue.setValue(true);
				}
				return value;
			}
			return (E) filter((Object[]) value, isNullValue);
		} else if (value instanceof Collection<?>) {
			return (E) filter((Collection<?>) value, isNullValue);
		} else if (value instanceof String) {
			// Only empty strings count as null here. A string of spaces is not flagged.
			if (StringUtils.isEmpty((String) value)) {
				isNullValue.setValue(true);
				return value;
			} else {
				return value;
			}
		} else {
			return value;
		}
	}

	/**
	 * NULL値の有無を判定します。<br>
	 * <br>
	 * NULL値の場合、判定用フラグにtrueを設定します。<br>
	 * <br>
	 * @param values 判定対象の値
	 * @param isNullValue null値判定用フラグ
	 * @return 判定対象
	 * @param <E> コレクションの型
	 */
	public static <E> Collection<E> filter(final Collection<E> values, final MutableBoolean isNullValue) {
		if (isNullValue == null) {
			return values;
		}
		if (values == null) {
			isNullValue.setValue(true);
			return values;
		}

		// The collection is copied to an array so that the array rule applies. The returned array
		// is ignored.
		filter(values.toArray(), isNullValue);

		return values;
	}

	/**
	 * NULL値の有無を判定します。<br>
	 * <br>
	 * NULL値の場合、判定用フラグにtrueを設定します。<br>
	 * <br>
	 * @param values 判定対象の値
	 * @param isNullValue null値判定用フラグ
	 * @return 判定対象
	 * @param <E> 配列の型
	 */
	public static <E> E[] filter(final E[] values, final MutableBoolean isNullValue) {
		if (isNullValue == null) {
			return values;
		}
		if (values == null) {
			isNullValue.setValue(true);
			return values;
		}

		final NullFilter<E> nf = new NullFilter<E>();
		final E[] works = nf.filter(values);
		// The flag is only ever set to true, never back to false. One flag can therefore gather
		// results over several calls.
		if (Array.getLength(works) == 0) {
			isNullValue.setValue(true);
			return values;
		}

		// The original array is returned, not the filtered copy. The copy is used only for the
		// emptiness test.
		return values;
	}

}
