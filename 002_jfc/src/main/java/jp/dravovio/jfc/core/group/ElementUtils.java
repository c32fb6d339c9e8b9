/*
 * Maps principal names to numeric IDs using a cached properties resource in which each name maps
 * to its ID.
 */
package jp.dravovio.jfc.core.group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.dravovio.jfc.core.resources.PropertiesFactory;

/**
 * 組織要素（プリンシパル）のユーティリティです。<br>
 * プリンシパル名とIDの対応は principal.properties（名前=ID）で定義します。
 */
public class ElementUtils {

    /** プリンシパル定義のリソースパスです。 */
    public static final String PRINCIPAL_RESOURCE = "/jp/dravovio/jfc/core/group/principal.properties";

    protected ElementUtils() {}

    /**
     * @param principals プリンシパル名
     * @return プリンシパルID（定義のない名前は除きます。null の場合は null）
     */
    public static Integer[] getJprincipalIds(final String[] principals) {
        if (principals == null) {
            return null;
        }
        final Properties definition;
        try {
            definition = PropertiesFactory.getInstance().get(PRINCIPAL_RESOURCE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final List<Integer> ids = new ArrayList<Integer>();
        for (final String principal : principals) {
            // Null names and names absent from the definition are skipped, so the result can be
            // shorter than the input: {a, x} with only a=3 defined gives {3}.
            final String id = principal == null ? null : definition.getProperty(principal);
            if (id != null) {
                // Values are trimmed before parsing; a non-numeric value throws
                // NumberFormatException.
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids.toArray(new Integer[ids.size()]);
    }
}
