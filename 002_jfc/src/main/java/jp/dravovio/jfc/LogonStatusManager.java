/*
 * Records a username and session ID at each successful logon, then continues Spring Security's
 * saved-request redirect. Records are pruned lazily: asking for current users drops every record
 * whose session the session repository no longer finds.
 */
package jp.dravovio.jfc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.session.SessionRepository;

/**
 * ログオンしたユーザ（ユーザ名とセッションID）を記録します。（Spring Bean）<br>
 * ログオン成功時のハンドラとして記録し、セッションが有効なものをログオン中とします。
 */
public class LogonStatusManager extends SavedRequestAwareAuthenticationSuccessHandler {

	private final SessionRepository<?> sessionRepository;

	private final List<LogonStatus> statuses = new ArrayList<LogonStatus>();

	public LogonStatusManager(final SessionRepository<?> sessionRepository) {
		this.sessionRepository = sessionRepository;
	}

	@Override
	public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
			final Authentication authentication) throws ServletException, IOException {
		synchronized (statuses) {
			// request.getSession() creates a session when none exists, so each record has a
			// session ID.
			statuses.add(new LogonStatus(authentication.getName(), request.getSession().getId()));
		}
		super.onAuthenticationSuccess(request, response, authentication);
	}

	/**
	 * @return セッションが有効なログオン状態（期限切れのものは取り除きます）
	 */
	public LogonStatus[] getCurrentLogonUsers() {
		synchronized (statuses) {
			final List<LogonStatus> alive = new ArrayList<LogonStatus>();
			for (final LogonStatus status : statuses) {
				// The list's lock is held during every repository lookup, so logons wait until the
				// scan finishes.
				if (sessionRepository.getSession(status.getSessionId()) != null) {
					alive.add(status);
				}
			}
			// retainAll compares with equals, which LogonStatus inherits from Object, so exactly
			// the instances collected in alive are kept.
			statuses.retainAll(alive);
			return alive.toArray(new LogonStatus[alive.size()]);
		}
	}
}
