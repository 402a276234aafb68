/*
 * Spring Security authentication exception that carries only a message; the tests expect it from a
 * failed permission check, and the example answers it with 403.
 */
package com.evnorex.common.web.model;

import org.springframework.security.core.AuthenticationException;

/**
 * 用户未登陆或未授权
 */
public class JwtAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public JwtAuthenticationException(String msg) {
        super(msg);
    }

}
