/*
 * Contract for fetching a business cache by its class and for refreshing one cache or all of them.
 */
package com.evnorex.common.component.cache;

/**
 * cache提供者，用来获取指定类型的cache对象。以及被外部来调用者维护cache对象
 */
public interface CacheProvider {
    CommonBizCache<?> getCache(Class<?> cacheClass);

    void refreshCache(Class<?> cacheClass);

    void refreshAllCache();
}
