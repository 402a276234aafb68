/*
 * Tests an in-memory business cache that loads items from a static list, indexes them under each
 * key group and reloads through its provider; it also checks KeyGroup's argument rules.
 */
package com.evnorex.common.component.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.CacheManager;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class InMemoryCommonBizCacheTest {

    /**
     * Static so that the Spring-built cache reads the same list the test fills and edits.
     */
    static List<Item> source = new ArrayList<>();

    public static class Item {
        private final String code;
        private final String type;
        private final String name;

        Item(String code, String type, String name) {
            this.code = code;
            this.type = type;
            this.name = name;
        }
    }

    public static class ItemCache extends InMemoryCommonBizCache<Item> {
        @Override
        public List<Item> loadAll() {
            return source;
        }

        @Override
        public List<KeyGroup> getKeyGroups() {
            // Keys by code alone, and by type then code, which the test spells as type_code, e.g.
            // fruit_a.
            return Arrays.asList(new KeyGroup("code"), new KeyGroup("type", "code"));
        }
    }

    @Configuration
    static class CacheConfig {
        @Bean
        public CacheManager cacheManager() {
            return CacheManager.newInstance();
        }

        @Bean
        public ItemCache itemCache() {
            return new ItemCache();
        }

        @Bean
        public CommonBizCacheProvider cacheProvider() {
            return new CommonBizCacheProvider();
        }
    }

    @Test
    public void looksUpByKeyGroupsAndRefreshes() {
        source.add(new Item("a", "fruit", "apple"));
        source.add(new Item("b", "tool", "hammer"));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CacheConfig.class)) {
            CommonBizCacheProvider provider = context.getBean(CommonBizCacheProvider.class);
            // The provider hands out the cache by its class.
            CommonBizCache<?> cache = provider.getCache(ItemCache.class);
            assertEquals("apple", ((Item) cache.get("a")).name);
            // CacheKeyUtil builds the composite key, here from type tool and code b.
            assertEquals("hammer", ((Item) cache.get(CacheKeyUtil.getKey("tool", "b"))).name);
            // Two items: one per item, although each item is indexed under two keys.
            assertEquals(2, cache.getAll().size());

            source.set(0, new Item("a", "fruit", "apricot"));
            // The cache fetched before the refresh sees the new name, so refresh reloads into the
            // same cache object.
            provider.refreshCache(ItemCache.class);
            assertEquals("apricot", ((Item) cache.get("fruit_a")).name);
        }
    }

    @Test
    public void keyGroupRefusesNoKeysAndEmptyValues() {
        try {
            new KeyGroup();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A null value in a one-field key is refused.
            new KeyGroup("code").getFormatKey(new Item(null, "fruit", "apple"));
            fail();
        } catch (RuntimeException expected) {
        }
        // In a composite key a null part becomes empty, so type null with code a gives _a.
        assertEquals("_a", new KeyGroup("type", "code").getFormatKey(new Item("a", null, "apple")));
    }
}
