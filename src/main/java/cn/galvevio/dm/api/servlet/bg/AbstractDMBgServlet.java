/*
 * Base class for the background servlets: it reports the bg version name and, when the white-IP
 * switch is on, rejects callers by IP before delegating authentication to doAuthUser with a false
 * flag.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.VersionName;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.SwitchController;

import com.weibo.api.WeiboApiException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDMBgServlet extends AbstractDMServlet {

	private static final long serialVersionUID = -549755125810952156L;

	public String getVersionName() {
		return VersionName.bg.toString();
	}

	/**
	 * The IP check runs first. With the switch on, a caller outside the white list gets
	 * E_IP_RATE_LIMIT and never reaches doAuthUser. With the switch off, every IP passes.
	 */
	protected AuthUser getAuthUser(HttpServletRequest request, HttpServletResponse response) throws WeiboApiException {
		String ip = IpConvert.getRealIpAddr(request);
		if (SwitchController.WHITE_IP_SWITCH.get() && !dmWhiteListService.isInWhiteIpList(ip))
			throw new DMException(ExcepFactor.E_IP_RATE_LIMIT);
		return doAuthUser(request, response, false);
	}
}
