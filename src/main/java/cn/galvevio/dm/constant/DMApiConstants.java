package cn.galvevio.dm.constant;

/**
 * Limits of the DM API.
 */
public class DMApiConstants {

    /**
     * Longest text shown or accepted as one message, in CommonUtil.msgLength units (a CJK
     * character counts 2, so 300 characters). Longer texts are large messages, cut to this length
     * in lists.
     */
    public static final int TEXT_MAX_LENGTH = 600;

    /** Most ids or uids in one comma list (query ids, plugin users, id convert, block check). */
    public static final int DEFAULT_BATCH_IDS_SIZE = 50;

    /** Most messages deleted in one v3 destroy_batch call. */
    public static final int BATCH_DELETE_DM_SIZE = 20;

    /** Most public box messages deleted in one call. */
    public static final int BATCH_DELETE_PUB_DM_SIZE = 20;

    /** Most users blocked or unblocked in one call. */
    public static final int BLOCK_BATCH_DM_SIZE = 20;

    /** Most messages shown by one back-office show_batch call. */
    public static final int SHOW_BATCH_DM_SIZE = 50;

    /** Most users asked for in one recent_messages call. */
    public static final int RECENT_MESSAGES_USERS = 20;
}
