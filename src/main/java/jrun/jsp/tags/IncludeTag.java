package jrun.jsp.tags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** jsp:include: the body holds only jsp:param tags, so it is buffered and dropped. */
public class IncludeTag extends BodyTagSupport
{
    protected String page;
    private boolean flush;
    private final StringBuffer params = new StringBuffer();

    public void setPage(String page)
    {
        this.page = page;
    }

    public void setFlush(boolean flush)
    {
        this.flush = flush;
    }

    void addParam(String name, String value) throws JspException
    {
        String enc = pageContext.getRequest().getCharacterEncoding();
        try
        {
            params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(name, enc == null ? "ISO-8859-1" : enc))
                .append('=').append(URLEncoder.encode(value == null ? "" : value, enc == null ? "ISO-8859-1" : enc));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new JspException(e);
        }
    }

    public int doStartTag()
    {
        return EVAL_BODY_BUFFERED;
    }

    /** The page with the jsp:param values put before its own query. */
    protected String url()
    {
        if (params.length() == 0)
            return page;
        int q = page.indexOf('?');
        return q < 0 ? page + "?" + params : page.substring(0, q + 1) + params + "&" + page.substring(q + 1);
    }

    public int doEndTag() throws JspException
    {
        try
        {
            pageContext.include(url(), flush);
        }
        catch (Exception e)
        {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
