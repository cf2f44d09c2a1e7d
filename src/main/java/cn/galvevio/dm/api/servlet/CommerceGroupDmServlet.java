/*
 * Sends one commerce batch direct message to many receivers and answers with JSON. The outer
 * process(request, response) sets UTF-8 and the JSON content type, builds an AuthUser from the
 * cuid, cip, appid and appkey headers, and turns every DMException or other Exception into a JSON
 * error body with a status code. The inner process(user, request, response) parses the receiver
 * uids, builds the DirectMessage from plain text or typed JSON data, validates and stores its
 * content, and then starts a CommerceGroupDmFansDivider with the message and receivers. init()
 * must fill the service fields from the web application context (or the setters must) before any
 * request arrives. A CommerceGroupMockServletRequest with dm_id skips validation and storage, and
 * a CommerGroupMockServletResponse gets the id in its returnMap instead of a written body.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonUtil;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.service.CommerceFriendService;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.DmType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.constant.VersionName;
import cn.galvevio.dm.dao.DirectMessageContentDao;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.CommerceGroupDmFansDivider;
import cn.galvevio.dm.processor.GroupDmHelper;
import cn.galvevio.dm.processor.GroupMessageWriter;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.service.GroupApiService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.service.ShortURLService;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.groupdm.GroupDmProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * getVersionName, isSupported and createFansDivider are hooks a subclass can override; the service
 * fields are reached by name from init() or the setters.
 */
