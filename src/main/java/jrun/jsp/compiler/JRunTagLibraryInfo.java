/*
 * Builds a tag library's description from a TLD document. Both constructors set prefix and uri and
 * then call parse. parse reads the DOM once, fills the inherited library fields and makes one
 * TagInfo per tag element, loading each TEI class as it goes. The resource constructor finds and
 * closes its own stream, while the other leaves the caller's stream open. Every failure surfaces
 * as TagLibraryException.
 */
package jrun.jsp.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jrun.jsp.JSPEngine;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import solberel.util.RB;
import solberel.util.XMLReader;

/** A tag library read from a TLD (1.1 or 1.2 element names): a .tld resource, a jar's META-INF/taglib.tld, or a stream. */
public class JRunTagLibraryInfo extends TagLibraryInfo
{
    public JRunTagLibraryInfo(JSPEngine engine, String prefix, String uri, InputStream in) throws TagLibraryException
    {
        super(prefix, uri);
        parse(in, uri);
    }

    public JRunTagLibraryInfo(JSPEngine engine, String prefix, String uri, String resolvedUri) throws TagLibraryException
    {
        super(prefix, uri);
        InputStream in = null;
        try
        {
            // The path must be absolute and name a file, not a directory; anything else is
            // reported the same way as a missing resource.
            if (!resolvedUri.startsWith("/") || resolvedUri.endsWith("/"))
                throw new IOException(resolvedUri);
            in = engine.getServletContext().getResourceAsStream(resolvedUri);
            if (in == null)
                throw new IOException(resolvedUri);
            if (resolvedUri.endsWith(".jar"))
            {
                // Reading on from the matching entry makes parse see only that entry's bytes, and
                // assigning in lets the finally block close the jar stream.
                JarInputStream jis = new JarInputStream(in);
                in = jis;
                JarEntry e;
                while ((e = jis.getNextJarEntry()) != null && !e.getName().equals("META-INF/taglib.tld"))
                    ;
                if (e == null)
                    throw new IOException(resolvedUri + "!/META-INF/taglib.tld");
            }
            parse(in, resolvedUri);
        }
        catch (IOException e)
        {
            // I/O failures report the uri the page used and keep the cause; a TagLibraryException
            // from parse is not caught here and keeps its own message.
            throw new TagLibraryException(RB.getString(this, "JRunTagLibraryInfo.NotFound", uri), e);
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public String getReliableURN()
    {
        // urn comes from the TLD's uri element and is null when that element is absent.
        return urn != null ? urn : uri;
    }

    private void parse(InputStream in, String source) throws TagLibraryException
    {
        Element root;
        try
        {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setEntityResolver(new XMLReader());
            root = db.parse(in).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new TagLibraryException(RB.getString(this, "JRunTagLibraryInfo.BadTLD", source, e.getMessage()), e);
        }
        // Missing elements leave fields null; 1.2 names such as tlib-version and short-name match
        // because text ignores hyphens.
        tlibversion = text(root, "tlibversion");
        jspversion = text(root, "jspversion");
        shortname = text(root, "shortname");
        urn = text(root, "uri");
        // A 1.2 description wins over a 1.1 info.
        info = text(root, "description");
        if (info == null)
            info = text(root, "info");
        List tagList = new ArrayList();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!"tag".equals(n.getNodeName()))
                continue;
            Element t = (Element) n;
            List atts = new ArrayList(), vars = new ArrayList();
            for (Node c = t.getFirstChild(); c != null; c = c.getNextSibling())
            {
                // Only the exact text true, in any case, marks an attribute required or
                // rtexprvalue; a missing element means false.
                if ("attribute".equals(c.getNodeName()))
                    atts.add(new TagAttributeInfo(text(c, "name"), "true".equalsIgnoreCase(text(c, "required")),
                        text(c, "type"), "true".equalsIgnoreCase(text(c, "rtexprvalue"))));
                else if ("variable".equals(c.getNodeName()))
                {
                    // The defaults are class java.lang.String, declare true unless the text is
                    // false, and scope NESTED for anything but the exact AT_BEGIN or AT_END.
                    String scope = text(c, "scope"), cls = text(c, "variableclass");
                    vars.add(new TagVariableInfo(text(c, "namegiven"), text(c, "namefromattribute"),
                        cls == null ? "java.lang.String" : cls, !"false".equalsIgnoreCase(text(c, "declare")),
                        "AT_BEGIN".equals(scope) ? VariableInfo.AT_BEGIN
                            : "AT_END".equals(scope) ? VariableInfo.AT_END : VariableInfo.NESTED));
                }
            }
            String tei = text(t, "teiclass"), body = text(t, "bodycontent");
            TagExtraInfo teiObject = null;
            try
            {
                // TEI classes need a public no-argument constructor; any load or creation failure
                // names the class and the TLD source.
                if (tei != null)
                    teiObject = (TagExtraInfo) cl.loadClass(tei).newInstance();
            }
            catch (Exception e)
            {
                throw new TagLibraryException(RB.getString(this, "JRunTagLibraryInfo.BadTEI", tei, source), e);
            }
            String desc = text(t, "description");
            // The three nulls are the display name and the small and large icons; a tag with no
            // bodycontent element gets JSP.
            tagList.add(new TagInfo(text(t, "name"), text(t, "tagclass"), body == null ? TagInfo.BODY_CONTENT_JSP : body,
                desc != null ? desc : text(t, "info"), this, teiObject,
                (TagAttributeInfo[]) atts.toArray(new TagAttributeInfo[atts.size()]), null, null, null,
                (TagVariableInfo[]) vars.toArray(new TagVariableInfo[vars.size()])));
        }
        tags = (TagInfo[]) tagList.toArray(new TagInfo[tagList.size()]);
    }

    /** The trimmed text of the first child element named name, TLD 1.1 or 1.2 style ("tag-class" = "tagclass"). */
    private static String text(Node parent, String name)
    {
        // Only direct child elements count and the first match wins; an empty element yields an
        // empty string, not null, so it bypasses the defaults in parse.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().replaceAll("-", "").equals(name))
                return n.getTextContent().trim();
        return null;
    }
}
