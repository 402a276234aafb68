/*
 * Shared MVC constant holding the component placeholder content key.
 */
package com.evnorex.cloud.web.common.mvc;

/**
 * mvc相关常量定义
 */
public interface MVCConstant {

    String DEFAULT_COMPONENT_CONTENT_KEY = "_component_placeholder_";
}
