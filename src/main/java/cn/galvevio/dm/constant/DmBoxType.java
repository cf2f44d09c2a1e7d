package cn.galvevio.dm.constant;

/**
 * Where a copy of a message is kept: the private box, the public box, both (content only), or
 * nowhere. The value is the text stored in the box-type fields and queue messages; "1" is the
 * public box.
 */
public enum DmBoxType {
    DM("0"), PUB("1"), BOTH("2"), NONE("-1");

    private final String value;

    private DmBoxType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
