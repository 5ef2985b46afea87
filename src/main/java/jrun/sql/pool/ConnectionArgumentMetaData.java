package jrun.sql.pool;

/** One extra driver property of a data source (connectionArguments "name=value;..."). */
public class ConnectionArgumentMetaData {
    private final String name;
    private final String value;

    public ConnectionArgumentMetaData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getArgumentName() { return name; }

    public String getArgumentValue() { return value; }
}
