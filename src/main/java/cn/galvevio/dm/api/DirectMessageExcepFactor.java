/*
 * Defines the error descriptors of the direct message calls as shared static constants, each an
 * HTTP status, a code from 20101 to 20115 and a message. A DMException carries one, and
 * AbstractV3DMServlet writes its code and status into the error answer. The PARAM_* templates
 * repeat those of MessageExcepFactor under 2011x codes instead of 2021x, so the constant chosen
 * decides which code a client sees.
 */
package cn.galvevio.dm.api;

import com.weibo.api.HttpStatus;

/**
 * Error descriptors of the direct message calls. The PARAM_* templates take the parameter name
 * first, then the bound(s) it broke.
 */
public class DirectMessageExcepFactor extends ExcepFactor {
    private static final long serialVersionUID = 5946211357062301837L;

    public static final DirectMessageExcepFactor E_DM_UP_ILLEGAL = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20101, "Not allowed to send direct message to this user!");

    /**
     * Separate codes, 20102 here and 20103 below, keep a blacklist refusal apart from a block list
     * refusal.
     */
    public static final DirectMessageExcepFactor E_DM_UP_ISINBLACKLIST = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20102, "Receiver has put the sender in the blacklist!");

    public static final DirectMessageExcepFactor E_DM_BLOCKLIST_EXCEPTION = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20103, "Receiver has blocked direct messages from the sender!");

    public static final DirectMessageExcepFactor E_DM_NOTEXIST = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20104, "Direct message does not exist!");

    public static final DirectMessageExcepFactor E_CDM_NOTOWNER = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20105, "Not the sender or the receiver of this direct message!");

    public static final DirectMessageExcepFactor E_DM_BLUE_V_POWER = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20106, "Only verified organisation users may read this!");

    public static final DirectMessageExcepFactor E_DM_SENDER_EXCEPTION = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20107, "Sender of the direct message is abnormal!");

    /**
     * Unlike the other constants here, the two receiver setting failures answer
     * INTERNAL_SERVER_ERROR, reporting a server-side failure rather than a bad request.
     */
    public static final DirectMessageExcepFactor ADD_RECEIVER_SETTING_FAILURE = new DirectMessageExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 20108, "Failed to add the receiver setting!");

    public static final DirectMessageExcepFactor REMOVE_RECEIVER_SETTING_FAILURE = new DirectMessageExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 20109, "Failed to remove the receiver setting!");

    /** %s: parameter name. */
    public static final DirectMessageExcepFactor PARAM_NOT_DIGIT = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20110, "Parameter (%s)'s value must be a number!");

    /** %s: parameter name, lower bound, upper bound (both exclusive). */
    public static final DirectMessageExcepFactor PARAM_NOT_IN_RANGE = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20111, "Parameter (%s)'s value must be greater than %s and less than %s!");

    /** %s: parameter name, lower bound (exclusive). */
    public static final DirectMessageExcepFactor PARAM_NOT_LESS_THAN = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20112, "Parameter (%s)'s value must be greater than %s!");

    /** %s: parameter name, upper bound (exclusive). */
    public static final DirectMessageExcepFactor PARAM_NOT_MORE_THAN = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20113, "Parameter (%s)'s value must be less than %s!");

    /** %s: parameter name. */
    public static final DirectMessageExcepFactor PARAM_NOT_IPADDR = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20114, "Parameter (%s)'s value must be an IP address!");

    /** %s: parameter name(s). */
    public static final DirectMessageExcepFactor PARAM_NOT_DATE = new DirectMessageExcepFactor(HttpStatus.BAD_REQUEST, 20115, "Parameter (%s)'s value must be a date!");

    /**
     * Protected, so further direct message factors are added as constants of this class or a
     * subclass; the three arguments are passed straight to ExcepFactor.
     */
    protected DirectMessageExcepFactor(final HttpStatus httpStatus, final int errorCode, final String errorMsg) {
        super(httpStatus, errorCode, errorMsg);
    }
}
