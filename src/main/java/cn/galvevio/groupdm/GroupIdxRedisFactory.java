/*
 * Turns a comma-separated host list and one shared port into "host:port" strings, for example
 * "a,b" with 6379 giving "a:6379" and "b:6379".
 */
package cn.galvevio.groupdm;

import java.util.ArrayList;
import java.util.List;

public class GroupIdxRedisFactory {

    public List<String> createRedisClients(String hosts, int port) {
        String[] hostArray = hosts.split(",");
        List<String> rtn = new ArrayList<String>();

        for (String host : hostArray) {
            String redisConnStr = host + ":" + port;
            rtn.add(redisConnStr);
        }

        return rtn;
    }
}
