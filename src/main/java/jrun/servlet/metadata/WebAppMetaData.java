package jrun.servlet.metadata;

import java.util.Iterator;
import java.util.Set;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import solberel.xml.PersistenceContext;

public class WebAppMetaData extends ServerJ2EEMetaData {
    public Object getJRunMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public String getDisplayName() { throw new UnsupportedOperationException("skeleton"); }
    public void setDisplayName(String name) { throw new UnsupportedOperationException("skeleton"); }
    public String getDescription() { throw new UnsupportedOperationException("skeleton"); }
    public ServletMetaData getServlet(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getServlets() { throw new UnsupportedOperationException("skeleton"); }
    public Set getSortedServlets() { throw new UnsupportedOperationException("skeleton"); }
    public void addServlet(ServletMetaData servlet) { throw new UnsupportedOperationException("skeleton"); }
    public void removeServlet(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getServletMappings() { throw new UnsupportedOperationException("skeleton"); }
    public String getMimeType(String extension) { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getListeners() { throw new UnsupportedOperationException("skeleton"); }
    public PersistenceContext getPersistenceContext() { throw new UnsupportedOperationException("skeleton"); }
    public SessionConfigMetaData getSessionConfig() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getFilterMappings() { throw new UnsupportedOperationException("skeleton"); }
    public FilterMetaData getFilter(String name) { throw new UnsupportedOperationException("skeleton"); }
    public ErrorPageMetaData getErrorPage(String exceptionType) { throw new UnsupportedOperationException("skeleton"); }
    public ErrorPageMetaData getErrorPage(int errorCode) { throw new UnsupportedOperationException("skeleton"); }
    public WelcomeFileListMetaData getWelcomeFileList() { throw new UnsupportedOperationException("skeleton"); }
    public LoginConfigMetaData getLoginConfig() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getSecurityConstraints() { throw new UnsupportedOperationException("skeleton"); }
    public WebAppMetaData() {}
}
