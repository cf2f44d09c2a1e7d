/*
 * Unchecked exception tying each failure to an ExcepFactor; the message comes from the factor's
 * getErrorMsg or from caller text, optionally with a cause.
 */
package cn.galvevio.dm.autoreply.exceptions;

public class AutoReplyException extends RuntimeException {
    private static final long serialVersionUID = -7516117441394203535L;
    private ExcepFactor excepFactor;

    public AutoReplyException(final ExcepFactor factor) {
        super(factor.getErrorMsg());
        this.excepFactor = factor;
    }

    public AutoReplyException(final ExcepFactor factor, final Object... values) {
        super(factor.getErrorMsg(values));
        this.excepFactor = factor;
    }

    /**
     * A lone String argument binds here, not to the varargs constructor, so the text replaces the
     * factor's message rather than being passed to getErrorMsg.
     */
    public AutoReplyException(final ExcepFactor factor, final String message) {
        super(message);
        this.excepFactor = factor;
    }

    public AutoReplyException(final ExcepFactor factor, final String message, final Throwable t) {
        super(message, t);
        this.excepFactor = factor;
    }

    public ExcepFactor getExcepFactor() {
        return this.excepFactor;
    }
}
