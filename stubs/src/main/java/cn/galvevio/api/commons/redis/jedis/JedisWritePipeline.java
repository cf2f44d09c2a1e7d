// Stand-in for the platform library's Redis write pipeline (outside code): hands on to a Jedis 2.2.1 Pipeline.
package cn.galvevio.api.commons.redis.jedis;

import redis.clients.jedis.Pipeline;

public class JedisWritePipeline {

    private final Pipeline pipeline;

    JedisWritePipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void incrBy(String key, int num) {
        pipeline.incrBy(key, num);
    }
}
