/*
 * Builds the JSP for one action's presentation. A fixed page header and the JSTL taglib directives
 * come first. Then each panel is mapped to a writer class, which appends its markup to the same
 * builder in document order. generate writes the result under a target directory as UTF-8.
 */
package jp.dravovio.jfc.gen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.Displayworkstate;
import jp.dravovio.jfc.gen.appschema.IPanelChoice;
import jp.dravovio.jfc.gen.appschema.Project;

import org.apache.log4j.Logger;

/**
 * 画面（アクション）の JSP を作成します。画面のパネルごとにパネルの種類に応じた作成クラスで内容を作ります。
 */
public class JspGenerator {

    private static final Logger logger = Logger.getLogger(JspGenerator.class);

    private final Project project;

    private final Action action;

    /** 画面の表示。アクションに無い場合は null */
    Action.Presentation presentation;

    public JspGenerator(final Project project, final Action action) {
        this.project = project;
        this.action = action;
        // Null when the action has none, and also when the action is null. getFilename still needs
        // a non-null action when no filename is set.
        this.presentation = (action == null) ? null : action.getPresentation();
    }

    public Project getProject() {
        return project;
    }

    public Action getAction() {
        return action;
    }

    /**
     * @return 画面の JSP のファイル名（presentation の filename、無い場合は アクションID.jsp）
     */
    public String getFilename() {
        // An explicit filename attribute wins. Otherwise action id "order" gives "order.jsp".
        if (presentation != null && presentation.getFilename() != null) {
            return presentation.getFilename();
        }
        return action.getId() + ".jsp";
    }

    /**
     * 画面の JSP を作成します。
     * @return JSP
     */
    public String createContent() {
        final StringBuilder content = new StringBuilder();
        content.append("<%@ page contentType=\"text/html; charset=UTF-8\" pageEncoding=\"UTF-8\" %>").append(JspPanelContentBase.CR);
        content.append("<%@ taglib prefix=\"c\" uri=\"http://java.sun.com/jsp/jstl/core\" %>").append(JspPanelContentBase.CR);
        content.append("<%@ taglib prefix=\"fmt\" uri=\"http://java.sun.com/jsp/jstl/fmt\" %>").append(JspPanelContentBase.CR);
        content.append("<%@ taglib prefix=\"fn\" uri=\"http://java.sun.com/jsp/jstl/functions\" %>").append(JspPanelContentBase.CR);
        if (presentation != null) {
            for (final IPanelChoice panel : presentation.getPanel()) {
                // The writer gets the builder holding everything appended so far, so it can
                // inspect the preceding content.
                final JspPanelContentBase panelContent = createPanelContent(panel, content);
                // Panel types with no writer are logged and skipped, so one unknown panel does not
                // stop the page.
                if (panelContent == null) {
                    logger.warn("no panel writer for " + panel.getClass().getName());
                    continue;
                }
                // Every top-level panel starts with an empty indent.
                content.append(panelContent.process(""));
            }
        }
        return content.toString();
    }

    /**
     * Only Displayworkstate panels have a writer here. Subclasses can override this to map other
     * panel types.
     */
    protected JspPanelContentBase createPanelContent(final IPanelChoice panel, final StringBuilder content) {
        if (panel instanceof Displayworkstate) {
            return new JspPanelContent_displayworkstate(panel, this, content);
        }
        return null;
    }

    /**
     * 画面の JSP を dir の下に書き込みます。（UTF-8）
     * @return 書き込んだファイル
     */
    public File generate(final File dir) throws IOException {
        final File file = new File(dir, getFilename());
        // The filename may contain directories, so the parents are created before the write. An
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), createContent().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
