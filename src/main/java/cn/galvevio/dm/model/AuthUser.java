package cn.galvevio.dm.model;

/**
 * The caller of a request: uid, the app it called through (appid, appkey) and its IP address
 * as text.
 */
public class AuthUser {

    private long uid;

    private String ip;

    private int appid;

    private String appkey;

    public AuthUser() {
    }

    public AuthUser(long uid, String ip, int appid) {
        this.uid = uid;
        this.ip = ip;
        this.appid = appid;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }
}
