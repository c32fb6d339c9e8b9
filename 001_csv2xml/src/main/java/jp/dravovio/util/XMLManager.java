/*
 * Parses XML files into DOM documents with a default factory, and finds an element by following a
 * path of element names down from the document node.
 */
package jp.dravovio.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XMLの読み込みと要素の検索.
 */
public class XMLManager {

	/**
	 * 要素名のパスで最初に一致するノードを返す. path[0] はルート要素名.
	 * @return	一致したノード. なければ null.
	 */
	public static Node getChildNode(Document doc, String[] path) {
		Node node = doc;
		// Each step takes the first element child with the next name, e.g. {"Config","MailSend"}
		// gives the first MailSend under the root Config. The result is null as soon as any step
		// finds nothing.
		for (int i = 0; i < path.length && node != null; i++) {
			Node child = node.getFirstChild();
			while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE
					&& child.getNodeName().equals(path[i]))) {
				child = child.getNextSibling();
			}
			node = child;
		}
		return node;
	}

	/**
	 * XMLファイルを読み込む. 整形式でないときは SAXException.
	 */
	public static Document readXML(File file)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(file);
	}
}
