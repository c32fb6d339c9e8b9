/*
 * Read-only wrapper for one model item; its name and type attributes come back as null when
 * absent.
 */
package jp.dravovio.jfc.gen.appschema;

import org.w3c.dom.Element;

/**
 * モデル項目（要素 modelitem）です。属性 name と type（string、number、masterref、storeref など）を持ちます。
 */
public class Modelitem extends AppschemaElement {

    Modelitem(final Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }

    public String getType() {
        return attribute("type");
    }
}
