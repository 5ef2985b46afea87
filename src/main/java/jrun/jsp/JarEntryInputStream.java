package jrun.jsp;

import java.io.FilterInputStream;
import java.util.jar.JarInputStream;

/** The current entry of a jar being scanned for TLDs; close() leaves the jar open for the next entry. */
public class JarEntryInputStream extends FilterInputStream
{
    public JarEntryInputStream(JarInputStream jis)
    {
        super(jis);
    }

    /**
     * Left empty so that a parser closing its stream cannot close the jar under the scan.
     */
    public void close()
    {
    }
}
