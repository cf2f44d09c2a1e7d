// Stand-in for the platform library's memcache-protocol client (outside code): hands on to spymemcached.
package cn.galvevio.api.commons.cache;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.transcoders.SerializingTranscoder;

/**
 * Writes to a memcache-protocol server; the project points it at the MCQ queue server, where "set"
 * enqueues. Strings go as plain UTF-8 (never compressed), so queue readers get the text back.
 * Spring: {@code <constructor-arg value="${mcq.host}:${mcq.port}"/>}.
 */
public class MemcacheClient {

    private final MemcachedClient client;
    private final SerializingTranscoder transcoder = new SerializingTranscoder();

    public MemcacheClient(String servers) throws IOException {
        client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
                AddrUtil.getAddresses(servers));
        transcoder.setCompressionThreshold(Integer.MAX_VALUE);
    }

    public boolean set(String key, Object value) {
        try {
            return client.set(key, 0, value, transcoder).get();
        } catch (Exception e) {
            throw new IllegalStateException("memcache set failed, key=" + key, e);
        }
    }
}
