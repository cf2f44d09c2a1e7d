/*
 * Looks up uids for a batch of phone numbers with one HTTP GET and writes each match into a map
 * shared with the caller. It is a Callable meant to run on an executor. The constructor records
 * its creation time. call() returns false if more than 2000 ms passed before it ran, counts the
 * skip in StatLog, and otherwise runs getBamisso. getBamisso sends the numbers as a URL-encoded
 * JSON array, then, for each top-level field of the reply that has a data object, puts the field
 * name and its uid into telToUid. A blank reply, a nonzero fail code or any exception yields
 * false; true only means the reply parsed, even if no number matched.
 */
package cn.galvevio.user.contact.task;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.dm.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class GetBamissoTask implements Callable<Boolean> {

    private ApacheHttpClient httpclient;

    private List<String> tels;

    /**
     * Set in the constructor, so the 2000 ms limit in call() measures time spent waiting in the
     * queue, not the request itself.
     */
    private long startTime;

    /**
     * Filled in place by getBamisso on the executor thread; the caller reads the results from this
     * same map after the task finishes.
     */
    private Map<String, Long> telToUid;

    private String ip;

    /**
     * Static and replaceable through setUrl, so a change affects every task whose request is built
     * afterwards, including tasks already queued.
     */
    private static String URL_GET_UID_BY_EMAILS = "http://ilogin.example/api/bamisso.php";

    public static void setUrl(String url) {
        URL_GET_UID_BY_EMAILS = url;
    }

    private static final String ILOGIN_WEBMAILLIST_KEY = "wbmaillist";// 微邮

    /**
     * ip may be null or blank, in which case no ip parameter is sent.
     */
    public GetBamissoTask(List<String> tels, Map<String, Long> telToUid, ApacheHttpClient httpclient, String ip) {
        this.tels = tels;
        this.httpclient = httpclient;
        this.telToUid = telToUid;
        startTime = System.currentTimeMillis();
        this.ip = ip;
    }

    @Override
    public Boolean call() throws Exception {
        long waitTime = System.currentTimeMillis() - startTime;
        if (waitTime > 2000) {
            ApiLogger.warn(new StringBuilder(64).append("Warn - ignore timeout task:GetBamissoTask")
                    .append(", t=").append(waitTime));
            StatLog.inc("GetBamissoTask");
            return false;
        }

        return getBamisso();
    }

    private boolean getBamisso() {
        try {
            StringBuilder sburl = new StringBuilder(128);
            // The query becomes entry=wbmaillist&ismobile=1&emails= followed by the encoded JSON
            // array, and optionally &ip=.
            sburl.append(URL_GET_UID_BY_EMAILS).append("?entry=").append(ILOGIN_WEBMAILLIST_KEY);
            sburl.append("&ismobile=1&emails=");
            StringBuilder telStr = new StringBuilder("[");
            for (String tel : tels) {
                telStr.append("\"").append(tel).append("\",");
            }

            // 去掉"，"
            telStr.setLength(telStr.length() - 1);

            // Trace for tels a and b: the loop gives ["a","b", and trimming the comma plus this
            // bracket gives ["a","b"].
            telStr.append("]");
            sburl.append(CommonUtil.urlencoder(telStr.toString(), "utf-8"));
            if (StringUtils.isNotBlank(ip)) {
                sburl.append("&ip=" + ip);
            }
            if (ApiLogger.isDebugEnabled()) { // 调试日志
                ApiLogger.debug("getBamisso " + sburl);
            }
            String retrStr = httpclient.get(sburl.toString());

            // A blank body counts as failure, and the numbers are logged only at debug level.
            if (StringUtils.isBlank(retrStr)) {
                if (ApiLogger.isDebugEnabled()) {
                    StringBuilder builder4 = new StringBuilder();
                    for (String tel : tels) {
                        builder4.append(tel).append(",");
                    }
                    ApiLogger.debug("getBamisso error,tel=" + builder4.toString());
                }
                return false;
            }
            JsonWrapper msg = new JsonWrapper(retrStr);
            // A missing fail field reads as 0, so a reply keyed only by phone numbers, like the
            // sample in main, is treated as success.
            int errcode = msg.getInt("fail", 0);
            if (errcode == 0) {
                if (msg.getRootNode() != null) {
                    Iterator<String> i = msg.getRootNode().getFieldNames();
                    while (i.hasNext()) {
                        String key = i.next();
                        // Dotted path key.data; entries without a data object, such as those with
                        // u set to 0 in the sample, are skipped and leave no map entry.
                        JsonWrapper data = msg.getNode(key + ".data");
                        if (data == null || data.getRootNode() == null) {
                            continue;
                        }
                        // The map key is the number exactly as the service returned it as a field
                        // name.
                        telToUid.put(key, data.getLong("uid"));
                    }
                }
                return true;
            } else {
                // A nonzero fail value is logged with the full reply, and nothing is added to
                // telToUid.
                ApiLogger.warn("getBamisso:errcode=" + errcode + " retrStr=" + retrStr);
                return false;
            }
        } catch (Exception e) {
            ApiLogger.error("getBamisso error", e);
            return false;
        }
    }

    /**
     * Parses a fixed sample reply offline with the same steps as getBamisso and prints each number
     * that has a uid, making no HTTP call.
     */
    public static void main(String args[]) throws Exception {
        String str = "{\"13800000001\":{\"ret\":0,\"u\":0},\"13800000002\":{\"ret\":0,\"u\":0},\"13800000003\":{\"ret\":0,\"u\":0},\"13800000004\":{\"ret\":0,\"u\":0},\"13800000005\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1934331163\"}},\"13800000006\":{\"ret\":0,\"u\":0},\"13800000007\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1934206403\"}},\"13800000008\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1673360473\"}},\"13800000009\":{\"ret\":0,\"u\":0},\"13800000010\":{\"ret\":0,\"u\":0},\"13800000011\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1864493085\"}},\"13800000012\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1934359163\"}},\"13800000013\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1886899912\"}},\"13800000014\":{\"ret\":0,\"u\":0},\"13800000015\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1689610657\"}},\"13800000016\":{\"ret\":0,\"u\":0},\"13800000017\":{\"ret\":0,\"u\":0},\"13800000018\":{\"ret\":0,\"u\":0},\"13800000019\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1672872922\"}},\"13800000020\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"2653501962\"}},\"13800000021\":{\"ret\":0,\"u\":0},\"13800000022\":{\"ret\":0,\"u\":0},\"13800000023\":{\"ret\":0,\"u\":0},\"13800000024\":{\"ret\":0,\"u\":0},\"13800000025\":{\"ret\":0,\"u\":1,\"data\":{\"uid\":\"1934173013\"}},\"13800000026\":{\"ret\":0,\"u\":0}}";
        JsonWrapper msg = new JsonWrapper(str);
        int errcode = msg.getInt("fail", 0);
        if (errcode == 0) {
            Iterator<String> i = msg.getRootNode().getFieldNames();
            while (i.hasNext()) {
                String key = i.next();
                JsonWrapper data = msg.getNode(key + ".data");
                if (data == null || data.getRootNode() == null) {
                    continue;
                }
                System.out.println(key + " : " + data.getLong("uid"));
            }
        }
    }
}
