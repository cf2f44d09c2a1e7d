/*
 * Kinds of contact operations, each carrying a string code read through getType(): "1" to "4" for
 * single operations, and "10" for a combined insert and delete.
 */
package cn.galvevio.user.contact.contacts;

public enum UserContactLogType {
    /**
     * 通讯录插入操作
     */
    INSERT_CONTACT("1"),
    /**
     * 通讯录删除操作
     */
    DELETE_CONTACT("2"),
    /**
     * 通讯录更新操作
     */
    UPDATE_CONTACT("3"),
    /**
     * 通讯录授权操作
     */
    AUTH_UPDATE("4"),
    /**
     * 通讯录插入和删除操作
     */
    INSERT_AND_DELETE_CONTACT("10");

    private String type;

    UserContactLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
