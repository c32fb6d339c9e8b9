/*
 * Read-only wrapper for a panel that shows the workflow state and its buttons. Label getters cover
 * five buttons and icon class getters cover six, adding End. Each getter reads one attribute of
 * the element.
 */
package jp.dravovio.jfc.gen.appschema;

import org.w3c.dom.Element;

/**
 * ワークフローの状態と操作ボタンを表示するパネル（要素 displayworkstate）です。
 * ボタンごとにラベル（btnXxxLabel）、アイコンクラス（btnXxxIconClass）の属性を持ち、
 * 差戻し（Reject）と取消（Cancel）は非表示（btnRejectHidden、btnCancelHidden）にできます。
 */
public class Displayworkstate extends AppschemaElement implements IPanelChoice {

    Displayworkstate(final Element element) {
        super(element);
    }

    /**
     * Like every string getter here, returns null when the attribute is absent.
     */
    public String getBtnAdmitLabel() {
        return attribute("btnAdmitLabel");
    }

    public String getBtnApplicationLabel() {
        return attribute("btnApplicationLabel");
    }

    public String getBtnBackLabel() {
        return attribute("btnBackLabel");
    }

    public String getBtnCancelLabel() {
        return attribute("btnCancelLabel");
    }

    public String getBtnRejectLabel() {
        return attribute("btnRejectLabel");
    }

    public String getBtnApplicationIconClass() {
        return attribute("btnApplicationIconClass");
    }

    public String getBtnAdmitIconClass() {
        return attribute("btnAdmitIconClass");
    }

    public String getBtnEndIconClass() {
        return attribute("btnEndIconClass");
    }

    public String getBtnBackIconClass() {
        return attribute("btnBackIconClass");
    }

    public String getBtnRejectIconClass() {
        return attribute("btnRejectIconClass");
    }

    public String getBtnCancelIconClass() {
        return attribute("btnCancelIconClass");
    }

    /**
     * False unless the attribute is "true" in any letter case, so the buttons are shown by
     * default.
     */
    public boolean getBtnRejectHidden() {
        return booleanAttribute("btnRejectHidden");
    }

    public boolean getBtnCancelHidden() {
        return booleanAttribute("btnCancelHidden");
    }
}
