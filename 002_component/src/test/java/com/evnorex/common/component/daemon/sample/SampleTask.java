/*
 * Annotated task that the scheduler test fires every second; each run counts down a latch the test
 * waits on.
 */
package com.evnorex.common.component.daemon.sample;

import com.evnorex.common.component.daemon.QuartzTask;
import com.evnorex.common.component.daemon.QuartzTaskAnnotation;

import java.util.concurrent.CountDownLatch;

@QuartzTaskAnnotation(cron = "* * * * * ?")
public class SampleTask implements QuartzTask {

    /**
     * Count 1: later runs leave it at zero.
     */
    public static final CountDownLatch RAN = new CountDownLatch(1);

    @Override
    public void run() {
        RAN.countDown();
    }
}
