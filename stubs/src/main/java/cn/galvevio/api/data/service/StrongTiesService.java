// Stand-in for the platform's strong-ties service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserFriendShipAttributes.FriendShipType;
import cn.galvevio.api.user.UserTies;

public interface StrongTiesService {

    /** Whether uid has a tie of the given type to touid. */
    boolean checkTie(long uid, long touid, FriendShipType type);

    /** Everyone uid has a tie of one of the given types to. */
    UserTies getTies(long uid, FriendShipType[] types);
}
