package jp.dravovio.jfc.core.pattern;

import java.lang.reflect.Array;

/**
 * S を T に変換します。
 * @param <S> 変換元の型
 * @param <T> 変換先の型
 */
public abstract class Converter<S, T> {

    public abstract T convert(S source);

    /**
     * @return 変換先の型（配列の生成に使用します）
     */
    protected abstract Class<T> getTargetComponentType();

    /**
     * 配列の各要素を変換します。
     * @param sources 変換元（null の場合は null を返します）
     * @return 変換先の型の配列
     */
    @SuppressWarnings("unchecked")
    public T[] convert(final S[] sources) {
        if (sources == null) {
            return null;
        }
        final T[] targets = (T[]) Array.newInstance(getTargetComponentType(), sources.length);
        for (int i = 0; i < sources.length; i++) {
            targets[i] = convert(sources[i]);
        }
        return targets;
    }
}
