package hal8999.font;

import java.io.File;

public final class FontException extends Exception {
    public FontException(String message) {
        super(message);
    }

    public FontException(Exception cause, File file) {
        super(Log.formatError(cause, file));
    }

    public FontException(String message, String format, String param) {
        super(Log.formatMessage(0, message, format, param));
    }

    public FontException(String message, String format, String param, File cause) {
        super(Log.formatFileMessage(message, format, param, cause));
    }

    public FontException(String format, String param, File cause){
        super(Log.formatFileParam(format, param, cause));
    }

    public FontException(String format, String param) {
        super(Log.formatParam(0, format, param));
    }

    public FontException(String message, Exception cause, String action)    {
        super(Log.formatNestedError(0, message, cause, action));
    }

    public FontException(Exception message, String action, File cause) {
        super(Log.formatActionError(null, message, action, cause));
    }

    public FontException(String message, Exception cause, File failedSource) {
        super(Log.formatSourceError(message, cause, failedSource));
    }

    public FontException(String action, Exception cause) {
        super(Log.formatCauseError(0, action, cause));
    }
}
