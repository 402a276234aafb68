/*
 * Static SLF4J helpers for business logs: info and warn join their parts into one message, and
 * error keeps the throwable so its stack trace is logged.
 */
package com.evnorex.cloud.core.common.biz;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务日志工具类, 将各部分拼接成一条日志
 */
public class LoggerUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerUtil.class);

    public static void info(Object... parts) {
        // Parts are joined with no separator, so info("id=", 5) logs id=5.
        LOGGER.info(StringUtils.join(parts));
    }

    public static void warn(Object... parts) {
        LOGGER.warn(StringUtils.join(parts));
    }

    public static void error(String message, Throwable e) {
        LOGGER.error(message, e);
    }

}
