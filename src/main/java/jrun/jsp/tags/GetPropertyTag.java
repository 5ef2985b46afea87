package jrun.jsp.tags;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** jsp:getProperty: prints a bean property. */
public class GetPropertyTag extends TagSupport
{
    private String name;
    private String property;

    public void setName(String name) { this.name = name; }
    public void setProperty(String property) { this.property = property; }

    public int doEndTag() throws JspException
    {
        Object bean = pageContext.findAttribute(name);
        if (bean == null)
            throw new JspException("jsp:getProperty: no bean " + name);
        try
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++)
            {
                if (pds[i].getName().equals(property) && pds[i].getReadMethod() != null)
                {
                    pageContext.getOut().print(pds[i].getReadMethod().invoke(bean, new Object[0]));
                    return EVAL_PAGE;
                }
            }
        }
        catch (Exception e)
        {
            throw new JspException("jsp:getProperty " + name + "." + property + ": " + e, e);
        }
        throw new JspException("jsp:getProperty: " + name + " has no property " + property);
    }
}
