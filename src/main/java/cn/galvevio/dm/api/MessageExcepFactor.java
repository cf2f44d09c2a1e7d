package cn.galvevio.dm.api;

import com.weibo.api.HttpStatus;

/**
 * Error descriptors of the message center and plugin calls. The PARAM_* templates take the
 * parameter name first, then the bound(s) it broke.
 */
public class MessageExcepFactor extends ExcepFactor {
    private static final long serialVersionUID = -2148815624006745226L;

    /** %s: why signing in failed. */
    public static final MessageExcepFactor PARAM_MSG_PLUGIN_AUTH_FAIL = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20201, "Plugin auth failed: %s");

    /** %s: the plugin name. */
    public static final MessageExcepFactor PARAM_MSG_PLUGIN_NOT_EXIST = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20202, "Message plugin (%s) does not exist!");

    public static final MessageExcepFactor PARAM_PLUGIN_NOT_EXIST = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20203, "Plugin does not exist!");

    /** %s: parameter name. */
    public static final MessageExcepFactor PARAM_NOT_DIGIT = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20210, "Parameter (%s)'s value must be a number!");

    /** %s: parameter name, lower bound, upper bound (both exclusive). */
    public static final MessageExcepFactor PARAM_NOT_IN_RANGE = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20211, "Parameter (%s)'s value must be greater than %s and less than %s!");

    /** %s: parameter name, lower bound (exclusive). */
    public static final MessageExcepFactor PARAM_NOT_LESS_THAN = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20212, "Parameter (%s)'s value must be greater than %s!");

    /** %s: parameter name, upper bound (exclusive). */
    public static final MessageExcepFactor PARAM_NOT_MORE_THAN = new MessageExcepFactor(HttpStatus.BAD_REQUEST, 20213, "Parameter (%s)'s value must be less than %s!");

    protected MessageExcepFactor(final HttpStatus httpStatus, final int errorCode, final String errorMsg) {
        super(httpStatus, errorCode, errorMsg);
    }
}
