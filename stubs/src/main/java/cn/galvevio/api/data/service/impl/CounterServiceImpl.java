// Stand-in for the platform's user counter service (outside code): counts from the platform users and follows tables.
package cn.galvevio.api.data.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.stub.PlatformJdbc;

public class CounterServiceImpl extends PlatformJdbc implements CounterService {

    private static final String COUNTERS = "select u.uid, u.statuses_count,"
            + " (select count(*) from follows f where f.touid=u.uid) followers,"
            + " (select count(*) from follows f where f.uid=u.uid) friends,"
            + " (select count(*) from follows a join follows b on b.uid=a.touid and b.touid=a.uid where a.uid=u.uid) bi,"
            + " u.favourites_count from users u where u.uid in (";

    @Override
    public Map<Long, List<Integer>> getMultiUserCounters(long[] uids) {
        Map<Long, List<Integer>> counters = new HashMap<Long, List<Integer>>();
        if (uids == null || uids.length == 0) {
            return counters;
        }
        Object[] args = new Object[uids.length];
        for (int i = 0; i < uids.length; i++) {
            args[i] = uids[i];
        }
        for (Map<String, Object> row : jdbcTemplate.queryForList(COUNTERS + marks(uids.length) + ")", args)) {
            List<Integer> values = new ArrayList<Integer>(5);
            values.add(((Number) row.get("statuses_count")).intValue());
            values.add(((Number) row.get("followers")).intValue());
            values.add(((Number) row.get("friends")).intValue());
            values.add(((Number) row.get("bi")).intValue());
            values.add(((Number) row.get("favourites_count")).intValue());
            counters.put(((Number) row.get("uid")).longValue(), values);
        }
        return counters;
    }
}
