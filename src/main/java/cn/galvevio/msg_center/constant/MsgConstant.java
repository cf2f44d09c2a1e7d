/*
 * Shared constants. The two table-type keys are passed to the cluster lookups that choose the
 * database, the table suffix and the JDBC template.
 */
package cn.galvevio.msg_center.constant;

public class MsgConstant {

    public static final int OP_TIMEOUT_H=500;
    public static final int OP_TIMEOUT_L=100;

    public static final String MSG_DB_PLUGIN_SET = "plugin_set";
    public static final String MSG_DB_MSG_LIST = "msg_list";
    
    public static final String MSG_MC_PLUGIN_SET_SUFFIX = ".ps";
}
