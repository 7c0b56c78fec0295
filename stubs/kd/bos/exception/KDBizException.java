// Stand-in for the host platform's exceptions: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, String message) {
        super(cause, message);
    }
}
