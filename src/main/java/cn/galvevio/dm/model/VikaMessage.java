package cn.galvevio.dm.model;

/**
 * A system message pushed to the IM servers as an {@code <x xmlns="vika:sysmsg">} element (see
 * ProtoBuffUtil.getSendXMessage). Null attributes are left out of the element.
 */
public class VikaMessage {

    private String resource;
    private String type;
    private String action;
    private Long expire;
    private String actionlink;
    private String actiontitle;
    private Integer vers;
    private Long sysid;
    private String data;
    private String extend;

    public String getResource() {
        return resource;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public Long getExpire() {
        return expire;
    }

    public String getActionlink() {
        return actionlink;
    }

    public String getActiontitle() {
        return actiontitle;
    }

    public Integer getVers() {
        return vers;
    }

    public Long getSysid() {
        return sysid;
    }

    public String getData() {
        return data;
    }

    public String getExtend() {
        return extend;
    }
}
