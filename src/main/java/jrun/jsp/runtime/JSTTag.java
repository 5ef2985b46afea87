package jrun.jsp.runtime;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base class of a compiled JST (a tag written as a JSP file). Attributes arrive through
 * setValue; the body is buffered; the JST's own code runs at the end tag.
 */
public abstract class JSTTag extends BodyTagSupport
{
    public int doStartTag()
    {
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException
    {
        try
        {
            _jstService(pageContext);
        }
        catch (JspException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new JspException(t);
        }
        return EVAL_PAGE;
    }

    /** The evaluated body of the tag, "" when it has none. */
    public String getBody()
    {
        return bodyContent == null ? "" : bodyContent.getString();
    }

    protected abstract void _jstService(PageContext pageContext) throws Throwable;
}
