/*
 * Classpath scanner that turns each class marked with QuartzTaskAnnotation into three bean
 * definitions: the task bean itself, a job detail that calls its run method, and a cron trigger
 * bound to that job detail. Each definition is registered in the registry as soon as it is built.
 * The returned set holds all three kinds so that the caller can pick out the triggers.
 */
package com.evnorex.common.component.daemon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.util.ClassUtils;

/**
 * 扫描带有QuartzTaskAnnotation的类，并为其注册对应的JobDetail和Trigger
 */
public class ClassPathQuartzTaskScanner extends ClassPathBeanDefinitionScanner {

    private static final Logger logger = LoggerFactory.getLogger(ClassPathQuartzTaskScanner.class);

    public ClassPathQuartzTaskScanner(BeanDefinitionRegistry registry) {
        // False turns off the default component filters, so only classes carrying
        // QuartzTaskAnnotation are matched.
        super(registry, false);

        addIncludeFilter(new AnnotationTypeFilter(QuartzTaskAnnotation.class));
    }

    @Override
    protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
        // The superclass registers the task beans themselves and returns their holders.
        Set<BeanDefinitionHolder> beanDefinitions = super.doScan(basePackages);

        Set<BeanDefinitionHolder> waitAddBeansDefinitions = new HashSet<>();

        if(beanDefinitions.isEmpty()) {
            // When nothing matches, only a warning is logged and the empty set is returned.
            logger.warn("没有找到QuartzTask相关的定义，package:'" + Arrays.toString(basePackages) + "");
        }else{
            for(BeanDefinitionHolder holder : beanDefinitions) {
                Class<?> taskBean = ClassUtils.resolveClassName(holder.getBeanDefinition().getBeanClassName(), ClassUtils.getDefaultClassLoader());
                // Looked up on the class so that its cron value can be read for the trigger.
                QuartzTaskAnnotation annotation = AnnotationUtils.findAnnotation(taskBean, QuartzTaskAnnotation.class);

                BeanDefinitionHolder jobDetailBeanHolder = registerJobDetail(holder);

                // The trigger needs the job detail's bean name, so the job detail is built first.
                BeanDefinitionHolder jobTriggerBeanHolder = registerTrigger(holder.getBeanName(), jobDetailBeanHolder.getBeanName(), annotation);

                waitAddBeansDefinitions.add(jobDetailBeanHolder);
                waitAddBeansDefinitions.add(jobTriggerBeanHolder);
            }
        }

        beanDefinitions.addAll(waitAddBeansDefinitions);
        return beanDefinitions;
    }

    /**
     * Registers "<task>JobDetail", a durable job detail whose factory is told to call run on the
     * task bean; a task bean named "foo" gets "fooJobDetail".
     */
    private BeanDefinitionHolder registerJobDetail(BeanDefinitionHolder taskDefinition) {
        BeanDefinitionRegistry registry = super.getRegistry();

        RootBeanDefinition definition = new RootBeanDefinition();
        definition.setBeanClass(BeanInvokingJobDetailFactoryBean.class);
        definition.getPropertyValues().add("targetBean", taskDefinition.getBeanName());
        definition.getPropertyValues().add("targetMethod", "run");
        definition.getPropertyValues().add("durable", true);

        BeanDefinitionHolder holder = new BeanDefinitionHolder(definition, taskDefinition.getBeanName() + "JobDetail");

        registry.registerBeanDefinition(holder.getBeanName(), definition);

        return holder;
    }

    /**
     * Registers "<task>Trigger", for example "fooTrigger", as a CronTriggerFactoryBean that points
     * at the job detail through a runtime reference and takes its expression from the annotation's
     * cron.
     */
    private BeanDefinitionHolder registerTrigger(String taskName, String jobBeanName, QuartzTaskAnnotation annotation) {
        BeanDefinitionRegistry registry = super.getRegistry();

        RootBeanDefinition definition = new RootBeanDefinition();
        definition.setBeanClass(CronTriggerFactoryBean.class);
        definition.getPropertyValues().add("jobDetail", new RuntimeBeanReference(jobBeanName));
        definition.getPropertyValues().add("cronExpression", annotation.cron());

        BeanDefinitionHolder holder = new BeanDefinitionHolder(definition, taskName + "Trigger");

        registry.registerBeanDefinition(holder.getBeanName(), holder.getBeanDefinition());

        return holder;
    }

}
