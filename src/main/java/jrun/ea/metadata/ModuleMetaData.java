package jrun.ea.metadata;

/** A module of application.xml: one of connector, ejb, java or web, and its alt-dd. */
public class ModuleMetaData {
    String connector;
    String ejb;
    String java;
    WebMetaData web;
    String altDD;

    public String getConnector() { return connector; }
    public String getEJB() { return ejb; }
    public String getJava() { return java; }
    public WebMetaData getWebMetaData() { return web; }
    public String getAltDD() { return altDD; }
}
