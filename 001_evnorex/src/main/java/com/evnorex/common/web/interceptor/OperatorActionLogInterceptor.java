/*
 * Writes one info log line per handler call once the call completes. The line records the user,
 * the request, the method's OperateAction code, and an outcome taken from the thrown exception or
 * from the controller's return value read through ControllerAutoProxyCreator.result(). preHandle
 * and postHandle do nothing. afterCompletion relies on the proxy having initialised
 * HttpRequestContextHolder and not yet cleared it.
 */
package com.evnorex.common.web.interceptor;

import com.evnorex.cloud.biz.common.permisson.OperateAction;
import com.evnorex.cloud.web.common.mvc.ControllerAutoProxyCreator;
import com.evnorex.cloud.web.common.mvc.HttpRequestContextHolder;
import com.evnorex.cloud.web.common.mvc.interceptor.MvcInterceptor;
import com.evnorex.common.web.model.JwtTokenHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

public class OperatorActionLogInterceptor extends MvcInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(OperatorActionLogInterceptor.class);

    public static final String CONCAT_CHAR = ",";

    @Override
    public int order() {
        // Under the descending sort, 1000 puts this before lower-order interceptors in preHandle
        // and after them in afterCompletion.
        return 1000;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        return true;
    }

    private void loggerUserAction(Object handler, String status, int statusCode) {
        if (!HandlerMethod.class.isInstance(handler)){
            return;
        }
        // defaultString turns a null user name or id into an empty field instead of "null".
        String loginName = StringUtils.defaultString(JwtTokenHolder.currentUserName());
        String userId = StringUtils.defaultString(JwtTokenHolder.currentUserId());
        final HandlerMethod handlerMethod = (HandlerMethod)handler;
        final OperateAction action = handlerMethod.getMethodAnnotation(OperateAction.class);
        String funcCode = action == null? "" : action.value();

        final String method = HttpRequestContextHolder.getRequestMethod();
        final String url = HttpRequestContextHolder.getRequestUrl();

        // Fields are joined in the order name, user id, url, method, function code, status code,
        // status, and the final comma is then removed. An unannotated GET gives e.g.
        // "admin,7,/order/list,GET,,200,success".
        StringBuilder sb = new StringBuilder();
        sb.append(loginName).append(CONCAT_CHAR);
        sb.append(userId).append(CONCAT_CHAR);
        sb.append(url).append(CONCAT_CHAR);
        sb.append(method).append(CONCAT_CHAR);
        sb.append(funcCode).append(CONCAT_CHAR);
        sb.append(statusCode).append(CONCAT_CHAR);
        sb.append(status).append(CONCAT_CHAR);
        sb.deleteCharAt(sb.length() - 1);
        LOGGER.info(sb.toString());
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

        // Any exception is logged as "exception" with 500, whatever status the response carries.
        if (ex != null) {
            loggerUserAction(handler, "exception", HttpStatus.INTERNAL_SERVER_ERROR.value());
            return;
        }

        final Object ret = ControllerAutoProxyCreator.result();
        // Null covers void methods and null returns, and both are logged as success with 200.
        if (ret == null){
            loggerUserAction(handler, "success", HttpStatus.OK.value());
            return;
        }
        if (ResponseEntity.class.isInstance(ret)){
            ResponseEntity<?> result = (ResponseEntity<?>) ret;
            // A ResponseEntity status of 400 or more counts as "fail", e.g. 404 logs "404,fail";
            // lower codes log "success".
            int statusCode = result.getStatusCode()==null? HttpStatus.OK.value() : result.getStatusCode().value();
            if (statusCode >= HttpStatus.BAD_REQUEST.value()){
                loggerUserAction(handler, "fail", statusCode);
            }else {
                loggerUserAction(handler, "success", statusCode);
            }
            return;
        }
        // Any other return type is logged as success with 200.
        loggerUserAction(handler, "success", HttpStatus.OK.value());
    }
}
