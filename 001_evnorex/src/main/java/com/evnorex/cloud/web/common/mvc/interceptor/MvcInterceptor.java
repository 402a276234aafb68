/*
 * Base class for handler interceptors that the controller proxy collects and runs, larger order()
 * first.
 */
package com.evnorex.cloud.web.common.mvc.interceptor;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * mvc拦截器基类
 */
public abstract class MvcInterceptor extends HandlerInterceptorAdapter{

    public static final String ANONYMOUS = "ANONYMOUS";

    /**
     * 排序字段
     */
    public abstract int order();
}
