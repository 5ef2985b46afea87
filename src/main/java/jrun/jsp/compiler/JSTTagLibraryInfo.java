package jrun.jsp.compiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import jrun.jsp.JSPEngine;
import jrun.jsp.JSPTranslator;
import jrun.jsp.Utils;

/**
 * A JST tag library: a directory whose *.jst files are tags written in JSP syntax; each file
 * is a tag named after it, compiled to a JSTTag subclass. Attributes are free (JSTTag.setValue).
 */
public class JSTTagLibraryInfo extends TagLibraryInfo
{
    private final Map paths = new HashMap();
    private final JSPTranslator translator;

    public JSTTagLibraryInfo(String uri, String resolvedUri, JSPEngine engine)
    {
        super(null, uri);
        translator = new JSPTranslator(engine.getServletContext(), engine);
        String dir = resolvedUri.endsWith("/") ? resolvedUri : resolvedUri + "/";
        String[] suffixes = engine.getJSTSuffixes();
        List tagList = new ArrayList();
        Set files = engine.getServletContext().getResourcePaths(dir);
        for (Iterator i = files == null ? null : files.iterator(); i != null && i.hasNext(); )
        {
            String path = (String) i.next();
            for (int s = 0; s < suffixes.length; s++)
            {
                if (!path.endsWith(suffixes[s]))
                    continue;
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - suffixes[s].length());
                paths.put(name, path);
                tagList.add(new TagInfo(name, Utils.getPageClassName(path), TagInfo.BODY_CONTENT_JSP, null, this,
                    null, new TagAttributeInfo[0]));
            }
        }
        tags = (TagInfo[]) tagList.toArray(new TagInfo[tagList.size()]);
    }

    /** The .jst file of a tag. */
    public String getTagPath(String name)
    {
        return (String) paths.get(name);
    }

    public JSTTagLibraryInfo getTranslator()
    {
        return this;
    }

    /** Translates and compiles the JST when it changed; true if it did. */
    public boolean translate(String pagePathInfo) throws ServletException, IOException
    {
        return translator.translate(pagePathInfo, true);
    }
}
