/*
 * Serializable holder of a user's granted permissions: each permission type code maps to the set
 * of permission codes granted under it.
 */
package com.evnorex.common.web.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用户鉴权信息: 权限类型编码 -> 已授权的权限编码集合
 */
public class BasicAuthorizationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so callers can put entries into it straight after construction.
     */
    private Map<String, Set<String>> permissions = new HashMap<String, Set<String>>();

    public Map<String, Set<String>> getPermissions() {
        return this.permissions;
    }

    public void setPermissions(Map<String, Set<String>> permissions) {
        this.permissions = permissions;
    }

}
