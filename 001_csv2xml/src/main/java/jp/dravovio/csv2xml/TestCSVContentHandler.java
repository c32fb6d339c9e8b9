package jp.dravovio.csv2xml;

import java.io.IOException;

/**
 * Writes an XML-like trace of the handler calls to standard output. Values are printed as-is
 * without escaping, so the output is for reading.
 */
public class
TestCSVContentHandler
implements CSVContentHandler
{
    /**
     * CSVの開始を表す。
     * @param filename CSVファイル名.
     * @exception IOException	入出力例外.
     */    
    public void
    beginCSV(String filename)
    throws IOException
    {
	System.out.print("<CSV");
	if (filename != null) {
	    // The filename attribute is left out when filename is null.
	    System.out.print(" filename=" + filename);
	}
	System.out.println(">");
    }

    /**
     * CSVの終了を表す。
     * @param filename CSVファイル名.
     * @exception IOException	入出力例外.
     */
    public void
    endCSV(String filename)
    throws IOException
    {
	System.out.println("</CSV>");
    }

    /**
     * Sheetの開始を表す。
     * @param sheetnum  Sheetの番号。1から
     * @param name  Sheetの名前
     * @exception IOException	入出力例外.
     */
    public void
    beginSheet(int sheetnum, String name)
    throws IOException
    {
	System.out.println("<Sheet sheetnum='" + sheetnum
	    + "' name='" + name + "'>");
    }

    /**
     * Sheetの終了を表す。
     * @param sheetnum  Sheetの番号。1から
     * @param name  Sheetの名前
     * @exception IOException	入出力例外.
     */
    public void
    endSheet(int sheetnum, String name)
    throws IOException
    {
	// End tags ignore their arguments, so the trace nests correctly only if begin and end calls
	// come in matching pairs.
	System.out.println("</Sheet>");
    }

    /**
     * Rowの開始を表す。
     * @param rownum 行番号。1から。
     * @exception IOException	入出力例外.
     */
    public void
    beginRow(int rownum)
    throws IOException
    {
	System.out.println("<Row rownum='" + rownum + "'>");
    }

    /**
     * Rowの終了を表す。
     * @param rownum  Rowの番号。1から
     * @exception IOException	入出力例外.
     */
    public void
    endRow(int rownum)
    throws IOException
    {
	System.out.println("</Row>");
    }

    /**
     * Columnの開始を表す。
     * @param colnum  Columnの番号。1から
     * @exception IOException	入出力例外.
     */
    public void
    beginColumn(int colnum)
    throws IOException
    {
	System.out.println("<Column colnum='" + colnum + "'>");
    }

    /**
     * Columnの終了を表す。
     * @param colnum  Columnの番号。1から
     * @exception IOException	入出力例外.
     */
    public void
    endColumn(int colnum)
    throws IOException
    {
	System.out.println("</Column>");
    }

    /**
     * Columnの値を表す。
     * beginColumnとendColumnの間に入る。
     * @param ch	データ.
     * @param start	データの開始位置.
     * @param length	データの長さ.
     * @exception IOException	入出力例外.
     */
    public void
    characters(char[] ch, int start, int length)
    throws IOException
    {
	// Every call prints its own line, so a value delivered in several calls shows up as several
	// lines.
	System.out.println(new String(ch, start, length));
    }
}
