// Stand-in for the remind service's privacy client (outside code): only the members this project calls.
package cn.galvevio.remind.service;

public interface RemindPrivacyService {

    /** Stores uid's message box privacy bits. */
    void saveMsgboxPrivacy(long uid, long value) throws RemindServiceException;
}
