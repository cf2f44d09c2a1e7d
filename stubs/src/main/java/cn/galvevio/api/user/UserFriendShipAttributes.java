// Stand-in for the platform library's friendship attributes (outside code): only the members this project calls.
package cn.galvevio.api.user;

public class UserFriendShipAttributes {

    /**
     * Kinds of strong ties between two users; the code asks only for close friends.
     */
    public enum FriendShipType {
        close
    }
}
