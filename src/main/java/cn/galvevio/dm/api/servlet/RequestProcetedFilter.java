/*
 * Servlet filter that answers HTTP 503 when WebThreadManager rates the request URI as fatally
 * busy. Otherwise it counts the request against its URI for as long as the rest of the chain runs.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter用于对后台变慢时的情况进行处理，避免请求堆积进一步导致服务不可用。
 * 
 */
public class RequestProcetedFilter implements Filter {

    public void destroy() {

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterchain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = request.getRequestURI();
        // The level is checked before the request is counted, and a refused request returns
        // without addResource, so it needs no matching removeResource.
        if (WebThreadManager.getBusyLevel(uri) == WebThreadManager.BUSY_FATAL) {
            response.sendError(503, "Weibo is over capacity. Please wait a moment and try again");
            return;
        }
        try {
            // addResource sits inside the try, so every request past the busy check reaches
            // removeResource, even when the chain throws. Runtime exceptions are logged and
            // rethrown; checked ones pass through unlogged.
            WebThreadManager.addResource(uri);
            filterchain.doFilter(servletRequest, servletResponse);
        } catch (RuntimeException e) {
            ApiLogger.error("server error ", e);
            throw e;
        } finally {
        	WebThreadManager.removeResource(uri);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

}
