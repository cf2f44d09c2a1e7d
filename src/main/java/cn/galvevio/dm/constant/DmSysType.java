package cn.galvevio.dm.constant;

/**
 * System marking of a message: none, or a notice shown in place of a frozen sender's message.
 */
public enum DmSysType {
    UNKNOW(0), FROZEN(1);

    private final int value;

    private DmSysType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
