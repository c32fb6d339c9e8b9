/*
 * Builds Project wrappers over DOM documents, either parsed from a file or reader or created empty
 * with a bare project root. Each document comes from a builder supplied by an RContext. A single
 * shared instance serves every caller through getFactory.
 */
package jp.dravovio.jfc.gen.appschema;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * アプリケーションスキーマのファクトリです。
 */
public class AppschemaFactory implements IAppschemaFactory {

    private static final AppschemaFactory instance = new AppschemaFactory();

    public static IAppschemaFactory getFactory() {
        return instance;
    }

    @Override
    public Project createProject(final File file) throws IOException, SAXException, ParserConfigurationException {
        // The file form makes its own fresh RContext; the reader form uses the one the caller
        // passes.
        return new Project(createRContext().newDocumentBuilder().parse(file).getDocumentElement());
    }

    @Override
    public Project createProject(final Reader reader, final RContext rcontext)
            throws IOException, SAXException, ParserConfigurationException {
        return new Project(rcontext.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
    }

    @Override
    public Project createProject(final RContext rcontext) {
        try {
            final Document doc = rcontext.newDocumentBuilder().newDocument();
            // The new document has only an empty project root element, which the wrapper then
            // fills.
            doc.appendChild(doc.createElement("project"));
            return new Project(doc.getDocumentElement());
        } catch (ParserConfigurationException e) {
            // The builder setup exception is wrapped as unchecked because this overload declares
            // no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RContext createRContext() {
        return new RContext();
    }
}
