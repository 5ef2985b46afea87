/*
 * Holds one name/value init-param of session persistence and turns a sequence of them into
 * Properties.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.Iterator;
import java.util.Properties;

public class InitParamMetaData {
    final String name;
    final String value;

    InitParamMetaData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The params as Properties; empty for null. */
    public static Properties convert(Iterator initParams) {
        Properties p = new Properties();
        while (initParams != null && initParams.hasNext()) {
            InitParamMetaData param = (InitParamMetaData) initParams.next();
            // A param missing its name or value is skipped, since Properties cannot hold nulls; a
            // later param with the same name overwrites the earlier value.
            if (param.name != null && param.value != null)
                p.setProperty(param.name, param.value);
        }
        return p;
    }
}
