/*
 * Maps each reply kind to a fixed integer code, 1 to 5, which value() returns.
 */
package cn.galvevio.dm.autoreply.constants;

public enum ReplyType {
    /**
     * 关注回复类型
     */
    FOLLOW(1),
    /**
     * 私信回复类型
     */
    DM(2),
    /**
     * 关注手机回复类型
     */
    FOLLOW_MOBILE(3),
    /**
     * 订阅回复类型
     */
    SUBSCRIBE(4),
    /**
     * 取消关注回复类型
     */
    UNFOLLOW(5),
    ;

    int value;

    ReplyType(final int value) {
        this.value = value;
    }

    /**
     * DM yields 2, UNFOLLOW yields 5.
     */
    public int value() {
        return this.value;
    }
}
