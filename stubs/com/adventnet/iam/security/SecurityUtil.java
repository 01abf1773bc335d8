// Stand-in for the security framework's SecurityUtil: the request of the current thread, held by
// a filter that the start puts in front of the servlets.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    public static class RequestFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            CURRENT_REQUEST.set((HttpServletRequest) request);
            try {
                chain.doFilter(request, response);
            } finally {
                CURRENT_REQUEST.remove();
            }
        }

        @Override
        public void destroy() {
        }
    }
}
