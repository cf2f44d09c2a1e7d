/*
 * Commerce group DM servlet that works on an already stored message: buildDm takes its id from the
 * dm_id parameter and accepts it only when the stored message's sender is the requesting user,
 * else logs and throws a sender exception; content is then added through the writer's recovery
 * method.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;

import javax.servlet.http.HttpServletRequest;

public class RecoveryCommerceGroupDmServlet extends CommerceGroupDmServlet {
	private static final long serialVersionUID = -2991046882967894933L;
	
    @Override
    public DirectMessage buildDm(AuthUser user, 
			HttpServletRequest request, StringBuilder errPart) {
		DirectMessage dm = super.buildDm(user, request, errPart);
		
		dm.id = getLongParam(request, 
				true, 0L, 
				"dm_id", 0L, null);
		
		DirectMessage tmpDm = directMessageContentDao.getDM(dm.id);
		
		// A missing stored message or missing sender also fails this check and reaches the throw.
		if( tmpDm != null && tmpDm.sender != null 
				&& tmpDm.sender.id == user.getUid() )
			return dm;
		
		ApiLogger.error(getClass().getName() 
				+ "; buildDm() exception sender; " 
				+ "tmpDm:" + toLogObj(tmpDm) 
				+ "; user.getUid():" + user.getUid());
		
		throw new DMException(
				DirectMessageExcepFactor.E_DM_SENDER_EXCEPTION);
	}
    
    @Override
    public DirectMessage addDirectMessageContent(DirectMessage dm,
            AuthUser user) {
        return directMessageWriter
        		.recoveryAddDirectMessageContent(
        				dm, user.getUid(), user.getIp());
    }
	
}
