/*
 * A FileFilter that accepts paths whose full string ends with the given suffix.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileFilter;

class ExtFileFilter implements FileFilter
{
  private String ext = ".txt";

  public ExtFileFilter (String ext)
  {
    this.ext = ext;
  }

  public boolean accept (File path)
  {
    // The test uses case-sensitive endsWith on the whole path, so ".TXT" does not match ".txt".
    if (path.toString ().endsWith (ext) )
    {
      return true;
    }
    return false;
  }
}
