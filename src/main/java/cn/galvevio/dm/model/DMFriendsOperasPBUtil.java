/*
 * Converts a list of DMFriendsOpera to protobuf bytes and back, field by field. The enum fields
 * are written as their get() codes only when they are non-null. On reading, they are rebuilt with
 * valueOf only when present, so a null enum survives a round trip as null.
 */
package cn.galvevio.dm.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache format of a user's DM-friends operations: DmModelProto.DMFriendsOperasPB, in list order.
 */
public class DMFriendsOperasPBUtil {

    /**
     * A null list gives the bytes of an empty DMFriendsOperasPB, which parseFromPB reads back as
     * an empty list.
     */
    public static byte[] toPB(List<DMFriendsOpera> operas) {
        DmModelProto.DMFriendsOperasPB.Builder b = DmModelProto.DMFriendsOperasPB.newBuilder();
        if (operas != null) {
            for (DMFriendsOpera opera : operas) {
                DmModelProto.DMFriendsOperaPB.Builder o = DmModelProto.DMFriendsOperaPB.newBuilder();
                o.setOwneruid(opera.owneruid);
                o.setOtheruid(opera.otheruid);
                // Leaving the field unset makes hasFriendType false on reading, so the value comes
                // back as null.
                if (opera.friendType != null) {
                    o.setFriendType(opera.friendType.get());
                }
                if (opera.operaType != null) {
                    o.setOperaType(opera.operaType.get());
                }
                o.setTime(opera.time);
                b.addOperas(o);
            }
        }
        return b.build().toByteArray();
    }

    /**
     * Returns a modifiable list, or null when the bytes do not parse.
     */
    public static List<DMFriendsOpera> parseFromPB(byte[] data) {
        try {
            DmModelProto.DMFriendsOperasPB pb = DmModelProto.DMFriendsOperasPB.parseFrom(data);
            List<DMFriendsOpera> operas = new ArrayList<DMFriendsOpera>(pb.getOperasCount());
            for (DmModelProto.DMFriendsOperaPB o : pb.getOperasList()) {
                DMFriendsOpera opera = new DMFriendsOpera();
                opera.owneruid = o.getOwneruid();
                opera.otheruid = o.getOtheruid();
                // The int code is cast to byte. A code with no constant, such as 3, gives null
                // through valueOf.
                opera.friendType = o.hasFriendType() ? DMFriendType.valueOf((byte) o.getFriendType()) : null;
                opera.operaType = o.hasOperaType() ? DMFriendsOperaType.valueOf((byte) o.getOperaType()) : null;
                opera.time = o.getTime();
                operas.add(opera);
            }
            return operas;
        } catch (InvalidProtocolBufferException e) {
            ApiLogger.warn("DMFriendsOperasPBUtil parseFromPB error: " + e.getMessage());
            // Callers must tell this null apart from an empty list, which means a valid message
            // with no operations.
            return null;
        }
    }
}
