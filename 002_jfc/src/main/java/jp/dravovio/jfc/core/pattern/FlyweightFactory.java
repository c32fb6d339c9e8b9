package jp.dravovio.jfc.core.pattern;

import java.util.HashMap;
import java.util.Map;

/**
 * キーごとに一つの値を作成して保持します。null のキーも使用できます。
 * @param <K> キー
 * @param <V> 値
 * @param <X> 値の作成で発生する例外
 */
public abstract class FlyweightFactory<K, V, X extends Exception> {

    private final Map<K, V> values = new HashMap<K, V>();

    /**
     * @param key キー
     * @return キーに対応する値（初回は作成します）
     * @throws X 値の作成に失敗した場合
     */
    public synchronized V get(final K key) throws X {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        final V value = createValue(key);
        values.put(key, value);
        return value;
    }

    protected abstract V createValue(K key) throws X;
}
