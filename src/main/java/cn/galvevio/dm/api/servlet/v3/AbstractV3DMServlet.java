/*
 * Runs the request pipeline shared by the v3 direct message servlets and hands each authenticated
 * request to a subclass. process(request, response) fixes UTF-8 and the content type, rejects
 * unsupported endings and methods, and resolves the calling user by source IP. It then calls the
 * abstract process(user, request, response, isJson). Any exception on the way is caught and passed
 * to writeError, which answers with a JSON or XML error body and the factor's status. getUid,
 * getReqId and getRestPara help subclasses read the other user and the target id.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonUtil;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.BaseDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;

import com.weibo.api.WeiboApiException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base of the v3 servlets (/direct_messages/...): the answer format follows the request's ending,
 * .json or .xml, and errors are answered in the same format.
 */
public abstract class AbstractV3DMServlet extends BaseDMServlet {

    private static final long serialVersionUID = 4418364516532307651L;

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) {
        AuthUser user = null;
        String uri = request.getRequestURI();
        String ip = request.getRemoteHost();
        // Any ending but .xml counts as JSON, so a request rejected below for its ending, e.g.
        // /destroy/1.txt, still gets its error as JSON.
        boolean isJson = !uri.endsWith(".xml");
        try {
            request.setCharacterEncoding("UTF-8");
            response.setCharacterEncoding("UTF-8");
            // Set before the checks, so error answers written from the catch blocks carry this
            // content type too.
            response.setContentType(isJson ? "application/json; charset=utf-8" : "text/xml; charset=utf-8");
            if (!uri.endsWith(".json") && !uri.endsWith(".xml")) {
                throw new DMException(ExcepFactor.E_FORMAT_NOTSUPORT);
            }
            if (!isSupported(request.getMethod())) {
                throw new DMException(ExcepFactor.E_METHOD_ERROR);
            }
            // a DELETE body, parsed by doDelete, is where V3Destory looks for the id
            if (request.getAttribute("postParameter") == null && request.getAttribute("message_body_map") != null) {
                request.setAttribute("postParameter", request.getAttribute("message_body_map"));
            }
            if (jerryIpSet.contains(ip) || adminIpSet.contains(ip)) {
                user = getUserFromJerry(request);
            } else {
                user = getAuthUser(request, response);
            }
            // Reached only after the format, method and user checks pass, so a request failing one
            // of them leaves only the catch's log line.
            ApiLogger.info(getVersionName() + ",class=" + getClass().getSimpleName() + ",uid=" + user.getUid());
            process(user, request, response, isJson);
        } catch (DMException e) {
            ApiLogger.warn("v3 dm api process fail:", e);
            writeError(request, response, isJson, e.getMessage(), e.getExcepFactor().getErrorCode(),
                    e.getExcepFactor().getStatus().getStatusCode());
        } catch (WeiboApiException e) {
            ApiLogger.warn("v3 dm api process fail:", e);
            writeError(request, response, isJson, e.getMessage(), e.getFactor().getErrorCode(),
                    e.getFactor().getStatus().getStatusCode());
        } catch (Exception e) {
            ApiLogger.error(getClass() + " v3 api process fail", e);
            writeError(request, response, isJson, ExcepFactor.E_SINA.getErrorMsg(), ExcepFactor.E_SINA.getErrorCode(),
                    ExcepFactor.E_SINA.getStatus().getStatusCode());
        }
    }

    public abstract void process(AuthUser user, HttpServletRequest request, HttpServletResponse response, boolean isJson);

    private void writeError(HttpServletRequest request, HttpServletResponse response, boolean isJson, String error, int errorCode,
            int status) {
        String uri = request.getRequestURI();
        String body;
        if (isJson) {
            // Example: E_FORMAT_NOTSUPORT on /direct_messages/new.txt gives
            // {"request":"/direct_messages/new.txt","error_code":10020,"error":"Unsupported
            // format, see doc for more info"}.
            body = "{\"request\":\"" + JsonUtil.toJsonStr(uri) + "\",\"error_code\":" + errorCode + ",\"error\":\""
                    + JsonUtil.toJsonStr(error) + "\"}";
        } else {
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hash>\n<request>" + StringEscapeUtils.escapeXml(uri)
                    + "</request>\n<error_code>" + errorCode + "</error_code>\n<error>" + StringEscapeUtils.escapeXml(error)
                    + "</error>\n</hash>";
        }
        try {
            // The status is set before the body is written; if writing fails, the error is only
            // logged.
            response.setStatus(status);
            processResponse(request, response, body, false, true);
        } catch (IOException e) {
            ApiLogger.error(getClass().getSimpleName() + " fail to write response", e);
        }
    }

    /**
     * The other user of the request: user_id, or else the uid of screen_name; 0 when neither is
     * given.
     */
    protected long getUid(HttpServletRequest request) {
        String userId = request.getParameter("user_id");
        if (StringUtils.isNotBlank(userId)) {
            try {
                // user_id wins over screen_name when both are given, and its value is trimmed
                // first, so " 42 " gives 42. A non-number such as "4a2" fails with E_PARAM_ERROR,
                // whose template has no %s, so "user_id" does not appear in the message.
                return Long.parseLong(userId.trim());
            } catch (NumberFormatException e) {
                throw new DMException(ExcepFactor.E_PARAM_ERROR, new Object[] { "user_id" });
            }
        }
        String screenName = request.getParameter("screen_name");
        if (StringUtils.isNotBlank(screenName)) {
            return DmRpcUtil.getUidByScreenName(screenName.trim(), userService);
        }
        return 0L;
    }

    /**
     * The id named by the request: the id parameter, or the last path part before its ending
     * (destroy/{id}.json).
     */
    public String getReqId(HttpServletRequest request) {
        String id = request.getParameter("id");
        // A present but empty id parameter is returned as is and never falls back to the path.
        if (id != null)
            return id;
        String[] para = getRestPara(request.getRequestURI());
        // Example: /2/direct_messages/destroy/123.json splits into 4 parts and gives 123, while
        // /destroy/123.json has only 2 parts and gives null.
        if (para == null || para.length < 3)
            return null;
        String last = para[para.length - 1];
        int dot = last.indexOf('.');
        // Cut at the first dot, so 1.2.json gives 1; a part with no dot is returned whole, and one
        // starting with a dot, such as .json, is returned unchanged because dot is 0.
        return dot > 0 ? last.substring(0, dot) : last;
    }

    /** The parts of a path, without leading and trailing slashes. */
    public String[] getRestPara(String uri) {
        // Strips every leading and trailing slash, so / gives null; doubled slashes inside leave
        // empty parts, e.g. a//b gives a, an empty part, and b.
        String path = StringUtils.strip(uri, "/");
        if (StringUtils.isEmpty(path))
            return null;
        return path.split("/");
    }

    @Override
    protected String getVersionName() {
        return "v3";
    }
}
