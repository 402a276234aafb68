/*
 * Contract for turning a raw token string into the user's BasicAuthorizationInfo, the permissions
 * a JwtToken carries.
 */
package com.evnorex.common.web.service;

import com.evnorex.common.web.model.BasicAuthorizationInfo;

public interface AuthorizationProvider {

    /**
     * 获取用户鉴权信息
     * @param token
     * @return
     */
    public BasicAuthorizationInfo authorityContent(String token);

}
