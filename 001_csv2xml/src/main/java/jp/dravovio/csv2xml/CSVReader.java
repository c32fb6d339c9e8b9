/*
 * Contract for a CSV reader with configurable quote and separator characters and input encoding.
 * Parsing reports to a CSVContentHandler.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

public interface CSVReader extends SheetReader {
  void setDoubleQuoteSeparators(char[] chars);
  char[] getDoubleQuoteSeparators();
  
  void setCommaSeparators(char[] chars);
  char[] getCommaSeparators();
  
  void setInputCharEncoding(String encoding);
  String getInputCharEncoding();
  
  void setCSVContentHandler(CSVContentHandler handler);
  CSVContentHandler getCSVContentHandler();
  /**
   * Three entry points: a file with the configured encoding, a file with an explicit encoding, or
   * an already open Reader.
   */
  void parse(File file) throws IOException;
  void parse( File file , String encoding ) throws IOException;
  void parse(Reader reader, String encoding ) throws IOException;
}

/* end of CSVReader.java */
