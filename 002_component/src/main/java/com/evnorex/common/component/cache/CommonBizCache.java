/*
 * Keyed business cache contract: read one value or all values, store a value, reload, and
 * initialise.
 */
package com.evnorex.common.component.cache;

import java.util.Collection;

/**
 * 缓存对外开放对象。提供了基础的cache接口，使用者可以实现此接口，然后自行实现对应的读取数据逻辑
 */
public interface CommonBizCache<V> {
    V get(String key);

    Collection<V> getAll();

    void put(String key, V v);

    void refresh();

    void init();
}
