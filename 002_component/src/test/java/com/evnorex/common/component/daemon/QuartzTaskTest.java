/*
 * Tests the auto-detecting scheduler factory bean together with the annotation task scanner. A
 * scanned task fires, an unsupported database stops startup, explicit triggers sit alongside
 * scanned ones, and a MySQL data source is accepted without extra Quartz properties.
 */
package com.evnorex.common.component.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnorex.common.component.daemon.BeanInvokingJobDetailFactoryBean.BeanInvokingJob;
import com.evnorex.common.component.daemon.sample.SampleTask;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.quartz.DateBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class QuartzTaskTest {

    @Configuration
    static class SchedulerConfig {
        @Bean
        public static QuartzTaskScannerConfigurer quartzTaskScannerConfigurer() {
            QuartzTaskScannerConfigurer configurer = new QuartzTaskScannerConfigurer();
            configurer.setBasePackage("com.evnorex.common.component.daemon.sample");
            return configurer;
        }

        @Bean
        public DbAutoDetectSchedulerFactoryBean scheduler(QuartzTaskScannerConfigurer configurer,
                                                          ObjectProvider<DataSource> dataSource) {
            DbAutoDetectSchedulerFactoryBean scheduler = new DbAutoDetectSchedulerFactoryBean();
            scheduler.setQuartzTaskScannerConfigurer(configurer);
            // Null when no DataSource bean exists, and the scheduler accepts that.
            scheduler.setDataSource(dataSource.getIfAvailable());
            return scheduler;
        }
    }

    @Configuration
    static class ExplicitTriggerConfig extends SchedulerConfig {
        @Bean
        @Override
        public DbAutoDetectSchedulerFactoryBean scheduler(QuartzTaskScannerConfigurer configurer,
                                                          ObjectProvider<DataSource> dataSource) {
            DbAutoDetectSchedulerFactoryBean scheduler = super.scheduler(configurer, dataSource);
            JobDetail job = JobBuilder.newJob(BeanInvokingJob.class).withIdentity("explicit").storeDurably().build();
            scheduler.setJobDetails(job);
            // The trigger starts an hour ahead, so it only adds to the registered triggers and
            // never fires during the test.
            scheduler.setTriggers(TriggerBuilder.newTrigger().forJob(job)
                .startAt(DateBuilder.futureDate(1, DateBuilder.IntervalUnit.HOUR)).build());
            return scheduler;
        }
    }

    @Test
    public void runsAnnotatedTask() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SchedulerConfig.class)) {
            // The cron fires every second, so the first run should release the latch well within
            // five seconds.
            assertTrue(SampleTask.RAN.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusesUnsupportedDatabase() {
        JdbcDataSource h2 = new JdbcDataSource();
        // An in-memory H2 database, a product the scheduler does not support.
        h2.setURL("jdbc:h2:mem:quartz");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(SchedulerConfig.class);
        // Registered as a bean so that getIfAvailable in SchedulerConfig returns it.
        context.registerBean(DataSource.class, () -> h2);
        try {
            context.refresh();
            fail();
        } catch (BeanCreationException e) {
            // The factory's refusal surfaces as a BeanInitializationException at the root of the
            // creation failure.
            assertTrue(e.getMostSpecificCause() instanceof BeanInitializationException);
        }
    }

    @Test
    public void addsAnnotatedTasksToExplicitTriggers() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExplicitTriggerConfig.class)) {
            // Two triggers: the explicit one plus one for SampleTask from the scan.
            assertEquals(2, context.getBean(Scheduler.class).getTriggerKeys(GroupMatcher.anyGroup()).size());
        }
    }

    @Test
    public void acceptsMySqlWithoutQuartzProperties() throws Exception {
        // 产品名为 MySQL 的数据源, 连接和元数据都由它自己充当
        InvocationHandler mysql = (proxy, method, args) -> "getDatabaseProductName".equals(method.getName()) ? "MySQL"
            : method.getReturnType().isInstance(proxy) ? proxy : null;
        // Built by hand, with no Spring context and a scanner that has no base package set.
        DbAutoDetectSchedulerFactoryBean scheduler = new DbAutoDetectSchedulerFactoryBean();
        scheduler.setQuartzTaskScannerConfigurer(new QuartzTaskScannerConfigurer());
        // Any call other than the product name, or one returning one of these three interfaces,
        // gets null.
        scheduler.setDataSource((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DataSource.class, Connection.class, DatabaseMetaData.class}, mysql));
        // The test passes if both lifecycle calls finish without throwing after MySQL is detected.
        scheduler.afterPropertiesSet();
        scheduler.destroy();
    }
}
