package cn.galvevio.dm.util;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.DirectMessage;

/**
 * Helpers of the queue processors.
 */
public class ProcessorUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The queue message with its info brought up to date with the message as saved, before it is
     * passed on (webim, search, push): info.content becomes dm.text (cut for large messages).
     * Without a dm, an info object, or with text that is not JSON, the
     * message is returned unchanged.
     */
    public static String rebuild(String mcqMsg, DirectMessage dm) {
        if (mcqMsg == null || dm == null) {
            return mcqMsg;
        }
        try {
            JsonNode root = MAPPER.readTree(mcqMsg);
            JsonNode info = root == null ? null : root.get("info");
            if (!(info instanceof ObjectNode)) {
                return mcqMsg;
            }
            ObjectNode infoNode = (ObjectNode) info;
            if (dm.text != null) {
                infoNode.put("content", dm.text);
            }
            return MAPPER.writeValueAsString(root);
        } catch (Exception e) {
            ApiLogger.warn("ProcessorUtil rebuild failed, msg kept as is: " + mcqMsg, e);
            return mcqMsg;
        }
    }
}
