/*
 * Copies a file or directory as a pipeline step. The constructor reads the source, destination,
 * extension list, recursion and case flags from an XML element, and rejects the element when
 * either path is missing. Each process call substitutes run parameters into both paths, logs them
 * and delegates the copy to FileCopy.copy.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import jp.dravovio.util.FileCopy;
import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CopyFileProcess implements Process {
  private static final boolean debug = false;

  protected static Logger logger = Logger.getLogger(CopyFileProcess.class);

  public static final String RES_RUN_COPY = "RUN_COPY";
  private static String msgRunCopy;
  {
    // Message text is looked up by code in this class's resources rather than written inline.
    msgRunCopy = MessageResourceManager.getMessageForCode(CopyFileProcess.class, RES_RUN_COPY);
  }
  
  public static final String RES_NO_INPUT_FILE = "NO_INPUT_FILE";
  private static String msgNoInputFile;
  {
    msgNoInputFile = MessageResourceManager.getMessageForCode(CopyFileProcess.class, RES_NO_INPUT_FILE);
  }
  
  public static final String RES_NO_OUTPUT_FILE = "NO_OUTPUT_FILE";
  private static String msgNoOutputFile;
  {
    msgNoOutputFile = MessageResourceManager.getMessageForCode(CopyFileProcess.class, RES_NO_OUTPUT_FILE);
  }

  public String toString()
  {
    return getClass().getSimpleName() + "{"
      + "sourceFile=" + sourceFile
      + ",destFile=" + destFile
      + ",exts=" + exts
      + ",recursive=" + recursive
      + ",ignoreCase=" + ignoreCase
      + "}";
  }

  private String sourceFile;
  private String destFile;
  private String exts;
  /**
   * Defaults: non-recursive and case-insensitive, unless the element overrides them.
   */
  private boolean recursive = false;
  private boolean ignoreCase = true;

  protected CopyFileProcess(Element elem) throws IllegalStateException
  {
    loadConfig(elem);
    if(sourceFile == null)
      throw new IllegalStateException(msgNoInputFile);
    if(destFile == null)
      throw new IllegalStateException(msgNoOutputFile);
  }

  private void loadConfig(Element elem) throws IllegalStateException
  {
    String s;
    
    s = elem.getAttribute("srcfilename");
    if(!s.equals("")){
      sourceFile = s;
    }
    
    s = elem.getAttribute("dstfilename");
    if(!s.equals("")){
      destFile = s;
    }
    
    s = elem.getAttribute("recursive");
    if(!s.equals("")){
      // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" yields false.
      recursive = Boolean.valueOf(s).booleanValue();
    }
    
    s = elem.getAttribute("exts");
    if(!s.equals("")){
      exts = s;
    }
    
    s = elem.getAttribute("ignoreCase");
    if(!s.equals("")){
      ignoreCase = Boolean.valueOf(s).booleanValue();
    }
  }

  public boolean process (Map params) throws IOException
  {
    // Both paths are resolved on every call, so placeholders such as a date or a run name can
    // change between runs.
    File SourceFile = new File( ReplaceProcessor.replaceString( sourceFile, params ) );
    File DestFile = new File( ReplaceProcessor.replaceString( destFile, params ) );
    { Object[] oa = new Object[]{ SourceFile, DestFile };
      String msg = new MessageFormat( msgRunCopy ).format( oa ); logger.info( msg ); }

    // exts is passed as the raw configured string and is not split here.
    FileCopy.copy(SourceFile, DestFile, recursive, exts, ignoreCase);
    return true;
  }
}

/* end of CopyFileProcess.java */
