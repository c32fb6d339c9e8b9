/*
 * Creates Project wrappers from schema XML read from a file or reader, or as an empty project.
 * Each uses the document builder of an RContext.
 */
package jp.dravovio.jfc.gen.appschema;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * アプリケーションスキーマ（project の XML）からプロジェクトを作成します。
 */
public interface IAppschemaFactory {

    Project createProject(File file) throws IOException, SAXException, ParserConfigurationException;

    Project createProject(Reader reader, RContext rcontext) throws IOException, SAXException, ParserConfigurationException;

    /** 空のプロジェクト */
    Project createProject(RContext rcontext);

    /**
     * Supplies the context whose builder the other methods use.
     */
    RContext createRContext();
}
