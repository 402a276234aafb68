/*
 * Builds lookup keys by joining parts with underscores, the same form KeyGroup uses when it stores
 * entries.
 */
package com.evnorex.common.component.cache;

public class CacheKeyUtil {

    /**
     * 组件key，例如 key1 + '_' + key2
     * @param keys
     * @return
     */
    public static final String getKey(String... keys) {
        if(keys == null || keys.length == 0) {
            return "";
        }

        String formatKey = "";
        for(String key : keys) {
            formatKey += key + "_";
        }
        // Drops the trailing underscore, so ("a","b") becomes "a_b_" and then "a_b".
        return formatKey.substring(0, formatKey.length() - 1);
    }
}
