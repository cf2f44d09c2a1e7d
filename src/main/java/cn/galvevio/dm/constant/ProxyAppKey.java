package cn.galvevio.dm.constant;

/**
 * App keys the service acts under when it calls on a client's behalf.
 */
public enum ProxyAppKey {
    WIRELESS("MOBILE_APP_KEY");

    private final String type;

    private ProxyAppKey(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
