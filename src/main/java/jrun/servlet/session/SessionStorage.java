/*
 * Backing store for swapped or saved sessions, keyed by session id. init configures it from
 * properties before any other call.
 */
package jrun.servlet.session;

import java.io.InputStream;
import java.util.Properties;

public interface SessionStorage {
    void init(Properties props) throws Exception;
    void destroy() throws Exception;
    void store(String id, InputStream in, int length) throws Exception;
    InputStream retrieve(String id) throws Exception;
    void remove(String id) throws Exception;
    void purge() throws Exception;
}
