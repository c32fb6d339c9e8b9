/*
 * Creates the DOM parser that reads application schemas, with the nonvalidating load-external-dtd
 * feature turned off so that the external DTD named by a DOCTYPE is not fetched.
 */
package jp.dravovio.jfc.gen.appschema;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * アプリケーションスキーマの読み込みの設定です。外部 DTD は読み込みません。
 */
public class RContext {

    DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }
}
