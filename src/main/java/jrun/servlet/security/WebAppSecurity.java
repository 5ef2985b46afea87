/*
 * Kernel service told of each request's begin and end, and supplying an iterator of its security
 * filters.
 */
package jrun.servlet.security;

import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import solberel.kernel.ServiceMBean;

public interface WebAppSecurity extends ServiceMBean {
    void requestBegin(HttpServletRequest request);
    void requestEnd();
    Iterator getSecurityFilters();
}
