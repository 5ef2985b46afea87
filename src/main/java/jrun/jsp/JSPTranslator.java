/*
 * Turns a JSP page, or a JST when translate is called with jst set, into Java source and a class
 * in the engine's output directory. translate checks the page's PageState; when the class is
 * missing or stale, it builds a Page, which reads the source and any static includes and scans
 * them once. The scan collects imports, declarations and body code into Out buffers that keep each
 * generated line's JSP location. generate assembles the class, and translate writes it as UTF-8
 * and compiles it against the web application's classes and libraries. Compiler errors are mapped
 * back to JSP lines, and the page's dependencies are recorded with their times.
 */
package jrun.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.JspPage;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.tools.Diagnostic;

import jrun.jsp.compiler.JSTTagLibraryInfo;
import jrun.jsp.compiler.TagLibraryException;
import jrun.jsp.runtime.JRunJspPage;
import jrun.jsp.runtime.JSTTag;

import solberel.compiler.JavaCompiler;
import solberel.util.RB;

/**
 * Translates a JSP 1.2 page (standard syntax) or a JST into a Java class in the engine's output
 * directory and compiles it, in one pass: template text, directives (page, include, taglib, and
 * attribute in a JST), declarations, scriptlets, expressions, comments and custom tags (the
 * standard actions being the built-in "jsp" library).
 */
public class JSPTranslator
{
    /**
     * Finds the pageEncoding of a page directive in the raw text; the lazy [^%]*? keeps the search
     * inside one directive.
     */
    private static final Pattern PAGE_ENCODING =
        Pattern.compile("<%@\\s*page\\s[^%]*?pageEncoding\\s*=\\s*[\"']([^\"']+)");
    /**
     * Fallback used when no pageEncoding is found: the charset parameter of a page directive's
     * contentType, e.g. contentType="text/html; charset=UTF-8" yields UTF-8.
     */
    private static final Pattern CHARSET =
        Pattern.compile("<%@\\s*page\\s[^%]*?contentType\\s*=\\s*[\"'][^\"']*charset=([^\"';\\s]+)");
    /**
     * Prefix for the Tag constants SKIP_BODY, EVAL_BODY_INCLUDE and SKIP_PAGE as written into
     * generated code.
     */
    private static final String TAG = "javax.servlet.jsp.tagext.Tag.";

    private final ServletContext application;
    private final JSPEngine engine;

    public JSPTranslator(ServletContext application, JSPEngine engine)
    {
        this.application = application;
        this.engine = engine;
    }

    /** Translates and compiles the page (a JST if jst) unless its class is up to date; true if it did. */
    public boolean translate(String pagePathInfo, boolean jst) throws IOException, ServletException
    {
        // Compared by identity with the engine's precompiled marker; such pages are never
        // translated here.
        PageState ps = engine.getPageState(pagePathInfo);
        if (ps.pdi == JSPEngine.PRECOMPILED_PDI)
            return false;
        // The up-to-date check sits inside the lock, so a request that waited behind a translation
        // of the same page sees the new class and returns false. Different pages lock different
        // states and can translate at once.
        synchronized (ps)
        {
            File cls = new File(engine.getBasePath(ps.className) + ".class");
            if (ps.pdi != null && cls.exists() && !ps.pdi.isStale(application))
                return false;
            // A time of -1 leads to the page's state being dropped, so a later request starts
            // fresh, and the caller gets FileNotFoundException.
            long time = PageDependencyInfo.lastModified(application, pagePathInfo);
            if (time == -1)
            {
                engine.deletePageState(pagePathInfo);
                throw new FileNotFoundException(pagePathInfo);
            }
            Page p = new Page(pagePathInfo, ps.className, jst);
            p.parse(pagePathInfo);
            Out src = p.generate();
            File java = new File(engine.getBasePath(ps.className) + ".java");
            Writer w = new OutputStreamWriter(new FileOutputStream(java), "UTF-8");
            try
            {
                w.write(src.sb.toString());
            }
            finally
            {
                w.close();
            }
            // The old class is deleted before compiling, so a failed compile leaves no class file
            // and the next request translates again instead of finding an up-to-date class.
            cls.delete();
            // Locations of the tag handler classes gathered while parsing join the base class
            // path.
            List cp = classPath();
            cp.addAll(p.classPath);
            List errors = engine.getJavaCompiler().compile(java, new File(engine.getOutputDir()), cp);
            if (!errors.isEmpty())
                throw new ServletException(RB.getString(this, "JSPTranslator.CompileError", pagePathInfo,
                    describe(errors, src)));
            if (!engine.isKeepGenerated())
                java.delete();
            // times[0] holds the page's own time and times[i+1] pairs with deps[i]; e.g. one
            // include gives {pageTime, includeTime}.
            long[] times = new long[p.deps.size() + 1];
            times[0] = time;
            for (int i = 0; i < p.deps.size(); i++)
                times[i + 1] = ((Long) p.depTimes.get(i)).longValue();
            ps.pdi = new PageDependencyInfo(pagePathInfo, (String[]) p.deps.toArray(new String[p.deps.size()]), times);
            // Reached only after a clean compile; any earlier failure leaves ps.pdi as it was.
            engine.storePDI(ps);
            return true;
        }
    }

