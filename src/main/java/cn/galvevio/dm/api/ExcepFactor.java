/*
 * Holds the error descriptors of the DM API as static constants, each pairing the HTTP status of
 * the answer with a numeric code and a message template. A failing call wraps one in DMException,
 * optionally with arguments that getErrorMsg(Object...) formats into the template.
 * AbstractV3DMServlet then reads getErrorCode and getStatus back to write the error body and
 * status. Codes 10xxx cover request-level failures and 200xx cover ids, users, text and content
 * check answers; DirectMessageExcepFactor and MessageExcepFactor extend the set.
 */
package cn.galvevio.dm.api;

import java.io.Serializable;

import com.weibo.api.HttpStatus;

/**
 * Error descriptor of the DM API: the HTTP status answered, a numeric error code and a message
 * template. Templates with %s are filled by DMException(factor, args...). The constants are shared
 * by every throw and never change.
 */
public class ExcepFactor implements Serializable {
    private static final long serialVersionUID = -3360516405413170315L;

    private HttpStatus httpStatus;

    private int errorCode;

    private String errorMsg;

    /** Any failure not foreseen; also what a remote service error falls back to. */
    public static final ExcepFactor E_SINA = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10001, "system error!");

    /**
     * Code 10004 is the IP limit refusal; the rate limits follow as 10022 per IP, 10023 per user
     * and 10024 per user and API, as their messages say.
     */
    public static final ExcepFactor E_ILLEGAL_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 10004, "IP limit!");

    public static final ExcepFactor E_PARAM_ERROR = new ExcepFactor(HttpStatus.BAD_REQUEST, 10008, "param error, see doc for more info");

    public static final ExcepFactor E_IP_RATE_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10022, "IP requests out of rate limit!");

    public static final ExcepFactor E_API_OUTOFLIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10023, "User requests out of rate limit!");

    public static final ExcepFactor E_APP_API_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10024, "User requests for this api out of rate limit!");

    /** %s: the missing parameter's name. */
    public static final ExcepFactor E_PARAM_MISS_ERROR = new ExcepFactor(HttpStatus.BAD_REQUEST, 10016, "Miss required parameter (%s), see doc for more info");

    /**
     * Unlike E_PARAM_MISS_ERROR, this template has no %s, so any arguments given through
     * DMException are dropped and the message stays fixed.
     */
    public static final ExcepFactor E_PARAM_INVALID_ERROR = new ExcepFactor(HttpStatus.BAD_REQUEST, 10017, "Parameter's value invalid, see doc for more info");

    public static final ExcepFactor E_FORMAT_NOTSUPORT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10020, "Unsupported format, see doc for more info");

    public static final ExcepFactor E_METHOD_ERROR = new ExcepFactor(HttpStatus.METHOD_NOT_ALLOWED, 10021, "HTTP method is not suported for this request!");

    public static final ExcepFactor E_INPUT_IDSNULL = new ExcepFactor(HttpStatus.BAD_REQUEST, 20001, "IDs is null!");

    public static final ExcepFactor E_INPUT_IDS_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 20002, "IDs is too many!");

    public static final ExcepFactor E_USER_NOTEXIST = new ExcepFactor(HttpStatus.BAD_REQUEST, 20003, "User does not exists!");

    public static final ExcepFactor E_INPUT_TEXT_300 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20013, "Text too long, please input text less than 300 characters!");

    // Answers of the content check service (its errno in the name).

    public static final ExcepFactor E_INPUT_SAFE_PLUS4 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20016, "Content is under review by the administrator!");

    public static final ExcepFactor E_INPUT_SAFE_PLUS7 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20017, "Content of the batch message is not allowed!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS1 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20018, "Content check: parameter missing or of a wrong type!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS2 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20019, "Content check: token missing or of a wrong type!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS3 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20020, "Content check is under maintenance!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS4 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20021, "Content is illegal!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS5 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20022, "Sender is forbidden!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS6 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20023, "Receiver is forbidden!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS7 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20024, "Receiver does not follow the sender, or accepts messages from certain users only!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS8 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20025, "Receiver and sender are no longer friends!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS9 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20026, "Sender has not bound a mobile phone!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS10 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20027, "Sender has no permission left to add friends!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS12 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20028, "Content is shielded!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS15 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20029, "Sender IP is white-listed, but its verification failed!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS25 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20030, "Receiver does not accept messages from strangers!");

    public static final ExcepFactor E_INPUT_SAFE_MINUS30 = new ExcepFactor(HttpStatus.BAD_REQUEST, 20031, "Content check failed!");

    /**
     * Protected, so only subclasses (DirectMessageExcepFactor, MessageExcepFactor) and this
     * package define further factors.
     */
    protected ExcepFactor(final HttpStatus httpStatus, final int errorCode, final String errorMsg) {
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * AbstractV3DMServlet turns this into the response status through getStatusCode, so changing a
     * constant's status changes what clients receive.
     */
    public HttpStatus getStatus() {
        return this.httpStatus;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /** The raw template, %s placeholders left in place. */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /** The template filled with String.format; extra arguments are ignored. */
    public String getErrorMsg(final Object... args) {
        // For E_PARAM_MISS_ERROR with the argument "uid" this yields "Miss required parameter
        // (uid), see doc for more info"; with no argument against a %s template, String.format
        // throws MissingFormatArgumentException while the DMException is being built.
        return String.format(this.errorMsg, args);
    }
}
