/*
 * Stores and fetches the ActionParameter of the running request as a request-scoped attribute of
 * Spring's RequestContextHolder, keyed by this class's name.
 */
package jp.dravovio.jfc;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 処理中のリクエストのアクションパラメータを保持します。（Spring Bean "ActionParameterContainer"）<br>
 * 保持する範囲はリクエスト単位です。
 */
public class ActionParameterContainer {

	private static final String ATTRIBUTE_NAME = ActionParameterContainer.class.getName();

	/**
	 * @return このリクエストのアクションパラメータ。未設定またはリクエスト外では null
	 */
	public ActionParameter get() {
		// getRequestAttributes returns null when no request is bound to the thread, whereas
		// currentRequestAttributes, used by set, throws there.
		final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			return null;
		}
		return (ActionParameter) attributes.getAttribute(ATTRIBUTE_NAME, RequestAttributes.SCOPE_REQUEST);
	}

	public void set(final ActionParameter p) {
		RequestContextHolder.currentRequestAttributes().setAttribute(ATTRIBUTE_NAME, p, RequestAttributes.SCOPE_REQUEST);
	}
}
