/*
 * Wraps a protobuf VikaPacket that carries messages between server nodes, tagged with a sort code
 * and a subSort code. An instance works one of two ways. It is outgoing when made from a source
 * host and codes: fields go onto a builder, and getVikaPacket turns them into a packet. It is
 * incoming when it wraps an already parsed packet. Getters read the wrapped packet when there is
 * one, and otherwise the builder. Type holds the code constants and a two-level name table, and
 * each instance also carries a small countdown counter (ttl) that callers decrease, check and
 * reset.
 */
package cn.galvevio.dm.protobuf;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 威卡协议
 * 
 */
public class VikaProtocol {
    private static Logger log = Logger.getLogger("comm");
    
    public static final byte DEFAULT_BYTE = 0;             // 默认的默认byte值
    public static final int DEFAULT_INT = 0;              // 默认的默认int值
    public static final String MAIN_SEPERATOR = ",";      // 主分割符，英文逗号
    public static final String SUB_SEPERATOR = "|";       // 次分割符，竖线
    // 类型内容
    public static class Type {
        public static final int SORT_XML = 1;
        public static final int SORT_BROADCAST_XML = 2;
        public static final int SORT_USER = 3;
        public static final int SORT_SERVER = 4;
        public static final int XML_PRESENCE_PUBLISH = 1;
        public static final int XML_PRESENCE_S2S = 2;
        public static final int XML_MESSAGE = 3;
        public static final int XML_IQ = 4;
        public static final int BROADCAST_XML_PRESENCE = 1;
        public static final int BROADCAST_XML_MESSAGE = 2;
        public static final int BROADCAST_XML_IQ = 3;
        public static final int USER_LOGIN_CONFLICT = 1;
        public static final int USER_DEL_USER_INFO_CACHE = 2;
        public static final int USER_DEL_PRIVACY_LIST_CACHE = 3;
        public static final int USER_DEL_ROSTER_CACHE = 5;
        public static final int USER_DEL_SUBSCIBE_LIST_CACHE = 6;
        public static final int USER_DIRECTED_PRESENCE_LOGOUT = 21; // presence 主动logout
        public static final int SERVER_CONNECT_HEARTBEAT = 1;// 连接心跳检测
        public static final int SERVER_CONNECT_CLOSE = 2; // 链接关闭通知
        public static final int SERVER_MUC_CONFERENCE_BAKCHECK = 21;
        public static final int SERVER_MUC_CONFERENCE_BAKCHECK_RESP = 22;
        public static final int SERVER_MUC_GROUP_BAKCHECK = 23;
        public static final int SERVER_MUC_GROUP_BAKCHECK_RESP = 24;
        public static final int SERVER_MUC_FINANCE_CONFERENCE_BAKCHECK = 25;
        public static final int SERVER_MUC_FINANCE_CONFERENCE_BAKCHECK_RESP = 26;
        public static final int SERVER_MUC_FINANCE_GROUP_BAKCHECK = 27;
        public static final int SERVER_MUC_FINANCE_GROUP_BAKCHECK_RESP = 28;
        
        // 重新部署通知
        public static final int SERVER_REDEPLOY_OPENFIRE = 41;
        public static final int SERVER_REDEPLOY_MUC = 51;
        public static final int SERVER_REDEPLOY_GUC_GW = 61;
        
        /**
         * Looks up the sort's table, then the subSort in it; for example sort 4 with subSort 22
         * yields "server_muc_conference_bak_check_resp", while a known sort with an unlisted
         * subSort returns null.
         */
        public static String getSubSortName(int sort, int subSort) {
            return protocolNames.get(sort).get(subSort);
        }
        
