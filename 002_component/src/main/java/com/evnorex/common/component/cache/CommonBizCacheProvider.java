/*
 * Spring-managed registry of every CommonBizCache bean. Once the context has been injected,
 * afterPropertiesSet initialises each cache bean and indexes it by its runtime class. getCache and
 * refreshCache read that index, while refreshAllCache asks the context for the beans again.
 */
package com.evnorex.common.component.cache;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 提供者，在初始化完成后，会调用每一个CommonBizCache的init方法，以及会将需要调用的cache缓存对象索引起来
 * 外部通过调用refreshCache方法来进行缓存的刷新。（其会实际上调用对应CommonBizCache的refresh方法，来刷新缓存内容）
 */
public class CommonBizCacheProvider implements CacheProvider, ApplicationContextAware,
    InitializingBean {

    /**
     * Filled during afterPropertiesSet and only read afterwards; a second bean of the same class
     * replaces the first entry.
     */
    private Map<Class<?>, CommonBizCache<?>> cacheMap = new HashMap<Class<?>, CommonBizCache<?>>();

    private ApplicationContext applicationContext;

    public CommonBizCacheProvider() {
    }

    @Override
    public CommonBizCache<?> getCache(Class<?> cacheClass) {
        return cacheMap.get(cacheClass);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void refreshCache(Class<?> cacheClass) {
        // cacheClass must be the exact runtime class of a registered cache, because the lookup is
        // by map key.
        CommonBizCache<?> cache = this.getCache(cacheClass);
        cache.refresh();
    }

    @Override
    public void refreshAllCache() {
        Map<String, CommonBizCache> beans = this.applicationContext
            .getBeansOfType(CommonBizCache.class);
        for (CommonBizCache<?> cache : beans.values()) {
            cache.refresh();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Map<String, CommonBizCache> beans = this.applicationContext
            .getBeansOfType(CommonBizCache.class);
        for (CommonBizCache<?> cache : beans.values()) {
            cache.init();
            cacheMap.put(cache.getClass(), cache);
        }
    }
}
