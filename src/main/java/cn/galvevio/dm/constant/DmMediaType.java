package cn.galvevio.dm.constant;

/**
 * Media type of a message: plain text (the default), or an article carrying page info in its
 * extensions. Image messages are type 1.
 */
public enum DmMediaType {
    TEXT(0), ARTICLE(2);

    private final int value;

    private DmMediaType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
