package jp.dravovio.jfc.gen;

import org.apache.commons.lang.StringUtils;

/**
 * ソース生成のユーティリティです。
 */
public class SourceGenerator {

    protected SourceGenerator() {
    }

    /**
     * @return EL のプロパティ名（先頭を大文字にした項目名。例: k1 は K1）
     */
    public static String convertELProperty(final String name) {
        return StringUtils.capitalize(name);
    }
}
