/*
 * Converts an Excel .xls file or a CSV file to XML from the command line by extending CSV2XML and
 * acting as the content handler for whichever reader fits the source. main passes the arguments
 * and a new instance to analyzeArgument, prints the help text when that returns false, and
 * otherwise calls convert. convert picks XLSParser or CSVParser from the file name, prepares the
 * converter, registers itself as the parser's handler and parses. It then returns the row count
 * held by the inherited code.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * コマンドラインからXLSファイル又はCSVファイルをXMLファイルに変換するクラス。
 */
public class XLS2XML extends CSV2XML {
    protected static Logger logger = Logger.getLogger(XLS2XML.class);

    private static final boolean debug = false;

    // ヘルプメッセージの出力用
    private static final String[] helpmessage = {
        "XLS2XML Ver 0.1",
        "  CSVファイルをXMLファイルに変換します。",
        "",
        "[Usage]",
        "  >command [options] [src file] [dst filename]",
        "",
        "[options] '*'が付いているのがデフォルト値",
        "  -e  [true or false*] : 空き項目も出力するかどうか",
        "  -i  [true or false*] : 出力ファイルのインデント処理を行うかどうか",
        "  -r  [true or false*] : 変換テーブルによる文字の置換を行うかどうか",
        "  -t  [true or false*] : 項目の両端に存在する空白を削除するかどうか",
        "  -ie [char encoding ] : 入力ファイルの文字エンコーディングを指定する",
        "                         デフォルト値はMS932",
        "  -oe [char encoding ] : 出力ファイルの文字エンコーディングを指定する",
        "                         デフォルト値はUTF-8",
        "  -size     [number]   : 1つの出力ファイルに出力される行数を指定する",
        "                         0を指定した場合は、すべて1つのファイルに出力",
        "                         デフォルト値は0",
        "  -beginrow [row number] : 処理の開始行の行番号を指定する",
        "  -endrow   [row number] : 処理の終了行の行番号を指定する",
        "  -begincol [col number] : 処理の開始列の列番号を指定する",
        "  -endcol   [col number] : 処理の終了列の列番号を指定する",
        "  -repcharcfg [filename] : 変換テーブルのファイル名",
        "                         デフォルト値はrepchar.txt",
        "  -repcharenc [encoding] : 変換テーブルの文字エンコーディング",
        "                         デフォルト値はUTF-8",
        "  -xsl [xsl file]        : 変換に利用するXSLファイルのファイル名",
        "  -beginsheet [sheet number] : 処理の開始シートのシート番号を指定する",
        "                         デフォルト値は1",
        "  -endsheet   [sheet number] : 処理の終了シートのシート番号を指定する",
        "                         デフォルト値は1",
        "  -enablesheetelem [true or false*] : Sheet要素を出力するかどうか",
        "",
        "[src file]",
        "  変換対象のCSVファイルのファイル名",
        "[dst file]",
        "  変換後のXMLファイルのファイル名、省略時は標準出力",
        "  ファイル名の中に{0}を記述した場合、処理した行の先頭行の番号に",
        "  置き換えられる。ただし、sizeを0にした場合は、0となる。",
        "  また、Integerで渡すため、数値のフォーマットを指定できる。",
        ""};

    private Writer writer;

    /**
     * コマンドラインから実行する場合の処理
     * @param argv 起動引数
     */
    public static void main(String argv[]) {
        XLS2XML csv2xml = new XLS2XML();

        // A false result means the arguments could not be used, so the help text goes to standard
        // error and main returns without converting anything.
        if (! analyzeArgument(argv, csv2xml)) {
            help();
            return;
        }

        try {
            // The source file is read from the static srcfile field rather than from argv
            // directly.
            csv2xml.convert(XLS2XML.srcfile);

        } catch(IOException ioe) {
            System.err.println("ファイルの読み込み、書き込み時にエラーが発生しました。");
            String mesg = ioe.getLocalizedMessage();
            if (mesg != null)
                System.err.println(mesg);

            return;
        }
    }

    /**
     * ヘルプメッセージの出力
     */
    public static void help() {
        int len = helpmessage.length;
        for (int i = 0; i < len; i++)
            System.err.println(helpmessage[i]);
    }

    /**
     * コンストラクタ
     */
    public XLS2XML() {
    }

    /**
     * コンストラクタ
     */
    public XLS2XML(CSV2XML csv2xml) {
        super(csv2xml);
    }

    /**
     * 入力ファイルを変換して、出力ファイルに出力する
     * @param srcfile 入力ファイル
     * @return 処理した行数
     * @throws IOException ファイルの読み込み、書き込み中に発生したエラー
     */
    @Override
    public int convert(File srcfile) throws IOException {
        try {
            SheetReader reader = null;

            // The suffix test ignores case. "book.xls" becomes "BOOK.XLS" and gets XLSParser,
            // while "data.csv" and "book.xlsx" go to CSVParser, because "BOOK.XLSX" does not end
            // in ".XLS".
            String ufilename = srcfile.getName().toUpperCase();
            if (ufilename.endsWith(".XLS")) {
                XLSParser parser = new XLSParser();
                reader = parser;
            } else {
                CSVParser parser = new CSVParser();
                // Only the CSV path applies an input character encoding, taken from the inherited
                // inencoding field.
                parser.setInputCharEncoding(this.inencoding);
                reader = parser;
            }

            // Called before this object is registered as the handler and before parsing starts, so
            // the converter is prepared before any row reaches it.
            initializeBeforeConvert();
            reader.setCSVContentHandler(this);

            // Set before parse, so the source file is already recorded while parse runs the
            // handler callbacks.
            this.srcfilename = srcfile;
            reader.parse(srcfile);
        }
        finally {
            if (this.writer != null) {
                try {
                    this.writer.close();
                } catch(IOException ioe) {
                }
                this.writer = null;
            }
        }

        // Reached only when parse did not throw; the count comes from the inherited converter
        // state that the callbacks updated.
        return getProcessRowCount();
    }

}
