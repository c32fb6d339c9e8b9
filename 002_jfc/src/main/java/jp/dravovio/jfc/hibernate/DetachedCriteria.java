package jp.dravovio.jfc.hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dravovio.jfc.meta.PropertyMetaBase;

/**
 * 検索基準です。条件を追加した順に保持します。
 */
public class DetachedCriteria {

	private final List<String> criteria = new ArrayList<String>();

	/**
	 * プロパティがいずれかの値と等しい条件を追加します。<br>
	 * 値が null の場合はプロパティが null である条件、空の配列の場合はどれにも一致しない条件となります。
	 * @param meta プロパティ
	 * @param values 値
	 * @return この検索基準
	 */
	@SafeVarargs
	public final <T> DetachedCriteria eq(final PropertyMetaBase<T> meta, final T... values) {
		if (values == null) {
			criteria.add(meta.name() + " is null");
		} else {
			criteria.add(meta.name() + " in " + Arrays.toString(values));
		}
		return this;
	}

	@Override
	public String toString() {
		return criteria.toString();
	}
}
