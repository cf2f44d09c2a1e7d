// Stand-in for the platform library's Redis pipeline callback (outside code): only the members this project calls.
package cn.galvevio.api.commons.redis.jedis;

/** Queues writes on the pipeline JedisPort.pipeline hands it; they are sent when call returns. */
public interface JedisPipelineWriteCallback {

    void call(JedisWritePipeline pipeline);
}
