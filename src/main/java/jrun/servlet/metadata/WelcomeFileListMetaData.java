/*
 * Holds the welcome-file names in insertion order, read back through an iterator.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WelcomeFileListMetaData {
    List welcomeFiles = new ArrayList();

    public Iterator getWelcomeFiles() { return welcomeFiles.iterator(); }
}
