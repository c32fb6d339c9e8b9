/*
 * Wraps an action element of the schema XML as a screen. The getters read attributes straight from
 * the element and setMenutitle writes back to it. The presentation child is exposed as a nested
 * wrapper whose panels JspGenerator turns into page markup.
 */
package jp.dravovio.jfc.gen.appschema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 画面（要素 action）です。属性 id、idref（モデルID）、menutitle と子要素 presentation を持ちます。
 */
public class Action extends AppschemaElement implements IProjectChoice {

    /**
     * Package-private, so only code in this package creates actions.
     */
    Action(final Element element) {
        super(element);
    }

    public String getId() {
        return attribute("id");
    }

    public String getIdref() {
        return attribute("idref");
    }

    public String getMenutitle() {
        return attribute("menutitle");
    }

    public void setMenutitle(final String menutitle) {
        // A null title removes the attribute rather than storing an empty value.
        setAttribute("menutitle", menutitle);
    }

    /** 画面の表示。無い場合は null */
    public Presentation getPresentation() {
        // Only the first presentation child is used. Each call makes a new wrapper over the same
        // element, so changes through one are visible through the others.
        final Element e = child("presentation");
        return e == null ? null : new Presentation(e);
    }

    /**
     * 画面（presentation）のパネル。表示するパネルは displayworkstate です。
     */
    public static class Presentation extends AppschemaElement {

        Presentation(final Element element) {
            super(element);
        }

        public String getFilename() {
            return attribute("filename");
        }

        public IPanelChoice[] getPanel() {
            final List<IPanelChoice> list = new ArrayList<IPanelChoice>();
            // Only displayworkstate children become panels, in document order; other child
            // elements are ignored.
            for (final Element e : children("displayworkstate")) {
                list.add(new Displayworkstate(e));
            }
            return list.toArray(new IPanelChoice[list.size()]);
        }
    }
}
