package solberel.logger;

public class Logger {
    public boolean isDebugEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isInfoEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isWarningEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isErrorEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public void logDebug(String message) { throw new UnsupportedOperationException("skeleton"); }
    public void logDebug(String message, Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public void logInfo(String message) { throw new UnsupportedOperationException("skeleton"); }
    public void logWarning(String message) { throw new UnsupportedOperationException("skeleton"); }
    public void logWarning(String message, Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public void logWarning(Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public void logError(String message) { throw new UnsupportedOperationException("skeleton"); }
    public void logError(String message, Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public void logError(Throwable t) { throw new UnsupportedOperationException("skeleton"); }
    public Logger() {}
}
