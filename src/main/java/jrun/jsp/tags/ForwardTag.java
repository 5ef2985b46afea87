package jrun.jsp.tags;

import javax.servlet.jsp.JspException;

/** jsp:forward: the rest of the page is skipped. */
public class ForwardTag extends IncludeTag
{
    public int doEndTag() throws JspException
    {
        try
        {
            pageContext.forward(url());
        }
        catch (Exception e)
        {
            throw new JspException(e);
        }
        return SKIP_PAGE;
    }
}
