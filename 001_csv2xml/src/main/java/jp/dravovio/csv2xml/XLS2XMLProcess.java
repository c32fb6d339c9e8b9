/*
 * Runs a conversion defined by a process element of a configuration file, using the CSV process
 * machinery but creating XLS2XML converters, which accept both .xls and CSV sources. The two
 * factory methods supply those converters. loadConfig first applies the base class's attributes,
 * then writes sheet-range and Sheet-element settings into the inherited csv2xml converter.
 */
package jp.dravovio.csv2xml;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * 構成ファイルを使用するためのユーザ向け機能クラス。
 * このクラスにてインスタンスを作成し、記述されている命令を実行する
 */
public class XLS2XMLProcess extends CSV2XMLProcess {

    private static final boolean debug = false;

    protected static Logger logger = Logger.getLogger(XLS2XMLProcess.class);

    /**
     * デフォルトコンストラクタ(引数なし)は利用禁止
     */
    private XLS2XMLProcess() {
    }

    /**
     * 構成ファイルを読み込み、設定を行う
     * @param elem 該当するプロセス定義のElementオブジェクト
     * @throws IllegalStateException 例外が発生
     */
    public XLS2XMLProcess(Element elem) throws IllegalStateException {
        super(elem);
    }

    /**
     * csv2xmlの変換処理クラスを作成する
     * @param csv2xml コピーする場合の元のクラス
     * @return csv2xml変換処理クラス
     * @throws IllegalStateException 例外が発生
     */
    @Override
    protected CSV2XML createCSV2XML(CSV2XML csv2xml)
                        throws IllegalStateException {
        return new XLS2XML(_instance.csv2xml);
    }

    /**
     * csv2xmlの変換処理クラスを作成する
     * @return csv2xml変換処理クラス
     * @throws IllegalStateException 例外が発生
     */
    @Override
    protected CSV2XML createCSV2XML() throws IllegalStateException {
        return new XLS2XML();
    }

    /**
     * 構成ファイルの読み込みを行う
     * @param elem 構成ファイルのDOMエレメントオブジェクト
     * @throws IllegalStateException 設定値に問題があるとき
     */
    @Override
    protected void loadConfig(Element elem) throws IllegalStateException {
        // 基底クラスの処理
        super.loadConfig(elem);

        // 対象シート番号を取得
        String sheetnumstr = elem.getAttribute("sheetnum");
        // DOM getAttribute yields an empty string for a missing attribute, so an empty value means
        // "not configured"; sheetnum selects a single sheet by setting both bounds to the same
        // number.
        if (! sheetnumstr.equals("")) {
            try {
                int   sheetnum =Integer.parseInt(sheetnumstr);

                csv2xml.BeginSheetNum = sheetnum;
                csv2xml.EndSheetNum   = sheetnum;
            } catch (NumberFormatException e) {
                Object[] msgobj = new Object[] { "sheetnum", sheetnumstr };
                // A non-numeric value such as "two" ends up here; the message is formatted from
                // msgInvalidAttrNumValue with the attribute name and the raw text, and the
                // IllegalStateException stops loading the configuration.
                String msg =  new MessageFormat(msgInvalidAttrNumValue).format(msgobj);

                throw new IllegalStateException(msg);
            }
        }

        // Read after sheetnum, so an explicit beginsheet or endsheet overrides that bound:
        // sheetnum="2" together with endsheet="4" leaves the range at sheets 2 to 4.
        String beginsheetstr = elem.getAttribute("beginsheet");
        if (! beginsheetstr.equals("")) {
            try {
                int   beginsheet =Integer.parseInt(beginsheetstr);

                csv2xml.BeginSheetNum = beginsheet;
            } catch (NumberFormatException e) {
                Object[] msgobj = new Object[] { "beginsheet", beginsheetstr };
                String msg =  new MessageFormat(msgInvalidAttrNumValue).format(msgobj);

                throw new IllegalStateException(msg);
            }
        }

        String endsheetstr = elem.getAttribute("endsheet");
        if (! endsheetstr.equals("")) {
            try {
                int   endsheet =Integer.parseInt(endsheetstr);

                csv2xml.EndSheetNum   = endsheet;
            } catch (NumberFormatException e) {
                Object[] msgobj = new Object[] { "endsheet", endsheetstr };
                String msg =  new MessageFormat(msgInvalidAttrNumValue).format(msgobj);

                throw new IllegalStateException(msg);
            }
        }

        String enableSheetElemStr = elem.getAttribute("enableSheetElement");
        if (! enableSheetElemStr.equals("")) {
            // Boolean.valueOf is true only for "true" in any letter case, so any other non-empty
            // value such as "yes" or "1" turns the Sheet element off.
            csv2xml.setEnableSheetElement(Boolean.valueOf(enableSheetElemStr).booleanValue());
        }
    }

}
