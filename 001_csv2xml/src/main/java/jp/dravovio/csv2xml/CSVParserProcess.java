/*
 * Runs a CSV parse as one pipeline step that is configured from an XML element. The constructor
 * reads the source path, an optional encoding and a handler class name, then builds the handler by
 * reflection. Each process call resolves placeholders in the path from the run parameters and
 * checks that the file exists and is readable. It then hands the parameters to the handler if the
 * handler accepts them, and feeds the file to a new CSVParser. The handler is built once and
 * reused on every call.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Map;

import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CSVParserProcess implements Process {
  protected static Logger logger = Logger.getLogger(CSVParserProcess.class);

  public static final String RES_NO_CSVFILE = "NO_CSVFILE";
  private static String msgNoCSVFile;
  {
    // These message strings are assigned in instance initializers, so they are set on each
    // construction and before the constructor body runs, which can throw with them.
    msgNoCSVFile = "CSVファイル {0} が存在しません。";
  }
  
  public static final String RES_CANT_READ_CSVFILE = "CANT_READ_CSVFILE";
  private static String msgCantReadCSVFile;
  {
    msgCantReadCSVFile = "CSVファイル {0} の読み込みができません。";
  }
  
  public static final String RES_RUN_CSVParser = "RUN_CSVParser";
  private static String msgRunCSVParser;
  {
    msgRunCSVParser = "CSVParserを実行します。(input:{0} classname:{1})";
  }
  
  public static final String RES_NO_INPUT_CSVFILE = "NO_INPUT_CSVFILE";
  private static String msgNoInputCSVFile;
  {
    msgNoInputCSVFile = "入力CSVファイル名が指定されていません。";
  }
  
  public static final String RES_NO_INPUT_CLASSNAME = "RES_NO_INPUT_CLASSNAME";
  private static String msgNoClassname;
  {
    msgNoClassname = "CVSContentHandlerのクラス名が指定されていません。";
  }
  
  public static final String RES_ILLEGAL_CLASS = "RES_ILLEGAL_CLASS";
  private static String msgIllegalClass;
  {
    msgIllegalClass = "指定されているCVSContentHandlerのクラスが不正です。";
  }

  private String inputCSVFile;
  private String inencoding;
  private String classname;

  protected CSVContentHandler handler;

  public String toString()
  {
    return getClass().getSimpleName() + "{"
      + "inputCSVFile=" + inputCSVFile
      + ",inencoding=" + inencoding
      + ",classname=" + classname
      + ",handler=" + handler
      + "}";
  }

  protected CSVParserProcess(Element elem)throws IllegalStateException
  {
    // DOM getAttribute returns "" for an absent attribute, so "" means "not given". In that case
    // inputCSVFile stays null and the next check throws.
    String filename = elem.getAttribute("srcfilename");
    if(!filename.equals("")){
      inputCSVFile = filename;
    }
    if(inputCSVFile == null)
      throw new IllegalStateException(msgNoInputCSVFile);
    
    String encoding = elem.getAttribute("srcfileencoding");
    if(!encoding.equals("")){
      inencoding = encoding;
    }
    
    String classname = elem.getAttribute("classname");
    if(!classname.equals("")){
      this.classname = classname;
    }
    if(this.classname == null)
      throw new IllegalStateException(msgNoClassname);
    
    Object obj;
    try{
      // ClassNotFoundException is not a NoSuchMethodException, so it falls through to the generic
      // catch below.
      Class handlerclass = Class.forName(classname);
      try{
        // A constructor taking the Element is tried first, so the handler can read its own
        // settings from the same element. A no-argument constructor is the fallback.
        Constructor constructor
          = handlerclass.getConstructor(new Class[]{ Element.class });
        obj = constructor.newInstance(new Object[]{ elem });
      }catch(NoSuchMethodException nse){
        // If this constructor is missing too, the NoSuchMethodException escapes the inner catch
        // and reaches the outer one.
        Constructor constructor = handlerclass.getConstructor();
        obj = constructor.newInstance();
      }
    }catch(NoSuchMethodException nse){
      logger.warn("not found constructor " + classname, nse);
      throw new IllegalStateException(msgIllegalClass);
    }catch(Exception e){
      logger.warn("failed handler initialize " + classname, e);
      // InvocationTargetException wraps whatever the handler's constructor threw, so its target is
      // logged to show the real cause.
      if(e instanceof InvocationTargetException){
        Throwable targetException 
          = ((InvocationTargetException)e).getTargetException();
        logger.warn("source exception: ", targetException);
      }
      throw new IllegalStateException(msgIllegalClass);
    }
    // A class that loads but does not implement CSVContentHandler is rejected with the same
    // message.
    if(obj instanceof CSVContentHandler){
      handler = (CSVContentHandler)obj;
    }else{
      logger.warn("failed different handler class " + classname);
      throw new IllegalStateException(msgIllegalClass);
    }
  }

  public boolean process (Map params) throws IOException
  {
    // Placeholders are resolved on every call, so one configured step can read a different file on
    // each run.
    File InputCSVFile = new File( ReplaceProcessor.replaceString( inputCSVFile, params ) );
    { Object[] oa = new Object[]{ InputCSVFile, classname };
      String msg = new MessageFormat( msgRunCSVParser ).format( oa ); logger.info( msg ); }
    if(!InputCSVFile.exists()){
      Object[] oa = new Object[]{ InputCSVFile };
      String msg = new MessageFormat( msgNoCSVFile ).format( oa );
      throw new IOException( msg );
    }
    if(!InputCSVFile.canRead()){
      Object[] oa = new Object[]{ InputCSVFile };
      String msg = new MessageFormat( msgCantReadCSVFile ).format( oa );
      throw new IOException( msg );
    }
    
    // The parameters are set before parse, so the handler has them from the first callback.
    if(handler instanceof CSVParserProcessHandler){
      ((CSVParserProcessHandler)handler).setParameters(params);
    }
    
    CSVParser reader = new CSVParser();
    // Without srcfileencoding the parser keeps its own default encoding.
    if(inencoding != null) 
    	reader.setInputCharEncoding( inencoding );
    reader.setCSVContentHandler( handler );
    reader.parse(InputCSVFile);

    // Failures leave as IOException, so every normal return is true.
    return true;
  }
}

/* end of CSVParserProcess.java */
