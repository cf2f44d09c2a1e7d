package cn.galvevio.dm.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * Feature switches of the DM service. Each is a mutable global that can be flipped at runtime
 * without locking; the initial values are the normal running state.
 */
public class SwitchController {

    /** Content and permission checks through the content check service. */
    public static AtomicBoolean SAFE_CHECK = new AtomicBoolean(true);
    /** Content check by POST; off means GET (the check URL with a setting, api.sassDmUrl). */
    public static AtomicBoolean SAAS_CHECK_BY_HTTPPOST = new AtomicBoolean(false);
    /** Outside HTTP calls through the asynchronous client. */
    public static AtomicBoolean HTTPCLIENT_ASYNC = new AtomicBoolean(false);
    /** Cache the bound-mobile and real-name answers. */
    public static AtomicBoolean OPEN_COMMON_CACHE = new AtomicBoolean(true);

    /** Merge commerce group messages into the reads and counters. */
    public static AtomicBoolean GET_COMMERCE_GROUP_DM = new AtomicBoolean(true);
    /** Include group chat sessions in the contact list. */
    public static AtomicBoolean GET_CHAT_GROUP_MSG = new AtomicBoolean(true);
    /** Read the group chat push settings for the contact list. */
    public static AtomicBoolean GET_DG_PUSH_SETTINGS = new AtomicBoolean(true);
    /** Refresh the users' counters when listing conversations. */
    public static AtomicBoolean REFRESH_USER_COUNTER = new AtomicBoolean(true);
    /** Unread counts through the remind RPC service; off means the remind service. */
    public static MutableBoolean REMIND_COUNT_RPC_SERVICE_ON = new MutableBoolean(true) {
        private static final long serialVersionUID = 1L;

        public synchronized void setValue(boolean value) {
            super.setValue(value);
        }

        public synchronized boolean booleanValue() {
            return super.booleanValue();
        }

        public synchronized Object getValue() {
            return super.getValue();
        }

        public boolean isTrue() {
            return booleanValue();
        }

        public boolean isFalse() {
            return !booleanValue();
        }
    };

    /** Do not store the mid / uuid mapping of new messages. */
    public static AtomicBoolean NOT_SAVE_UUID_MID_MAPPING = new AtomicBoolean(false);
    /** Log the time of every contact count read. */
    public static AtomicBoolean GET_CONTACT_COUNT_SWITCH = new AtomicBoolean(false);
    /** Log the time of every conversation count read. */
    public static AtomicBoolean GET_WITH_COUNT_SWITCH = new AtomicBoolean(false);
    /** Log every aggregated push message. */
    public static AtomicBoolean ADD_MOBILE_LOG = new AtomicBoolean(false);
    /** Log the cost of each commerce group send step. */
    public static AtomicBoolean SAVE_COSTTIME_MONITOR = new AtomicBoolean(false);
    /** Do not load follow relations for uploaded contacts. */
    public static AtomicBoolean CONTACT_LOAD_FOLLOWER_FORBID = new AtomicBoolean(false);

    /** Back-office calls only from white-listed IPs. */
    public static AtomicBoolean WHITE_IP_SWITCH = new AtomicBoolean(false);
    /** Commerce group calls only from white-listed API IPs. */
    public static AtomicBoolean WHITE_API_IP_SWITCH = new AtomicBoolean(false);
    /** Count and limit the calls of white-listed senders. */
    public static AtomicBoolean WHITE_CALL_COUNTER_SWITCH = new AtomicBoolean(false);

    /** Protection of big accounts: on restricts them to the apps allowed by IPO_STATE. */
    public static AtomicBoolean START_IPO = new AtomicBoolean(false);
    /** 1, 2 or 3: how many trusted apps big accounts may still use. */
    public static AtomicInteger IPO_STATE = new AtomicInteger(0);
}
