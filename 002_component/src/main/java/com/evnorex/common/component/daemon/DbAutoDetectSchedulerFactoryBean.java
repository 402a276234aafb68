/*
 * Scheduler factory that, before the usual setup, adds the cron triggers found by
 * QuartzTaskScannerConfigurer to any triggers already configured. When a data source is set, it
 * also picks the Quartz JDBC delegate and the lock SQL from the database vendor. It reads the
 * superclass's private fields by name through reflection, so those field names must exist there.
 */
package com.evnorex.common.component.daemon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.quartz.Trigger;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * 用来初始化quartz的SchedulerFactoryBean
 */
public class DbAutoDetectSchedulerFactoryBean extends SchedulerFactoryBean {
    /**
     * Must be set before afterPropertiesSet runs, because its trigger names are read there.
     */
    private QuartzTaskScannerConfigurer quartzTaskScannerConfigurer;

    public DbAutoDetectSchedulerFactoryBean() {
    }

    public void afterPropertiesSet() throws Exception {
        // Properties are adjusted first, while the superclass has not yet created the scheduler.
        ApplicationContext applicationContext = this.initQuartzProperties();
        List<Trigger> triggers = (List) FieldUtils.readField(this, "triggers", true);
        if (triggers == null) {
            triggers = new ArrayList<>();
        } else {
            // setTriggers 保存的是定长列表, 复制后再追加
            triggers = new ArrayList<>(triggers);
        }

        for (String triggerName : this.quartzTaskScannerConfigurer.getTriggersAutoDetect()) {
            // Each name refers to a CronTriggerFactoryBean, so getBean returns the Trigger it
            // produces rather than the factory.
            Trigger trigger = (Trigger) applicationContext.getBean(triggerName);
            triggers.add(trigger);
        }

        this.setTriggers(triggers.toArray(new Trigger[triggers.size()]));
        // Called last, so that the superclass builds the scheduler with the merged triggers and
        // the adjusted properties.
        super.afterPropertiesSet();
    }

    private ApplicationContext initQuartzProperties() throws IllegalAccessException, SQLException {
        ApplicationContext applicationContext = (ApplicationContext) FieldUtils.readField(this, "applicationContext", true);
        DataSource dataSource = (DataSource) FieldUtils.readField(this, "dataSource", true);
        if (dataSource == null) {
            return applicationContext;
        } else {
            // An existing Properties object is edited in place, so the entries below are added to
            // what was already configured.
            Properties quartzProperties = (Properties) FieldUtils.readField(this, "quartzProperties", true);
            if (quartzProperties == null) {
                quartzProperties = new Properties();
                this.setQuartzProperties(quartzProperties);
            }
            DatabaseIdProvider databaseIdProvider = new VendorDatabaseIdProvider();
            // Without mapping properties, MyBatis's vendor provider returns the JDBC product name;
            // lowercasing lets "MySQL" and "Oracle" match.
            String databaseId = databaseIdProvider.getDatabaseId(dataSource).toLowerCase();
            if (StringUtils.equalsIgnoreCase(databaseId, "mysql")) {
                quartzProperties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
                quartzProperties.put("org.quartz.jobStore.selectWithLockSQL", "SELECT * FROM {0}LOCKS WHERE LOCK_NAME = ? FOR UPDATE");
            } else {
                if (!StringUtils.equalsIgnoreCase(databaseId, "oracle")) {
                    // Any vendor other than MySQL or Oracle stops startup with this exception.
                    throw new BeanInitializationException("DbAutoDetectSchedulerFactoryBean初始化错误，不支持类型为:" + databaseId + "的数据库");
                }

                quartzProperties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.oracle.weblogic.WebLogicOracleDelegate");
                quartzProperties.put("org.quartz.jobStore.selectWithLockSQL", "SELECT * FROM {0}LOCKS WHERE LOCK_NAME = ? FOR UPDATE");
            }

            return applicationContext;
        }
    }

    public void setQuartzTaskScannerConfigurer(QuartzTaskScannerConfigurer quartzTaskScannerConfigurer) {
        this.quartzTaskScannerConfigurer = quartzTaskScannerConfigurer;
    }
}
