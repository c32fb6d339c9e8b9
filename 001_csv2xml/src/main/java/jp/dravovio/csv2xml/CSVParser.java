/*
 * Reads a delimited text file line by line and reports it to a CSVContentHandler as events. One
 * CSV and one sheet (number 1) enclose the rows, and each row encloses its columns, whose text
 * arrives in character chunks. The quote and separator characters are set as arrays. A quoted
 * section can span lines, with a "\n" reported between them. A field's text may come in several
 * characters calls, so handlers must join them. The input defaults to MS932, and the handler
 * defaults to a DefaultCSVHandler.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * CSVファイルの読み取りクラス<br>
 */
public class CSVParser implements CSVReader {
    // 改行コード格納用
    static final char[] LineFeedCharCodes = {'\n'};
    // カンマ判定用文字配列
    private char[] CommaSeparators = {','};
    // ダブルクォート判定用文字配列
    private char[] DoubleQuoteSeparators = {'"'};
    // イベント受信インターフェース
    private CSVContentHandler handler;
    // 解析入力ファイルのエンコーディング
    private String inencoding = "MS932";
    // シート名
    private String sheetname = "";

    /**
     * ダブルクォート文字の設定です。<br>
     *
     *@param chars ダブルクォートと判定する文字配列を設定します。
     */
    @Override
    public void setDoubleQuoteSeparators(char[] chars) {
        // The caller's array itself is kept, so later changes to it affect parsing.
        this.DoubleQuoteSeparators = chars;
    }
    /**
     * ダブルクォート文字の取得です。<br>
     */
    @Override
    public char[] getDoubleQuoteSeparators() {
        return this.DoubleQuoteSeparators;
    }
    /**
     * フィールドデリミタ文字の設定です。<br>
     *
     *@param chars フィールドデリミタと判定する文字配列を設定します。
     */
    @Override
    public void setCommaSeparators(char[] chars) {
        this.CommaSeparators = chars;
    }
    /**
     * フィールドデリミタ文字の取得です。<br>
     */
    @Override
    public char[] getCommaSeparators() {
        return this.CommaSeparators;
    }
    /**
     * 解析入力ファイルの文字コードです。<br>
     *
     *@param inencoding 入力ファイルのエンコーディング 
     */
    @Override
    public void setInputCharEncoding(String inencoding) {
        this.inencoding = inencoding;
    }
    /**
     * 解析入力ファイルの文字コードです。<br>
     *@return 入力ファイルのエンコーディング 
     */
    @Override
    public String getInputCharEncoding() {
        return inencoding;
    }
    /**
     * 解析入力ファイルのシート名です。<br>
     *
     *@param sheetname 入力ファイルのシート名を設定 
     */
    public void setSheetname(String sheetname) {
        this.sheetname = sheetname;
    }
    /**
     * 解析入力ファイルのシート名です。<br>
     *@return 入力ファイルのシート名を取得
     */
    public String getSheetname() {
        return sheetname;
    }

    /**
     * CSVデータの受信インターフェースの設定です。<br>
     *
     *@param handler CSVイベント受信インターフェース
     */
    @Override
    public void setCSVContentHandler(CSVContentHandler handler) {
        this.handler = handler;
    }
    @Override
    public CSVContentHandler getCSVContentHandler() {
        // Creates the default handler when needed, so this getter does not return null.
        if (handler == null) {
            handler = new DefaultCSVHandler();
        }
        return handler;
    }

    /**
     * CSVファイルを解析します。<br>
     *ファイルの文字エンコーディングは、このオブジェクトのエンコーディング設定(getInputCharEncoding())を使用します。
     *@param src CSVのソースファイル
     *@exception IOException IO読み込みエラーや、解析エラーが発生した場合にスローされます。
     */
    @Override
    public void parse(File src) throws IOException {
        parse(src, inencoding);
    }

    /**
     * CSVファイルを解析します。<br>
     *
     *@param src CSVのソースファイル
     *@param encoding CSVファイルの文字エンコーディング
     *@exception IOException IO読み込みエラーや、解析エラーが発生した場合にスローされます。
     */
    @Override
    public void parse(File src, String encoding) throws IOException {
        FileInputStream istream = new FileInputStream(src);
        try {
            InputStreamReader reader = new InputStreamReader(istream, encoding);
            try {
                parse(reader, src.toString());
            } finally {
                reader.close();
                istream = null; // reader.close() closes the underlying stream as well.
            }
        } finally {
            if (istream != null) {
                istream.close();
            }
        }
    }

