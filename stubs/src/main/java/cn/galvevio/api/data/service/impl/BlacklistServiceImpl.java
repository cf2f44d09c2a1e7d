// Stand-in for the platform's blacklist service (outside code): answers from the platform.blacklist table.
package cn.galvevio.api.data.service.impl;

import java.util.ArrayList;
import java.util.List;

import cn.galvevio.api.data.model.Blacklist;
import cn.galvevio.api.data.model.BlacklistWrapper;
import cn.galvevio.api.data.service.BlacklistService;
import cn.galvevio.api.stub.PlatformJdbc;

public class BlacklistServiceImpl extends PlatformJdbc implements BlacklistService {

    @Override
    public BlacklistWrapper getBlacklist(long uid) {
        List<Blacklist> list = new ArrayList<Blacklist>();
        for (Long touid : jdbcTemplate.queryForList("select touid from blacklist where uid=? order by ctime desc", Long.class, uid)) {
            list.add(new Blacklist(touid));
        }
        return new BlacklistWrapper(list);
    }
}
