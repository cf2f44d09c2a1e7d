package cn.galvevio.dm.model;

/**
 * Kinds of DM events carried in DmMsgWrap.DmMsg.event_type (by name()).
 */
public enum DmEventType {
    new_dm_im, new_dm_interface,
    delete_dm_dantiao, delete_pubdm_dantiao,
    delete_dm_conversation, delete_pubdm_conversation,
    delete_dm_all, delete_pubdm_all,
    other;

    /**
     * Never null: a missing or unknown key gives other.
     */
    public static DmEventType parseKey(String key) {
        if (key != null) {
            for (DmEventType type : DmEventType.values()) {
                if (type.name().equals(key)) {
                    return type;
                }
            }
        }
        return other;
    }
}
