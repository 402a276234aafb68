/*
 * Builds a Quartz JobDetail whose job, when fired, looks up a Spring bean by name and calls one of
 * its methods with no arguments. Spring first sets the bean name, the context and the target
 * properties; afterPropertiesSet then builds the JobDetail that getObject hands out. Quartz
 * creates the nested job class itself, so the job reaches Spring through a static context field
 * that each factory bean overwrites.
 */
package com.evnorex.common.component.daemon;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 为定时任务生成JobDetail, 触发时从Spring容器中取出targetBean并调用targetMethod。
 * JobDataMap中只保存字符串, 以便JDBC JobStore持久化
 */
public class BeanInvokingJobDetailFactoryBean implements FactoryBean<JobDetail>, BeanNameAware,
    ApplicationContextAware, InitializingBean {

    /**
     * Job data keys; the job reads the same two strings back when it fires.
     */
    private static final String TARGET_BEAN = "targetBean";

    private static final String TARGET_METHOD = "targetMethod";

    private static ApplicationContext applicationContext;

    private String beanName;

    private String targetBean;

    private String targetMethod;

    /**
     * When true, the job stays stored even if no trigger points at it.
     */
    private boolean durable;

    private JobDetail jobDetail;

    @Override
    public void afterPropertiesSet() {
        // The job is named after this factory's bean name, so two factory beans give two distinct
        // jobs.
        this.jobDetail = JobBuilder.newJob(BeanInvokingJob.class).withIdentity(this.beanName)
            .usingJobData(TARGET_BEAN, this.targetBean).usingJobData(TARGET_METHOD, this.targetMethod)
            .storeDurably(this.durable).build();
    }

    @Override
    public JobDetail getObject() {
        return this.jobDetail;
    }

    @Override
    public Class<?> getObjectType() {
        return JobDetail.class;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        // Stored in the static field so that jobs created by Quartz, outside Spring, can reach the
        // beans.
        applicationContext = context;
    }

    public void setTargetBean(String targetBean) {
        this.targetBean = targetBean;
    }

    public void setTargetMethod(String targetMethod) {
        this.targetMethod = targetMethod;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    /**
     * 定时任务触发时执行的Job
     */
    public static class BeanInvokingJob implements Job {

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // The merged map lets trigger data override the job's own values for the same keys.
            JobDataMap data = context.getMergedJobDataMap();
            try {
                Object target = applicationContext.getBean(data.getString(TARGET_BEAN));
                // Calls a public no-argument method of that name on the bean.
                MethodUtils.invokeMethod(target, data.getString(TARGET_METHOD));
            } catch (Exception e) {
                // A missing bean, a missing method and an exception thrown by the method all
                // surface as one JobExecutionException naming the bean.
                throw new JobExecutionException("定时任务执行失败:" + data.getString(TARGET_BEAN), e);
            }
        }
    }
}
