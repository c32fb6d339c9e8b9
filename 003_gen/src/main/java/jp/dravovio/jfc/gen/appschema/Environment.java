/*
 * Reads the project environment element; its only value is the database type attribute.
 */
package jp.dravovio.jfc.gen.appschema;

import org.w3c.dom.Element;

/**
 * プロジェクトの環境（要素 environment）です。
 */
public class Environment extends AppschemaElement {

    Environment(final Element element) {
        super(element);
    }

    /** データベースの種類（属性 dbtype、例: HSQLDB） */
    public String getDbtype() {
        return attribute("dbtype");
    }
}
