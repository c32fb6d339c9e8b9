package jp.dravovio.jfc.core.util;

import jp.dravovio.jfc.meta.EntityMeta;

/**
 * モデルのメタ情報を取得します。
 */
public class StoreModelUtils {

    protected StoreModelUtils() {}

    /**
     * モデルクラス名に "Meta" を付けたクラス（例: Juser に対して JuserMeta）のメタ情報を返します。
     * @param clazz モデルクラス
     * @return メタ情報
     */
    @SuppressWarnings("unchecked")
    public static <E> EntityMeta<E> meta(final Class<E> clazz) {
        try {
            return (EntityMeta<E>) ClassUtils.newInstance(Class.forName(clazz.getName() + "Meta"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no meta for " + clazz.getName(), e);
        }
    }
}
