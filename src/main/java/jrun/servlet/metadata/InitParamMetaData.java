/*
 * An immutable name and value pair taken from one init-param, which the servlet or filter that
 * owns it keeps in document order.
 */
package jrun.servlet.metadata;

public class InitParamMetaData {
    private final String name;
    private final String value;

    public InitParamMetaData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getParamName() { return name; }
    public String getParamValue() { return value; }
}
