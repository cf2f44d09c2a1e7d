package cn.galvevio.dm.constant;

/**
 * Which id list a cached read works on: the inbox, the outbox, a conversation, or the contact
 * list.
 */
public enum DataType {
    IN, OUT, WITH, CONTACT
}
