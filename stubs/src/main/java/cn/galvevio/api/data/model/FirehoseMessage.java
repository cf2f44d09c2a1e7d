// Stand-in for the platform library's firehose message (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

/**
 * One firehose event: type names the object kind, event what happened to it.
 */
public class FirehoseMessage {

    public String type;
    public String event;
    public DirectMessage dm;
}
