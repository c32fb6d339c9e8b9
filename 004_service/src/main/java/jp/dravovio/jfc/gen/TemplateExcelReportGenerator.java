/*
 * Keeps only a static output folder for Excel report templates.
 */
package jp.dravovio.jfc.gen;

/**
 * Excel 帳票のテンプレートの生成です。ビルドが生成の前に出力先を設定します。
 */
public class TemplateExcelReportGenerator {

    /** 帳票テンプレートの出力先 */
    private static String basedir;

    protected TemplateExcelReportGenerator() {
    }
}
