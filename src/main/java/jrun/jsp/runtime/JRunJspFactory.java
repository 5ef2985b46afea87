/*
 * Creates a new page context for each getPageContext call, set up with the page's servlet,
 * request, response, error page, session need and buffer settings, and releases one on request;
 * the engine info reports JSP 1.2.
 */
package jrun.jsp.runtime;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/** The default JspFactory, installed by JSPServlet. */
public class JRunJspFactory extends JspFactory
{
    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
        String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    {
        JRunPageContext pc = new JRunPageContext();
        pc.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
        return pc;
    }

    public void releasePageContext(PageContext pc)
    {
        // A null context is ignored, so releasing one that was never created does nothing.
        if (pc != null)
            pc.release();
    }

    public JspEngineInfo getEngineInfo()
    {
        return new JspEngineInfo()
        {
            public String getSpecificationVersion()
            {
                return "1.2";
            }
        };
    }
}