        /**
         * Filled once by the static block when Type is initialised and only read afterwards; a new
         * code needs both a constant and a put in that block, or getSubSortName will not find its
         * name.
         */
        private static final Map<Integer, Map<Integer, String>> protocolNames = new HashMap<Integer, Map<Integer, String>>();
        static {
            protocolNames.put(SORT_XML, new HashMap<Integer, String>());
            protocolNames.get(SORT_XML).put(XML_PRESENCE_PUBLISH, "presence_publish");
            protocolNames.get(SORT_XML).put(XML_PRESENCE_S2S, "presence_s2s");
            protocolNames.get(SORT_XML).put(XML_MESSAGE, "message");
            protocolNames.get(SORT_XML).put(XML_IQ, "iq");

            protocolNames.put(SORT_BROADCAST_XML, new HashMap<Integer, String>());
            protocolNames.get(SORT_BROADCAST_XML).put(BROADCAST_XML_PRESENCE, "broadcast_presence");
            protocolNames.get(SORT_BROADCAST_XML).put(BROADCAST_XML_MESSAGE, "broadcast_message");
            protocolNames.get(SORT_BROADCAST_XML).put(BROADCAST_XML_IQ, "broadcast_iq");
            
            protocolNames.put(SORT_USER, new HashMap<Integer, String>());
            protocolNames.get(SORT_USER).put(USER_LOGIN_CONFLICT, "user_login_conflict");
            protocolNames.get(SORT_USER).put(USER_DEL_USER_INFO_CACHE, "user_del_userInfo_cache");
            protocolNames.get(SORT_USER).put(USER_DEL_PRIVACY_LIST_CACHE, "user_del_privacy_list_cache");
            protocolNames.get(SORT_USER).put(USER_DEL_ROSTER_CACHE, "user_del_roster_cache");
            protocolNames.get(SORT_USER).put(USER_DEL_SUBSCIBE_LIST_CACHE, "user_del_subscribe_list");
            protocolNames.get(SORT_USER).put(USER_DIRECTED_PRESENCE_LOGOUT, "user_directed_presence_logout");
            
            protocolNames.put(SORT_SERVER, new HashMap<Integer, String>());
            protocolNames.get(SORT_SERVER).put(SERVER_CONNECT_HEARTBEAT, "server_connect_heartbeat");
            protocolNames.get(SORT_SERVER).put(SERVER_CONNECT_CLOSE, "server_connect_close");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_CONFERENCE_BAKCHECK, "server_muc_conference_bak_check");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_GROUP_BAKCHECK, "server_muc_group_bak_check");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_CONFERENCE_BAKCHECK_RESP, "server_muc_conference_bak_check_resp");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_GROUP_BAKCHECK_RESP, "server_muc_group_bak_check_resp");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_FINANCE_CONFERENCE_BAKCHECK, "server_muc_finance_conference_bak_check");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_FINANCE_CONFERENCE_BAKCHECK_RESP, "server_muc_finance_conference_bak_check_resp");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_FINANCE_GROUP_BAKCHECK, "server_muc_finance_group_bak_check");
            protocolNames.get(SORT_SERVER).put(SERVER_MUC_FINANCE_GROUP_BAKCHECK_RESP, "server_muc_financ_group_bak_check_resp");
            protocolNames.get(SORT_SERVER).put(SERVER_REDEPLOY_OPENFIRE, "openfire_redeploy_notify");
            protocolNames.get(SORT_SERVER).put(SERVER_REDEPLOY_MUC, "muc_redeploy_notify");
            protocolNames.get(SORT_SERVER).put(SERVER_REDEPLOY_GUC_GW, "guc_gw_redeploy_notify");

        }
    }
    
    protected static final int NON_INT_VALUE = 0;
    protected static final String NON_STRING_VALUE = "";
    protected VikaPacketProto.VikaPacket.Builder vikaPacketBuilder = null;
    protected VikaPacketProto.VikaPacket vikaPacket = null;
    
    /**
     * 构造方法
     * @param srcHost 源节点ID
     * @param sort 大分类
     * @param subSort 小分类
     */
    public VikaProtocol(String srcHost, int sort, int subSort) {
        // Outgoing path: only the builder is created here and vikaPacket stays null, so
        // getSerializedSize throws on instances made this way.
        this.vikaPacketBuilder = VikaPacketProto.VikaPacket.newBuilder();
        vikaPacketBuilder.setSrcHost(srcHost);
        vikaPacketBuilder.setSort(sort);
        vikaPacketBuilder.setSubSort(subSort);
    }

    /**
     * Each call builds a new packet from the builder's current fields, so fields set after one
     * call show up only in packets from later calls.
     */
    public VikaPacketProto.VikaPacket getVikaPacket() {
        return vikaPacketBuilder.build();
    }
    
    /**
     * Incoming path: keeps an existing packet and creates no builder, so the getters below answer
     * from this packet.
     */
    protected VikaProtocol(VikaPacketProto.VikaPacket vikaPacket) {
        this.vikaPacket = vikaPacket;
    }
    
    /**
     * Sets optional fields for subclasses. A null string or a negative type or flag leaves that
     * field untouched, so 0 is written but -1 means not given. For example build(null, "b", -1, 0,
     * null) sets only the recipient and a flag of 0.
     */
    protected void build(String from, String to, int type, int flag, String content) {
        if (null != from) vikaPacketBuilder.setSender(from);
        if (null != to) vikaPacketBuilder.setRecipient(to);
        if (type > -1) vikaPacketBuilder.setType(type);
        if (flag > -1) vikaPacketBuilder.setFlag(flag);
        if (null != content) vikaPacketBuilder.setContent(content);
    }
    
    /**
     * A null route chart is skipped, so an earlier value on the builder stays in place.
     */
    public void setRouteChart(String routeChart) {
        if (null != routeChart) vikaPacketBuilder.setRouteChart(routeChart);
    }
    
    /**
     * Reports a size only for an instance that wraps a packet; one still holding a builder throws
     * IllegalArgumentException rather than building a packet.
     */
    public int getSerializedSize() {
        if (null != vikaPacket) {
            return vikaPacket.getSerializedSize();
        }
        throw new IllegalArgumentException("Error: have not built for getSerializedSize ,packet:" + this.toString());
    }
    
    /**
     * The wrapped packet wins when present; otherwise the value set on the builder by the
     * constructor is returned, and getSort and getSubSort follow the same rule.
     */
    public String getSrcHost() {
        if (null != vikaPacket) {
            return vikaPacket.getSrcHost();
        }
        return vikaPacketBuilder.getSrcHost();
    }
    
    public int getSort() {
        if (null != vikaPacket) {
            return vikaPacket.getSort();
        }
        return vikaPacketBuilder.getSort();
    }
    
    public int getSubSort() {
        if (null != vikaPacket) {
            return vikaPacket.getSubSort();
        }
        return vikaPacketBuilder.getSubSort();
    }
    
    /**
     * Resolves the current sort and subSort through the Type table, so it works the same for
     * outgoing and incoming instances.
     */
    public String getSubSortName() {
        return Type.getSubSortName(getSort(), getSubSort());
    }
    
    /**
     * Public and not final, so it can be changed at runtime; only resetTtl reads it, while ttl
     * starts from its own literal 3.
     */
    public static int MAX_TTL = 3;
    private int ttl = 3;
    
    
    /**
     * Decrements first and returns the new value: starting from 3, calls return 2, 1, 0, and
     * isAlive turns false once 0 is reached; further calls keep going negative.
     */
    public int decreaseTTL() {
        return --ttl;
    }
    
    public boolean isAlive() {
        return ttl > 0;
    }
    
    /**
     * Restores the counter from the current MAX_TTL, which may differ from the initial 3 if
     * MAX_TTL was changed.
     */
    public void resetTtl() {
        this.ttl = MAX_TTL;
    }

    public int getTtl() {
        return ttl;
    }

}
