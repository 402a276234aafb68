/*
 * Servlet filter that, when the security context holds a JwtToken, attaches that token's
 * authorization info before continuing the chain; any other request passes straight through. The
 * info is fetched from the AuthorizationProvider by access token. It is cached in a process-wide
 * Ehcache cache shared by all filter instances.
 */
package com.evnorex.common.web.filter;

import com.evnorex.common.web.model.BasicAuthorizationInfo;
import com.evnorex.common.web.model.JwtToken;
import com.evnorex.common.web.service.AuthorizationProvider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class AuthorizationFilter extends GenericFilterBean {

    /**
     * Shared by every filter instance. The static block below adds the "authorityContent" cache
     * with a 180-second (3*60) time to live, at most 1000 heap entries and 10000 disk entries.
     */
    private static CacheManager cacheManager = CacheManager.newInstance();//获得缓存管理器
    private AuthorizationProvider authorizationProvider;

    static{
        //创建缓存Cache
        Cache cache = new Cache(new CacheConfiguration()
                .name("authorityContent")
                .timeToLiveSeconds(3*60)
                .maxEntriesLocalHeap(1000)
                .maxEntriesLocalDisk(10000));
        //添加缓存
        cacheManager.addCache(cache);
    }

    public AuthorizationFilter(AuthorizationProvider authorizationProvider){
        this.authorizationProvider = authorizationProvider;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A null Authentication, or any other type, skips the lookup.
        if(!(authentication instanceof JwtToken)){
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        JwtToken jwtToken = (JwtToken) authentication;

        BasicAuthorizationInfo authorizationInfo = queryPermissionInfo(jwtToken.getToken());
        // The token object is changed in place, so code later in the chain reads the info from the
        // same authentication.
        jwtToken.setAuthorizationInfo(authorizationInfo);

        filterChain.doFilter(servletRequest, servletResponse);
    }

    private BasicAuthorizationInfo queryPermissionInfo(String accessToken) {
        if(containsKey(accessToken)){
            return get(accessToken);
        }
        BasicAuthorizationInfo basicAuthorizationInfo = authorizationProvider.authorityContent(accessToken);
        // A null answer is not cached. The caller gets an empty info object, and the provider is
        // asked again on the next request with that token.
        if(basicAuthorizationInfo == null){
            return new BasicAuthorizationInfo();
        }
        put(accessToken, basicAuthorizationInfo);
        return basicAuthorizationInfo;
    }

    private boolean containsKey(String accessToken){
        // Ehcache's get returns null for both missing and expired entries, so both count as
        // absent.
        return cacheManager.getCache("authorityContent").get(accessToken)!=null;
    }

    private BasicAuthorizationInfo get(String accessToken){
        return (BasicAuthorizationInfo)cacheManager.getCache("authorityContent").get(accessToken).getObjectValue();
    }

    private void put(String accessToken, BasicAuthorizationInfo authorizationInfo){
        Element element = new Element(accessToken, authorizationInfo);
        cacheManager.getCache("authorityContent").put(element);
    }
}
