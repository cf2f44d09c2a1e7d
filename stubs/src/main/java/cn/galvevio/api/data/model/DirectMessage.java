// Stand-in for the platform library's DM data model (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;

import java.util.Date;
import java.util.List;

/**
 * The DM as the platform's firehose carries it.
 */
public class DirectMessage {

    public long id;
    public String mid;
    public SinaUser sender;
    public SinaUser recipient;
    public String text;
    public Date created_at;
    public long status_id;
    public int dmType;
    public List<Long> att_ids;
    public PostSource postSource;
    public String extensions;
    public String latitude;
    public String longitude;
}
