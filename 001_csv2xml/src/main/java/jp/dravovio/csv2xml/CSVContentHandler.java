package jp.dravovio.csv2xml;

import java.io.IOException;

/**
 * 
 * CSVのイベント受信インターフェースです。CSVReaderによりイベントが発行されます。
 */
public interface CSVContentHandler {
    /**
     * CSVファイル解析開始イベントです。
     * @param filename 解析対象のCSVファイル名
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void beginCSV(String filename) throws IOException;
    /**
     * CSVファイル解析終了イベントです。
     * @param filename 解析対象のCSVファイル名
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void endCSV(String filename) throws IOException;
    /**
     * CSVファイルのシート先頭通知イベントです。
     * @param sheetNumber シートの番号
     * @param sheetName シート名
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void beginSheet(int sheetNumber, String sheetName) throws IOException;
    /**
     * CSVファイルのシート終了通知イベントです。
     * @param sheetNumber シートの番号
     * @param sheetName シート名
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void endSheet(int sheetNumber, String sheetName) throws IOException;
    /**
     * CSVファイルの行先頭通知イベントです。
     * @param rowNumber 行の番号
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void beginRow(int rowNumber) throws IOException;
    /**
     * CSVファイルの行終了通知イベントです。
     * @param rowNumber 行の番号
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void endRow(int rowNumber) throws IOException;
    /**
     * CSVファイルの列先頭通知イベントです。先頭列から通知されます。
     * @param columnNumber 列の番号
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void beginColumn(int columnNumber) throws IOException;
    /**
     * CSVファイルの列終了通知イベントです。
     * @param columnNumber 列の番号
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void endColumn(int columnNumber) throws IOException;
    /**
     * CSVのフィールドの文字列通知イベントです。
     * @param ch フィールド文字列ソース
     * @param start フィールド文字列の開始位置
     * @param length フィールド文字列の文字数
     * @exception IOException 処理中にIOエラーが発生した場合にスローされます。
     */
    void characters(char[] ch, int start, int length) throws IOException;
}
