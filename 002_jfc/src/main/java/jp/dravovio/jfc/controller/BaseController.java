/*
 * Template for screen controllers. execute builds the ActionParameter from the session's user,
 * enforces the screen's permission, and publishes a one-item breadcrumb, the title and the screen
 * type as request attributes. Only then does it hand control to the subclass's perform0, whose
 * view name it returns.
 */
package jp.dravovio.jfc.controller;

import java.io.IOException;
import java.security.Permission;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.IActionParameter;
import jp.dravovio.jfc.JFCUtils;
import jp.dravovio.jfc.PankuzuNode;
import jp.dravovio.jfc.model.pankuzu.Item;
import jp.dravovio.jfc.model.pankuzu.Pankuzu;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * 画面のコントローラの基底クラスです。<br>
 * アクションパラメータを作成し、権限（ユーザのロール ROLE_権限名）を検査して、
 * パンくずとタイトルを設定した後、perform0 を実行してそのビューを返します。
 */
public abstract class BaseController {

	/** タイトルのリクエスト属性名です。 */
	public static final String TitleRequestName = "__jfc_title";

	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected UserDetailsService userDetailsService;

	public String execute(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
		final ActionParameter p = JFCUtils.createActionParameter(request, response,
				JFCUtils.getUserInSession(request.getSession(), applicationContext), null, applicationContext);
		// For example, a permission named ADMIN passes only if the user's authorities include
		// ROLE_ADMIN; a null permission skips the check.
		final Permission permission = getPermission();
		// 別セッションから自動ログオンしたユーザも同じ権限になるよう、ユーザ名のロールで検査します
		if (permission != null && !AuthorityUtils.authorityListToSet(userDetailsService
				.loadUserByUsername(request.getRemoteUser()).getAuthorities())
				.contains("ROLE_" + permission.getName())) {
			// Thrown before any request attribute is set or perform0 runs.
			throw new AccessDeniedException(permission.toString());
		}
		final PankuzuNode node = getPankuzuNode(p);
		final Pankuzu pankuzu = new Pankuzu();
		final Item item = new Item();
		// For a node named userList under context path /app the URL is /app/userList.do.
		item.setUrl(request.getContextPath() + "/" + node.getName() + ".do");
		pankuzu.addItem(item);
		request.setAttribute(IActionParameter.PankuzuAttrName, pankuzu);
		request.setAttribute(TitleRequestName, getDescription(p));
		request.setAttribute(IActionParameter.ScreenTypeRequestName, getScreenType());
		// Subclasses can rely on the breadcrumb, title and screen type attributes already being on
		// the request.
		return perform0(p);
	}

	public abstract String getScreenType();

	public abstract String getDescriptionResourceKey(ActionParameter p);

	public abstract PankuzuNode getPankuzuNode(ActionParameter p);

	/**
	 * @return 画面の権限。null の場合は検査しません
	 */
	public abstract Permission getPermission();

	public abstract String perform0(ActionParameter p) throws IOException, ServletException;

	public String getDescription(final ActionParameter p) {
		// The key comes from the subclass; an undefined key is shown as the key itself.
		return JFCUtils.getRValue(getDescriptionResourceKey(p), p.locale);
	}

	/**
	 * @return app map のキーの接頭辞（コントローラのクラス名）
	 */
	public String getStatus() {
		return getClass().getSimpleName();
	}

	/**
	 * @return 入力画面 /画面種別/画面名.jsp へのフォワード
	 */
	public String getInputForward(final ActionParameter p) {
		// Screen type admin and node userList give forward:/admin/userList.jsp.
		return "forward:/" + getScreenType() + "/" + getPankuzuNode(p).getName() + ".jsp";
	}
}
