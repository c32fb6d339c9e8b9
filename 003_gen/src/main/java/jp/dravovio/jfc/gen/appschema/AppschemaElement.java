/*
 * Base for the schema wrappers: each one keeps its DOM element and reads and writes attributes and
 * direct children on it, so the XML document is the only store of values. Subclasses expose typed
 * getters over these helpers.
 */
package jp.dravovio.jfc.gen.appschema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * アプリケーションスキーマの要素です。値は XML の要素（属性）に保持し、変更もそこに書き込みます。
 */
abstract class AppschemaElement {

    protected final Element element;

    protected AppschemaElement(final Element element) {
        this.element = element;
    }

    /** 属性の値。無い場合は null */
    protected String attribute(final String name) {
        // hasAttribute separates an absent attribute (null) from one that is present but empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    protected void setAttribute(final String name, final String value) {
        // Null removes the attribute, so a later read returns null again.
        if (value == null) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    protected boolean booleanAttribute(final String name) {
        // A missing attribute reads as an empty string, which parses to false. Only "true", in any
        // letter case, gives true.
        return Boolean.parseBoolean(element.getAttribute(name));
    }

    /** 指定された名前の子要素 */
    protected List<Element> children(final String name) {
        final List<Element> list = new ArrayList<Element>();
        // Walks direct children only, not deeper descendants, and skips text and comment nodes. A
        // null name matches every child element.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    protected Element child(final String name) {
        final List<Element> list = children(name);
        return list.isEmpty() ? null : list.get(0);
    }
}
