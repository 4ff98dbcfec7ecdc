/*
 * Defines a checked exception for font errors whose message is fixed when the exception is built.
 * The first constructor keeps the given text, and each other one formats its arguments through a
 * matching Log helper, passing on the tool name, cause, location and File as given.
 */
package hal8999.font;

import java.io.File;

public final class FontException extends Exception {
    public FontException(String message) {
        super(message);
    }

    public FontException(Exception cause, File file) {
        super(Log.formatError(cause, file));
    }

    public FontException(String tool, String title, String detail) {
        super(Log.formatMessage(0, tool, title, detail));
    }

    public FontException(String tool, String title, String detail, File file) {
        super(Log.formatFileMessage(tool, title, detail, file));
    }

    public FontException(String tool, String title, File file){
        super(Log.formatFileParam(tool, title, file));
    }

    public FontException(String tool, String message) {
        super(Log.formatParam(0, tool, message));
    }

    public FontException(String tool, Exception cause, String where)    {
        super(Log.formatNestedError(0, tool, cause, where));
    }

    public FontException(Exception cause, String where, File file) {
        // Passes null where the variants taking a tool pass a tool name.
        super(Log.formatActionError(null, cause, where, file));
    }

    public FontException(String tool, Exception cause, File file) {
        super(Log.formatSourceError(tool, cause, file));
    }

    public FontException(String tool, Exception cause) {
        super(Log.formatCauseError(0, tool, cause));
    }
}
