/*
 * Runtime-visible type annotation that lists key field names, the same kind of names KeyGroup
 * reads from cached objects.
 */
package com.evnorex.common.component.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解定义了缓存常用对象的分组key策略。本质上是要将这些key策略对应的对象相关信息索引到cache中，方便后续的使用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface KeyGroupsAnnotation {
    String[] keys();
}
