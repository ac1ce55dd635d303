/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's unchecked exception; an error code gives its message.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args);
    }
}
