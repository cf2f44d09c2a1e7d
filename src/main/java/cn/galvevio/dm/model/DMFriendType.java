package cn.galvevio.dm.model;

/**
 * Kind of the other side of a DM-friends operation; get() is the code kept in the friendType
 * column and in the cache.
 */
public enum DMFriendType {
    ORDINARY_USER((byte) 1), GROUP_CHAT((byte) 2);

    private final byte value;

    private DMFriendType(byte value) {
        this.value = value;
    }

    public byte get() {
        return value;
    }

    /**
     * Unknown codes give null.
     */
    public static DMFriendType valueOf(byte value) {
        for (DMFriendType type : DMFriendType.values()) {
            if (value == type.value) {
                return type;
            }
        }
        return null;
    }
}
