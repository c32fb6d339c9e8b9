/*
 * Wraps the root project element of an application schema DOM and exposes its environment, its
 * model and action children in document order, and its XML text. getContent builds new Model and
 * Action wrappers on each call, and each Model is given this project. importProject rewrites the
 * wrapped element in place from another project, so wrappers taken earlier still point at the same
 * element. toString serialises the current state of the element with a JAXP identity transformer.
 */
package jp.dravovio.jfc.gen.appschema;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * プロジェクト（ルート要素 project）です。子要素は environment、model、action です。
 */
public class Project extends AppschemaElement {

    Project(final Element element) {
        super(element);
    }

    public String getId() {
        return attribute("id");
    }

    /** 環境。無い場合は null */
    public Environment getEnvironment() {
        // Only the environment child is looked up; when it is missing the result is null rather
        // than an empty wrapper.
        final Element e = child("environment");
        return e == null ? null : new Environment(e);
    }

    /** モデルとアクション（文書の順） */
    public IProjectChoice[] getContent() {
        final List<IProjectChoice> list = new ArrayList<IProjectChoice>();
        // Children named anything other than model or action are skipped, so the array holds only
        // those two kinds, in their document order.
        for (final Element e : children(null)) {
            if (e.getNodeName().equals("model")) {
                list.add(new Model(e, this));
            } else if (e.getNodeName().equals("action")) {
                list.add(new Action(e));
            }
        }
        return list.toArray(new IProjectChoice[list.size()]);
    }

    /**
     * 別のプロジェクトの属性と子要素をこのプロジェクトに写します。（既存の内容は置き換えます）
     */
    public void importProject(final Project source) {
        // Every child node is removed first, text and comments included, so the copy replaces the
        // old content instead of being appended to it.
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
        final org.w3c.dom.NamedNodeMap attributes = source.element.getAttributes();
        // Attributes are only added or overwritten, so an attribute that this element has and the
        // source lacks is left in place.
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (org.w3c.dom.Node n = source.element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // importNode with deep set to true copies each source node into this element's
            // document, which appendChild needs when the source comes from another document; the
            // source is not changed.
            element.appendChild(element.getOwnerDocument().importNode(n, true));
        }
    }

    /**
     * @return プロジェクトの XML（ルート要素 project、XML 宣言なし）
     */
    @Override
    public String toString() {
        try {
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without this property the transformer would put an XML declaration before the
            // element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter w = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            // A transformer failure is rethrown unchecked because toString cannot declare checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
