package jrun.servlet.security;

import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import solberel.kernel.ServiceMBean;

public interface WebAppSecurity extends ServiceMBean {
    void init() throws Exception;
    void start() throws Exception;
    void stop() throws Exception;
    void destroy() throws Exception;
    void setParentService(Object parent);
    void requestBegin(HttpServletRequest request);
    void requestEnd();
    Iterator getSecurityFilters();
}
