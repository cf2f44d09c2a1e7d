// Stand-in for the platform's commerce follower service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

public interface CommerceFriendService {

    /**
     * One page of uid's followers, newest first. cursor 0 starts at the newest; otherwise it is the
     * add time (epoch ms) of the last follower of the previous page and filterUid that follower.
     * The answer's lastAddtime is the next cursor, 0 on the last page.
     */
    UserAttentions getAllFollowersByCursor(long uid, long cursor, int count, long filterUid);
}
