/*
 * Keeps per-thread request details: the servlet request and response, the lookup path, the HTTP
 * method, and a module name and module path derived from the path. initContext fills them at the
 * start of a call and clear drops them. Every getter goes through getRequestInfo, which creates an
 * empty record when none exists, so reads outside a call return nulls rather than failing. The
 * controller proxy calls initContext before its interceptors and clear after them.
 */
package com.evnorex.cloud.web.common.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UrlPathHelper;

public class HttpRequestContextHolder {

    private static final String SLASH = "/";

    private static final String DEFAULT_MOD_NAME = "home";

    private static final String DEFAULT_MOD_PATH = SLASH;

    private static UrlPathHelper urlPathHelper = new UrlPathHelper();

    private static final ThreadLocal<CustomRequestInfo> context = new ThreadLocal<CustomRequestInfo>();

    public static void initContext(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        // Spring's lookup path for the request, the same path used for handler mapping.
        final String requestUrl = urlPathHelper.getLookupPathForRequest(httpServletRequest);

        // Reuses this thread's record if one exists, so fields not set below keep earlier values
        // until clear runs.
        CustomRequestInfo request = getRequestInfo();
        request.setRequest(httpServletRequest);
        request.setResponse(httpServletResponse);
        request.setRequestUrl(requestUrl);
        request.setRequestMethod(httpServletRequest.getMethod());

        // For a blank path the module name and path are left as the record already held them,
        // which is null for a new record.
        if (StringUtils.isBlank(requestUrl)) {
            return;
        }

        // Split drops empty segments, so leading, trailing and doubled slashes do not count;
        // "/a//b/" gives ["a","b"].
        String[] paths = StringUtils.split(requestUrl, SLASH);
        // Zero or one segment maps to the home module at "/", e.g. "/index.htm" gives module
        // "home" and path "/".
        if (paths.length == 0 || paths.length == 1) {
            request.setModuleName(DEFAULT_MOD_NAME);
            request.setModulePath(DEFAULT_MOD_PATH);

        } else if (paths.length == 1) {
            request.setModuleName(DEFAULT_MOD_NAME);
            request.setModulePath(StringUtils.substringBeforeLast(paths[0], "."));

        } else {
            // The first segment is the module. The rest are joined, each with a trailing slash,
            // and cut before the last dot: "/order/list/detail.htm" gives module "order" and path
            // "list/detail", while "/order/list" keeps "list/" because it has no dot.
            request.setModuleName(paths[0]);
            String modulePath = "";
            for (int i = 1; i < paths.length; i++) {
                modulePath += paths[i] + SLASH;
            }
            request.setModulePath(StringUtils.substringBeforeLast(modulePath, "."));
        }
    }

    public static String getModuleName() {
        return getRequestInfo().getModuleName();
    }

    public static String getModulePath() {
        return getRequestInfo().getModulePath();
    }

    public static HttpServletRequest getRequest() {
        return getRequestInfo().getRequest();
    }

    public static HttpServletResponse getResponse() {
        return getRequestInfo().getResponse();
    }

    public static String getRequestUrl() {
        return getRequestInfo().getRequestUrl();
    }

    public static String getRequestMethod() {
        return getRequestInfo().getRequestMethod();
    }

    private static CustomRequestInfo getRequestInfo() {
        CustomRequestInfo request = context.get();
        if (request == null) {
            context.set(new CustomRequestInfo());
        }
        return context.get();
    }

    private static class CustomRequestInfo {
        private String moduleName;
        private String modulePath;
        private HttpServletRequest request;
        private HttpServletResponse response;
        private String requestUrl;
        private String requestMethod;

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getModulePath() {
            return modulePath;
        }

        public void setModulePath(String modulePath) {
            this.modulePath = modulePath;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public void setRequest(HttpServletRequest request) {
            this.request = request;
        }

        public HttpServletResponse getResponse() {
            return response;
        }

        public void setResponse(HttpServletResponse response) {
            this.response = response;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public void setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        public void setRequestMethod(String requestMethod) {
            this.requestMethod = requestMethod;
        }
    }

    public static void clear() {
        // After this, the next access creates a fresh empty record.
        context.set(null);
    }

}
