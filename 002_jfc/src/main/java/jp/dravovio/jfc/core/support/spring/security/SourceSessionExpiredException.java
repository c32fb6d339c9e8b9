/*
 * Unchecked authentication failure raised when the session being copied from is no longer logged
 * on.
 */
package jp.dravovio.jfc.core.support.spring.security;

import org.springframework.security.core.AuthenticationException;

/**
 * 複製元のセッションが期限切れ（ログオン中でない）です。
 */
public class SourceSessionExpiredException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public SourceSessionExpiredException(final String message) {
        super(message);
    }
}
