// Stand-in for the platform's page role service (outside code): answers from the platform.page_roles table.
package cn.galvevio.api.user.service.impl;

import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.api.user.service.UserCheckService;

public class UserCheckServiceImpl extends PlatformJdbc implements UserCheckService {

    @Override
    public boolean isManagerOfPages(long uid, long pageId) {
        return hasRole(uid, pageId, "manager");
    }

    @Override
    public boolean isOwnerofPages(long uid, long pageId) {
        return hasRole(uid, pageId, "owner");
    }

    private boolean hasRole(long uid, long pageId, String role) {
        return jdbcTemplate.queryForInt("select count(*) from page_roles where page_id=? and uid=? and role=?",
                pageId, uid, role) > 0;
    }
}
