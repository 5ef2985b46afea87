package jrun.servlet.metadata;

import java.util.Iterator;

public class WelcomeFileListMetaData {
    public Iterator getWelcomeFiles() { throw new UnsupportedOperationException("skeleton"); }
    public WelcomeFileListMetaData() {}
}
