package cn.galvevio.dm.storage.impl;

import cn.galvevio.dm.dao.DirectMessageContentDao;
import cn.galvevio.dm.model.DirectMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Message content by id, read from the content DAO.
 */
public class ContentStorage
{

    private DirectMessageContentDao directMessageContentDao;

    /**
     * @return the message, or null when it does not exist
     */
    public DirectMessage get(long id)
    {
        return directMessageContentDao.getDM(id);
    }

    /**
     * id -> message for the ids that exist, in the order of the ids.
     */
    public Map<Long, DirectMessage> getMulti(long[] ids)
    {
        Map<Long, DirectMessage> result = new LinkedHashMap<Long, DirectMessage>();
        if (ids == null || ids.length == 0)
        {
            return result;
        }
        List<DirectMessage> dms = directMessageContentDao.getDMs(ids);
        for (DirectMessage dm : dms)
        {
            result.put(dm.id, dm);
        }
        return result;
    }

    public void setDirectMessageContentDao(DirectMessageContentDao directMessageContentDao)
    {
        this.directMessageContentDao = directMessageContentDao;
    }
}
