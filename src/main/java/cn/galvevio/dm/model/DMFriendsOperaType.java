package cn.galvevio.dm.model;

/**
 * What the owner last did with a DM friend: looked the conversation up or deleted it. get() is
 * the code kept in the operaType column and in the cache.
 */
public enum DMFriendsOperaType {
    LOOKUP((byte) 1), DELETE((byte) 2);

    private final byte value;

    private DMFriendsOperaType(byte value) {
        this.value = value;
    }

    public byte get() {
        return value;
    }

    /**
     * Unknown codes give null.
     */
    public static DMFriendsOperaType valueOf(byte value) {
        for (DMFriendsOperaType type : DMFriendsOperaType.values()) {
            if (value == type.value) {
                return type;
            }
        }
        return null;
    }
}
