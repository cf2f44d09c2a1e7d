// Stand-in for the remind service client (outside code): answers from the platform.remind_unread and remind_privacy tables.
package cn.galvevio.remind.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;

import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.remind.service.IRemindServiceV5;
import cn.galvevio.remind.service.RemindPrivacyService;
import cn.galvevio.remind.service.RemindServiceException;

public class RemindServiceImpl extends PlatformJdbc implements IRemindServiceV5, RemindPrivacyService {

    @Override
    public Map<String, Long> getUserUnreadCounts(long uid) throws RemindServiceException {
        try {
            Map<String, Long> counts = new HashMap<String, Long>();
            for (Map<String, Object> row : jdbcTemplate.queryForList("select name, count from remind_unread where uid=?", uid)) {
                counts.put((String) row.get("name"), ((Number) row.get("count")).longValue());
            }
            return counts;
        } catch (DataAccessException e) {
            throw new RemindServiceException("getUserUnreadCounts uid=" + uid, e);
        }
    }

    @Override
    public void saveMsgboxPrivacy(long uid, long value) throws RemindServiceException {
        try {
            jdbcTemplate.update("insert into remind_privacy (uid, value) values (?,?) on duplicate key update value=?",
                    uid, value, value);
        } catch (DataAccessException e) {
            throw new RemindServiceException("saveMsgboxPrivacy uid=" + uid, e);
        }
    }
}
