// Stand-in for the platform library's strong-ties result (outside code): only the members this project calls.
package cn.galvevio.api.user;

/**
 * The uids tied to one user by the asked friendship types.
 */
public class UserTies {

    private long[] userIds;

    public UserTies(long[] userIds) {
        this.userIds = userIds;
    }

    public long[] getUserIds() {
        return userIds;
    }
}
