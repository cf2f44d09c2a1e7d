/*
 * Contract for writing and reading a user's plugin property strings, keyed by user id and a byte
 * plugin code, one at a time or in batch.
 */
package cn.galvevio.msg_center.dao;

import java.util.List;
import java.util.Map;

public interface MsgPluginPropsDao {
    public boolean updatePluginProps(long uid,byte plugin,String setInfo);

    public String getPluginProps(long uid,byte plugin);

    public Map<Byte,String> getPluginProps(long uid, List<Byte> plugins);
}