    /**
     * Builds the class path in this order: the output directory, then WEB-INF/classes and each
     * .jar or .zip in WEB-INF/lib when the context maps them to real paths, and finally the
     * locations of the page base class, the servlet API and the JSP API.
     */
    private List classPath()
    {
        List cp = new ArrayList();
        cp.add(engine.getOutputDir());
        String classes = application.getRealPath("/WEB-INF/classes");
        if (classes != null)
            cp.add(classes);
        String lib = application.getRealPath("/WEB-INF/lib");
        // getRealPath gives null when the context cannot map the path, and listFiles gives null
        // for a missing directory; either null adds no jars.
        File[] jars = lib == null ? null : new File(lib).listFiles();
        for (int i = 0; jars != null && i < jars.length; i++)
            if (jars[i].getName().endsWith(".jar") || jars[i].getName().endsWith(".zip"))
                cp.add(jars[i].getPath());
        cp.add(JavaCompiler.locationOf(JRunJspPage.class));
        cp.add(JavaCompiler.locationOf(HttpServlet.class));
        cp.add(JavaCompiler.locationOf(JspPage.class));
        return cp;
    }

    /** Each error as "page:line: message" plus the generated line. */
    private static String describe(List errors, Out src)
    {
        String[] lines = src.sb.toString().split("\n");
        StringBuffer sb = new StringBuffer();
        for (Iterator i = errors.iterator(); i.hasNext(); )
        {
            Diagnostic d = (Diagnostic) i.next();
            int n = (int) d.getLineNumber();
            String loc = n >= 1 && n <= src.locs.size() ? (String) src.locs.get(n - 1) : null;
            sb.append(loc != null ? loc : "line " + n).append(": ").append(d.getMessage(Locale.ENGLISH)).append('\n');
            if (n >= 1 && n <= lines.length)
                sb.append("    ").append(lines[n - 1].trim()).append('\n');
        }
        return sb.toString();
    }

    /** Java source with, per line, the "file:line" of the JSP it came from (or null). */
    static class Out
    {
        final StringBuffer sb = new StringBuffer();
        /**
         * Holds one entry per line appended to sb, so index n-1 belongs to generated line n;
         * add(Out) keeps the two in step by appending both.
         */
        final List locs = new ArrayList();

        void add(String code, String file, int line)
        {
            String[] lines = code.split("\n", -1);
            for (int i = 0; i < lines.length; i++)
            {
                sb.append(lines[i]).append('\n');
                locs.add(file == null ? null : file + ":" + (line + i));
            }
        }

        void add(Out o)
        {
            sb.append(o.sb);
            locs.addAll(o.locs);
        }
    }

    /** A position in one source file. */
    static class Src
    {
        final String file;
        final String s;
        int pos;
        /**
         * One-based line of pos, correct only while pos is moved through to().
         */
        int line = 1;

        Src(String file, String s)
        {
            this.file = file;
            this.s = s;
        }

        /**
         * Advances pos to p, counting each newline crossed so that line stays the line of pos; a p
         * at or behind pos changes nothing.
         */
        void to(int p)
        {
            for (; pos < p; pos++)
                if (s.charAt(pos) == '\n')
                    line++;
        }

        String loc()
        {
            return file + ":" + line;
        }

        void skipSpace()
        {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                to(pos + 1);
        }
    }

    /** A request-time attribute value. */
    static class Expr
    {
        /**
         * The text between "<%=" and "%>", emitted wrapped in parentheses by value().
         */
        final String code;

        Expr(String code)
        {
            this.code = code;
        }
    }

    /** An open custom tag. */
    static class Frame
    {
        String qname, var, file;
        /**
         * n numbers tags across the page, giving distinct generated names such as _jspx_t3 and
         * _jspx_e3. file and line mark where the tag opened, for the Unclosed error.
         */
        int n, line;
        Class handler;
        VariableInfo[] vars;
        /**
         * Set for a self-closing tag, whose end code is emitted at once and which never gets a
         * pushed body.
         */
        boolean empty;
        /**
         * Scripting variables declared inside this tag's block, checked so that nested tags do not
         * declare them again.
         */
        Set declared = new HashSet();
    }

    /** The state of one translation. */
    class Page
    {
        final String path, className;
        final boolean jst;
        /**
         * Maps each prefix to its tag library. "jsp" is preset to the standard library, and each
         * taglib directive adds an entry or replaces one.
         */
        final Map prefixes = new LinkedHashMap();
        /**
         * deps and depTimes run in parallel: each included file or JST path, with its modification
         * time when first seen.
         */
        final List deps = new ArrayList(), depTimes = new ArrayList();
        /**
         * Paths being parsed right now; used to reject recursive includes and to run the
         * end-of-page checks only when the outermost parse returns.
         */
        final Set active = new HashSet();
        final Out imports = new Out(), decls = new Out(), body = new Out(), jstAttributes = new Out();
        final Stack tags = new Stack();
        final Set pageDeclared = new HashSet(), classPath = new HashSet();
        /**
         * Template text waiting to become out.write calls; textFile and textLine record where the
         * pending run began.
         */
        final StringBuffer text = new StringBuffer();
        String textFile, extendsClass, contentType, pageEncoding, info, errorPage;
        /**
         * bufferSize is in bytes and stays 8192 unless a buffer attribute sets it.
         */
        int textLine, tagCount, bufferSize = 8192;
        boolean session = true, autoFlush = true, threadSafe = true, errorPageFlag;

