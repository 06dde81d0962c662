// Stand-in for the host's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    /**
     * The args are dropped in this stub, so the message stays unformatted; the host's exception
     * fills them in.
     */
    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage());
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage() + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