public class CommerceGroupDmServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    protected GroupApiService apiService;        // API检查相关服务处理类
    public GroupMessageWriter directMessageWriter; // 用户的写入处理类
    protected PostSourceService postSourceService; // 应用服务处理元数据入口
    protected ShortURLService shortURLService;  // 短URL服务处理类
    protected UserService userService;  // 用户服务处理类
    protected DmWhiteListService dmWhiteListService; // 白名单服务
    protected DirectMessageContentDao directMessageContentDao;    
    public CommerceFriendService commerceFriendService;
    public DMBlockService blockService;
    public GroupDmHelper groupDmHelper;
    /**
     * Only field that destroy() releases.
     */
    public GroupDmProcessor groupDmProcessor;

    /**
     * GET and POST share one path; any method filtering is left to isSupported.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        process(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        process(request, response);
    }

    /**
     * Handles DMException and other exceptions inside itself and writes a JSON error body; user
     * stays null when the failure happens before or inside getAuthUser, which chooses the log form
     * below.
     */
    public void process(HttpServletRequest request, HttpServletResponse response) {
        AuthUser user = null;
        String verName = getVersionName();
        try {
            // The request encoding must be set before any parameter is read, or it has no effect
            // on parameter decoding.
            request.setCharacterEncoding("UTF-8");          //设置编码集
            response.setCharacterEncoding("UTF-8");          
            response.setContentType("application/json; charset=utf-8");
            if (!isSupported(request.getMethod())) {
                throw new DMException(
                        ExcepFactor.E_METHOD_ERROR);
            }
            // A missing cuid header raises E_ILLEGAL_REQUEST here; a non-numeric one raises
            // NumberFormatException, which lands in the generic branch below.
            user = getAuthUser(request); // 获取登陆用户信息
            ApiLogger.info(verName + ",class=" + this.getClass().getSimpleName() + ",uid=" + user.getUid());
            process(user, request, response);
        } catch (DMException e) {
            try {
                // Body shape is {"error":msg,"error_code":code,"request":uri}, and the HTTP status
                // comes from the exception's factor, so each DMException kind maps to its own
                // status.
                String excRep = String.format(
                        "{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}",
                        e.getMessage(),
                        e.getExcepFactor().getErrorCode(),
                        JsonUtil.toJsonStr(request.getRequestURI()));
                response.setStatus(e.getExcepFactor().getStatus()
                        .getStatusCode());         
                response.getWriter().println(excRep); 
                // A null user means the request never got past header parsing, so there is no uid
                // to log.
                if (user == null) {
                    ApiLogger.warn(verName + " process fail: " + excRep);
                } else {
                    ApiLogger.warn(verName + " process fail uid= " + user.getUid() + ": " + excRep);
                }
            } catch (IOException e1) {
                ApiLogger.error("AbstractDMServlet " + verName
                        + " process : fail to write repsone", e1);
            }
        } catch (Exception e) {
            try {
                // Any non-DMException gets the fixed E_SINA message, code and status; the real
                // exception is only logged below.
                String excRep = String.format(
                        "{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}",
                        ExcepFactor.E_SINA.getErrorMsg(),
                        ExcepFactor.E_SINA.getErrorCode(),
                        JsonUtil.toJsonStr(request.getRequestURI()));
                response.setStatus(ExcepFactor.E_SINA.getStatus().getStatusCode());    
                response.getWriter().println(excRep);
            } catch (IOException e1) {
                ApiLogger.error("AbstractDMServlet " + verName
                        + " process : fail to write repsone", e1);
            }
            // 打印类全名
            ApiLogger.error(this.getClass() + " " + verName
                    + " api process fail", e);
        }
    }

    /**
     * 获取登陆用户信息
     * 
     * @param request
     *            请求
     * @return
     */
    protected AuthUser getAuthUser(HttpServletRequest request) {
        // The cuid header is the only required identity field; every other header may be absent.
        if(request.getHeader("cuid")==null){
            throw new DMException(ExcepFactor.E_ILLEGAL_REQUEST);
        }
        AuthUser user = new AuthUser();
        
        // Long.parseLong throws NumberFormatException for a blank or non-numeric value such as
        // "abc".
        long uid = Long.parseLong(request.getHeader("cuid"));       //设置用户id
        String ip = request.getHeader("cip");    //用户IP
        int appid = CommonUtil.parseInteger(request.getHeader("appid"));       //应用ID
        String appkey = request.getHeader("appkey");     //应用KEY
        // When the appkey header is absent, the "source" query parameter is used instead and may
        // also be null.
        if (appkey == null) {
            appkey = request.getParameter("source");
        }
        String remoteIp = request.getRemoteAddr();
        // With the switch on, the connecting address from getRemoteAddr, not the cip header, must
        // be on the API whitelist.
        if (SwitchController.WHITE_API_IP_SWITCH.get()) {
            if (!dmWhiteListService.isInWhiteApiIpList(remoteIp)) {
                ApiLogger.info("Api ip limit! class=" + this.getClass().getSimpleName() + ", fromIp=" + remoteIp);
                throw new DMException(ExcepFactor.E_ILLEGAL_REQUEST);
            }
        }
        user.setUid(uid);
        user.setAppid(appid);
        user.setAppkey(appkey);
        user.setIp(ip);
        return user;
    }

    /**
     * 处理版本
     * 
     * @return
     */
    public String getVersionName() {
        // Label that prefixes every log line and error log written by process.
        return VersionName.v4.toString();
    }

    /**
     * Returning false here makes process answer with E_METHOD_ERROR before any header is read.
     */
    protected boolean isSupported(String type) {
        return true;
    }

    /**
     * Looks each service up by bean name; a missing name makes getBean throw, and a bean of
     * another type makes the cast throw ClassCastException, so init fails.
     */
    public void init() {
        ApiLogger.info(this.getClass().getSimpleName() + " init begin!");
        WebApplicationContext context = WebApplicationContextUtils
                .getWebApplicationContext(getServletContext());
        directMessageWriter = (GroupMessageWriter) context.getBean("groupMessageWriter");
        userService = (UserService) context.getBean("userService");        
        postSourceService = (PostSourceService) context.getBean("postSourceService");
        shortURLService = (ShortURLService) context.getBean("shortURLService");   
        apiService = (GroupApiService) context.getBean("groupApiService");   
        dmWhiteListService = (DmWhiteListService) context.getBean("dmWhiteListService");
        commerceFriendService = (CommerceFriendService)context.getBean("commerceFriendService");
        blockService = (DMBlockService)context.getBean("dmBlockService");
        directMessageContentDao = (DirectMessageContentDao)context.getBean("directMessageContentDao");
        groupDmHelper = (GroupDmHelper)context.getBean("groupDmHelper");
        groupDmProcessor = (GroupDmProcessor)context.getBean("groupDmProcessor");
        ApiLogger.info(this.getClass().getSimpleName() + " init success! groupDmProcessor:" + groupDmProcessor);
    }
    
    /**
     * Guarded because init may have failed before groupDmProcessor was set.
     */
    public void destroy() {
        if (groupDmProcessor != null) {
            groupDmProcessor.destroy();
        }
    }

    /**
     * 处理请求实体
     * @param user
     *            用户信息
     * @param request
     *            请求
     * @param response
     *            返回
     */
    public void process(AuthUser user, HttpServletRequest request,
            HttpServletResponse response) {
        // timeHolder collects stage costs for the monitor log; t0 to t1 covers building and
        // validation, t1 to t2 covers storing content.
        StringBuilder timeHolder = new StringBuilder();
        long t0 = SystemTimer.currentTimeMillis();
        ApiLogger.info(this.getClass().getName()+":\t" + "request.getParameterMap()="
                + parameterMapToString(request)+"\t" + "ip=" + user.getIp()+"\t" + "appid=" + user.getAppid() +"\t"+ "owneruid="
                + user.getUid());

        // Example: "1001,1002" gives [1001, 1002]; "1,2," gives [1, 2] because split drops
        // trailing empties; "1,,2" or "1, 2" fails parsing. Without uids the array stays null and
        // the divider receives null.
        String receiverUids = request.getParameter("uids");
        long[] receiverUidAry = null;
        if (receiverUids != null) {
            String[] strUidAry = receiverUids.split(",");
            receiverUidAry = new long[strUidAry.length];
            for (int i = 0; i < receiverUidAry.length; i++) {
                try {
                    receiverUidAry[i] = Long.parseLong(strUidAry[i]);
                } catch (RuntimeException e) {
                    ApiLogger.error(e.getMessage(), e);
                    throw new DMException(
                            ExcepFactor.E_PARAM_INVALID_ERROR,
                            "uids", "divide by ,", receiverUids);
                }
            }
        }
        
        long t1 = 0;
        DirectMessage dm = null;
        // Mock path: the caller supplies an existing id, so the message is rebuilt but neither
        // validated nor stored, and t1 stays 0.
        Object objDmId = request.getParameter("dm_id");
        if ((request instanceof CommerceGroupMockServletRequest) && objDmId != null) {
            // A non-numeric dm_id throws NumberFormatException and ends in the generic error
            // branch.
            long dmid = Long.parseLong(objDmId.toString());
            dm = buildDm(user, request, timeHolder);
            dm.id = dmid; // 设置ID
            dm.mid = String.valueOf(dm.id); // 设置mid
            // created_at is derived from the id itself through UuidHelper, so it matches the id
            // that was given.
            dm.created_at = UuidHelper.getDateFromId(dm.id); // 设置ID对应的Date
            dm.receiver_box_type = DmBoxType.NONE.value();
            dm.sender_box_type = DmBoxType.NONE.value();
            dm.content_box_type = DmBoxType.BOTH.value();
            dm.content_box_type = DmBoxType.NONE.value();
        } else {
            // validDm throws E_DM_UP_ILLEGAL when the batch may not be published, which stops the
            // request before anything is stored.
            dm = buildDm(user, request, timeHolder);
            validDm(dm, user, request, timeHolder);
            
            t1 = SystemTimer.currentTimeMillis();
            // 这里消息不包含分发时的盒子状态，就当做两个盒子都不存在设置
            dm.receiver_box_type = DmBoxType.NONE.value(); // 收件箱
            dm.sender_box_type = DmBoxType.NONE.value(); // 发件箱
            dm.content_box_type = DmBoxType.BOTH.value(); // 内容箱
            // The returned object replaces dm, so the divider and the response use what the writer
            // gave back.
            dm = addDirectMessageContent(dm, user);
            // After storing, the content box is reset to NONE on the copy passed to the divider.
            dm.content_box_type = DmBoxType.NONE.value(); // 内容箱
        }
        ApiLogger.info(new StringBuilder(256)
                .append(this.getClass().getName())
                .append("; add content over; ")
                .append("senderId:").append(user.getUid()).append("; ")
                .append("request.getParameterMap():")
                .append(parameterMapToString(request)).append("; ")
                .append("dm.id:").append(dm.id).append("; ")
                .append("dm.text:").append(dm.text));
        // t2 marks the end of storage; the time spent starting the divider is not part of the cost
        // line.
        long t2 = SystemTimer.currentTimeMillis();
        startFansDivider(dm, user, request, receiverUidAry);

        // The cost line extends what validDm already appended to the same builder.
        if (SwitchController.SAVE_COSTTIME_MONITOR.get()) {
            if (timeHolder != null) {
                timeHolder.append(",").append(t1 - t0).append(",").append(t2 - t1).append(",").
                    append(",all=").append(t2 - t0);
                ApiLogger.info("send_batch.json:" + timeHolder.toString());
            }
        }

        // Access log line with the real client IP and the message rendered by toLogObj.
        LogUtil.scribeApi("uri=" + request.getRequestURI() 
                + "\t" + "appkey=" + user.getAppkey()
                + "\t" + "uid=" + user.getUid() 
                + "\t" + "ip=" + IpConvert.getRealIpAddr(request)
                + "\t" + "msg=" + toLogObj(dm));
        try {
            JsonBuilder jb = new JsonBuilder();
            jb.append("result", "true");
            jb.append("id", dm.id);
            // A mock response receives the id under "dmid" and no body; a real one gets
            // {"result":"true","id":...}.
            if (response instanceof CommerGroupMockServletResponse) {
                ((CommerGroupMockServletResponse)response).returnMap.put("dmid", dm.id);
            } else {
                response.getWriter().println(jb.flip().toString());
            }
        } catch (IOException e) {
            ApiLogger.error(this.getClass().getName() + " fail to write reponse : owneruid:"
                    + user.getUid(), e);
        }
    }
    /**
     * Renders parameters as "text=hi; uids=1,2; "; getParameter returns only the first value of a
     * repeated name.
     */
    private String parameterMapToString(HttpServletRequest request){
        StringBuilder sb = new StringBuilder();
        if (request != null) { 
            if (request.getParameterMap() != null) {
                for (Object key : request.getParameterMap().keySet()) { 
                    String value = request.getParameter(String.valueOf(key));
                    sb.append(key).append("=").append(value).append("; ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 入库
     * @param dm
     */
    public DirectMessage addDirectMessageContent(DirectMessage dm, AuthUser user) {
        // Stores the content with the sender's uid and ip and returns the message to use
        // afterwards.
        return this.directMessageWriter.addDirectMessageContent(dm, user.getUid(), user.getIp());
    }

    /**
     * 创建粉丝分发器
     */
    public CommerceGroupDmFansDivider createFansDivider() {
        // Factory hook: a new divider for each request, so divider fields are never shared between
        // requests.
        return new CommerceGroupDmFansDivider();
    }

    /**
     * 启动粉丝分发器，进入分发操作
     * @param dm 
     * @param user
     * @param request
     * @param receiverUidAry
     */
    public void startFansDivider(DirectMessage dm, AuthUser user,
            HttpServletRequest request, long[] receiverUidAry) {
        // All divider fields are filled before start() is called at the end.
        CommerceGroupDmFansDivider fansDivider = createFansDivider();
        fansDivider.sendUser = user;
        fansDivider.dm = dm;
        fansDivider.receiverUidAry = receiverUidAry;
        
        // The push text comes from DmApiUtil.processPushText, which reads the request.
        String pushText = DmApiUtil.processPushText(request);
        fansDivider.pushText = pushText;
        fansDivider.requestServlet = this;

        // Only mock requests may set is_check_block, is_complete and cell_id; real requests keep
        // the divider's own defaults.
        if (request instanceof CommerceGroupMockServletRequest) {
            Object value = request.getParameter("is_check_block");
            if (value != null) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other value,
                // such as "1", yields false.
                fansDivider.isCheckBlock = Boolean.parseBoolean(value.toString());
            }
            value = request.getParameter("is_complete");
            if (value != null) {
                fansDivider.isComplete = Boolean.parseBoolean(value.toString());
            }
            value = request.getParameter("cell_id");
            if (value != null) {
                // A present cell_id marks the message as coming from a cell; a non-numeric value
                // throws NumberFormatException.
                fansDivider.isFromCell = true;
                fansDivider.cellUid = Long.parseLong(value.toString());
            }
        }
        fansDivider.start();
    }

    /**
     * 把整个请求构成领域对象
     * 
     * @param user
     *            用户信息
     * @param request
     *            请求
     * @return
     */
    public DirectMessage buildDm(AuthUser user, HttpServletRequest request,
            StringBuilder timeHolder) {
        // Builds the message from the request alone; it does no publish checks, which validDm
        // does.
        DirectMessage dm = new DirectMessage();
        SinaUser sender = null;
        // The sender lookup is retried once; if the retry also throws, the exception propagates to
        // the generic error branch.
        try {
            sender = userService.getBareSinaUser(user.getUid(), false);
        } catch (Exception e) {
            ApiLogger.warn("getBareSinaUser error, retry... uid:" + user.getUid());
            sender = userService.getBareSinaUser(user.getUid(), false);
        }
        // A null sender means the uid does not exist, so the request ends with E_USER_NOTEXIST.
        if (sender == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        dm.sender = sender;
        dm.recipient = new SinaUser();
        dm.postSource = postSourceService.getPostSource(user.getAppid());
        // Plain text wins: when text is present, dm_type and data are never read, and the text is
        // processed and then has its links converted to short URLs.
        String text = getStringParam(request, false, "text");
        // media_type defaults to 0 and bounds are exclusive, so only 0, 1 and 2 pass; "3" raises
        // PARAM_NOT_IN_RANGE. It is parsed before the text check, so a bad value fails even for
        // text messages.
        int mediaType = getIntParam(request, false, 0, "media_type", -1, 3);
        if (text != null) {
            dm = DmApiUtil.processTextAll(user, text, dm);
            // 短连接检查，并转换成短连接
            dm.text = shortURLService.checkAndConvertToShortUrl(user, dm.text);
        } else {
            // Without text, both dm_type and data are required and a blank one raises
            // E_PARAM_MISS_ERROR.
            String type = getStringParam(request, true, "dm_type");
            String data = getStringParam(request, true, "data");
            try {
                // Real requests carry data URL-encoded and are decoded once; mock requests pass
                // raw JSON, which decoding could alter.
                if (!(request instanceof CommerceGroupMockServletRequest))  {
                    data = URLDecoder.decode(data, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                ApiLogger.error("Unsupported encoding format!", e);
                throw new DMException(ExcepFactor.E_PARAM_ERROR);
            }
            JsonWrapper json = null;
            // Data that is not valid JSON ends the request with E_FORMAT_NOTSUPORT.
            try {
                json = new JsonWrapper(data);
            } catch (Exception e) {
                ApiLogger.error("data is not json! Data:" + data, e);
                throw new DMException(ExcepFactor.E_FORMAT_NOTSUPORT);
            }
            // dm_type is matched case-insensitively; image and voice share the attachment helper,
            // told apart by the last flag, and any other type raises E_PARAM_ERROR.
            if ("text".equalsIgnoreCase(type)) {
                dm = groupDmHelper.addDmText(dm, json, user);
            } else if ("articles".equalsIgnoreCase(type)) {
                dm = groupDmHelper.addDmArticles(dm, json, user);
            } else if ("image".equalsIgnoreCase(type)) {
                dm = groupDmHelper.addDmAttachments(dm, json, mediaType, true);
            } else if ("voice".equalsIgnoreCase(type)) {
                dm = groupDmHelper.addDmAttachments(dm, json, mediaType, false);
            } else if ("position".equalsIgnoreCase(type)) {
                dm = groupDmHelper.addDmGeography(dm, json, user);
            } else {
                throw new DMException(ExcepFactor.E_PARAM_ERROR);
            }
        }
        // status_id is optional with default 0, but a given value must be above 0; "0" raises
        // PARAM_NOT_LESS_THAN.
        long sid = getLongParam(request, false, 0l, "status_id", 0l, null);
        String annotations = request.getParameter("annotations");
        // Blank annotations are skipped, so annotationOfJson keeps its default.
        if (StringUtils.isNotBlank(annotations)) {
            dm.annotationOfJson = annotations;
        }
        // The ip from the cip header is stored as an int produced by IpConvert.
        dm.ip = IpConvert.ipToInt(user.getIp());
        dm.status_id = sid;
        
        // Every message built here is typed as a commerce batch message, whichever branch filled
        // its content.
        dm.dmType = DmType.COMMERCE_BATCH_DM.value();
        dm.media_type = mediaType;
        return dm;
    }
    
    /**
     * Checks that the sender may publish this batch from this ip and app, then records the check's
     * cost.
     */
    public void validDm(DirectMessage dm, AuthUser user, HttpServletRequest request, 
            StringBuilder timeHolder) {
        // 判断能否发送该消息
        long t1 = SystemTimer.currentTimeMillis();
        Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
        // A false answer throws E_DM_UP_ILLEGAL, so nothing is stored and no divider starts.
        if (!apiService.canDMBatchPublish(dm, user.getIp(), user.getAppid(), verifyMiddleParams)) {
            throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
        }
        long t2 = SystemTimer.currentTimeMillis();
        if (SwitchController.SAVE_COSTTIME_MONITOR.get()) {
            if (timeHolder != null) {
                // The cost is written first, without a leading comma, and process appends its own
                // costs after it.
                timeHolder.append(t2 - t1);
                ApiLogger.info("CommerceGroupDmValid_cost:" + timeHolder.toString());
            }
        }
    }
    
    /**
     * Renders the message as JSON for the access log; a null message or any failure yields an
     * empty string.
     */
    protected String toLogObj(DirectMessage dm) {
        JsonBuilder jb = new JsonBuilder();
        if (dm == null) {
            return "";
        }
        try {
            jb.append("id", dm.id);
            jb.append("created_at", ApiUtil.formatDate(dm.created_at, ""));
            jb.append("sender_id", dm.sender.id);
            // Uses recipient_id_db only when no recipient object is set.
            jb.append("recipient_id", dm.recipient == null ? dm.recipient_id_db : dm.recipient.id);
            // Example: att_ids [5, 7] build "[5, 7, " and dropping the last two characters gives
            // "[5, 7]"; the size check keeps an empty list from being cut.
            if (dm.att_ids != null && dm.att_ids.size() > 0) {
                StringBuilder mentionBuf = new StringBuilder(32).append("[");
                for (Long l : (List<Long>) (List) dm.att_ids) {
                    long fid = l;
                    mentionBuf.append(fid).append(", ");
                }
                String rawMentions = mentionBuf.substring(0, mentionBuf.length() - 2) + "]";
                jb.append("att_ids", new JsonBuilder(rawMentions, true));
            }
            // When both coordinates are set and valid, a Point is added; when both are set but
            // invalid, geo is left out; when either is null, geo is written as null.
            if (dm.latitude != null && dm.longitude != null) {
                if (Util.isLatitude(dm.latitude) && Util.isLongitude(dm.longitude)) {
                    String rawData = "{\"type\": \"Point\","
                        + "\"coordinates\": ["
                        + dm.latitude
                        + ", "
                        + dm.longitude
                        + "]}";
                    jb.append("geo", new JsonBuilder(rawData, true));
                }
                
            } else {
                jb.append("geo", (String)null);
            }
            return jb.flip().toString();
        } catch (Exception e) {
            ApiLogger.error("toLogObj error", e);
            return "";
        }
    }

    /**
     * Blank fails only when isNeed is true; otherwise the value returns as is, possibly null or
     * blank.
     */
    protected String getStringParam(HttpServletRequest request, boolean isNeed,
            String name) {
        String value = request.getParameter(name);
        if (StringUtils.isBlank(value) && isNeed) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
        }
        return value;
    }

    /**
     * Bounds are exclusive: with min 0 and max 10, 0 and 10 are rejected and 1 through 9 pass. A
     * null bound skips that side, and a blank optional value returns defaultValue.
     */
    protected int getIntParam(HttpServletRequest request, boolean isNeed,
            Integer defaultValue, String name, Integer min, Integer max) {
        String value = request.getParameter(name);
        // DELETE requests may carry parameters in the body, so a blank query value is looked up in
        // the body map.
        if (StringUtils.isBlank(value)
                && StringUtils.equals("DELETE", request.getMethod())) {
            // delete会有内容
            value = readBodyParam(request, name);
        }
        boolean isEmpty = StringUtils.isBlank(value);
        // 数字类型无法区分是否有参数,isBlank时,需要考虑是否有默认值
        if (isNeed && isEmpty) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
        }

        if (isEmpty) {
            return defaultValue;
        }

        // The range DMExceptions are not NumberFormatException, so they pass through the catch
        // below unchanged.
        try {
            int intValue = Integer.parseInt(value);
            if (min != null && max != null) {
                if (intValue <= min || intValue >= max) {
                    throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, name, min, max);
                }
            } else {
                if (min != null) {
                    if (intValue <= min) {
                        throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, name, min);
                    }
                }

                if (max != null) {
                    if (intValue >= max) {
                        throw new DMException(
                                DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, name, max);
                    }
                }
            }
            return intValue;
        } catch (NumberFormatException e) {
            ApiLogger.error("parse int fail : " + value, e);
            throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, name);
        }
    }

    /**
     * Reads the "message_body_map" request attribute; a missing or non-Map attribute yields null,
     * so the caller treats the value as blank.
     */
    protected String readBodyParam(HttpServletRequest request, String name) {
        Object attr = request.getAttribute("message_body_map");
        if (attr == null) {
            return null;
        } else if (!(attr instanceof Map)) {
            ApiLogger.warn("readBodyParam warn, type is not map");
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) attr;
        return params.get(name);
    }

    /**
     * Same rules as getIntParam over long values: exclusive bounds, a null bound skipped,
     * defaultValue for a blank optional value.
     */
    protected long getLongParam(HttpServletRequest request, boolean isNeed,
            Long defaultValue, String name, Long min, Long max) {
        String value = request.getParameter(name);
        if (StringUtils.isBlank(value)
                && StringUtils.equals("DELETE", request.getMethod())) {
            // delete会有内容
            value = readBodyParam(request, name);
        }

        boolean isEmpty = StringUtils.isBlank(value);
        if (isNeed && StringUtils.isBlank(value)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
        }

        if (isEmpty) {
            return defaultValue;
        }

        try {
            long longValue = Long.parseLong(value);
            if (min != null && max != null) {
                // Example with min 0 and no max: the else branch runs, so 0 fails and 1 passes.
                if (longValue <= min || longValue >= max) {
                    throw new DMException(
                            DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, name,
                            min, max);
                }
            } else {
                if (min != null) {
                    if (longValue <= min) {
                        throw new DMException(
                                DirectMessageExcepFactor.PARAM_NOT_LESS_THAN,
                                name, min);
                    }
                }

                if (max != null) {
                    if (longValue >= max) {
                        throw new DMException(
                                DirectMessageExcepFactor.PARAM_NOT_MORE_THAN,
                                name, max);
                    }
                }
            }
            return longValue;
        } catch (NumberFormatException e) {
            ApiLogger.error("parse long fail : " + value, e);
            throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT,
                    name);
        }
    }
    
    /**
     * The setters allow wiring without init(); each only replaces the field.
     */
    public void setApiService(GroupApiService apiService) {
        this.apiService = apiService;
    }

    public void setDirectMessageWriter(GroupMessageWriter directMessageWriter) {
        this.directMessageWriter = directMessageWriter;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }

    public void setShortURLService(ShortURLService shortURLService) {
        this.shortURLService = shortURLService;
    }


    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setDmWhiteListService(DmWhiteListService dmWhiteListService) {
        this.dmWhiteListService = dmWhiteListService;
    }


    public void setDirectMessageContentDao(
            DirectMessageContentDao directMessageContentDao) {
        this.directMessageContentDao = directMessageContentDao;
    }


    /**
     * @param commerceFriendService the commerceFriendService to set
     */
    public void setCommerceFriendService(CommerceFriendService commerceFriendService) {
        this.commerceFriendService = commerceFriendService;
    }


    /**
     * @param blockService the blockService to set
     */
    public void setBlockService(DMBlockService blockService) {
        this.blockService = blockService;
    }


    /**
     * @param groupDmHelper the groupDmHelper to set
     */
    public void setGroupDmHelper(GroupDmHelper groupDmHelper) {
        this.groupDmHelper = groupDmHelper;
    }

    public void setGroupDmProcessor(GroupDmProcessor groupDmProcessor) {
        this.groupDmProcessor = groupDmProcessor;
    }
}
