/*
 * Wraps one primaryKey element and reads its name attribute through the base class's attribute
 * lookup.
 */
package jp.dravovio.jfc.gen.appschema;

import org.w3c.dom.Element;

/**
 * 主キー（要素 primaryKey）です。属性 name は主キーのモデル項目名です。
 */
public class PrimaryKey extends AppschemaElement {

    PrimaryKey(final Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }
}
