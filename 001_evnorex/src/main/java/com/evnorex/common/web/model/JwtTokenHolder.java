/*
 * Static accessors that read the JwtToken from the current Spring SecurityContext and expose its
 * claims and permissions. Every lookup starts from currentToken, which yields null unless the
 * context holds a JwtToken. The claim accessors then go through isAuthenticated and return null,
 * false or an empty list when no verified token is present. Permission checks look up a resource
 * type in the token's attached BasicAuthorizationInfo map and test for a permission code:
 * checkOperPermission throws, and hasOperPermisson turns that throw into a boolean.
 */
package com.evnorex.common.web.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * {@link JwtToken Token} 上下文管理类
 */
public class JwtTokenHolder {

    /**
     * 当前会话 Token
     */
    public static final JwtToken currentToken() {
        // Any other Authentication type in the context is treated the same as no login.
        if (SecurityContextHolder.getContext().getAuthentication() == null || 
                !(SecurityContextHolder.getContext().getAuthentication() instanceof JwtToken)) {
            return null;
        }
        else {
            return (JwtToken) SecurityContextHolder.getContext().getAuthentication();
        }
    }

    /**
     * 当前会话AccessToken
     */
    public static final String currentAccessToken() {
        if (JwtTokenHolder.currentToken() == null) {
            return null;
        }
        else {
            return JwtTokenHolder.currentToken().getToken();
        }
    }
    
    /**
     * 会话Token是否通过鉴权
     */
    public static final boolean isAuthenticated() {
        if (JwtTokenHolder.currentToken() == null) {
            return false;
        } else {
            return JwtTokenHolder.currentToken().isAuthenticated();
        }
    }

    /**
     * 当前会话的鉴权信息
     * 
     * @return
     */
    public static final BasicAuthorizationInfo authorizationInfo() {
        // Returns null both for an unverified token and for a verified token with no authorization
        // info attached.
        if (!JwtTokenHolder.isAuthenticated()) {
            return null;
        }

        return JwtTokenHolder.currentToken().getAuthorizationInfo();
    }

    /**
     * 当前会话用户ID
     */
    public static final String currentUserId() {
        if (!JwtTokenHolder.isAuthenticated()) {
            return null;
        }
        
        return JwtTokenHolder.currentToken().getUserId();
    }

    /**
     * 当前用户的switchgroup groupID
     */
    public static final String currentGroupId() {
        // The token getter returns an empty string for an absent groupId, so a verified token
        // gives "" here while an unverified one gives null.
        return JwtTokenHolder.isAuthenticated() ?
                JwtTokenHolder.currentToken().getGroupId() : null;
    }

    /**
     * 当前用户的switchgroup groupName
     */
    public static final String currentGroupName() {
        return JwtTokenHolder.isAuthenticated() ?
                JwtTokenHolder.currentToken().getGroupName() : null;
    }

    /**
     * 当前用户是否管理员
     */
    public static final boolean isAdmin() {
        return JwtTokenHolder.isAuthenticated() ?
                JwtTokenHolder.currentToken().getIsAdmin() : false;
    }
    
    /**
     * 当前会话用户登录名
     */
    public static final String currentLoginName() {
        if (!JwtTokenHolder.isAuthenticated()) {
            return null;
        }

        return JwtTokenHolder.currentToken().getLoginName();
    }

    /**
     * 当前会话用户中文名
     */
    public static final String currentUserName() {
        if (!JwtTokenHolder.isAuthenticated()) {
            return null;
        }

        return JwtTokenHolder.currentToken().getName();
    }

    /**
     * 获取某个资源中已经授权的资源编码集合
     */
    public static final List<String> getPermissions(String permissionTypeCode) {
        // Every branch returns a fresh list, never null; the final branch copies the set, so
        // callers can modify the result without touching the token's map.
        if (!JwtTokenHolder.isAuthenticated()) {
            return new ArrayList<String>();
        }

        if (JwtTokenHolder.currentToken().getAuthorizationInfo() == null ||
                JwtTokenHolder.currentToken().getAuthorizationInfo().getPermissions().isEmpty()) {
            return new ArrayList<String>();
        }

        if (JwtTokenHolder.currentToken().getAuthorizationInfo().getPermissions().get(permissionTypeCode) == null) {
            return new ArrayList<String>();
        } else {
            return new ArrayList<String>(JwtTokenHolder.currentToken().getAuthorizationInfo().getPermissions().get(permissionTypeCode));
        }
    }

    /**
     * 检查用户是否拥有某项资源的权限,不满足时抛出异常
     * 
     * @param resourceType
     * @param permissionCode
     */
    public static final void checkOperPermission(String resourceType, String permissionCode) {
        if (!JwtTokenHolder.isAuthenticated()) {
            throw new JwtAuthenticationException("用户未登陆");
        }

        BasicAuthorizationInfo authorizationInfo = JwtTokenHolder.authorizationInfo();
        // A null authorization info leaves permissions null, which falls into the same
        // unauthorized branch as a missing resource type.
        Set<String> permissions =
                authorizationInfo == null ? null : authorizationInfo.getPermissions().get(resourceType);
        // Example: with permissions {menu=[add, edit]}, checking (menu, edit) passes, while (menu,
        // delete) or (report, add) throws.
        if (permissions == null || !permissions.contains(permissionCode)) {
            throw new JwtAuthenticationException("用户未授权,权限编码:" + permissionCode
                    + ",权限类型:" + resourceType);
        }
    }

    /**
     * 判断用户是否拥有某项资源的权限
     * 
     * @param resourceType
     * @param permissionCode
     * @return true 表示拥有，false表示无权限
     */
    public static final boolean hasOperPermisson(String resourceType, String permissionCode) {
        // Only JwtAuthenticationException is mapped to false; other runtime exceptions from the
        // check still propagate.
        try {
            JwtTokenHolder.checkOperPermission(resourceType, permissionCode);
            return true;
        } catch (JwtAuthenticationException ex) {
            return false;
        }
    }

}
