// Stand-in for the platform library's comment model (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

import java.util.List;

public class Comment {

    /** uids mentioned in the comment text; the content check clears it */
    public List<Long> mentions;
}
