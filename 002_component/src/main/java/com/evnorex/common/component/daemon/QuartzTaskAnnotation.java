/*
 * Runtime-visible type annotation that marks a scheduled task class and carries the cron
 * expression for its trigger.
 */
package com.evnorex.common.component.daemon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 是quartz定时任务使用的注解，包含定时任务的cron表达式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface QuartzTaskAnnotation {
    String cron();
}
