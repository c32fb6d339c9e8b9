package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;

/**
 * ExcelのようなSheetリーダ.
 * 
 */
public interface
SheetReader
{
    /**
     * CSVContentHandlerの設定.
     * @param handler	ハンドラー.
     */
    public void
    setCSVContentHandler(CSVContentHandler handler);
    
    /**
     * CSVHandlerの取得.
     * @return ハンドラー.
     */
    public CSVContentHandler
    getCSVContentHandler();
    
    /**
     * Sheetの解析.
     * @param file Sheetデータファイル.
     * @exception IOException	入出力例外.
     */
    public void
    parse(File file)
    throws IOException;
}
