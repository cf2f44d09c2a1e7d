/*
 * Serves GET requests for a user's messages grouped by type, and writes them back as JSON keyed by
 * type name. process logs the call and turns the comma-separated type parameter into a list of
 * distinct types. It fetches messages through the message list service and passes the resulting
 * map to toJson. toJson looks up each sender's screen name before the JSON is printed.
 */
package cn.galvevio.msg_center.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.servlet.AbstractMessageServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.msg_center.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MsgListServlet extends AbstractMessageServlet {
    
    @Override
    public void process(AuthUser user,HttpServletRequest request,
            HttpServletResponse response){
        LogUtil.scribeApi("uri=" + request.getRequestURI()  
                + "\tappkey=" + user.getAppkey() 
                + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));
        
        // Example: type=a,b,a gives [a, b]; repeats are dropped and first-seen order is kept.
        // Pieces are not trimmed, so "a" and " a" count as different types.
        String typeStr = request.getParameter("type");
        List<String> typeList = new ArrayList<String>();
        // A missing or blank parameter leaves the list empty, so the request goes to the batch
        // call below with no types.
        if(!StringUtils.isBlank(typeStr)){
            String[] typeArr = typeStr.split(",");
            for(String type : typeArr){
                if (!typeList.contains(type)) {
                    typeList.add(type);
                }
            }
        }
        
        // a single type is validated first; otherwise all requested types are fetched at once
        Map<String, List<Message>> retMsgs;
        if (typeList.size() == 1) {
            retMsgs = new HashMap<String, List<Message>>();
            if (msgTypeDefinitionService.isLegalType(typeList.get(0))) {
                List<Message> msgs = msgListService.getMsgList(user.getUid(), typeList.get(0));
                retMsgs.put(typeList.get(0), msgs);
            } else {
                // An illegal single type is only logged; the map stays empty, so toJson adds no
                // type entries.
                ApiLogger.warn(new StringBuilder()
                        .append("MsgListServlet illegal type. uid:").append(user.getUid())
                        .append(", type:").append(typeList.get(0)));
            }
        }else{
            retMsgs = msgListService.getMsgList(user.getUid(), typeList);
        }
        
        String retJson = toJson(retMsgs);
        // A failed write is logged with the uid and not rethrown.
        try {
            response.getWriter().println(retJson);
        } catch (IOException e) {
            ApiLogger.error(
                    "MsgListServlet fail to write reponse : "
                            + "currentuid:" + user.getUid(), e);
        }
    }
    
    /**
     * Only the exact, case-sensitive string "GET" returns true; a null type returns false.
     */
    @Override
    public boolean isSupported(String type) {
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Builds one JSON array per map entry under its type name, each item holding from_uid,
     * from_uname, c_date and message; flip is called on every item before it is added and on the
     * outer builder before toString.
     */
    private String toJson(Map<String, List<Message>> retMsgList){
        JsonBuilder ret = new JsonBuilder();
        for (Map.Entry<String, List<Message>> entry : retMsgList.entrySet()) {
            String typeName = entry.getKey();
            List<Message> msgs = entry.getValue();
            List<JsonBuilder> jsonArr = new ArrayList<JsonBuilder>();
            for (Message msg : msgs) {
                JsonBuilder jsonArrItem = new JsonBuilder();
                jsonArrItem.append("from_uid", msg.getFromUid());
                // There is one user lookup per message; a null result writes from_uname as an
                // empty string.
                SinaUser user = DmRpcUtil.getBareSinaUser(msg.getFromUid(), true, userService);
                if (user != null) {
                    jsonArrItem.append("from_uname", user.screen_name);
                } else {
                    jsonArrItem.append("from_uname", "");
                }

                // createTime is taken as milliseconds since the epoch by the Date constructor.
                jsonArrItem.append("c_date", ApiUtil.formatDate(new Date(msg.getCreateTime()), ""));
                jsonArrItem.append("message", msg.getRemark());
                jsonArrItem.flip();
                jsonArr.add(jsonArrItem);
            }
            ret.appendJsonArr(typeName, jsonArr);
        }
        return ret.flip().toString();
    }
}
