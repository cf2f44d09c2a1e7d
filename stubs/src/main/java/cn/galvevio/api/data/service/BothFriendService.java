// Stand-in for the platform's mutual-follow service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

public interface BothFriendService {

    /** Everyone who follows uid and is followed by uid. */
    UserAttentions getBothFriendList(long uid);
}
