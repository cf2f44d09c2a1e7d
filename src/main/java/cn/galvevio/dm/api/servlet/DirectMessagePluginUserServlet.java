package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 批量判断用户是否属于插件功能用户列表
 */
public class DirectMessagePluginUserServlet extends AbstractDMServlet {

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey="
				+ user.getAppkey() + "\t" + "uid=" + user.getUid() + "\tip="
				+ IpConvert.getRealIpAddr(request));		
		String uids = request.getParameter("uids");
		if(StringUtils.isBlank(uids)){
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[]{"uids"});
		}
		String[] uidArray = uids.split(",");
		if(uidArray.length>DMApiConstants.DEFAULT_BATCH_IDS_SIZE){
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
		}
		
		//合法与非法的idlist
		Set<Long> uidSet=new HashSet<Long>();
		Set<String> illegalUidSet=new HashSet<String>();
		for(String uid:uidArray){
			try{
				Long uidLong=Long.valueOf(uid);
				if(uidLong<=0l){
					illegalUidSet.add(uid);
				}else{
					uidSet.add(uidLong);
				}
			}catch(NumberFormatException e){
				illegalUidSet.add(uid);
			}
		}
		Long[] legalUidArray=new Long[uidSet.size()];
		int i=0;
		for(Long item:uidSet){
			legalUidArray[i++]=item;
		}
		Map<Long,Boolean> rstMap=dmPluginUserListService.isInPluginUserList(legalUidArray);
		
		String rstJson=toJson(rstMap,illegalUidSet);
		
		try {
			processResponse(request, response, rstJson, false, false);
		} catch (IOException e) {
			ApiLogger.error( "DirectMessagePluginUserServlet fail to write reponse : currentuid:" 
					+ user.getUid(), e);
		}		
	}

	/**
	 * Map转Json对象
	 */
	private String toJson(Map<Long,Boolean> rstMap,Set<String> illegalUidSet){
		JsonBuilder jsonBuilder=new JsonBuilder();
		
		for(Map.Entry<Long,Boolean> rstItem:rstMap.entrySet()){
			jsonBuilder.append(rstItem.getKey().toString(),rstItem.getValue().booleanValue());
		}
		
		for(String illegalUid:illegalUidSet){
			jsonBuilder.append(illegalUid,false);
		}
		
		return jsonBuilder.flip().toString();
	}
	
}
