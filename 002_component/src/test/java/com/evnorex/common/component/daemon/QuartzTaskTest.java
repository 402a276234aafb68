package com.evnorex.common.component.daemon;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnorex.common.component.daemon.sample.SampleTask;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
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
            scheduler.setDataSource(dataSource.getIfAvailable());
            return scheduler;
        }
    }

    @Test
    public void runsAnnotatedTask() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SchedulerConfig.class)) {
            assertTrue(SampleTask.RAN.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusesUnsupportedDatabase() {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:quartz");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(SchedulerConfig.class);
        context.registerBean(DataSource.class, () -> h2);
        try {
            context.refresh();
            fail();
        } catch (BeanCreationException e) {
            assertTrue(e.getMostSpecificCause() instanceof BeanInitializationException);
        }
    }
}