        Page(String path, String className, boolean jst)
        {
            this.path = path;
            this.className = className;
            this.jst = jst;
            prefixes.put("jsp", engine.getStandardTagLibrary());
        }

        ServletException error(Src c, String key, Object a, Object b)
        {
            return new ServletException(RB.getString(JSPTranslator.this, key, c.loc(), a, b));
        }

        void code(String code, Src c)
        {
            // Pending text is flushed first, so generated statements keep their order relative to
            // the template text around them.
            flushText();
            body.add(code, c.file, c.line);
        }

        void text(Src c, String t)
        {
            // Only the first piece of a run sets the location, so the flushed writes point at
            // where the run started.
            if (text.length() == 0)
            {
                textFile = c.file;
                textLine = c.line;
            }
            text.append(t);
        }

        void flushText()
        {
            // Emits the text in pieces of at most 16000 chars, so each literal stays under the
            // class file's 65535-byte constant limit even at three bytes per char. For example,
            // 40000 chars become writes of 16000, 16000 and 8000, all tagged with the run's start.
            for (int i = 0; i < text.length(); i += 16000)
                body.add("out.write(" + quote(text.substring(i, Math.min(text.length(), i + 16000))) + ");",
                    textFile, textLine);
            text.setLength(0);
        }

        void dep(String p)
        {
            // Records each path only once; the page itself is skipped because translate stores its
            // time separately as times[0].
            if (!deps.contains(p) && !p.equals(path))
            {
                deps.add(p);
                depTimes.add(new Long(PageDependencyInfo.lastModified(application, p)));
            }
        }

