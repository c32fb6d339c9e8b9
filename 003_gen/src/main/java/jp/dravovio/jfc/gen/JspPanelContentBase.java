package jp.dravovio.jfc.gen;

import jp.dravovio.util.ResourceManager;
import jp.dravovio.util.ResourceManagerFactory;

/**
 * 画面のパネルの JSP を作成する基底クラスです。
 */
public abstract class JspPanelContentBase {

    /** 改行 */
    protected static final String CR = "\n";

    /** 画面の JSP を作成しているジェネレータ */
    protected JspGenerator jspgen;

    /** 画面の JSP の内容（このパネルより前の部分） */
    protected StringBuilder pcontent;

    /** ソース生成の文言 */
    protected ResourceManager rman = ResourceManagerFactory.getInstance("designer");

    public JspPanelContentBase(final JspGenerator jspgen, final StringBuilder pcontent) {
        this.jspgen = jspgen;
        this.pcontent = pcontent;
    }

    /**
     * @param basetab 字下げ
     * @return パネルの JSP
     */
    public abstract String process(String basetab);
}
