// Stand-in for the remind service client's error (outside code): only the members this project calls.
package cn.galvevio.remind.service;

public class RemindServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemindServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
