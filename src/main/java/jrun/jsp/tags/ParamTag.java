package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** jsp:param inside jsp:include or jsp:forward. */
public class ParamTag extends TagSupport
{
    private String name;
    private String value;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int doStartTag() throws JspException
    {
        if (!(getParent() instanceof IncludeTag))
            throw new JspException("jsp:param outside jsp:include or jsp:forward");
        ((IncludeTag) getParent()).addParam(name, value);
        return SKIP_BODY;
    }
}