        String read(String p) throws IOException, ServletException
        {
            InputStream in = application.getResourceAsStream(p);
            if (in == null)
                throw new FileNotFoundException(p);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; )
                    bytes.write(b, 0, n);
            }
            finally
            {
                in.close();
            }
            // ISO-8859-1 maps every byte to one char, so directives can be searched before the
            // encoding is known. If pageEncoding, or failing that a contentType charset, names
            // another encoding, the bytes are decoded again with it.
            String s = new String(bytes.toByteArray(), "ISO-8859-1");
            Matcher m = PAGE_ENCODING.matcher(s);
            if (!m.find())
                m = CHARSET.matcher(s);
            // find(0) resets the matcher, so this works both for the PAGE_ENCODING matcher that
            // already matched and for the fresh CHARSET one.
            if (m.find(0) && !m.group(1).equalsIgnoreCase("ISO-8859-1"))
                s = new String(bytes.toByteArray(), m.group(1));
            return s;
        }

        void parse(String p) throws IOException, ServletException
        {
            Src c = new Src(p, read(p));
            String s = c.s;
            // Marked active before scanning, so an include of this same path from within it is
            // rejected as recursive.
            active.add(p);
            while (c.pos < s.length())
            {
                // Everything before the next '<' is template text; a '<' that starts nothing known
                // also becomes text further down.
                int lt = s.indexOf('<', c.pos);
                if (lt < 0)
                    lt = s.length();
                if (lt > c.pos)
                {
                    text(c, s.substring(c.pos, lt));
                    c.to(lt);
                    continue;
                }
                String name;
                // The tests run in this order so that "<%--", "<%@", "<%!" and "<%=" are matched
                // before the plain "<%" they all begin with; a comment is skipped past its "--%>"
                // and yields neither code nor text.
                if (s.startsWith("<%--", lt))
                    c.to(end(c, "--%>", "<%--") + 4);
                else if (s.startsWith("<%@", lt))
                    directive(c);
                else if (s.startsWith("<%!", lt))
                {
                    // The start line is taken before scripting moves past the block, so the
                    // declaration maps to the line where it opened.
                    int line = c.line;
                    flushText();
                    decls.add(scripting(c, "<%!"), c.file, line);
                }
                else if (s.startsWith("<%=", lt))
                {
                    int line = c.line;
                    String expr = scripting(c, "<%=");
                    flushText();
                    body.add("out.print(" + expr + ");", c.file, line);
                }
                else if (s.startsWith("<%", lt))
                {
                    int line = c.line;
                    String code = scripting(c, "<%");
                    flushText();
                    body.add(code, c.file, line);
                }
                else if (s.startsWith("<\\%", lt))
                {
                    // "<\%" is the escape for a literal "<%" in template text.
                    text(c, "<%");
                    c.to(lt + 3);
                }
                else if (s.startsWith("</", lt) && (name = tagName(s, lt + 2)) != null)
                {
                    // An end tag must close the innermost open tag; e.g. "<a:x><a:y></a:x>" fails
                    // at "</a:x>" as unmatched.
                    Frame f = tags.isEmpty() ? null : (Frame) tags.peek();
                    if (f == null || !f.qname.equals(name))
                        throw error(c, "JSPTranslator.UnmatchedEnd", name, null);
                    c.to(lt + 2 + name.length());
                    c.skipSpace();
                    if (!s.startsWith(">", c.pos))
                        throw error(c, "JSPTranslator.Unterminated", name, null);
                    c.to(c.pos + 1);
                    endTag(c);
                }
                else if ((name = tagName(s, lt + 1)) != null)
                    startTag(c, name);
                else
                {
                    // A '<' that starts nothing known becomes text, and scanning resumes just
                    // after it.
                    text(c, "<");
                    c.to(lt + 1);
                }
            }
            // Leaving the outermost parse (the page itself, not an include) flushes the last text
            // and reports the innermost tag still open.
            active.remove(p);
            if (active.isEmpty())
            {
                flushText();
                if (!tags.isEmpty())
                {
                    Frame f = (Frame) tags.peek();
                    throw new ServletException(RB.getString(JSPTranslator.this, "JSPTranslator.Unclosed",
                        f.file + ":" + f.line, f.qname));
                }
            }
        }

        int end(Src c, String end, String what) throws ServletException
        {
            // Returns the index of the closing string from pos on; a missing closer is an
            // Unterminated error naming the opener.
            int e = c.s.indexOf(end, c.pos);
            if (e < 0)
                throw error(c, "JSPTranslator.Unterminated", what, null);
            return e;
        }

        String scripting(Src c, String open) throws ServletException
        {
            int e = end(c, "%>", open);
            // The code runs from after the opener to before "%>", and inside it "%\>" stands for a
            // literal "%>"; e.g. "<%= a %>" yields " a ".
            String code = c.s.substring(c.pos + open.length(), e).replace("%\\>", "%>");
            c.to(e + 2);
            return code;
        }

        /** "prefix:name" of a tag of a declared library starting at i, else null. */
        String tagName(String s, int i)
        {
            // The prefix, made of identifier chars or '-', must be followed by ':' and be
            // declared. The local name may also hold '.', must be non-empty, and must end at
            // whitespace, '>', '/' or the end of input. E.g. "c:out value" gives "c:out" when c is
            // declared, while "c:out=" gives null.
            int colon = i;
            while (colon < s.length() && (Character.isJavaIdentifierPart(s.charAt(colon)) || s.charAt(colon) == '-'))
                colon++;
            if (colon >= s.length() || s.charAt(colon) != ':' || !prefixes.containsKey(s.substring(i, colon)))
                return null;
            int e = colon + 1;
            while (e < s.length() && (Character.isJavaIdentifierPart(s.charAt(e)) || s.charAt(e) == '-' || s.charAt(e) == '.'))
                e++;
            if (e == colon + 1 || e < s.length() && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '>' && s.charAt(e) != '/')
                return null;
            return s.substring(i, e);
        }

        /** name="value" pairs up to "%>" (directive) or ">" / "/>" (tag: sets empty); &lt;%= %&gt; values become Expr. */
        Map attributes(Src c, boolean tag, Frame f) throws ServletException
        {
            // Insertion order is kept, so the generated setters run in the order the attributes
            // are written.
            Map atts = new LinkedHashMap();
            String s = c.s;
            while (true)
            {
                c.skipSpace();
                // Grouped as (!tag and "%>") or (tag and "/>"): a directive ends only at "%>", and
                // a tag at "/>" (marking its frame empty) or at ">". f is null for directives.
                if (!tag && s.startsWith("%>", c.pos) || tag && s.startsWith("/>", c.pos))
                {
                    c.to(c.pos + 2);
                    if (f != null)
                        f.empty = true;
                    return atts;
                }
                if (tag && s.startsWith(">", c.pos))
                {
                    c.to(c.pos + 1);
                    return atts;
                }
                int e = c.pos;
                // Attribute names may contain identifier chars, '-' and ':'; an empty name or a
                // missing '=' is a BadAttributes error.
                while (e < s.length() && (Character.isJavaIdentifierPart(s.charAt(e)) || s.charAt(e) == '-' || s.charAt(e) == ':'))
                    e++;
                String name = s.substring(c.pos, e);
                c.to(e);
                c.skipSpace();
                if (name.length() == 0 || !s.startsWith("=", c.pos))
                    throw error(c, "JSPTranslator.BadAttributes", name, null);
                c.to(c.pos + 1);
                c.skipSpace();
                char q = c.pos < s.length() ? s.charAt(c.pos) : ' ';
                if (q != '"' && q != '\'')
                    throw error(c, "JSPTranslator.BadAttributes", name, null);
                // A quoted value that begins with "<%=" is a request-time expression. Only tags
                // accept one, and the matching quote must follow "%>" directly; in a directive the
                // same text is read as plain value text.
                if (tag && s.startsWith("<%=", c.pos + 1))
                {
                    c.to(c.pos + 1);
                    atts.put(name, new Expr(scripting(c, "<%=")));
                    if (!s.startsWith(String.valueOf(q), c.pos))
                        throw error(c, "JSPTranslator.BadAttributes", name, null);
                    c.to(c.pos + 1);
                    continue;
                }
                StringBuffer v = new StringBuffer();
                for (e = c.pos + 1; e < s.length() && s.charAt(e) != q; e++)
                {
                    // A backslash before \, " or ' escapes that char, so 'it\'s' gives it's.
                    // Afterwards, "%\>" and "<\%" in the value become "%>" and "<%".
                    if (s.charAt(e) == '\\' && e + 1 < s.length() && "\\\"'".indexOf(s.charAt(e + 1)) >= 0)
                        e++;
                    v.append(s.charAt(e));
                }
                if (e >= s.length())
                    throw error(c, "JSPTranslator.Unterminated", name, null);
                c.to(e + 1);
                atts.put(name, v.toString().replace("%\\>", "%>").replace("<\\%", "<%"));
            }
        }

        void directive(Src c) throws IOException, ServletException
        {
            // The directive's start line, used for the import and attribute lines it generates.
            int line = c.line;
            c.to(c.pos + 3);
            c.skipSpace();
            int e = c.pos;
            // The directive name is the run of letters after "<%@" and any spaces.
            while (e < c.s.length() && Character.isLetter(c.s.charAt(e)))
                e++;
            String name = c.s.substring(c.pos, e);
            c.to(e);
            Map atts = attributes(c, false, null);
            if (name.equals("include"))
            {
                String file = (String) atts.get("file");
                if (file == null)
                    throw error(c, "JSPTranslator.MissingAttribute", "include", "file");
                String inc;
                try
                {
                    // A relative file resolves against the path of the file that holds the
                    // directive, and both forms are canonicalised. An IllegalArgumentException
                    // from either step is reported as IncludeNotFound.
                    inc = Utils.canonicalizeURI(file.startsWith("/") ? file : Utils.expandURI(c.file, file));
                }
                catch (IllegalArgumentException iae)
                {
                    throw error(c, "JSPTranslator.IncludeNotFound", file, null);
                }
                // Checked against the active set, so including any file still being parsed, at any
                // depth, is an error.
                if (active.contains(inc))
                    throw error(c, "JSPTranslator.RecursiveInclude", inc, null);
                if (application.getResource(inc) == null)
                    throw error(c, "JSPTranslator.IncludeNotFound", inc, null);
                // Recorded as a dependency so its time is stored with the page; its text is then
                // parsed inline into this same Page, sharing its buffers and open tags.
                dep(inc);
                parse(inc);
            }
            else if (name.equals("taglib"))
            {
                String uri = (String) atts.get("uri"), prefix = (String) atts.get("prefix");
                if (uri == null || prefix == null)
                    throw error(c, "JSPTranslator.MissingAttribute", "taglib", uri == null ? "uri" : "prefix");
                try
                {
                    // The engine resolves the URI with the current file's path. Reusing a prefix
                    // replaces the earlier library for all later tags.
                    prefixes.put(prefix, engine.getTagLibraryInfo(uri, c.file));
                }
                catch (TagLibraryException tle)
                {
                    throw error(c, "JSPTranslator.TagLibrary", uri, tle.getMessage());
                }
            }
            else if (name.equals("attribute") && jst && atts.get("name") != null)
            {
                // In a JST, a named attribute directive declares a local read through getValue,
                // typed String unless type is given; e.g. name="n" type="Integer" yields Integer n
                // = (Integer) getValue("n");. In an ordinary page, or without a name, it falls
                // through to UnknownDirective.
                String type = atts.get("type") == null ? "String" : (String) atts.get("type");
                jstAttributes.add(type + " " + atts.get("name") + " = (" + type + ") getValue(" + quote((String) atts.get("name")) + ");", c.file, line);
            }
            else if (name.equals("page"))
                for (Iterator i = atts.entrySet().iterator(); i.hasNext(); )
                {
                    // Each page attribute sets a field that generate reads later. buffer="none"
                    // gives 0; otherwise the kilobyte count is times 1024 with any kb suffix
                    // removed, so "16kb" gives 16384. language and isELIgnored are accepted and
                    // ignored, and any other name is an error.
                    Map.Entry en = (Map.Entry) i.next();
                    String a = (String) en.getKey(), v = (String) en.getValue();
                    if (a.equals("import"))
                    {
                        // import takes a comma list and yields one import statement per entry;
                        // "java.util.*, java.io.File" gives two.
                        String[] imps = v.split(",");
                        for (int k = 0; k < imps.length; k++)
                            imports.add("import " + imps[k].trim() + ";", c.file, line);
                    }
                    else if (a.equals("contentType"))
                        contentType = v;
                    else if (a.equals("pageEncoding"))
                        pageEncoding = v;
                    else if (a.equals("session"))
                        session = Boolean.valueOf(v).booleanValue();
                    else if (a.equals("buffer"))
                        bufferSize = v.equals("none") ? 0 : 1024 * Integer.parseInt(v.replaceAll("(?i)kb", "").trim());
                    else if (a.equals("autoFlush"))
                        autoFlush = Boolean.valueOf(v).booleanValue();
                    else if (a.equals("isThreadSafe"))
                        threadSafe = Boolean.valueOf(v).booleanValue();
                    else if (a.equals("extends"))
                        extendsClass = v;
                    else if (a.equals("info"))
                        info = v;
                    else if (a.equals("errorPage"))
                        errorPage = v;
                    else if (a.equals("isErrorPage"))
                        errorPageFlag = Boolean.valueOf(v).booleanValue();
                    else if (!a.equals("language") && !a.equals("isELIgnored"))
                        throw error(c, "JSPTranslator.UnknownPageAttribute", a, null);
                }
            else
                throw error(c, "JSPTranslator.UnknownDirective", name, null);
        }

        boolean declared(String name)
        {
            // A name counts as declared if any open tag's block, or the page level, already holds
            // it, so inner tags never redeclare a variable visible from outside.
            for (int i = 0; i < tags.size(); i++)
                if (((Frame) tags.get(i)).declared.contains(name))
                    return true;
            return pageDeclared.contains(name);
        }

        /** Declares (once per scope chain) the variables of the given scope. */
        void declare(Frame f, int scope, Src c)
        {
            // Declarations go into the innermost open tag's set, or the page set at top level.
            // startTag calls this before pushing for AT_BEGIN and AT_END, so those land in the
            // enclosing block, and after pushing for NESTED, so those stay inside the tag's loop.
            Set into = tags.isEmpty() ? pageDeclared : ((Frame) tags.peek()).declared;
            for (int i = 0; i < f.vars.length; i++)
            {
                VariableInfo v = f.vars[i];
                if (v.getScope() == scope && v.getDeclare() && !declared(v.getVarName()))
                {
                    // Initialised to null, so the later assignments from sync leave the variable
                    // definitely assigned whichever branches run.
                    code(v.getClassName() + " " + v.getVarName() + " = null;", c);
                    into.add(v.getVarName());
                }
            }
        }

        void sync(Frame f, int scope1, int scope2, Src c)
        {
            // Reloads each variable of the two scopes from the page context by name; passing -1 as
            // scope2 matches no scope, so then only scope1 is synced.
            for (int i = 0; i < f.vars.length; i++)
            {
                VariableInfo v = f.vars[i];
                if (v.getScope() == scope1 || v.getScope() == scope2)
                    code(v.getVarName() + " = (" + v.getClassName() + ") pageContext.findAttribute(" + quote(v.getVarName()) + ");", c);
            }
        }

        void startTag(Src c, String qname) throws IOException, ServletException
        {
            Frame f = new Frame();
            f.qname = qname;
            f.file = c.file;
            f.line = c.line;
            // tagCount gives each tag a page-wide number, so nested and sibling handlers get
            // distinct variable names.
            f.n = ++tagCount;
            f.var = "_jspx_t" + f.n;
            // Skips '<' and the qualified name; attributes() then reads up to '>' or "/>".
            c.to(c.pos + 1 + qname.length());
            Map atts = attributes(c, true, f);
            String prefix = qname.substring(0, qname.indexOf(':')), name = qname.substring(prefix.length() + 1);
            // tagName already required a declared prefix, so tli is never null here.
            TagLibraryInfo tli = (TagLibraryInfo) prefixes.get(prefix);
            TagInfo ti = tli.getTag(name);
            if (ti == null)
                throw error(c, "JSPTranslator.UnknownTag", qname, null);
            boolean jstTag = tli instanceof JSTTagLibraryInfo;
            String type = ti.getTagClassName();
            // A JST tag is translated first, so its generated class is in the output directory
            // when this page compiles, and it is recorded as a dependency. JSTTag stands as its
            // handler for the interface tests below.
            if (jstTag)
            {
                String jp = ((JSTTagLibraryInfo) tli).getTagPath(name);
                engine.translateJST(jp);
                dep(jp);
                f.handler = JSTTag.class;
            }
            else
            {
                try
                {
                    // Other handlers load through the context class loader; their location joins
                    // the class path, and the name uses '.' for nested classes as Java source
                    // needs.
                    f.handler = Thread.currentThread().getContextClassLoader().loadClass(type);
                    classPath.add(JavaCompiler.locationOf(f.handler));
                    type = f.handler.getName().replace('$', '.');
                }
                catch (ClassNotFoundException e)
                {
                    throw error(c, "JSPTranslator.HandlerClass", type, null);
                }
            }
            TagAttributeInfo[] tai = ti.getAttributes();
            Hashtable data = new Hashtable();
            List setters = new ArrayList();
            for (Iterator i = atts.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry en = (Map.Entry) i.next();
                String a = (String) en.getKey();
                Object v = en.getValue();
                TagAttributeInfo info = null;
                // The attribute is looked up by name in the TLD entry; a JST tag accepts
                // attributes its entry does not list and passes them on through setValue.
                for (int k = 0; k < tai.length; k++)
                    if (tai[k].getName().equals(a))
                        info = tai[k];
                if (info == null && !jstTag)
                    throw error(c, "JSPTranslator.UnknownAttribute", qname, a);
                if (v instanceof Expr && info != null && !info.canBeRequestTime())
                    throw error(c, "JSPTranslator.NoRequestTime", qname, a);
                // TagData gets REQUEST_TIME_VALUE for an expression and the literal text
                // otherwise, which is what isValid and getVariableInfo see.
                data.put(a, v instanceof Expr ? TagData.REQUEST_TIME_VALUE : v);
                setters.add(jstTag ? f.var + ".setValue(" + quote(a) + ", " + value(v, Object.class, c, a) + ");"
                    : setter(f, a, v, c));
            }
            // Every required attribute must appear, either as text or as an expression.
            for (int k = 0; k < tai.length; k++)
                if (tai[k].isRequired() && !atts.containsKey(tai[k].getName()))
                    throw error(c, "JSPTranslator.MissingAttribute", qname, tai[k].getName());
            TagData td = new TagData(data);
            if (!ti.isValid(td))
                throw error(c, "JSPTranslator.InvalidTag", qname, null);
            f.vars = variables(ti, td);
            // The parent is read before f is pushed, so setParent names the enclosing tag, or this
            // in a JST, or null at top level.
            Frame parent = tags.isEmpty() ? null : (Frame) tags.peek();
            declare(f, VariableInfo.AT_BEGIN, c);
            declare(f, VariableInfo.AT_END, c);
            code(type + " " + f.var + " = new " + type + "();\n" + f.var + ".setPageContext(pageContext);\n"
                + f.var + ".setParent(" + (parent != null ? parent.var : jst ? "this" : "null") + ");", c);
            for (int i = 0; i < setters.size(); i++)
                code((String) setters.get(i), c);
            // For a TryCatchFinally handler, the whole span is wrapped in a try, which endTag
            // closes with doCatch and doFinally.
            if (TryCatchFinally.class.isAssignableFrom(f.handler))
                code("try {", c);
            code("int _jspx_e" + f.n + " = " + f.var + ".doStartTag();", c);
            // AT_BEGIN variables are synced right after doStartTag, before the body test, so they
            // are visible whether or not the body runs.
            sync(f, VariableInfo.AT_BEGIN, -1, c);
            code("if (_jspx_e" + f.n + " != " + TAG + "SKIP_BODY) {", c);
            // A BodyTag with a body gets a pushed BodyContent unless doStartTag returned
            // EVAL_BODY_INCLUDE; endTag pops it under the same test.
            if (BodyTag.class.isAssignableFrom(f.handler) && !f.empty)
                code("if (_jspx_e" + f.n + " != " + TAG + "EVAL_BODY_INCLUDE) {\nout = pageContext.pushBody();\n"
                    + f.var + ".setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);\n" + f.var + ".doInitBody();\n}", c);
            // Opens the body loop; endTag closes it with a doAfterBody test for iteration tags, or
            // as a single pass otherwise.
            code("do {", c);
            tags.push(f);
            declare(f, VariableInfo.NESTED, c);
            sync(f, VariableInfo.NESTED, VariableInfo.AT_BEGIN, c);
            // A self-closing tag ends at once. A tagdependent body is copied verbatim as text up
            // to "</qname", which parse then handles as an ordinary end tag.
            if (f.empty)
                endTag(c);
            else if (TagInfo.BODY_CONTENT_TAG_DEPENDENT.equalsIgnoreCase(ti.getBodyContent()))
            {
                int e = end(c, "</" + qname, qname);
                text(c, c.s.substring(c.pos, e));
                c.to(e);
            }
        }

        void endTag(Src c)
        {
            Frame f = (Frame) tags.pop();
            String t = f.var;
            // Closes the loop opened in startTag: an IterationTag repeats while doAfterBody
            // returns EVAL_BODY_AGAIN.
            code("} while (" + (IterationTag.class.isAssignableFrom(f.handler)
                ? t + ".doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN" : "false") + ");", c);
            if (BodyTag.class.isAssignableFrom(f.handler) && !f.empty)
                code("if (_jspx_e" + f.n + " != " + TAG + "EVAL_BODY_INCLUDE)\nout = pageContext.popBody();", c);
            // The leading brace closes the not-SKIP_BODY block; if doEndTag returns SKIP_PAGE, the
            // handler is released and the service method returns at once.
            code("}\nif (" + t + ".doEndTag() == " + TAG + "SKIP_PAGE) {\n" + t + ".release();\nreturn;\n}", c);
            if (TryCatchFinally.class.isAssignableFrom(f.handler))
                code("} catch (Throwable _jspx_x) {\n" + t + ".doCatch(_jspx_x);\n} finally {\n" + t + ".doFinally();\n}", c);
            code(t + ".release();", c);
            // After the tag, AT_BEGIN and AT_END variables take their final values from the page
            // context.
            sync(f, VariableInfo.AT_BEGIN, VariableInfo.AT_END, c);
        }

        /** From the TEI, else from the TLD's variable elements. */
        VariableInfo[] variables(TagInfo ti, TagData td)
        {
            // The TEI's VariableInfo wins. Only when it gives none are the TLD variable entries
            // used, each named by name-given or else by the value of its name-from-attribute.
            VariableInfo[] vi = ti.getVariableInfo(td);
            TagVariableInfo[] tvi = ti.getTagVariableInfos();
            if ((vi == null || vi.length == 0) && tvi != null)
            {
                vi = new VariableInfo[tvi.length];
                for (int i = 0; i < tvi.length; i++)
                    vi[i] = new VariableInfo(tvi[i].getNameGiven() != null ? tvi[i].getNameGiven()
                        : td.getAttributeString(tvi[i].getNameFromAttribute()), tvi[i].getClassName(),
                        tvi[i].getDeclare(), tvi[i].getScope());
            }
            // Never null, so callers can loop over the result directly.
            return vi == null ? new VariableInfo[0] : vi;
        }

        String setter(Frame f, String a, Object v, Src c) throws ServletException
        {
            // Bean-style name: attribute "maxRows" looks for a public setMaxRows with one
            // parameter, and that parameter's type drives the conversion; no such method is an
            // UnknownAttribute error.
            String m = "set" + Character.toUpperCase(a.charAt(0)) + a.substring(1);
            Method[] ms = f.handler.getMethods();
            for (int i = 0; i < ms.length; i++)
                if (ms[i].getName().equals(m) && ms[i].getParameterTypes().length == 1)
                    return f.var + "." + m + "(" + value(v, ms[i].getParameterTypes()[0], c, a) + ");";
            throw error(c, "JSPTranslator.UnknownAttribute", f.qname, a);
        }

        /** Java code for an attribute value passed as type: the expression, or the converted text. */
        String value(Object v, Class type, Src c, String a) throws ServletException
        {
            // An expression passes through in parentheses, unconverted.
            if (v instanceof Expr)
                return "(" + ((Expr) v).code + ")";
            if (type == String.class || type == Object.class)
                return quote((String) v);
            try
            {
                // Converting once here makes a bad literal fail during translation with BadValue
                // rather than when the page runs.
                jrun.jsp.runtime.JRunPageContext.convert((String) v, type);
            }
            catch (RuntimeException e)
            {
                throw error(c, "JSPTranslator.BadValue", a, e.getMessage());
            }
            // A primitive type casts to its wrapper, found from the boxed default of a one-element
            // array. For example, int gives java.lang.Integer, so "5" for setCount(int) becomes
            // (java.lang.Integer) convert("5", int.class), which then unboxes.
            String cast = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass().getName()
                : type.getCanonicalName();
            return "(" + cast + ") jrun.jsp.runtime.JRunPageContext.convert(" + quote((String) v) + ", "
                + type.getCanonicalName() + ".class)";
        }

        Out generate()
        {
            // Assembles the class in this order: fixed imports, page imports, class header,
            // declarations, then either the JST service method or _jspService with its try, body
            // and catch.
            Out o = new Out();
            o.add("import javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;", null, 0);
            o.add(imports);
            if (jst)
                o.add("public final class " + className + " extends jrun.jsp.runtime.JSTTag {", null, 0);
            else
                o.add("public final class " + className + " extends "
                    + (extendsClass != null ? extendsClass : "jrun.jsp.runtime.JRunJspPage")
                    + (threadSafe ? "" : " implements SingleThreadModel") + " {", path, 1);
            o.add(decls);
            if (info != null)
                o.add("public String getServletInfo() { return " + quote(info) + "; }", null, 0);
            if (jst)
            {
                o.add("protected void _jstService(PageContext pageContext) throws Throwable {\n"
                    + "HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();\n"
                    + "HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();\n"
                    + "HttpSession session = pageContext.getSession();\n"
                    + "ServletContext application = pageContext.getServletContext();\n"
                    + "ServletConfig config = pageContext.getServletConfig();\n"
                    + "JspWriter out = pageContext.getOut();\nObject page = this;", null, 0);
                o.add(jstAttributes);
                o.add(body);
                o.add("}\n}", null, 0);
                return o;
            }
            // The content type defaults to text/html, and a charset is appended when it lacks one;
            // e.g. "text/xml" with pageEncoding UTF-8 becomes "text/xml;charset=UTF-8", and
            // without pageEncoding "text/xml;charset=ISO-8859-1".
            String ct = contentType != null ? contentType : "text/html";
            if (ct.indexOf("charset=") < 0)
                ct += ";charset=" + (pageEncoding != null ? pageEncoding : "ISO-8859-1");
            // The session variable is declared only when session is true, so page code that uses
            // it with session="false" does not compile.
            o.add("public void _jspService(HttpServletRequest request, HttpServletResponse response)\n"
                + "throws java.io.IOException, ServletException {\n"
                + "JspFactory _jspxFactory = JspFactory.getDefaultFactory();\n"
                + "PageContext pageContext = null;\n" + (session ? "HttpSession session = null;\n" : "")
                + "ServletContext application = null;\nServletConfig config = null;\nJspWriter out = null;\nObject page = this;", null, 0);
            // An error page looks for the exception under the JSP attribute first, then under the
            // servlet error attribute.
            if (errorPageFlag)
                o.add("Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");\n"
                    + "if (exception == null) exception = (Throwable) request.getAttribute(\"javax.servlet.error.exception\");", null, 0);
            // The page context is obtained inside the try, so the catch can tell when it was never
            // set and rethrow as ServletException; otherwise handlePageException deals with the
            // failure.
            o.add("try {\nresponse.setContentType(" + quote(ct) + ");\n"
                + "pageContext = _jspxFactory.getPageContext(this, request, response, "
                + (errorPage == null ? "null" : quote(errorPage)) + ", " + session + ", " + bufferSize + ", " + autoFlush + ");\n"
                + "application = pageContext.getServletContext();\nconfig = pageContext.getServletConfig();\n"
                + "out = pageContext.getOut();" + (session ? "\nsession = pageContext.getSession();" : ""), path, 1);
            o.add(body);
            o.add("} catch (Throwable _jspx_t) {\nif (pageContext == null) throw new ServletException(_jspx_t);\n"
                + "pageContext.handlePageException(_jspx_t);\n} finally {\n_jspxFactory.releasePageContext(pageContext);\n}\n}\n}", null, 0);
            return o;
        }
    }

    /** A Java string literal. */
    static String quote(String s)
    {
        // Escapes the double quote, backslash, newline, CR and tab, and turns any other char below
        // 0x20 into a three-digit octal escape. For example, char 1 plus 01000 is 01001, whose
        // octal text "1001" loses its lead digit to give "001", so the output is \001.
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20)
                        sb.append('\\').append(Integer.toOctalString(ch + 01000).substring(1));
                    else
                        sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
