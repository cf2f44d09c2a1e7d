/*
 * Holds the error descriptors of the autoreply calls as shared static constants, each an HTTP
 * status, a numeric code and a message template, with an optional second template in errorMsgEng.
 * getErrorMsg returns the first template raw, getErrorMsg(Object...) fills its %s slots, and
 * toString joins the code and both templates with tabs. The class shares its simple name with
 * cn.galvevio.dm.api.ExcepFactor but not its constants, so the import a file uses decides the
 * codes and statuses it answers with.
 */
package cn.galvevio.dm.autoreply.exceptions;

import java.io.Serializable;

import com.weibo.api.HttpStatus;

/**
 * Error descriptor holding an HTTP status, a numeric code and a message template. The static
 * constants are shared by every throw and have no setters, so their fields do not change after
 * construction.
 */
public class ExcepFactor implements Serializable {
    private static final long serialVersionUID = -1987140672899658700L;

    private HttpStatus httpStatus;

    private int errorCode;

    private String errorMsg;

    /**
     * Set only by the four-argument constructor and read only by toString; getErrorMsg never
     * returns it, and it is null for every three-argument constant.
     */
    private String errorMsgEng;

    /**
     * The only constant here with INTERNAL_SERVER_ERROR; all the others answer BAD_REQUEST, except
     * METHOD_NOT_ALLOWED.
     */
    public static final ExcepFactor E_DEFAULT = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10001, "系统内部错误!");

    public static final ExcepFactor E_AUTH = new ExcepFactor(HttpStatus.BAD_REQUEST, 10002, "用户未开通平台服务!");

    /**
     * This and E_DB_Delete_Map report, by their messages, that the first of two deletes went
     * through and the second did not, under a client-error status.
     */
    public static final ExcepFactor E_DB_Delete_Content = new ExcepFactor(HttpStatus.BAD_REQUEST, 10003, "删除关键词成功，删除回复内容失败错误!");

    public static final ExcepFactor E_DB_Delete_Map = new ExcepFactor(HttpStatus.BAD_REQUEST, 10004, "删除rule user表成功， 删除rule Map表失败错误!");

    public static final ExcepFactor E_UID = new ExcepFactor(HttpStatus.BAD_REQUEST, 10005, "ID参数错误");

    public static final ExcepFactor E_PARAM = new ExcepFactor(HttpStatus.BAD_REQUEST, 10006, "Http请求参数错误");

    public static final ExcepFactor E_TEXT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10007, "文本内容非法");

    public static final ExcepFactor E_RULE = new ExcepFactor(HttpStatus.BAD_REQUEST, 10008, "关键词规则名非法");

    public static final ExcepFactor E_KEYWORD = new ExcepFactor(HttpStatus.BAD_REQUEST, 10009, "关键词非法");

    /**
     * From here the codes run from 100010 to 100037, six digits rather than 10010 onward; clients
     * receive these exact integers.
     */
    public static final ExcepFactor E_REPLY_TYPE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100010, "回复类型非法");

    public static final ExcepFactor E_REPLY_TRIGGER = new ExcepFactor(HttpStatus.BAD_REQUEST, 100011, "自动回复开关参数非法");

    public static final ExcepFactor E_NULL_ADDFOLLOW = new ExcepFactor(HttpStatus.BAD_REQUEST, 100012, "加关注获取返回内容空异常");

    public static final ExcepFactor E_NULL_DM = new ExcepFactor(HttpStatus.BAD_REQUEST, 100013, "私信获取返回内容空异常");

    public static final ExcepFactor E_KEYWORD_PARAM = new ExcepFactor(HttpStatus.BAD_REQUEST, 100014, "设置关键词自动回复参数错误");

    public static final ExcepFactor E_RULE_STORAGE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100015, "存储rule异常");

    public static final ExcepFactor E_KEYWORD_ITEM_STORAGE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100016, "存储关键词异常");

    public static final ExcepFactor E_NULL_KEYWORD = new ExcepFactor(HttpStatus.BAD_REQUEST, 100017, "规则信息获取返回内容空异常");

    public static final ExcepFactor E_DELETE_KEYWORD_ITEM = new ExcepFactor(HttpStatus.BAD_REQUEST, 100018, "关键词信息删除失败异常");

    public static final ExcepFactor E_DELETE_RULE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100019, "规则删除失败异常");

    public static final ExcepFactor E_ADD_KEYWORD = new ExcepFactor(HttpStatus.BAD_REQUEST, 100020, "添加关键词超额异常");

    public static final ExcepFactor E_RULE_NOT_EXISTED = new ExcepFactor(HttpStatus.BAD_REQUEST, 100021, "规则不存在异常");

    public static final ExcepFactor E_USER_INFO = new ExcepFactor(HttpStatus.BAD_REQUEST, 100022, "用户信息数据库未找到");

    public static final ExcepFactor E_USER_ENABLE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100023, "用户开关设置异常");

    public static final ExcepFactor E_DATA = new ExcepFactor(HttpStatus.BAD_REQUEST, 100024, "data内容非法");

    public static final ExcepFactor E_URLCODE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100025, "URL解码错误");

    public static final ExcepFactor E_RULE_INFO = new ExcepFactor(HttpStatus.BAD_REQUEST, 100026, "用户规则信息未找到");

    public static final ExcepFactor E_TAUTH = new ExcepFactor(HttpStatus.BAD_REQUEST, 100027, "用户认证失败");

    public static final ExcepFactor E_DELETE_AUTOREPLY = new ExcepFactor(HttpStatus.BAD_REQUEST, 100028, "删除用户回复内容异常");

    public static final ExcepFactor E_DATA_JSON = new ExcepFactor(HttpStatus.BAD_REQUEST, 100029, "data属性Json格式不正确");

    public static final ExcepFactor E_REPLYTYPE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100030, "用户模式不匹配");

    public static final ExcepFactor E_PAGE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100031, "该页不存在内容");

    public static final ExcepFactor E_RULE_ALREADY_EXISTED = new ExcepFactor(HttpStatus.BAD_REQUEST, 100032, "该种规则已经存在");

    public static final ExcepFactor E_RULE_EXCEED_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100033, "规则超过总规则数");

    public static final ExcepFactor UNAUTHORIZED_TO_SYSTEM_RULE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100034, "系统默认分组不能修改");

    public static final ExcepFactor MODE_ALL_CLOSE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100035, "编辑者模式和开发者模式都被关闭");

    public static final ExcepFactor AUTO_REPLY_CLOSE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100036, "自动回复开关关闭");

    public static final ExcepFactor E_MOVE_USER_IN_PAY_SUB = new ExcepFactor(HttpStatus.BAD_REQUEST, 100037, "不能将用户移入或者移出付费订阅分组");

    /**
     * The template contains %s, so throw it through the varargs constructor; for example, the
     * argument "uid" gives "Miss required parameter uid, see doc for more info".
     */
    public static final ExcepFactor PARAM_MISS = new ExcepFactor(HttpStatus.BAD_REQUEST, 10016, "Miss required parameter %s, see doc for more info", "缺失必选参数 %s，请参考API文档");

    /**
     * The first template takes three arguments: name, expected value and actual value. E.g.
     * ("count", "int", "abc") gives "Parameter count's value invalid, expect int , but get abc ,
     * see doc for more info". It shares code 10016 with PARAM_MISS, so only the message tells them
     * apart.
     */
    public static final ExcepFactor PARAM_EXCEPT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10016, "Parameter %s's value invalid, expect %s , but get %s , see doc for more info",
            "参数值非法，需为 (%s)，实际为 (%s)，请参考API文档");

    /**
     * Answers with status METHOD_NOT_ALLOWED and code 10021, the same pair as E_METHOD_ERROR of
     * the api package.
     */
    public static final ExcepFactor METHOD_NOT_ALLOWED = new ExcepFactor(HttpStatus.METHOD_NOT_ALLOWED, 10021, "非法请求格式");

    /**
     * Answers BAD_REQUEST with code 40028, unlike the api package's E_SINA, which answers
     * INTERNAL_SERVER_ERROR with 10001.
     */
    public static final ExcepFactor E_SINA = new ExcepFactor(HttpStatus.BAD_REQUEST, 40028, "remote service error!", "远程服务出错");

    /**
     * Protected, so only subclasses and this package can define further factors; errorMsgEng stays
     * null here.
     */
    protected ExcepFactor(final HttpStatus httpStatus, final int errorCode, final String errorMsg) {
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Used by the four-argument constants; the third argument is what getErrorMsg returns.
     */
    protected ExcepFactor(final HttpStatus httpStatus, final int errorCode, final String errorMsg, final String errorMsgEng) {
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorMsgEng = errorMsgEng;
    }

    public HttpStatus getStatus() {
        return this.httpStatus;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the raw template with any %s placeholders left in place.
     */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Fills placeholders with String.format. Too few arguments throw
     * MissingFormatArgumentException, extra ones are ignored, and a template with no % comes back
     * unchanged.
     */
    public String getErrorMsg(final Object... args) {
        return String.format(this.errorMsg, args);
    }

    @Override
    public String toString() {
        // For E_UID this prints 10005, a tab, its template, a tab and the text null, because
        // String.format renders the unset errorMsgEng that way.
        return String.format("%s\t%s\t%s", this.getErrorCode(), this.getErrorMsg(), this.errorMsgEng);
    }
}
