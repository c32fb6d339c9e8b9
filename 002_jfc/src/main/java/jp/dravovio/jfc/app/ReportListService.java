/*
 * Contract for a service that lists the report templates of one calling model and maps each
 * template ID to an ActionName. It also builds the FinderContext holding a template's conditions
 * and runs the print, which returns the URI to forward to.
 */
package jp.dravovio.jfc.app;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.dao.FinderContext;

public interface ReportListService<C> {
	
	/**
	 * The value is this interface's fully qualified name followed by "_forward_input", i.e.
	 * jp.dravovio.jfc.app.ReportListService_forward_input.
	 */
	public static final String FORWARD_INPUT = ReportListService.class.getName() + "_forward_input";

	/**
	 * 帳票の呼び出し元となる機能のモデルIDを返します。
	 */
	public String getModelId();
	
	/**
	 * 帳票テンプレートIDの一覧を返します。
	 */
	public Set<String> getTemplateId();
	
	/**
	 * 帳票テンプレートIDから、ActionNameを返します。
	 * 
	 * @param templateid
	 */
	public ActionName getActionName(final String templateid);
	
	/**
	 * 帳票IDにより帳票を選択して、遷移先URIを返します。
	 * 
	 * @param p 画面情報モジュールパラメーター
	 * @param templateid 帳票テンプレートID
	 */
	public String do_print(final ActionParameter p, final FinderContext<C> finderContext, final int resultsize, final boolean isTest, String screentype, final String action, final String templateid) throws IOException, ServletException;
	
	/**
	 * 帳票IDにより、帳票の条件に利用する FinderContext を返します。
	 * 
	 * @param p 画面情報モジュールパラメーター
	 * @param templateid 帳票テンプレートID
	 */
	public FinderContext<C> createFinderContext(final ActionParameter p, final String templateid);
	
	/**
	 * Holds the screen type, action and template ID that getActionName resolves for a template. It
	 * has no setters, so the values are fixed once it is constructed.
	 */
	public static class ActionName{
		private String screentype;
		private String action;
		private String templateid;

		/**
		 * @param screentype
		 * @param action
		 * @param templateid
		 */
		public ActionName(final String screentype, final String action, final String templateid) {
			this.screentype = screentype;
			this.action = action;
			this.templateid = templateid;
		}
		
		public String getScreentype() {
			return screentype;
		}
		
		public String getAction() {
			return action;
		}
		
		public String getTemplateId() {
			return templateid;
		}
	}
}
