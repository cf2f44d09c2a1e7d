// Stand-in for the platform library's memcached storage (outside code): hands on to spymemcached.
package com.weibo.api.commons.memcache;

import cn.vika.memcached.CasValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

/**
 * A memcached cache of serializable values (long[], byte[], char[], Byte, Integer...), through
 * spymemcached's serializing transcoder. Spring: {@code <constructor-arg value="${memcached.servers}"/>}
 * ("host:port", several separated by spaces or commas), destroy-method "shutdown".
 * An expiry Date counts as seconds from now: new Date(300000L) keeps the item 300 s.
 */
public class CacheAble<T> {

    private final MemcachedClient client;

    public CacheAble(String servers) throws IOException {
        client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
                AddrUtil.getAddresses(servers));
    }

    @SuppressWarnings("unchecked")
    public T get(String key) {
        return (T) client.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, T> getMulti(String[] keys) {
        return (Map<String, T>) (Map<String, ?>) client.getBulk(Arrays.asList(keys));
    }

    public boolean set(String key, T value) {
        return set(key, value, 0);
    }

    public boolean set(String key, T value, Date expdate) {
        return set(key, value, (int) (expdate.getTime() / 1000));
    }

    private boolean set(String key, T value, int exp) {
        try {
            return client.set(key, exp, value).get();
        } catch (Exception e) {
            throw new IllegalStateException("memcached set failed, key=" + key, e);
        }
    }

    public boolean delete(String key) {
        try {
            return client.delete(key).get();
        } catch (Exception e) {
            throw new IllegalStateException("memcached delete failed, key=" + key, e);
        }
    }

    /** The value with its CAS id, or null when the key is not cached. */
    @SuppressWarnings("unchecked")
    public CasValue<T> getCas(String key) {
        CASValue<Object> found = client.gets(key);
        return found == null ? null : new CasValue<T>(found.getCas(), (T) found.getValue());
    }

    /** Writes cas.getValue() only if the item still has cas.getCas(); false when it changed or went. */
    public boolean cas(String key, CasValue<T> cas) {
        return client.cas(key, cas.getCas(), cas.getValue()) == CASResponse.OK;
    }

    public void shutdown() {
        client.shutdown();
    }
}
