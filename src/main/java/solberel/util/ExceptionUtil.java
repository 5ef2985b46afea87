package solberel.util;

public class ExceptionUtil {
    public static Throwable wrappedException(Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public ExceptionUtil() {}
}
