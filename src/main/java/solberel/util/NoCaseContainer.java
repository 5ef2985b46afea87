package solberel.util;

import java.util.Locale;

/** A MultiKeyContainer whose names are compared without regard to case (HTTP headers). */
public class NoCaseContainer extends MultiKeyContainer {
    protected String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }
}
