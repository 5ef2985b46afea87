package jrun.jsp.tags;

import java.beans.Beans;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/** jsp:useBean: finds the bean in its scope or makes it (then the body runs). UseBeanTEI declares the variable. */
public class UseBeanTag extends TagSupport
{
    private String scope;
    private String className;
    private String type;

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public void setClass(String className)
    {
        this.className = className;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int doStartTag() throws JspException
    {
        int s = scope == null || scope.equals("page") ? PageContext.PAGE_SCOPE
            : scope.equals("request") ? PageContext.REQUEST_SCOPE
            : scope.equals("session") ? PageContext.SESSION_SCOPE : PageContext.APPLICATION_SCOPE;
        if (pageContext.getAttribute(id, s) != null)
            return SKIP_BODY;
        if (className == null)
            throw new JspException("jsp:useBean " + id + ": no bean of type " + type + " in scope " + scope);
        try
        {
            pageContext.setAttribute(id, Beans.instantiate(Thread.currentThread().getContextClassLoader(), className), s);
        }
        catch (Exception e)
        {
            throw new JspException("jsp:useBean " + id + ": " + e, e);
        }
        return EVAL_BODY_INCLUDE;
    }
}