    /**
     * CSVファイルを解析します。<br>
     *@param input CSVを読み込むストリーム
     *@param filename CSVのファイル名
     *@exception IOException IO読み込みエラーや、解析エラーが発生した場合にスローされます。
     */
    @Override
    public void parse(Reader input, String filename) throws IOException {
        // readLine drops the line ends, whether "\n", "\r" or "\r\n", so they never reach field
        // text; line breaks inside quotes are reported as a single "\n".
        LineNumberReader reader = new LineNumberReader(input);
        // データ取得用デフォルトハンドラ
        if (handler == null) {
            handler = new DefaultCSVHandler();
        }
        handler.beginCSV(filename);
        handler.beginSheet(1,getSheetname());
        int columnstart = 0;
        // rowcnt counts records from 1. The extra lines of a quoted multi-line field are read
        // inside the loop and do not add to it.
        int rowcnt = 0;
        int colcnt = 0;
        String row;
        char c; //読込み中の文字

        while ((row = reader.readLine())!= null) {
            char[] rowcs = row.toCharArray(); //現在解析中の行文字
            //行の開始              
            rowcnt++;
            handler.beginRow(rowcnt);
            // フィールドの開始
            colcnt = 1;
            columnstart = 0;
            // Every line opens at least one column, so an empty line gives beginColumn(1) and
            // endColumn(1) with no characters.
            handler.beginColumn(colcnt);
            // 1文字ずつ読み込み、処理を分岐
            readrow : for (int i = 0; i < rowcs.length; i++) {
                c = rowcs[i];
                // A quote opens a quoted section anywhere in a field, not only at its start. Text
                // before it is sent first. For example, ab"c,d" gives one field: abc,d. The
                // quote and separator characters are the ones set on this parser.
                if (contains(DoubleQuoteSeparators, c)) {
                    char quote = c;
                    if(columnstart < i){
                        handler.characters(rowcs, columnstart, i-columnstart);
                    }
                    // ダブルクォートのある場合
                    columnstart = i + 1;
                    // Inside quotes, separators are plain text; only the quote character that
                    // opened the section can close it.
                    readcolumn : while (true) {
                        // 文字列の続きを読み込む
                        i++;
                        // This is a loop, not a single test, because the next line may be empty.
                        // With i = 0 and a length of 0, another "\n" is reported and a further
                        // line is read.
                        while (i >= rowcs.length) {
                            // 行末までの出力
                            if(columnstart < rowcs.length){
                                handler.characters(rowcs, columnstart, rowcs.length-columnstart);
                            }
                            // 次の行の先頭から読み込む
                            i = 0;
                            columnstart = 0;
                            if ((row = reader.readLine()) != null) {
                                rowcs = row.toCharArray();
                                // 改行コードの出力
                                handler.characters(LineFeedCharCodes, 0, LineFeedCharCodes.length);
                            } else {
                                //上位でcolumn/row/sheet/csvのクローズ
                                rowcs = null;
                                // If the file ends inside quotes, the open field ends quietly. row
                                // is null, so the flush below is skipped, the column and row are
                                // still closed, and the outer readLine returns null.
                                break readrow;
                            }
                        }
                        c = rowcs[i];
                        if (c == quote) {
                            // A doubled quote sends the text up to and including the first quote
                            // and skips the second. For a""b inside quotes, a" is sent, then
                            // reading goes on at b.
                            if (i + 1 < rowcs.length
                                    && rowcs[i + 1] == quote) {
                                // ダブルクォートが `"' と2つ連続するときはダブルクォートとして出力する。
                                handler.characters(rowcs, columnstart,
                                        i + 1 - columnstart);
                                i++;// 次の文字へ
                                columnstart = i + 1;
                            } else {
                                //ダブルクォートの終了
                                handler.characters(rowcs, columnstart,
                                        i - columnstart);
                                // Scanning goes on in the outer loop after the closing quote, so
                                // text right after it joins the same field: "ab"cd gives abcd.
                                columnstart = i + 1;
                                break readcolumn;
                            }
                        }
                    }
                } else if (contains(CommaSeparators, c)) {
                    // Text before the separator is sent only when there is some, so an empty field
                    // gets begin and end events with no characters.
                    if(columnstart < i){
                        handler.characters(rowcs, columnstart, i-columnstart);
                    }
                    columnstart = i + 1;
                    //フィールドの終了
                    handler.endColumn(colcnt);
                    //次のフィールドの開始
                    colcnt++;
                    handler.beginColumn(colcnt);
                }
            }
            // Sends the text after the last separator or closing quote.
            if(row != null && columnstart < rowcs.length){
                //フィールド直後の行の終了
                handler.characters(rowcs, columnstart, rowcs.length-columnstart);
                columnstart = 0;
            }
            handler.endColumn(colcnt);
            handler.endRow(rowcnt);
        }
        handler.endSheet(1,getSheetname());
        handler.endCSV(filename);
    }

    /**
     * A linear search; an empty array never matches, so setting no quote characters turns quoting
     * off.
     */
    private static boolean contains(char[] chars, char c) {
        for (char x : chars) {
            if (x == c) {
                return true;
            }
        }
        return false;
    }
}
