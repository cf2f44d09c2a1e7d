/*
 * Constants shared by the contact code: batch and size limits, timeouts, counter key names,
 * storage space names, and two enums mapping permission flags to bytes and cached-entry kinds to
 * key suffixes. The 30L literal keeps the thirty-day expiry in long arithmetic, since
 * 2,592,000,000 ms is beyond the int range.
 */
package cn.galvevio.user.contact.contacts;

public class UserContactConstants {

    /**
     * 对应每次从数据获取用户通讯录数量
     */
    public static final int BATCH_INSERT_SIZE = 200;

    /**
     * 判断短信号码的长度
     */
    public static final int USER_CONTACT_INFO_MC_SIZE = 28;

    /**
     * 获取通信录短信号码
     */
    public static final int USER_CONTACT_MC_SIZE = 40;

    /**
     * 通讯录短信号码的长度
     */
    public static final int USER_CONTACT_TEL_LENGTH = 24;

    /**
     * 客户端提交短信号码的截取长度
     */
    public static final int USER_CONTACT_MAX_MC_SIZE = 200;

    /**
     * 最大值 2000
     */
    public static final int MAX_USER_CONTACT_SIZE = 2000;

    /**
     * 数据库中存放时间截
     */
    public static final long EXPIRE_TIME = 30L * 24 * 60 * 60 * 1000;

    /**
     * 加粉时，小于此最大值放回加粉缓存
     */
    public static final int MAX_FOLLOW_COUNT = 50000;

    public static final String SEPARATE = ",";

    /**
     * 根据uid批量接口，
     */
    public static final int MAX_REQUEST_MULTIUID_LENGTH = 90;

    public static final int MAX_REQUEST_BAMISSO_LENGTH = 29;

    /** 批量接口超时时间2秒 */
    public static final int REQUEST_TIME_OUT = 2000;

    /** uid批量接口连续超时的计数器键名 */
    public static final String REQUEST_MULTIUID_TIME_OUT = "timeout_multiuid";

    /** bamisso批量接口连续超时的计数器键名 */
    public static final String REQUEST_BAMISSO_TIME_OUT = "timeout_bamisso";

    /** 操作超时降级时间100毫秒 */
    public static final int OP_TIMEOUT_L = 100;

    /** 操作超时降级时间500毫秒 */
    public static final int OP_TIMEOUT_H = 500;

    /** 保存用户通讯录的空间名称 */
    public static final String USER_CONTACT_BASE = "user_contact_base";

    /** 保存用户通讯录列表的空间 */
    public static final String USER_CONTACT_LIST = "user_contact_list";

    /**
     * Permission flag stored as a byte (ALLOW is 1, NOT_ALLOW is 0), matching the byte perm taken
     * by saveUserContactAuth and returned by getUserContactAuth in UserContactDao.
     */
    public enum ContactPermType {
        /**
         * 允许
         */
        ALLOW((byte) 1),
        /**
         * 不允许
         */
        NOT_ALLOW((byte) 0);

        private byte value;

        ContactPermType(byte value) {
            this.value = value;
        }

        /**
         * Returns the byte form of the flag, suitable for passing to the DAO's byte-typed
         * permission parameter.
         */
        public byte value() {
            return this.value;
        }
    }

    /**
     * Each constant holds a short string, returned by value(), that tells apart the cached contact
     * entries: auth flag, basic info, contact list and upload lock.
     */
    public enum ContactCacheSuffix {
        /**
         * 用户授权标志后缀
         */
        USER_CONTACT_AUTH(".uca"),
        /**
         * 用户基本信息后缀
         */
        USER_CONTACT_INFO(".uci"),
        /**
         * 用户通讯录列表后缀
         */
        USER_CONTACT_LIST(".ucl"),
        /**
         * 上传通讯录列表锁后缀
         */
        USER_CONTACT_UPLOAD(".ucu");

        private String suffix;

        ContactCacheSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String value() {
            return this.suffix;
        }
    }


}
