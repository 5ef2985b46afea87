package jrun.servlet.http;

/**
 * Where this server takes HTTPS requests: a host (null = the host the client asked for) and a port.
 */
public interface SSL {
    String getHost();
    int getPort();
}
