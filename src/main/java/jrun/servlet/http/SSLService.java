package jrun.servlet.http;

import solberel.kernel.ServiceAdapter;

/**
 * Names the HTTPS address of the web server in front of this server, to which requests for
 * CONFIDENTIAL or INTEGRAL resources that came over plain HTTP are redirected.
 */
public class SSLService extends ServiceAdapter implements SSL {
    private String host;
    private int port = 443;

    public SSL getSSL() {
        return this;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
