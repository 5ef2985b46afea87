package jrun.jsp.tags;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jrun.jsp.runtime.JRunPageContext;

/** jsp:setProperty: property="*" from all matching request parameters, or one property from param or value. */
public class SetPropertyTag extends TagSupport
{
    private String name;
    private String property;
    private String param;
    private Object value;
    private boolean hasValue;

    public void setName(String name) { this.name = name; }
    public void setProperty(String property) { this.property = property; }
    public void setParam(String param) { this.param = param; }
    public void setValue(Object value) { this.value = value; hasValue = true; }

    public int doEndTag() throws JspException
    {
        Object bean = pageContext.findAttribute(name);
        if (bean == null)
            throw new JspException("jsp:setProperty: no bean " + name);
        ServletRequest req = pageContext.getRequest();
        boolean all = property.equals("*"), found = false;
        try
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++)
            {
                Method w = pds[i].getWriteMethod();
                if (w == null || !all && !pds[i].getName().equals(property))
                    continue;
                found = true;
                Object v = hasValue && !all ? value : req.getParameter(all || param == null ? pds[i].getName() : param);
                if (v == null || "".equals(v) && !hasValue)
                    continue;
                w.invoke(bean, new Object[] {v instanceof String ? JRunPageContext.convert((String) v, w.getParameterTypes()[0]) : v});
            }
        }
        catch (Exception e)
        {
            throw new JspException("jsp:setProperty " + name + "." + property + ": " + e, e);
        }
        if (!found && !all)
            throw new JspException("jsp:setProperty: " + name + " has no property " + property);
        return EVAL_PAGE;
    }
}
