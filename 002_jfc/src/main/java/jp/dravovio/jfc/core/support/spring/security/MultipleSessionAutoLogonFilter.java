/*
 * Logs a request in automatically as the user of another session that the same request knows
 * about. When nobody is authenticated and the request carries a source session alias, the alias is
 * resolved to a session id through the Spring Session HttpSessionManager stored as a request
 * attribute. The logon status recorded for that id then supplies the username. The superclass
 * drives the flow: requiresAuthentication decides, attemptAuthentication builds the token, and
 * successfulAuthentication saves the request before the default success handling runs.
 */
package jp.dravovio.jfc.core.support.spring.security;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.dravovio.jfc.IActionParameter;
import jp.dravovio.jfc.LogonStatus;
import jp.dravovio.jfc.LogonStatusManager;
import jp.dravovio.jfc.core.util.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.session.web.http.HttpSessionManager;

public class MultipleSessionAutoLogonFilter extends AbstractAuthenticationProcessingFilter {
    /**
     * Injected by Spring, so the filter must be a Spring-managed bean; attemptAuthentication reads
     * the current logon users from it.
     */
    @Autowired
    protected LogonStatusManager logonStatusManager;

    public MultipleSessionAutoLogonFilter() {
        // The request must still match this processing URL, because requiresAuthentication ends by
        // deferring to the superclass matcher built from it; every URL does.
        super("/**");
    }

    @Override
    protected boolean requiresAuthentication(HttpServletRequest request,
            HttpServletResponse response) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An already authenticated context is left as it is, so an existing logon is never
        // replaced by a replicated one.
        if (authentication != null && authentication.isAuthenticated()) {
            return false;
        }
        // Without a non-blank alias parameter there is no source session to copy from, so the
        // request passes on unauthenticated.
        if (StringUtils.isBlank(request.getParameter(IActionParameter.SRC_SESSION_ALIAS_PARAM_NAME))) {
            return false;
        }
        return super.requiresAuthentication(request, response);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request,
            HttpServletResponse response) throws AuthenticationException,
            IOException, ServletException {
        // A missing attribute means multi-session support is not in place for this request, which
        // is reported as an internal authentication failure.
        final HttpSessionManager httpSessionManager = (HttpSessionManager) request
                .getAttribute(HttpSessionManager.class.getName());
        if (httpSessionManager == null) {
            throw new InternalAuthenticationServiceException("Multi-session is unavailable.");
        }

        // check whether the session of source-page exists.
        final Map<String, String> sessionIds = httpSessionManager.getSessionIds(request);
        // The alias parameter is looked up as a key in the alias-to-id map; for example alias "1"
        // resolves only if the map holds key "1". An unknown alias gives null and is treated like
        // a blank id.
        final String replicationSrcSessionId = sessionIds.get(request.getParameter(IActionParameter.SRC_SESSION_ALIAS_PARAM_NAME));
        if (StringUtils.isBlank(replicationSrcSessionId)) {
            throw new InternalAuthenticationServiceException("Specify the source-session.");
        }

        // Linear search over all current logon users for the first one whose session id equals the
        // source id; finding none means the source session has ended.
        final LogonStatus status = Stream.of(logonStatusManager.getCurrentLogonUsers())
                .filter(ls -> replicationSrcSessionId.equals(ls.getSessionId()))
                .findFirst()
                .orElse(null);
        if (status == null) {
            throw new SourceSessionExpiredException(
                    "The source-session for replicating have expired.");
        }

        // the password is only a placeholder
        UserDetails user = new User(
                status.getUsername(),
                "dummy",
                AuthorityUtils.createAuthorityList("ROLE_USER"));

        // The three-argument constructor marks the token authenticated. It carries null
        // credentials and the fixed ROLE_USER authority, whatever roles the source user had.
        return new UsernamePasswordAuthenticationToken(
                user,
                null,
                user.getAuthorities());
    }

    // saves the current request before continuing with the default success handling
    @Override
    protected void successfulAuthentication(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain, Authentication authResult)
                    throws IOException, ServletException {
        // The request is stored in the HTTP session before the superclass success handling runs,
        // so a handler that reads saved requests can return to this URL.
        new HttpSessionRequestCache().saveRequest(request, response);
        super.successfulAuthentication(request, response, chain, authResult);
    }

}
