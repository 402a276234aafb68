/*
 * Wraps each bean annotated as a controller in a proxy whose one advice runs every MvcInterceptor
 * bean around each method call, in the manner of the Spring MVC handler-interceptor chain.
 * Interceptors are sorted by descending order(): preHandle runs in that order, and postHandle and
 * afterCompletion run in reverse, only for interceptors whose preHandle returned true. The
 * controller's return value is kept in a thread-local so interceptors can read it through result()
 * while the chain unwinds. HttpRequestContextHolder is initialised before the interceptors run and
 * cleared after them.
 */
package com.evnorex.cloud.web.common.mvc;

import com.evnorex.cloud.web.common.mvc.interceptor.MvcInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;

/**
 * Controller 代理
 */
public class ControllerAutoProxyCreator extends AbstractAutoProxyCreator implements ApplicationContextAware {

    private static final long serialVersionUID = -5741996181296435082L;

    /**
     * Holds the current controller call's return value for this thread. It is set after proceed
     * and removed in the finally block, so result() only carries a value during postHandle or
     * afterCompletion.
     */
    private static final ThreadLocal<Object> context = new ThreadLocal<Object>();

    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public static final Object result() {
        return context.get();
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class<?> beanClass, String beanName, TargetSource customTargetSource) throws BeansException {
        // 先判断是否 Controller, 否则创建 MvcInterceptor 自身时会递归查找
        if(AnnotationUtils.findAnnotation(beanClass, Controller.class)==null){
            return null;
        }
        // Interceptors are looked up once for each controller bean as it is proxied. With no
        // MvcInterceptor beans, returning null leaves the bean unproxied.
        Map<String, MvcInterceptor> beans = applicationContext.getBeansOfType(MvcInterceptor.class);
        if (beans.isEmpty()) {
            return null;
        }
        // 按 order 降序排序
        List<MvcInterceptor> interceptors = new ArrayList<MvcInterceptor>(beans.values());
        Collections.sort(interceptors, new Comparator<MvcInterceptor>() {
            @Override
            public int compare(MvcInterceptor o1, MvcInterceptor o2) {
                // Subtracting puts the larger order first, e.g. orders 1000 and 10 sort as 1000
                // then 10.
                return o2.order()-o1.order();
            }
        });
        return new Object[] {new MvcInterceptorChainAdvice(interceptors)};
    }

    /**
     * 按 Spring MVC 拦截器链的方式在 Controller 方法调用前后执行 MvcInterceptor
     */
    private static class MvcInterceptorChainAdvice implements MethodInterceptor {

        private final List<MvcInterceptor> interceptors;

        MvcInterceptorChainAdvice(List<MvcInterceptor> interceptors) {
            this.interceptors = interceptors;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            // Outside a servlet request there is no request or response to pass, so the call goes
            // straight through with no interceptors and no context setup.
            if (!(attributes instanceof ServletRequestAttributes)) {
                return invocation.proceed();
            }
            HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
            HttpServletResponse response = ((ServletRequestAttributes) attributes).getResponse();
            HandlerMethod handler = new HandlerMethod(invocation.getThis(), invocation.getMethod());
            HttpRequestContextHolder.initContext(request, response);
            // Counts interceptors whose preHandle returned true. E.g. if the second of three
            // returns false, applied is 1, the controller is skipped, null is returned, and only
            // the first gets afterCompletion.
            int applied = 0;
            Exception failure = null;
            try {
                for (MvcInterceptor interceptor : interceptors) {
                    if (!interceptor.preHandle(request, response, handler)) {
                        return null;
                    }
                    applied++;
                }
                Object result = invocation.proceed();
                // Stored before postHandle so the post and completion callbacks can read it
                // through result().
                context.set(result);
                for (int i = applied - 1; i >= 0; i--) {
                    interceptors.get(i).postHandle(request, response, handler, null);
                }
                return result;
            } catch (Exception e) {
                // Only Exceptions reach afterCompletion as the failure; an Error passes through
                // with failure still null.
                failure = e;
                throw e;
            } finally {
                try {
                    for (int i = applied - 1; i >= 0; i--) {
                        interceptors.get(i).afterCompletion(request, response, handler, failure);
                    }
                } finally {
                    // The inner finally resets both thread-locals even when an afterCompletion
                    // throws, so a reused thread does not see this call's result or request.
                    context.remove();
                    HttpRequestContextHolder.clear();
                }
            }
        }
    }
}
