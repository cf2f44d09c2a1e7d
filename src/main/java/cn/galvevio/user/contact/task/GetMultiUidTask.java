/*
 * Resolves uids for a batch of phone numbers through a second lookup service and stores the
 * matches in the caller's map. It uses the same queue-timeout rule as GetBamissoTask: call()
 * returns false without sending a request when more than 2000 ms passed since construction.
 * getMultiuid appends the numbers, comma-separated, to the base URL and parses the JSON reply. For
 * each field whose status is suc, it takes the first element of its uid array. A blank reply, a
 * null root or any exception gives false, and entries with other statuses are skipped.
 */
package cn.galvevio.user.contact.task;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.StatLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class GetMultiUidTask implements Callable<Boolean> {
    private ApacheHttpClient httpclient;

    private List<String> tels;

    private long startTime;

    private Map<String, Long> telToUid;

    /**
     * Ends with phones= so the numbers can be appended directly; a URL passed to setUrl has to
     * keep that form.
     */
    private static String URL_GET_UID_BY_PHONEIDS = "http://mobile-uid.example/getmultiuid?phones=";

    public static void setUrl(String url) {
        URL_GET_UID_BY_PHONEIDS = url;
    }

    public GetMultiUidTask(List<String> tels, Map<String, Long> telToUid, ApacheHttpClient httpclient) {
        this.tels = tels;
        this.httpclient = httpclient;
        this.telToUid = telToUid;
        startTime = System.currentTimeMillis();
    }

    @Override
    public Boolean call() throws Exception {
        long waitTime = System.currentTimeMillis() - startTime;
        if (waitTime > 2000) {
            ApiLogger.warn(new StringBuilder(64).append("Warn - ignore timeout task:GetMultiUidTask")
                    .append(", t=").append(waitTime));
            StatLog.inc("GetMultiUidTask");
            return false;
        }

        return getMultiuid();
    }

    private boolean getMultiuid() {
        try {
            StringBuilder sburl = new StringBuilder();
            sburl.append(URL_GET_UID_BY_PHONEIDS);
            for (String tel : tels) {
                sburl.append(tel).append(",");
            }
            // Drops the trailing comma, so for numbers 1 and 2 the URL ends in phones=1,2.
            sburl.setLength(sburl.length() - 1);
            if (ApiLogger.isDebugEnabled()) { // 调试日志
                ApiLogger.debug("getMultiuid " + sburl);
            }
            String retrStr = httpclient.get(sburl.toString());
            if (StringUtils.isBlank(retrStr)) {
                return false;
            }
            JsonWrapper msg = new JsonWrapper(retrStr);
            if (msg.getRootNode() != null) {
                JsonNode root = msg.getRootNode();
                Iterator<String> i = root.getFieldNames();
                while (i.hasNext()) {
                    String key = i.next();
                    JsonNode result = root.get(key);
                    if (result != null) {
                        JsonNode status = result.get("status");
                        JsonNode uidNode = result.get("uid");
                        // Trace from main: 1380000000 has status err and is skipped, while
                        // 13800000001 has suc and uid ["1657336905"], so 1657336905 is stored. A
                        // uid that is not numeric text makes parseLong throw into the catch, and
                        // the task returns false even though earlier entries may already be in
                        // telToUid.
                        if (status != null && StringUtils.equals(status.getTextValue(), "suc") && uidNode != null) {
                            telToUid.put(key, Long.parseLong(uidNode.get(0).getTextValue()));
                        }
                    }
                }
                return true;
            } else {
                ApiLogger.warn("getMultiuid: retrStr=" + retrStr);
                return false;
            }
        } catch (Exception e) {
            ApiLogger.error("getMultiuid error", e);
            return false;
        }
    }

    /**
     * Runs the parsing loop of getMultiuid on a fixed sample reply and prints each successful
     * number and uid, making no HTTP call.
     */
    public static void main(String args[]) throws Exception {
        String retrStr = "{\"1380000000\":{\"status\":\"err\",\"code\":\"A01004\"},\"13800000001\":{\"status\":\"suc\",\"code\":\"A00101\",\"uid\":[\"1657336905\"]}}";
        JsonWrapper msg = new JsonWrapper(retrStr);
        if (msg.getRootNode() != null) {
            JsonNode root = msg.getRootNode();
            Iterator<String> i = root.getFieldNames();
            while (i.hasNext()) {
                String key = i.next();
                JsonNode result = root.get(key);
                if (result != null) {
                    JsonNode status = result.get("status");
                    JsonNode uidNode = result.get("uid");
                    if (status != null && StringUtils.equals(status.getTextValue(), "suc") && uidNode != null) {
                        System.out.println(key + ":" + Long.parseLong(uidNode.get(0).getTextValue()));
                    }
                }
            }
        }
    }
}
