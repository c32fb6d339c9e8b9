/*
 * A content handler that also receives the run's parameter map.
 */
package jp.dravovio.csv2xml;

import java.util.Map;

public interface CSVParserProcessHandler extends CSVContentHandler {
  void setParameters( Map params );
}

/* end of CSVParserProcessHandler.java */
