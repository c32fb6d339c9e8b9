/*
 * Copies an array without its null elements.
 */
package jp.dravovio.jfc.core.filter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * null の要素を除外します。
 * @param <E> 要素の型
 */
public class NullFilter<E> {

    /**
     * @param values 配列
     * @return null の要素を除いた新しい配列（元の配列と同じ要素型）
     */
    @SuppressWarnings("unchecked")
    public E[] filter(final E[] values) {
        final List<E> list = new ArrayList<E>();
        for (final E value : values) {
            if (value != null) {
                list.add(value);
            }
        }
        // The result is created with the input's runtime component type, so a String[] in gives a
        // String[] out; {a, null, b} becomes {a, b}.
        return list.toArray((E[]) Array.newInstance(values.getClass().getComponentType(), list.size()));
    }
}
