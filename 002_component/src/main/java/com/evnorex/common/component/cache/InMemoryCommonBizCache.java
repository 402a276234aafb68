/*
 * Base for caches held in an Ehcache region named after the subclass. Subclasses supply the
 * objects through loadAll and the key rules through getKeyGroups, and refresh stores each object
 * once under each group's formatted key. Every read and write first calls init, which runs the
 * first refresh lazily under a lock on the region.
 */
package com.evnorex.common.component.cache;

import com.evnorex.cloud.core.common.biz.LoggerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基于内存的缓存抽象类
 */
public abstract class InMemoryCommonBizCache<V> implements CommonBizCache<V> {

    @Autowired
    private CacheManager cacheManager;

    /**
     * Set after the first refresh finishes; it becomes true even when refresh stored nothing
     * because no key groups were given.
     */
    private volatile boolean isInit = false;

    /**
     * 加载所有的缓存内容
     * @return
     */
    public abstract List<V> loadAll();

    /**
     * 根据当前存储的数据内容给出对应分组的key规则
     * @return
     */
    public abstract List<KeyGroup>  getKeyGroups();

    @Override
    public V get(String key) {
        //init
        this.init();

        return getFromCacheImpl(key);
    }

    @Override
    public Collection<V> getAll() {
        //init
        this.init();

        Cache cache = getCacheImpl();
        Set<V> set = new HashSet<>();
        // Each object is stored under one key per key group, so the set folds them back together:
        // three objects and two groups give six keys, but through V's equals they give three
        // values.
        for (Object key : cache.getKeys()) {
            set.add(getFromCacheImpl((String) key));
        }

        return new ArrayList<>(set);
    }

    @Override
    public void put(String key, V v) {
        this.init();
        putToCacheImpl(key, v);
    }

    @Override
    public void init(){
        //对同一个cache，需要synchronized修饰
        Cache cache = getCacheImpl();
        // Locks on the region, so concurrent first calls on this cache run refresh only once.
        synchronized (cache) {
            if (!isInit) {
                refresh();
                this.isInit = true;
                LoggerUtil.info("业务缓存:[" + this.getClass().getSimpleName() + "]初始化完成,缓存条目数:" + getCacheImpl().getKeys().size());
            }
        }
    }

    @Override
    public void refresh(){
        LoggerUtil.info("业务缓存:[" + this.getClass().getSimpleName() + "]开始进行缓存刷新");

        List<KeyGroup> keyGroups = getKeyGroups();
        if(CollectionUtils.isEmpty(keyGroups)) {
            LoggerUtil.warn("业务缓存:[" + this.getClass().getSimpleName() + "]没有对缓存的key进行配置");
            return ;
        }

        List<V> listObjects = loadAll();
        // Entries are added or overwritten; keys that this load does not produce keep their
        // earlier values.
        for(V v : listObjects) {
            for(KeyGroup keyGroup : keyGroups) {
                String key = keyGroup.getFormatKey(v);
                putToCacheImpl(key, v);
            }
        }
    }

    public synchronized Cache getCacheImpl() {
        // The region name is the subclass's fully qualified name, so instances of the same
        // subclass share one region.
        Cache cache = cacheManager.getCache(this.getClass().getName());
        if (cache != null) {
            return cache;
        }

        // Created on first use as an eternal region without disk overflow, so entries do not
        // expire by time.
        cache = new Cache(this.getClass().getName(),
                0, false, true, 0L, 0L);
        cacheManager.addCache(cache);
        return cache;
    }

    private V getFromCacheImpl(String key) {
        Cache cache = getCacheImpl();
        Element element = cache.get(key);
        if(element == null) {
            return null;
        }else{
            return (V)element.getObjectValue();
        }
    }

    private void putToCacheImpl(String key, V obj) {
        Cache cache = getCacheImpl();
        cache.put(new Element(key, obj));
    }

}
