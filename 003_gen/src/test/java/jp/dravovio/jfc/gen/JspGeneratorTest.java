/*
 * Reads a small schema once for the whole class and checks the JSP text that JspGenerator produces
 * for several displayworkstate panels. read parses the schema into a shared static Project,
 * generator finds an action by id and wraps it, and the tests check substrings of the output
 * rather than whole pages. The schema covers a workflow model with a single key, a line model with
 * a two-part key whose main model is order, a model with no items or keys, and an action whose
 * file name is printScreenOrder.jsp.
 */
package jp.dravovio.jfc.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.AppschemaFactory;
import jp.dravovio.jfc.gen.appschema.IAppschemaFactory;
import jp.dravovio.jfc.gen.appschema.IProjectChoice;
import jp.dravovio.jfc.gen.appschema.Project;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workflow panel of a screen, written by JspGenerator from a schema read by AppschemaFactory.
 */
class JspGeneratorTest {

    /**
     * Single quotes keep the XML readable inside a Java string. orderline's cust key is a
     * masterref item and its main model is order; showOrder sets the Admit label and icon and
     * hides Reject and Cancel; showLine gives Reject a label of one space.
     */
    static final String SCHEMA = "<project id='demo'>"
            + "<model id='order' workflow='true'><modelitem name='code' type='string'/><primaryKey name='code'/></model>"
            + "<model id='orderline' mainmodel='order'><modelitem name='cust' type='masterref'/><modelitem name='no' type='number'/>"
            + "<primaryKey name='cust'/><primaryKey name='no'/></model>"
            + "<model id='memo'/>"
            + "<action id='showOrder' idref='order'><presentation filename='showOrder.jsp'>"
            + "<displayworkstate btnAdmitLabel='OK' btnAdmitIconClass='fa-check' btnRejectHidden='true' btnCancelHidden='true'/>"
            + "</presentation></action>"
            + "<action id='showLine' idref='orderline'><presentation><displayworkstate btnRejectLabel=' '/></presentation></action>"
            + "<action id='printOrder' idref='order'><presentation filename='printScreenOrder.jsp'><displayworkstate/></presentation></action>"
            + "<action id='showMemo' idref='memo'><presentation><displayworkstate/></presentation></action>"
            + "</project>";

    /**
     * Set once by read and shared by every test, so no test may change it.
     */
    static Project project;

    @BeforeAll
    static void read() throws Exception {
        IAppschemaFactory f = AppschemaFactory.getFactory();
        // The DOCTYPE names an external DTD that this test does not supply, so the read only
        // succeeds if the parser skips loading it.
        project = f.createProject(new StringReader("<!DOCTYPE project SYSTEM \"missing.dtd\">" + SCHEMA), f.createRContext());
    }

    /**
     * Actions are matched by id among the project's content; an unknown id fails with the id as
     * its message, so a typo shows up directly.
     */
    static JspGenerator generator(String actionId) {
        for (IProjectChoice c : project.getContent()) {
            if (c instanceof Action && ((Action) c).getId().equals(actionId)) {
                return new JspGenerator(project, (Action) c);
            }
        }
        throw new IllegalArgumentException(actionId);
    }

    /**
     * JUnit gives each test a fresh temporary directory for the generated file.
     */
    @TempDir
    File dir;

    @Test
    void writesTheWorkflowPanelOfAScreen() throws Exception {
        // generate writes into dir and returns the file, whose name comes from the presentation's
        // filename attribute.
        File page = generator("showOrder").generate(dir);
        assertEquals("showOrder.jsp", page.getName());
        String jsp = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(jsp.startsWith("<%@ page contentType=\"text/html; charset=UTF-8\""));
        // the panel uses fn:endsWith and fn:length
        assertTrue(jsp.contains("<%@ taglib prefix=\"fn\" uri=\"http://java.sun.com/jsp/jstl/functions\" %>"));
        // With one primary key the key value is the content of that single item, its name
        // capitalised: code becomes Code.
        assertTrue(jsp.contains("<c:set var=\"__modelpkey\" value=\"${order_p.Code.content}\"/>"));
        // order has workflow='true', so it appears both as the model and as its own main model.
        assertTrue(jsp.contains("name=\"jfcworkstate_p$002fmodelname$005b1$005d$002f$0040id\" value=\"order\""));
        assertTrue(jsp.contains("name=\"jfcworkstate_p$002fmainModelname\" value=\"order\""));
        // The Admit label is not written into the page literally: the page refers to a resource
        // key built from the model, the event name and the label, and that key must be registered
        // with the value OK in the generator's resource map.
        String admitKey = JFCAppResourceGenerator.createModelResourceKey("order", "workflow.Admit", "OK");
        assertTrue(jsp.contains("<fmt:message key=\"" + admitKey + "\"/>"));
        assertEquals("OK", JFCAppResourceGenerator.getResources().get(admitKey));
        assertTrue(jsp.contains("faIconClass=\"fa-check\""));
        // Only the visible button keeps its condition block; the assertions that follow check that
        // the hidden buttons left none.
        assertTrue(jsp.contains("<%-- 承認ボタンの表示条件 --%>"));
        // Reject and Cancel are hidden
        assertFalse(jsp.contains("取消ボタンの表示条件"));
        assertFalse(jsp.contains("WorkEvent.Reject %>');"), jsp);
    }

    @Test
    void branchesOfThePanel() throws Exception {
        // createContent returns the panel text directly, so these checks need no file.
        String line = generator("showLine").createContent();
        // composite key: masterref item takes [0], keys joined by the separator; no workflow on the
        // line itself but its main model has it
        assertTrue(line.contains("value=\"${orderline_p.Cust[0].content}:${orderline_p.No.content}\""), line);
        assertTrue(line.contains("name=\"jfcworkstate_p$002fmainModelname\" value=\"order\""));
        // The one-space label counts as unset, so the page uses the common Reject resource key
        // instead of a model key.
        assertTrue(line.contains("<fmt:message key=\"__jfc_common.workflow.Reject\"/>"));
        assertTrue(line.contains("取消ボタンの表示条件"));
        assertTrue(line.contains("WorkEvent.Reject %>');"));

        // memo has no workflow, no main model and no keys, so both the main model name and the key
        // value come out empty.
        String memo = generator("showMemo").createContent();
        assertTrue(memo.contains("name=\"jfcworkstate_p$002fmainModelname\" value=\"\""));
        assertTrue(memo.contains("<c:set var=\"__modelpkey\" value=\"\"/>"));

        // printOrder uses the order model with file name printScreenOrder.jsp; its panel keeps the
        // table but has no form.
        String print = generator("printOrder").createContent();
        assertTrue(print.contains("</table>"));
        assertFalse(print.contains("<form"));

        // A generator with no action still renders. Index 3 is showOrder, the first action after
        // the three models, and its first panel is processed directly; the missing action makes
        // the model name the text null.
        JspGenerator none = new JspGenerator(project, null);
        Action any = (Action) project.getContent()[3];
        String noAction = new JspPanelContent_displayworkstate(any.getPresentation().getPanel()[0], none, new StringBuilder()).process("");
        assertTrue(noAction.contains("name=\"jfcworkstate_p$002fmodelname$005b1$005d$002f$0040id\" value=\"null\""));
    }
}
