/*
 * Tests two things: AuthorizationFilter asks its permission provider only once for the same token,
 * and JwtTokenHolder then reports the token's claims and the loaded permissions from the current
 * security context.
 */
package com.evnorex.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnorex.common.web.filter.AuthorizationFilter;
import com.evnorex.common.web.model.BasicAuthorizationInfo;
import com.evnorex.common.web.model.JwtAuthenticationException;
import com.evnorex.common.web.model.JwtToken;
import com.evnorex.common.web.model.JwtTokenHolder;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;

public class JwtAuthorizationTest {

    private static final String KEY = "c2VjcmV0LWtleS1vZi10aGUtdGVzdA==";

    private final AtomicInteger providerCalls = new AtomicInteger();

    /**
     * The provider counts its calls and grants only order:view under the menu type, whoever the
     * user is.
     */
    private final AuthorizationFilter filter = new AuthorizationFilter(token -> {
        providerCalls.incrementAndGet();
        BasicAuthorizationInfo info = new BasicAuthorizationInfo();
        info.getPermissions().put("menu", Collections.singleton("order:view"));
        return info;
    });

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Installs a freshly verified JwtToken for the given string and runs the filter once, as one
     * request would.
     */
    private void request(String token) throws Exception {
        JwtToken jwtToken = new JwtToken(token);
        assertTrue(jwtToken.verify(KEY));
        SecurityContextHolder.getContext().setAuthentication(jwtToken);
        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
    }

    @Test
    public void loadsPermissionsOncePerToken() throws Exception {
        String token = Jwts.builder().setSubject("张三").claim("userId", "u1").claim("name", "zhangsan")
            .claim("groupId", "g1").claim("groupName", "财务组").claim("isAdmin", true)
            .signWith(SignatureAlgorithm.HS256, KEY).compact();
        // A token signed with KEY must fail verification under a different key.
        assertFalse(new JwtToken(token).verify("b3RoZXIta2V5LW9mLXRoZS10ZXN0"));

        request(token);
        request(token);
        // Two separate JwtToken objects from the same string lead to one provider call, so
        // whatever the filter reuses is not tied to the object.
        assertEquals(1, providerCalls.get());
        assertEquals("u1", JwtTokenHolder.currentUserId());
        assertEquals("张三", JwtTokenHolder.currentUserName());
        // The user name comes from the subject and the login name from the name claim; the other
        // accessors match their own claims.
        assertEquals("zhangsan", JwtTokenHolder.currentLoginName());
        assertEquals("g1", JwtTokenHolder.currentGroupId());
        assertEquals("财务组", JwtTokenHolder.currentGroupName());
        assertTrue(JwtTokenHolder.isAdmin());
        assertEquals(Collections.singletonList("order:view"), JwtTokenHolder.getPermissions("menu"));
        assertTrue(JwtTokenHolder.hasOperPermisson("menu", "order:view"));
        assertFalse(JwtTokenHolder.hasOperPermisson("menu", "order:delete"));
        try {
            // A missing permission throws JwtAuthenticationException; fail() raises an
            // AssertionError, which this catch lets through.
            JwtTokenHolder.checkOperPermission("menu", "order:delete");
            fail();
        } catch (JwtAuthenticationException expected) {
        }

        SecurityContextHolder.clearContext();
        // With no authentication at all, permission checks answer false instead of throwing.
        assertFalse(JwtTokenHolder.hasOperPermisson("menu", "order:view"));

        // 已登录, 但权限未经 AuthorizationFilter 加载
        JwtToken withoutPermissions = new JwtToken(token);
        withoutPermissions.verify(KEY);
        SecurityContextHolder.getContext().setAuthentication(withoutPermissions);
        // The earlier load for the same string does not carry over; only a token that has passed
        // through the filter has permissions.
        assertFalse(JwtTokenHolder.hasOperPermisson("menu", "order:view"));
    }
}
