package com.evnorex.cloud.web.common.mvc;

import com.evnorex.cloud.web.common.mvc.interceptor.MvcInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;

/**
 * Controller 代理
 */
public class ControllerAutoProxyCreator extends AbstractAutoProxyCreator implements ApplicationContextAware {

    private static final long serialVersionUID = -5741996181296435082L;

    private static final ThreadLocal<Object> conext = new ThreadLocal<Object>();

    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public static final Object result() {
        return conext.get();
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class<?> beanClass, String beanName, TargetSource customTargetSource) throws BeansException {
        Map<String, MvcInterceptor> beans = applicationContext.getBeansOfType(MvcInterceptor.class);
        if (beans.isEmpty()) {
            return null;
        }
        // 按 order 降序排序
        List<MvcInterceptor> interceptors = new ArrayList<MvcInterceptor>(beans.values());
        Collections.sort(interceptors, new Comparator<MvcInterceptor>() {
            @Override
            public int compare(MvcInterceptor o1, MvcInterceptor o2) {
                return o2.order()-o1.order();
            }
        });
        if(AnnotationUtils.findAnnotation(beanClass, Controller.class)!=null){
            return interceptors.toArray();
        }
        return null;
    }
}
