// Stand-in for the platform library's status (post) model (outside code): only the members this project calls.
package cn.galvevio.api;

import java.util.List;

public class Status {

    /** uids mentioned in the status text; the content check clears it */
    public List<Long> mentions;
}
