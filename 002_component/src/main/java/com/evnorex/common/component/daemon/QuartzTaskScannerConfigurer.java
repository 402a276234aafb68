/*
 * Registry post-processor that scans basePackage for QuartzTaskAnnotation classes and lets
 * ClassPathQuartzTaskScanner register the task, job detail and trigger definitions. It then
 * records the trigger bean names. Spring runs it before ordinary beans are created, so
 * DbAutoDetectSchedulerFactoryBean can later fetch those triggers by name.
 */
package com.evnorex.common.component.daemon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.util.ClassUtils;

/**
 * 用来初始化所有的定时任务，将其中有QuartzTaskAnnotation配置的类
 * 注册成对应的定时任务
 */
public class QuartzTaskScannerConfigurer implements BeanDefinitionRegistryPostProcessor {
    private String basePackage;
    /**
     * Holds only the names of CronTriggerFactoryBean definitions from the scan; task and job
     * detail beans are filtered out below.
     */
    private Set<String> triggersAutoDetect = new HashSet<>();

    public QuartzTaskScannerConfigurer() {
    }

    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        ClassPathQuartzTaskScanner scanner = new ClassPathQuartzTaskScanner(registry);
        Set<BeanDefinitionHolder> holders = scanner.doScan(this.basePackage);

        for (BeanDefinitionHolder holder : holders) {
            // Resolves the definition's class name and keeps the bean only when it is a cron
            // trigger factory.
            if (CronTriggerFactoryBean.class.isAssignableFrom(ClassUtils.resolveClassName(holder.getBeanDefinition().getBeanClassName(), ClassUtils.getDefaultClassLoader()))) {
                this.triggersAutoDetect.add(holder.getBeanName());
            }
        }

    }

    public Set<String> getTriggersAutoDetect() {
        // Callers get a read-only view; the set itself is filled only by the scan.
        return Collections.unmodifiableSet(this.triggersAutoDetect);
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }
}
