package cn.galvevio.dm.constant;

/**
 * The "type" of a queue message. The DM queue also uses the literal codes 3, 6, 9, 19, 97, 98,
 * 99, 232, 264 and 280, so no value here repeats one of them except where the same message is
 * meant: a relation-and-contact save is the batch queue's "97".
 */
public enum McqProcessType {
    // batch queue
    DM_ONLY_CONTENT("94"),
    PUSH_PUSH_TEXT("95"),
    SAVE_DM_97("97"),
    DM_RELATION_AND_CONTACT("97"),
    // DM queue
    BATCH_DELETE_DM_96("96"),
    DEL_ALL_PUB_DM("290"),
    DEL_DM_FRIENDS("300"),
    PUSH_DM_NEW("310"),
    // commerce group queue
    SAVE_COMMERCE_GROUP("320"),
    // invite and notice queue
    DM_APP_NOTICE("401"),
    DM_INVITE("402"),
    DM_INVITE_REPLACE("403"),
    DM_INVITE_UPDATE("404"),
    // forwarded to search, webim and wesync
    FORWARD_NEW("501"),
    FORWARD_DEL("502"),
    FORWARD_DEL_WITH("503"),
    FORWARD_DEL_ALL("504"),
    FORWARD_DEL_PUB("505"),
    FORWARD_DEL_PUB_WIHT("506"),
    FORWARD_DEL_PUB_ALL("507"),
    INFORM_OF_UNREAD("508");

    private final String value;

    private McqProcessType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
