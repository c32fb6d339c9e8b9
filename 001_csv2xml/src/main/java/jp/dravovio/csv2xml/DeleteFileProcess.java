/*
 * Deletes a file or directory as a pipeline step. Deletion can be limited to given extensions and
 * can skip listed file names. The constructor reads the settings from an XML element and requires
 * only srcfilename. Each process call resolves placeholders, treats a missing target as success,
 * and splits the extension and ignore lists. It builds a filter only when either list is
 * non-empty, then calls FileCopy.delete.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import jp.dravovio.util.ExtensionFilenameFilter;
import jp.dravovio.util.FileCopy;
import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DeleteFileProcess implements Process {
  private static final boolean debug = false;

  protected static Logger logger = Logger.getLogger(DeleteFileProcess.class);

  public static final String RES_RUN_DELETE = "RUN_DELETE";
  private static String msgRunDelete;
  {
    msgRunDelete = MessageResourceManager.getMessageForCode(DeleteFileProcess.class, RES_RUN_DELETE);
  }
  
  public static final String RES_FILE_NOT_FOUND = "FILE_NOT_FOUND";
  private static String msgFileNotFound;
  {
    msgFileNotFound = MessageResourceManager.getMessageForCode(DeleteFileProcess.class, RES_FILE_NOT_FOUND);
  }

  public static final String RES_NO_INPUT_FILE = "NO_INPUT_FILE";
  private static String msgNoInputFile;
  {
    msgNoInputFile = MessageResourceManager.getMessageForCode(DeleteFileProcess.class, RES_NO_INPUT_FILE);
  }

  public String toString()
  {
    return getClass().getSimpleName() + "{"
      + "sourceFile=" + sourceFile
      + ",exts=" + exts
      + ",recursive=" + recursive
      + ",ignoreCase=" + ignoreCase
      + ",ignoreFilenames=" + ignoreFilenames
      + "}";
  }

  private String sourceFile;
  private String exts;
  private boolean recursive = false;
  private boolean ignoreCase = true;
  private String ignoreFilenames;

  /**
   * Only srcfilename is required; exts, ignoreFilenames and the flags are optional.
   */
  protected DeleteFileProcess(Element elem) throws IllegalStateException
  {
    loadConfig(elem);
    if(sourceFile == null)
      throw new IllegalStateException(msgNoInputFile);
  }

  private void loadConfig(Element elem) throws IllegalStateException
  {
    String s;
    
    s = elem.getAttribute("srcfilename");
    if(!s.equals("")){
      sourceFile = s;
    }
    
    s = elem.getAttribute("recursive");
    if(!s.equals("")){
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

    s = elem.getAttribute("ignoreFilenames");
    if(!s.equals("")){
      ignoreFilenames = s;
    }
  }

  public boolean process (Map params) throws IOException
  {
    File SourceFile = new File( ReplaceProcessor.replaceString( sourceFile, params ) );
    {
      Object[] oa = new Object[]{ SourceFile };
      String msg = new MessageFormat( msgRunDelete ).format( oa );
      logger.info( msg );
    }
    // A target that does not exist is logged at info and counted as success (true), not as an
    // error.
    if(!SourceFile.exists()){
      Object[] oa = new Object[]{ SourceFile };
      String msg = new MessageFormat( msgFileNotFound ).format( oa );
      logger.info( msg );
      return true;
    }

    String[] extlist;
    if( exts != null ){
      // The default StringTokenizer delimiters are whitespace, so "xml csv" gives ["xml", "csv"].
      StringTokenizer stk = new StringTokenizer( exts );
      extlist = new String[stk.countTokens()];
      int cnt=0;
      while(stk.hasMoreTokens()){
        extlist[cnt++] = stk.nextToken();
      }
    }else{
      extlist = new String[0];
    }

    String[] ignoreFilenameList;
    if( ignoreFilenames != null ) {
      // Placeholders are replaced before splitting, and only line breaks split, so names with
      // spaces stay whole. Empty tokens are skipped: "a.txt\n\nb c.log" gives ["a.txt", "b
      // c.log"].
      String s = ReplaceProcessor.replaceString( ignoreFilenames, params );
      StringTokenizer stk = new StringTokenizer( s, "\n\r" );
      ignoreFilenameList = new String[stk.countTokens()];
      int cnt=0;
      while(stk.hasMoreTokens()){
        ignoreFilenameList[cnt++] = stk.nextToken();
        if( logger.isDebugEnabled() ) {
          int idx = cnt - 1;
          logger.debug( "ignoreFilenameList[" + idx + "] = " + ignoreFilenameList[idx] );
        }
      }
    } else {
      ignoreFilenameList = new String[0];
    }

    // The filter stays null when neither list has entries.
    MyFilenameFilter filter = null;
    if(extlist.length > 0 || ignoreFilenameList.length > 0){
      filter = new MyFilenameFilter( extlist, recursive, ignoreCase,
                                     ignoreFilenameList );
    }
    FileCopy.delete(SourceFile, recursive, filter);
    return true;
  }

  /**
   * Adds an exclusion list of exact file names to the extension filter.
   */
  private class MyFilenameFilter extends ExtensionFilenameFilter {
    private HashSet ignoreFilenameSet;

    public MyFilenameFilter( String[] extlist, boolean recursive, boolean ignoreCase,
        String[] ignoreFilenameList ) {
      super( extlist, recursive, ignoreCase );
      // Matching is on the bare name with case-sensitive HashSet lookup, whatever ignoreCase says.
      ignoreFilenameSet = new HashSet( Arrays.asList( ignoreFilenameList ) );
    }

    public boolean accept( File dir, String name ) {
      int extlistsize = getExtensionSize();
      // The inherited extension test runs only when extensions were given. Without them, only the
      // directory rule and the ignore list decide.
      if( extlistsize > 0 ) {
        if( !super.accept( dir, name ) )
          return false;
      }
      // Directories get the answer of getDirectory and are never compared with the ignore list.
      // When extensions are set, a directory must first pass super.accept.
      if( (new File( dir, name )).isDirectory() )
        return getDirectory();
      return !ignoreFilenameSet.contains( name );
    }
  } // end of class

  /* end of class DeleteFileProcess */
}

/* end of DeleteFileProcess.java */
