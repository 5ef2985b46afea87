package jrun.servlet.metadata;

import java.io.*;
import java.net.*;
import java.util.*;
import java.lang.reflect.*;
import java.security.*;
import java.rmi.*;
import java.sql.*;
import javax.sql.*;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.servlet.jsp.*;
import javax.servlet.jsp.tagext.*;
import javax.management.*;
import javax.naming.*;
import org.xml.sax.*;
import javax.transaction.xa.*;
import jrun.appclient.*;
import jrun.connector.*;
import jrun.deployment.*;
import jrun.ea.*;
import jrun.ea.metadata.*;
import jrun.ejb.*;
import jrun.j2ee.*;
import jrun.j2ee.metadata.*;
import jrun.jsp.*;
import jrun.jsp.compiler.*;
import jrun.jsp.runtime.*;
import jrun.naming.*;
import jrun.security.*;
import jrun.servlet.*;
import jrun.servlet.file.*;
import jrun.servlet.http.*;
import jrun.servlet.io.*;
import jrun.servlet.jrpp.*;
import jrun.servlet.metadata.jrunweb.*;
import jrun.servlet.network.*;
import jrun.servlet.security.*;
import jrun.servlet.session.*;
import jrun.sql.*;
import jrun.sql.pool.*;
import solberel.cluster.*;
import solberel.compiler.*;
import solberel.kernel.*;
import solberel.kernel.metadata.*;
import solberel.license.*;
import solberel.logger.*;
import solberel.metrics.*;
import solberel.pool.*;
import solberel.resource.*;
import solberel.scheduler.*;
import solberel.service.*;
import solberel.util.*;
import solberel.xml.*;

public class WelcomeFileListMetaData {
    public Iterator getWelcomeFiles() { throw new UnsupportedOperationException("skeleton"); }
    public WelcomeFileListMetaData() {}
}
