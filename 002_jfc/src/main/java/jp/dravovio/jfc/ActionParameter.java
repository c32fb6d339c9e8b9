package jp.dravovio.jfc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.dravovio.jfc.error.Jfcerrors;

import org.springframework.context.ApplicationContext;

/**
 * 一つの処理（リクエスト）で受け渡すパラメータです。
 */
public class ActionParameter implements IActionParameter {

	/** リクエスト */
	public HttpServletRequest request;

	/** リクエストをまたいで保持するマップ（セッション単位） */
	public Map<String, Object> appMap = new HashMap<String, Object>();

	/** ログインユーザ */
	public User user;

	/** ロケール */
	public Locale locale = Locale.getDefault();

	/** エラー */
	public Jfcerrors errors = new Jfcerrors();

	/** アプリケーションコンテキスト */
	public ApplicationContext appctx;
}
