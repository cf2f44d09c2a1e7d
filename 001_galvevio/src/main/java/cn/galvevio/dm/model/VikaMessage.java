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

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getExpire() {
        return expire;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public String getActionlink() {
        return actionlink;
    }

    public void setActionlink(String actionlink) {
        this.actionlink = actionlink;
    }

    public String getActiontitle() {
        return actiontitle;
    }

    public void setActiontitle(String actiontitle) {
        this.actiontitle = actiontitle;
    }

    public Integer getVers() {
        return vers;
    }

    public void setVers(Integer vers) {
        this.vers = vers;
    }

    public Long getSysid() {
        return sysid;
    }

    public void setSysid(Long sysid) {
        this.sysid = sysid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
