/*
 * Static helpers for the web layer: resolving the application home directory, looking up screen
 * text, reading the logged-on user out of Spring Security's session context, and building the
 * ActionParameter each request carries. The ActionParameter's app map lives in the session, so
 * every request of one session sees the same map.
 */
package jp.dravovio.jfc;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.dravovio.jfc.core.charset.Charsets;
import jp.dravovio.jfc.core.resources.PropertiesFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Webアプリケーションのユーティリティです。
 */
public class JFCUtils {

	/** 画面の文言のリソースです。（UTF-8） */
	public static final String RESOURCE = "/jp/dravovio/jfc/jfcresource.properties";

	/** アプリケーションのホームディレクトリを指定するコンテキストパラメータ名です。 */
	public static final String APP_HOME_PARAM = "jfc.appHome";

	protected JFCUtils() {
	}

	/**
	 * @return コンテキストパラメータ jfc.appHome、指定が無い場合は作業ディレクトリ
	 */
	public static String createAppHomePath(final ServletContext servletContext) {
		final String home = servletContext.getInitParameter(APP_HOME_PARAM);
		// Without the context parameter the JVM's working directory is used, so the result depends
		// on where the server was started.
		return home != null ? home : System.getProperty("user.dir");
	}

	/**
	 * @return 文言。未定義の場合はキー
	 */
	public static String getRValue(final String key, final Locale locale) {
		try {
			// The resource is loaded once and cached by PropertiesFactory; the locale argument is
			// not consulted, so one text serves every locale.
			final Properties resource = PropertiesFactory.getInstance().get(RESOURCE);
			return resource.getProperty(key, key);
		} catch (IOException e) {
			// A missing or unreadable resource surfaces as an unchecked IllegalStateException, so
			// callers need no IOException handling.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return セッションにログオン中のユーザ。ログオンしていない場合は null
	 */
	public static User getUserInSession(final HttpSession session, final ApplicationContext appctx) {
		final Object context = session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
		// The instanceof test also covers an absent attribute, because null is not an instance: no
		// security context means no user.
		if (!(context instanceof SecurityContext)) {
			return null;
		}
		final Authentication authentication = ((SecurityContext) context).getAuthentication();
		return authentication == null ? null : new User(authentication.getName());
	}

	/**
	 * @return ダウンロードの文字コード（UTF-8）
	 */
	public static Charset getDownloadCharset(final String mimetype) {
		return Charsets.UTF8.charset();
	}

	/**
	 * アクションパラメータを作成します。app map はセッション属性 appMapAttrName に保持します。
	 * @param locale ロケール。null の場合はリクエストのロケール
	 */
	@SuppressWarnings("unchecked")
	public static ActionParameter createActionParameter(final HttpServletRequest request, final HttpServletResponse response,
			final User user, final Locale locale, final ApplicationContext appctx) {
		final ActionParameter p = new ActionParameter();
		p.request = request;
		p.user = user;
		p.locale = locale != null ? locale : request.getLocale();
		p.appctx = appctx;
		final HttpSession session = request.getSession();
		// Locking on the session makes lookup and creation one step, so two concurrent requests of
		// a session cannot each create and store a different map.
		synchronized (session) {
			Map<String, Object> appMap = (Map<String, Object>) session.getAttribute(IActionParameter.appMapAttrName);
			if (appMap == null) {
				appMap = new HashMap<String, Object>();
				session.setAttribute(IActionParameter.appMapAttrName, appMap);
			}
			p.appMap = appMap;
		}
		return p;
	}
}
