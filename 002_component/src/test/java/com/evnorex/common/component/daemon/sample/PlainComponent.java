package com.evnorex.common.component.daemon.sample;

import org.springframework.stereotype.Component;

/**
 * 不是定时任务, 扫描时应被忽略
 */
@Component
public class PlainComponent {
}
