/*
 * Wraps a raw JWT string as a Spring Security Authentication whose state comes only from verify. A
 * successful signature check with the given key stores the parsed claims and marks the token
 * authenticated. The claim getters then read user id, names, group and admin flag from those
 * claims, while a separately attached BasicAuthorizationInfo carries permissions. Authorities are
 * always empty and setAuthenticated is ignored, so verify is the one way to change the
 * authenticated flag.
 */
package com.evnorex.common.web.model;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class JwtToken implements Authentication {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtToken.class);

    private final String token;

    /**
     * Null until verify parses the token; getPrincipal and every claim getter dereference it, so
     * they need a prior successful verify.
     */
    private Claims claims;

    private boolean authenticated;

    private BasicAuthorizationInfo authorizationInfo;


    public JwtToken(String token) {
        this.token = token;
        this.authenticated = false;
    }

    /**
     * Any parse failure, such as a bad signature or a malformed token, is logged and yields false,
     * and claims and authenticated keep their earlier values.
     */
    public boolean verify(String secretKey) {
        try {
            this.claims =
                    Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();
            this.authenticated = this.claims != null;
        } catch (Exception e) {
            LOGGER.error("验证失败,非法token", e);
            return false;
        }

        return this.authenticated;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return new ArrayList<GrantedAuthority>();
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return this.claims.getSubject();
    }

    @Override
    public boolean isAuthenticated() {
        return this.authenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // do nothing
    }

    public String getUserId() {
        return (String) this.claims.get("userId");
    }

    /**
     * 获取用户中文名称
     * 
     * @return
     */
    public String getName() {
        String name = this.claims.getSubject();
        // Falls back to the username claim when the token has no subject.
        if (name == null) {
            name = (String) this.claims.get("username");
        }

        return name;
    }

    /**
     * 获取登录名
     * 
     * @return
     */
    public String getLoginName() {
        return StringUtils.defaultString((String) this.claims.get("name"));
    }
    
    public String getGroupId() {
        return StringUtils.defaultString((String) this.claims.get("groupId"));
    }
    
    /**
     * 获取组名
     * 
     * @return
     */
    public String getGroupName() {
        return StringUtils.defaultString((String) this.claims.get("groupName"));
    }

    /**
     * 是否管理员
     * 
     * @return
     */
    public boolean getIsAdmin() {
        // Only a Boolean true claim counts; a missing claim or the string "true" gives false.
        return Boolean.TRUE.equals(this.claims.get("isAdmin"));
    }
    
    public BasicAuthorizationInfo getAuthorizationInfo() {
        return this.authorizationInfo;
    }

    public void setAuthorizationInfo(BasicAuthorizationInfo authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

}
