package com.evnorex.common.component.daemon;

/**
 *
 * 定时任务的定义，当开发者有定时任务的开发时，必须要实现该接口，以及通过@QuartzTaskAnnotation来声明定时任务
 */
public interface QuartzTask {

    /**
     * 定时任务的入口
     */
    void run();
}
