/*
 * Describes one cache-key rule as an ordered list of field names, and turns an object into that
 * rule's key by reading those fields through reflection.
 */
package com.evnorex.common.component.cache;

import com.evnorex.cloud.core.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 通过缓存对象，来初始化缓存的key规则
 * 其会将keyList中的对象字段作为缓存的key存储到cache中
 */
public class KeyGroup {
    private List<String> keyList = new ArrayList<>();

    public KeyGroup(String ... keys){
        if(keys == null || keys.length == 0) {
           throw new IllegalArgumentException();
        }

        // Repeated names are skipped and first-seen order is kept, so ("code","code","type") gives
        // [code, type].
        for(String key : keys) {
            if(keyList.contains(key)) {
                continue;
            }

            keyList.add(key);
        }
    }

    /**
     * 通过object，利用反射获得对应field的value，然后再拼接出对应的key
     * 其输出结果, fieldValue1_fieldValue2
     * @param v
     * @return
     */
    public String getFormatKey(Object v) {
        String formatKeyValue = "";
        for(String key : keyList) {
            Object object = ObjectUtil.getFieldValue(v, key);
            if(object == null) {
                formatKeyValue += "_";
            }else {
                // A null field adds an empty part: code="A" with type=null gives "A__", which
                // becomes "A_" once trimmed.
                formatKeyValue += object.toString() + "_";
            }
        }

        if(StringUtils.isBlank(formatKeyValue)) {
            throw new RuntimeException("从对象内部根据字段属性获取对应的值列表为空");
        }

        formatKeyValue = formatKeyValue.substring(0, formatKeyValue.length() - 1);
        // Fails when every part is empty or blank: a single null field gives "_", which is
        // stripped to "" and then throws.
        if(StringUtils.isBlank(formatKeyValue)) {
            throw new RuntimeException("从对象内部根据字段属性获取对应的值列表为空");
        }
        return formatKeyValue;
    }
}
