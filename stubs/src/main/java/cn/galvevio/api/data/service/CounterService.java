// Stand-in for the platform's user counter service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import java.util.List;
import java.util.Map;

public interface CounterService {

    /**
     * Counters per uid, five values in this order: statuses, followers, friends (followed),
     * bi-followers (mutual), favourites. Unknown uids are left out.
     */
    Map<Long, List<Integer>> getMultiUserCounters(long[] uids);
}
