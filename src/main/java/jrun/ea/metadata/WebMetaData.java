package jrun.ea.metadata;

/** The web element of an application.xml module. */
public class WebMetaData {
    String webURI;
    String contextRoot;

    public String getWebURI() { return webURI; }
    public String getContextRoot() { return contextRoot; }
}
