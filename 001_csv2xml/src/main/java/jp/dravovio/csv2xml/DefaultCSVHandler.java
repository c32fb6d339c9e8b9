/*
 * Implements every CSVContentHandler callback with an empty body. A parse through this handler
 * reads the input and produces nothing. Subclasses can override just the callbacks they need.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;

public class DefaultCSVHandler implements CSVContentHandler {
  public DefaultCSVHandler()
  {
  }
  
  public void beginCSV(String pCsvFilename) throws IOException
  {
  }
  
  public void endCSV(String pCsvFilename) throws IOException
  {
  }
  
  public void beginSheet(int sheetnum, String sheetname) 
      throws IOException
  {
  }
  
  public void endSheet(int sheetnum, String sheetname) 
      throws IOException
  {
  }
  
  public void beginRow(int rowcnt) 
      throws IOException
  {
  }  
  
  public void endRow(int rowcnt) 
      throws IOException
  {
  }

  public void beginColumn(int colcnt)
      throws IOException
  {
  }
  
  public void endColumn(int colcnt)
      throws IOException
  {
  }
  
  public void characters(char[] ch, int start, int length)
      throws IOException
  {
  }
  
  /* end of class DefaultCSVHandler */
}

/* end of DefaultCSVHandler.java */
