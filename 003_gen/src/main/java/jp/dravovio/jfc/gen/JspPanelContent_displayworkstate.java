/*
 * Generates the JSP markup for a workflow status panel: a striped table of the record's workflow
 * history, followed, unless the page's file name starts with "printScreen", by a form of workflow
 * action buttons and the JavaScript that submits it. process is the entry point. It first rebuilds
 * workflowButtonResourceKeyMap from the panel's label settings, and the table, the buttons and the
 * script all read button labels from that map, so the map must be filled before any of them run.
 * getPkeyValue builds an EL expression for the current record's primary key, which gWorkflowButton
 * writes into a hidden field. Button icons and whether Reject and Cancel exist are set per panel
 * through the Displayworkstate settings.
 */
package jp.dravovio.jfc.gen;

import java.util.HashMap;
import java.util.Map;

import jp.dravovio.jfc.PrimaryKeyUtils;
import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.Displayworkstate;
import jp.dravovio.jfc.gen.appschema.IPanelChoice;
import jp.dravovio.jfc.gen.appschema.Model;
import jp.dravovio.jfc.gen.appschema.Modelitem;
import jp.dravovio.jfc.gen.appschema.PrimaryKey;
import jp.dravovio.jfc.gen.appschema.Project;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JspPanelContent_displayworkstate extends JspPanelContentBase {
    protected Logger logger = Logger.getLogger(JspPanelContent_displayworkstate.class.getName());

    /**
     * Panel settings cast from the constructor's IPanelChoice; they supply the button labels, icon
     * classes and the Reject and Cancel hidden flags read during generation.
     */
    protected Displayworkstate displayworkstate;

    /**
     * Maps each common workflow resource key, such as "__jfc_common.workflow.Admit", to a
     * ready-made fmt:message tag. setWorkflowButtonResourceKey replaces it on each process call,
     * and get() returns null for keys it never stores, such as End.
     */
    protected Map<String, String> workflowButtonResourceKeyMap;

    public JspPanelContent_displayworkstate(IPanelChoice ipc, JspGenerator jspgen, StringBuilder pcontent) {
        super(jspgen, pcontent);
        // The cast throws ClassCastException if the panel choice is not a Displayworkstate.
        this.displayworkstate = (Displayworkstate) ipc;
    }

    @Override
    public String process(String basetab) {
        Project project = jspgen.getProject();
        Action action = jspgen.getAction();
        Model _model = null;
        String modelid = null;
        String mainModelId = "";
        // Without an action there is no model, so modelid stays null, getPkeyValue returns an
        // empty string and mainModelId stays empty.
        if (action != null) {
            _model = AppSchemaUtil.getModel(project, action.getIdref());
            modelid = _model.getId();
            // メインモデルを取得する。
            Model mainModel = AppSchemaUtil.getMainModel(_model);
            // The main model's id is passed on only when that model has workflow enabled;
            // otherwise the hidden mainModelname field is written with an empty value.
            if (mainModel != null && mainModel.getWorkflow()) {
                mainModelId = mainModel.getId();
            }
        }
        // Must run before any markup is built, because the event column, the buttons and the
        // script all read labels from the map it fills.
        setWorkflowButtonResourceKey(modelid);


        String pkey_value = getPkeyValue(project, _model);

        StringBuilder sb = new StringBuilder();

        // WorkEvent
        sb.append("<c:set var=\"__Start\" value=\"<%= WorkEvent.Start %>\"/>").append(CR);
        // Together with the Start line above, these c:set tags copy the WorkEvent constants into
        // EL variables so the c:when tests in the table can compare ${item.event} against them;
        // they must come before the loop that uses them.
        sb.append("<c:set var=\"__Application\" value=\"<%= WorkEvent.Application %>\"/>").append(CR);
        sb.append("<c:set var=\"__Admit\" value=\"<%= WorkEvent.Admit %>\"/>").append(CR);
        sb.append("<c:set var=\"__Back\" value=\"<%= WorkEvent.Back %>\"/>").append(CR);
        sb.append("<c:set var=\"__Rewind\" value=\"<%= WorkEvent.Rewind %>\"/>").append(CR);
        sb.append("<c:set var=\"__Reject\" value=\"<%= WorkEvent.Reject %>\"/>").append(CR);
        sb.append("<c:set var=\"__Suspend\" value=\"<%= WorkEvent.Suspend %>\"/>").append(CR);
        sb.append("<c:set var=\"__End\" value=\"<%= WorkEvent.End %>\"/>").append(CR);
        sb.append("<c:set var=\"__Cancel\" value=\"<%= WorkEvent.Cancel %>\"/>").append(CR);

        sb.append("<div class=\"workstate_model\">").append(CR);
        sb.append("<fmt:message key=\"__jfc_common.workflow.applicationstatus\"/>").append(CR);
        sb.append("</div>").append(CR);
        String scroll_class = "display_table_showlistdiv_none";
        sb.append("<div class=\"").append(scroll_class).append("\">").append(CR);
        sb.append("  <table width=\"100%\" class=\"display_table\" cellspacing=\"1\">").append(CR);
        sb.append("  <%-- DO NOT REMOVE THIS CODE : BEGIN --%>").append(CR);
        // Loops over the history entries in jfcworkstate_lp.item. The header row sits inside the
        // loop under __position.first, so an empty list produces a table with no rows at all, not
        // even the header.
        sb.append("  <c:forEach var=\"item\" varStatus=\"__position\" items=\"${jfcworkstate_lp.item}\">").append(CR);
        sb.append("  <%-- DO NOT REMOVE THIS CODE : END --%>").append(CR);
        sb.append("  <%-- DO NOT REMOVE THIS CODE : BEGIN --%>").append(CR);
        sb.append("  <c:if test=\"${__position.first}\">").append(CR);
        sb.append("  <%-- DO NOT REMOVE THIS CODE : END --%>").append(CR);
        sb.append("  <tr>").append(CR);

        sb.append("    <th class=\"display_label\" width=\"20%\" nowrap=\"nowrap\">").append(CR);
        sb.append("      <fmt:message key=\"jfcworkstate.username\"/>").append(CR);
        sb.append("    </th>").append(CR);
        sb.append("    <th class=\"display_label\" width=\"15%\" nowrap=\"nowrap\">").append(CR);
        sb.append("      <fmt:message key=\"jfcworkstate.event\"/>").append(CR);
        sb.append("    </th>").append(CR);
        sb.append("    <th class=\"display_label\" width=\"45%\">").append(CR);
        sb.append("      <fmt:message key=\"jfcworkstate.comment\"/>").append(CR);
        sb.append("    </th>").append(CR);
        sb.append("    <th class=\"display_label\" width=\"20%\" nowrap=\"nowrap\">").append(CR);
        sb.append("      <fmt:message key=\"jfcworkstate.insert_date\"/>").append(CR);
        sb.append("    </th>").append(CR);
        sb.append("  </tr>").append(CR);
        sb.append("  <%-- DO NOT REMOVE THIS CODE : BEGIN --%>").append(CR);
        sb.append("</c:if>").append(CR);
        sb.append("<%-- DO NOT REMOVE THIS CODE : END --%>").append(CR);
        sb.append("<c:choose>").append(CR);
        // Alternates row classes by zero-based index: index 0 gets display_field, index 1
        // display_field2, index 2 display_field again.
        sb.append("  <c:when test=\"${__position.index % 2 == 0}\">").append(CR);
        sb.append("    <c:set var=\"__class\" value=\"display_field\"/>").append(CR);
        sb.append("  </c:when>").append(CR);
        sb.append("  <c:otherwise>").append(CR);
        sb.append("    <c:set var=\"__class\" value=\"display_field2\"/>").append(CR);
        sb.append("  </c:otherwise>").append(CR);
        sb.append("</c:choose>").append(CR);
        sb.append("<tr class=\"${__class}\">").append(CR);
        sb.append("  <td align=\"center\">").append(CR);
        // Element ids and names use __position.count, which is one-based, so the first entry's
        // cells carry index 1, while the image URL below uses the zero-based __position.index.
        sb.append(
                "    <div id=\"content_jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fusername\" name=\"jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fusername\">")
                .append(CR);

        sb.append("      <c:set var=\"__value\" value=\"${item.username[0].content}\"/>").append(CR);

        sb.append("      <c:choose>").append(CR);

        // A user name ending in one of these five image extensions is shown as an image fetched by
        // row index; any other value is printed through c:out. The match is case-sensitive, so a
        // value ending in ".PNG" takes the text branch.
        sb.append(
                "      <c:when test=\"${fn:endsWith(__value, '.png') || fn:endsWith(__value, '.jpg') || fn:endsWith(__value, '.jpeg') || fn:endsWith(__value, '.gif') || fn:endsWith(__value, '.bmp')}\">")
                .append(
                        CR);
        // The fdate parameter is the current time in milliseconds when the page renders, so each
        // page load requests a different URL.
        sb.append(
                "      <img src=\"system/wagbyDownload.jsp?path=jfcworkstate_filename<c:out value=\"${__position.index}\"/>&fdate=<%= new java.util.Date().getTime()%>\"/>")
                .append(CR);

        sb.append("      </c:when>").append(CR);

        sb.append("      <c:otherwise>").append(CR);
        sb.append("      <c:out value=\"${__value}\"/>").append(CR);
        sb.append("      </c:otherwise>").append(CR);
        sb.append("      </c:choose>").append(CR);

        sb.append("    </div>").append(CR);
        sb.append("  </td>").append(CR);
        sb.append("  <td align=\"center\">").append(CR);
        sb.append(
                "    <div id=\"content_jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fevent\" name=\"jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fevent\">")
                .append(CR);

        // __event stays set for the rest of this row, and the comment column reads it to decide
        // whether to show the comment.
        sb.append("   <c:set var=\"__event\" value=\"${item.event}\"/>").append(CR);
        // isReapplication is reset to false on every row and becomes true only for Back or Rewind
        // events.
        sb.append("\t  <c:set var=\"isReapplication\" value=\"false\"/>").append(CR);
        sb.append("\t  <c:choose>").append(CR);
        // Start, Suspend and End always use the common resource keys, while Application, Admit,
        // Back, Cancel and Reject take the map entries, which can point at per-model labels.
        sb.append("\t  <c:when test=\"${__event == __Start}\">").append(CR);
        sb.append("\t    <fmt:message key=\"__jfc_common.workflow.Start\"/>").append(CR);

        sb.append("\t  </c:when>").append(CR);
        sb.append("\t  <c:when test=\"${__event == __Application}\">").append(CR);
        sb.append("\t    ")
                .append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Application")).append(CR);

        sb.append("\t  </c:when>").append(CR);
        sb.append("\t  <c:when test=\"${__event == __Admit}\">").append(CR);
        sb.append("\t    ").append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Admit"))
                .append(CR);

        sb.append("\t  </c:when>").append(CR);
        // Back and Rewind share one label.
        sb.append("\t  <c:when test=\"${__event == __Back || __event == __Rewind}\">").append(CR);
        sb.append("\t    ").append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Back"))
                .append(CR);

        sb.append("\t    <c:set var=\"isReapplication\" value=\"true\"/>").append(CR);

        sb.append("\t  </c:when>").append(CR);

        sb.append("\t  <c:when test=\"${__event == __Cancel}\">").append(CR);
        sb.append("\t    ").append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Cancel"))
                .append(CR);

        sb.append("\t  </c:when>").append(CR);

        sb.append("\t  <c:when test=\"${__event == __Reject}\">").append(CR);
        sb.append("\t    ").append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Reject"))
                .append(CR);

        sb.append("\t  </c:when>").append(CR);
        sb.append("\t  <c:when test=\"${__event == __Suspend}\">").append(CR);
        sb.append("\t    <fmt:message key=\"__jfc_common.workflow.Suspend\"/>").append(CR);

        sb.append("\t  </c:when>").append(CR);

        sb.append("\t  <c:when test=\"${__event == __End}\">").append(CR);
        sb.append("\t    <fmt:message key=\"__jfc_common.workflow.End\"/>").append(CR);

        sb.append("\t  </c:when>").append(CR);
        // An event matching none of these branches leaves the cell empty.
        sb.append("\t  </c:choose>").append(CR);

        sb.append("    </div>").append(CR);
        sb.append("  </td>").append(CR);

        sb.append("  <td align=\"left\">").append(CR);
        sb.append(
                "    <div id=\"content_jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fcomment\" name=\"jfcworkstate_lp$002fitem$005b${__position.count}$005d$002fcomment\">")
                .append(CR);

        sb.append("      <c:set var=\"__value\" value=\"${item.comment}\"/>").append(CR);

        // Comments are hidden for Start and End entries; for other events they are shown inside
        // pre so the comment's line breaks are kept.
        sb.append("      <c:if test=\"${__event != __Start && __event != __End}\">").append(CR);
        sb.append("      <pre cols=\"75\"><c:out value=\"${__value}\"/></pre>").append(CR);
        sb.append("      </c:if>").append(CR);
        sb.append("    </div>").append(CR);
        sb.append("  </td>").append(CR);

        sb.append("  <td align=\"left\" nowrap=\"nowrap\">").append(CR);
        sb.append(
                "    <div id=\"content_jfcworkstate_lp$002fitem$005b${__position.count}$005d$002finsert_date\" name=\"jfcworkstate_lp$002fitem$005b${__position.count}$005d$002finsert_date\">")
                .append(CR);

        sb.append("      <c:set var=\"__value\" value=\"${item.insertDate}\"/>").append(CR);

        sb.append("      <c:out value=\"${__value}\"/>").append(CR);
        sb.append("    </div>").append(CR);
        sb.append("  </td>").append(CR);
        sb.append("</tr>").append(CR);
        sb.append("<%-- DO NOT REMOVE THIS CODE : BEGIN --%>").append(CR);
        sb.append("</c:forEach>").append(CR);
        sb.append("<%-- DO NOT REMOVE THIS CODE : END --%>").append(CR);
        sb.append("</table>").append(CR);
        sb.append("</div>").append(CR);

        // filename stays null when there is no generator or presentation; StringUtils.startsWith
        // returns false for null, so in that case the buttons and script are still written.
        String filename = null;
        if (jspgen != null && jspgen.presentation != null) {
            filename = jspgen.presentation.getFilename();
        }
        // Print screens get only the history table, without the action form or its script.
        if (!StringUtils.startsWith(filename, "printScreen")) {
            sb.append(gWorkflowButton(pkey_value, modelid, mainModelId));
            sb.append(gWorkstateJavaScriptCode());
        }

        return sb.toString();
    }

    /**
     * Builds an EL expression for the current record's primary key, one ${modelid_p.<key>.content}
     * term per key joined by PrimaryKeyUtils.PKEY_SEPARATOR(). For model "order" with keys a and b
     * it gives ${order_p.A.content}, the separator, then ${order_p.B.content}, where A and B are
     * the names as returned by convertELProperty. Returns an empty string when the model is null
     * or no key array is returned.
     */
    protected String getPkeyValue(Project project, Model _model) {
        PrimaryKey[] pkeys = null;
        Modelitem pkey_mitem = null;

        String modelid = null;
        if (_model != null) {
            pkeys = AppSchemaUtil.getPrimaryKeyConsideringCompositeKey(_model, project);
            modelid = _model.getId();
        }

        StringBuilder pvsb = new StringBuilder();
        if (pkeys == null) {
            return pvsb.toString();
        }
        for (int k = 0; k < pkeys.length; k++) {
            PrimaryKey pkey = pkeys[k];
            String pkey_name = AppSchemaUtil.createFullPrimaryKeyName(pkey);
            pkey_mitem = AppSchemaUtil.getModelitem(pkey_name, _model);
            pvsb.append("${").append(modelid).append("_p.");
            pvsb.append(SourceGenerator.convertELProperty(pkey_name));
            // Items of type masterref or storeref are indexed with [0] before .content; other
            // types, and keys with no matching model item, are read directly.
            if (pkey_mitem != null && ("masterref".equals(pkey_mitem.getType())
                    || "storeref".equals(pkey_mitem.getType()))) {
                pvsb.append("[0]");
            }
            pvsb.append(".content").append("}");
            // The separator goes only between keys, so one key produces none and n keys produce
            // n-1.
            if (pkeys.length > 0 && k < pkeys.length - 1) {
                pvsb.append(PrimaryKeyUtils.PKEY_SEPARATOR());
            }
        }
        return pvsb.toString();
    }

    /**
     * Builds the action form that posts to insertJfcworkstate.do. Hidden fields carry the model
     * id, the primary key expression, the main model id, the participant, the logged-on user and
     * an event; the visible controls are a flow selector, a comment box and the workflow buttons,
     * each shown under its own request condition.
     */
    protected String gWorkflowButton(final String pkey_value, final String modelid,
            final String mainModelId) {

        StringBuilder sb = new StringBuilder();

        // pkey_value is an EL expression, so storing it in __modelpkey lets the hidden field below
        // write the evaluated key through c:out.
        sb.append("<c:set var=\"__modelpkey\" value=\"").append(pkey_value).append("\"/>").append(CR);
        sb.append("<form name=\"insertjfcworkstate_p\" ").append(CR);
        sb.append("action=\"insertJfcworkstate.do\" method=\"post\" onSubmit=\"return doSubmit(this);\" novalidate>")
                .append(CR);

        sb.append(
                "<input type=\"hidden\" name=\"jfcworkstate_p$002fmodelname$005b1$005d$002f$0040id\" value=\"")
                .append(
                        modelid)
                .append("\">").append(CR);
        sb.append("<input type=\"hidden\" name=\"jfcworkstate_p$002fmodelpkey\" value=\"<c:out value=\"${__modelpkey}\"/>\">")
                .append(CR);
        sb.append("<input type=\"hidden\" name=\"jfcworkstate_p$002fmainModelname\" value=\"")
                .append(mainModelId).append("\">").append(CR);
        sb.append("<input type=\"hidden\" name=\"jfcworkstate_p$002fparticipant\" value=\"<c:out value=\"${__participant}\"/>\">")
                .append(CR);
        sb.append("<input type=\"hidden\" name=\"jfcworkstate_p$002fusername\" value=\"<c:out value=\"${__logonuser}\"/>\">")
                .append(CR);
        // Default event only; every button handler overwrites this field before submitting.
        sb.append("<input type=\"hidden\" name=\"jfcworkstate_p$002fevent\" value=\"<%= WorkEvent.Application %>\">")
                .append(CR);
        // Left without a value here; the script renames this field to action_Send just before
        // submitting, so the request carries that name only when a workflow button was confirmed.
        sb.append("<input type=\"hidden\" name=\"SENDACTION\">").append(CR);
        sb.append("<input type=\"hidden\" name=\"sessionId\" value=\"<jfc:MD5Hash/>\">").append(CR);
        // The resource text from rman goes into JSP comments, so it appears in the generated page
        // source but is never sent to the browser.
        sb.append("<%-- " + rman.getValue("jsp.javascript.comment.workflow.cancelable") + " --%>")
                .append(CR);
        // Everything up to the closing c:if before the form end, including every button, is
        // rendered only when isAdmituser or jfcworkflow_isCancelable is true.
        sb.append("<c:if test=\"${isAdmituser || jfcworkflow_isCancelable}\">").append(CR);

        sb.append("<table width=\"100%\">").append(CR);
        // The flow selector appears only while the history list is empty, so it is offered before
        // the first entry exists.
        sb.append("<c:if test=\"${fn:length(jfcworkstate_lp.item) == 0}\">").append(CR);
        sb.append("<tr>").append(CR);
        sb.append("<th class=\"display_label_notnull\" nowrap=\"nowrap\" width=\"25%\">").append(CR);
        sb.append("<fmt:message key=\"__jfc_common.workflow.selectflow\"/>").append(CR);
        sb.append("</th>").append(CR);
        sb.append("<td colspan=\"2\" width=\"75%\" align=\"left\" valign=\"top\" class=\"display_field_noalign\">")
                .append(CR);
        sb.append("<select name=\"participants_id\">").append(CR);
        sb.append(
                "<c:forEach var=\"jfcworkflowSetting\" varStatus=\"__position\" items=\"${jfcworkflowSettings}\">")
                .append(
                        CR);
        // Each option's value is the first participant's id, and the option equal to
        // preserved_participants_id is marked selected.
        sb.append("<option value=\"<c:out value=\"${jfcworkflowSetting.participants[0].id}\"/>\"");
        sb.append("<c:if test=\"${preserved_participants_id == jfcworkflowSetting.participants[0].id}\">");
        sb.append(" selected=\"selected\"");
        sb.append("</c:if>").append(">").append(CR);
        sb.append("<c:out value=\"${jfcworkflowSetting.participants[0].content}\"/>").append(CR);
        sb.append("</option>").append(CR);
        sb.append("</c:forEach>").append(CR);
        sb.append("</select>").append(CR);
        sb.append("</td>").append(CR);
        sb.append("</tr>").append(CR);
        sb.append("</c:if>").append(CR);
        sb.append("<tr>").append(CR);
        sb.append("<th class=\"display_label\" width=\"25%\"><fmt:message key=\"jfcworkstate.comment\"/></th>")
                .append(CR);
        sb.append("<td class=\"display_field\" width=\"75%\">").append(CR);
        sb.append(
                "<textarea name=\"jfcworkstate_p$002fcomment\" rows=\"4\" style=\"ime-mode: active; width: 96%;\"><c:out value=\"${jfcworkstate_p.comment.content}\"/></textarea>")
                .append(CR);
        sb.append("</td>").append(CR);
        sb.append("</tr>").append(CR);

        sb.append("<tr class=\"display_field\">").append(CR);
        sb.append("<td colspan=\"2\" align=\"center\">").append(CR);

        sb.append(
                "<%-- " + rman.getValue("jsp.javascript.comment.workflow.showcondition.Application")
                        + " --%>")
                .append(CR);

        sb.append("<c:choose>").append(CR);
        // At most one branch renders: Application alone when isApplicationNode is true, or Admit
        // with End, Back and Reject when it is false; when isAdmituser is false neither renders
        // and only Cancel can appear.
        sb.append("<c:when test=\"${isAdmituser && isApplicationNode}\">").append(CR);
        sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
        // getBtnIconClass adds the icon attribute only when the panel sets a non-blank class.
        sb.append(getBtnIconClass(displayworkstate.getBtnApplicationIconClass()));
        sb.append(
                " onclick=\"jfcWorkflowExecute(this, '<%= WorkEvent.Application %>');\">").append(CR);

        sb.append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Application"))
                .append(CR);
        sb.append("</button>").append(CR);
        sb.append("</c:when>").append(CR);

        sb.append(
                "<%-- " + rman.getValue("jsp.javascript.comment.workflow.showcondition.Admit")
                        + " --%>")
                .append(CR);
        sb.append("<c:when test=\"${isAdmituser && !isApplicationNode}\">").append(CR);
        sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
        sb.append(getBtnIconClass(displayworkstate.getBtnAdmitIconClass()));
        sb.append(
                " onclick=\"jfcWorkflowExecute(this, '<%= WorkEvent.Admit %>');\">").append(CR);

        sb.append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Admit"))
                .append(CR);
        sb.append("</button>").append(CR);

        // 終了可能時のみ、終了ボタンを出す
        sb.append("<%-- " + rman.getValue("jsp.javascript.comment.workflow.showcondition.End")
                + " --%>").append(CR);
        // End appears only when the request sets isEndButton.
        sb.append("<c:if test=\"${isEndButton}\">").append(CR);
        sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
        sb.append(getBtnIconClass(displayworkstate.getBtnEndIconClass()));
        sb.append(" onclick=\"jfcWorkflowExecute(this, '<%= WorkEvent.End %>');\">").append(CR);
        sb.append("<fmt:message key=\"__jfc_common.workflow.End\"/>").append(CR);
        sb.append("</button>").append(CR);
        sb.append("</c:if>").append(CR);

        sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
        sb.append(getBtnIconClass(displayworkstate.getBtnBackIconClass()));
        // Back submits whatever event the request supplies in remandEvent rather than a fixed
        // WorkEvent constant, while still showing the Back label.
        sb.append(
                " onclick=\"jfcWorkflowExecute(this, '<c:out value=\"${remandEvent}\" />');\">")
                .append(
                        CR);
        sb.append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Back"))
                .append(
                        CR);
        sb.append("</button>").append(CR);
        // Reject is decided at generation time: when the panel marks it hidden, no markup is
        // produced for it at all.
        if (!displayworkstate.getBtnRejectHidden()) {
            sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
            sb.append(getBtnIconClass(displayworkstate.getBtnRejectIconClass()));
            sb.append(
                    " onclick=\"jfcWorkflowExecute(this, '<%= WorkEvent.Reject %>');\">").append(CR);

            sb.append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Reject"))
                    .append(CR);
            sb.append("</button>").append(CR);
        }
        sb.append("</c:when>").append(CR);
        sb.append("</c:choose>").append(CR);

        // Cancel sits outside the choose, so it can show for users without isAdmituser, as long as
        // jfcworkflow_isCancelable is true and the panel does not hide it.
        if (!displayworkstate.getBtnCancelHidden()) {
            sb.append("<%-- " + rman.getValue("jsp.javascript.comment.workflow.showcondition.Cancel")
                    + " --%>").append(CR);
            sb.append("<c:if test=\"${jfcworkflow_isCancelable}\">").append(CR);
            sb.append("<button data-dojo-type=\"wagby/Button\" type=\"button\"");
            sb.append(getBtnIconClass(displayworkstate.getBtnCancelIconClass()));
            sb.append(
                    " onclick=\"jfcWorkflowExecute(this, '<%= WorkEvent.Cancel %>');\">").append(CR);
            sb.append(workflowButtonResourceKeyMap.get("__jfc_common.workflow.Cancel"))
                    .append(CR);
            sb.append("</button>").append(CR);
            sb.append("</c:if>").append(CR);
        }

        sb.append("</td>").append(CR);
        sb.append("</tr>").append(CR);
        sb.append("</table>").append(CR);
        sb.append("</c:if>").append(CR);
        sb.append("</form>").append(CR);

        return sb.toString();
    }

    /**
     * Emits two scripts: the first maps a WorkEvent value to its button label and asks for
     * confirmation before submitting; the second keeps a list of functions that doSubmit, the
     * form's onSubmit handler, runs.
     */
    protected String gWorkstateJavaScriptCode() {
        StringBuilder sb = new StringBuilder();

        sb.append("<script type=\"text/javascript\">").append(CR);
        sb.append("function getJfcWorkflowEventName(event) {").append(CR);
        // The returned strings are fmt:message tags from the map, which the JSP engine replaces
        // with message text on the server, so their inner double quotes never reach the
        // JavaScript. Start and Suspend have no branch here.
        sb.append("if (event == \"<%= WorkEvent.Application %>\") {").append(CR);
        sb.append("return \"" + workflowButtonResourceKeyMap.get("__jfc_common.workflow.Application") + "\";")
                .append(CR);
        sb.append("} else if (event == \"<%= WorkEvent.Admit %>\") {").append(CR);
        sb.append("return \"" + workflowButtonResourceKeyMap.get("__jfc_common.workflow.Admit") + "\";")
                .append(CR);
        sb.append("} else if (event == \"<%= WorkEvent.Back %>\" || event == \"<%= WorkEvent.Rewind %>\") {")
                .append(CR);
        sb.append("return \"" + workflowButtonResourceKeyMap.get("__jfc_common.workflow.Back") + "\";")
                .append(CR);
        sb.append("} else if (event == \"<%= WorkEvent.Reject %>\") {").append(CR);
        sb.append("return \"" + workflowButtonResourceKeyMap.get("__jfc_common.workflow.Reject") + "\";")
                .append(CR);
        sb.append("} else if (event == \"<%= WorkEvent.End %>\") {").append(CR);
        sb.append("return \"<fmt:message key=\"__jfc_common.workflow.End\"/>\";").append(CR);
        sb.append("} else if (event == \"<%= WorkEvent.Cancel %>\") {").append(CR);
        sb.append("return \"" + workflowButtonResourceKeyMap.get("__jfc_common.workflow.Cancel") + "\";")
                .append(CR);
        sb.append("}").append(CR);
        sb.append("}").append(CR);

        sb.append("function jfcWorkflowExecute(thisobj, event) {").append(CR);
        // The confirmation text is the event label followed by the common confirm message, and
        // everything that submits runs inside the callback, so nothing is sent until the user
        // confirms.
        sb.append("  showConfirmDialog(getJfcWorkflowEventName(event)+\"<fmt:message key='__jfc_common.link.button.Execute.confirm'/>\", function() {").append(CR);
        sb.append("    buttonOff();").append(CR);
        sb.append("    window.clickedMenu = true;").append(CR);
        // Renaming SENDACTION and setting the event field must happen before submit(), since they
        // decide what the request carries.
        sb.append("    thisobj.valueNode.form.SENDACTION.name='action_Send';").append(CR);
        sb.append("    thisobj.valueNode.form.jfcworkstate_p$002fevent.value=event;").append(CR);
        sb.append("    thisobj.valueNode.form.submit();").append(CR);
        sb.append("  });").append(CR);
        sb.append("}").append(CR);
        sb.append("</script>").append(CR);

        sb.append("<script type=\"text/javascript\">").append(CR);

        // DoSubmitList is global, and addDoSubmit lets other page scripts add functions for
        // doSubmit to run.
        sb.append("DoSubmitList = new Array();").append(CR);
        sb.append("function addDoSubmit(fnc) {").append(CR);
        sb.append("DoSubmitList.push(fnc);").append(CR);
        sb.append("}").append(CR);
        sb.append("function fireDoSubmit() {").append(CR);
        sb.append("for (i in DoSubmitList) {").append(CR);
        sb.append("(DoSubmitList[i])();").append(CR);
        sb.append("}").append(CR);
        sb.append("} ").append(CR);
        // Runs each registered function; if any throws, the rest are skipped and false is
        // returned, which cancels the submission through onSubmit. With an empty list it returns
        // true.
        sb.append("function doSubmit(f) {").append(CR);
        sb.append("try {").append(CR);
        sb.append("fireDoSubmit();").append(CR);
        sb.append("} catch (e) {").append(CR);
        sb.append("return false;").append(CR);
        sb.append("}").append(CR);
        sb.append("return true;").append(CR);
        sb.append("}").append(CR);
        sb.append("</script>").append(CR);

        return sb.toString();
    }

    /**
     * Fills a fresh map with five entries, Admit, Application, Back, Cancel and Reject, each
     * resolved from the panel's label setting for the given model; no other events are stored.
     */
    protected void setWorkflowButtonResourceKey(final String modelid) {
        this.workflowButtonResourceKeyMap = new HashMap<String, String>();
        putValueInResourceKeyMap("__jfc_common.workflow.Admit", displayworkstate.getBtnAdmitLabel(),
                modelid);
        putValueInResourceKeyMap("__jfc_common.workflow.Application",
                displayworkstate.getBtnApplicationLabel(), modelid);
        putValueInResourceKeyMap("__jfc_common.workflow.Back", displayworkstate.getBtnBackLabel(),
                modelid);
        putValueInResourceKeyMap("__jfc_common.workflow.Cancel", displayworkstate.getBtnCancelLabel(),
                modelid);
        putValueInResourceKeyMap("__jfc_common.workflow.Reject", displayworkstate.getBtnRejectLabel(),
                modelid);
    }

    protected void putValueInResourceKeyMap(final String commonResourceKey, final String value,
            final String modelid) {
        String resourceKey;
        // A blank label (null, empty or only whitespace) falls back to the shared key, so the page
        // shows the common text.
        if (StringUtils.isBlank(value)) {
            resourceKey = commonResourceKey;
        } else {
            // A custom label gets a model-scoped key built from modelid, the key without its
            // "__jfc_common." prefix (for example "workflow.Admit") and the label, and the label
            // is registered with JFCAppResourceGenerator under that key.
            resourceKey = JFCAppResourceGenerator.createModelResourceKey(modelid,
                    StringUtils.substringAfter(commonResourceKey, "__jfc_common."), value);
            JFCAppResourceGenerator.put(resourceKey, value);
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("<fmt:message key=\"").append(resourceKey).append("\"/>");
        // The map holds the whole fmt:message tag, not the label, so callers append the value
        // straight into JSP markup or JavaScript strings.
        workflowButtonResourceKeyMap.put(commonResourceKey, sb.toString());
    }

    /**
     * Returns an attribute with a leading space, for example ' faIconClass="x"' for "x", so it can
     * follow the preceding attribute directly; a blank class yields an empty string and no
     * attribute.
     */
    protected String getBtnIconClass(final String iconClass) {
        if (StringUtils.isBlank(iconClass)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(" faIconClass=\"").append(iconClass).append("\"");
        return sb.toString();
    }
}
