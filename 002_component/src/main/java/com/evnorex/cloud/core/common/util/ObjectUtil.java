/*
 * Reads an object's field by name through reflection.
 */
package com.evnorex.cloud.core.common.util;

import org.apache.commons.lang3.reflect.FieldUtils;

public class ObjectUtil {

    /**
     * 通过反射获取对象字段的值(包括父类字段)
     */
    public static Object getFieldValue(Object object, String fieldName) {
        try {
            // Passing true forces access to private fields; an IllegalAccessException is rethrown
            // unchecked, with the field name in its message.
            return FieldUtils.readField(object, fieldName, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("无法读取字段:" + fieldName, e);
        }
    }

}
