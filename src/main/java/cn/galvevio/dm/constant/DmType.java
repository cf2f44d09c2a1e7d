package cn.galvevio.dm.constant;

/**
 * Kind of a message; 0 (no constant) is an ordinary direct message.
 */
public enum DmType {
    NOTICE(1), INVITE(2), COMMERCE_BATCH_DM(3), GROUP_CHAT_MSG(4), GROUP_CHAT_EVENT(5);

    private final int value;

    private DmType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
