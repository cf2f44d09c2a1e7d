package cn.galvevio.dm.protobuf;

/**
 * One IM server of the host table: node id, address, and whether it may take over (flag > 0).
 */
public class ImsTable {

    private int id;
    private String host;
    private int port;
    int flag;
    private String srcHost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getSrcHost() {
        return srcHost;
    }

    public void setSrcHost(String srcHost) {
        this.srcHost = srcHost;
    }
}
