package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/** Base class of the generated pages (unless a page says extends): every method runs _jspService. */
public abstract class JRunJspPage extends HttpServlet implements HttpJspPage
{
    /** Called by the engine before init; generated pages have nothing to prepare. */
    public void __init(ServletConfig config) throws ServletException
    {
    }

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        jspInit();
    }

    public void jspInit()
    {
    }

    public void destroy()
    {
        jspDestroy();
    }

    public void jspDestroy()
    {
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        _jspService(request, response);
    }

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;
}
