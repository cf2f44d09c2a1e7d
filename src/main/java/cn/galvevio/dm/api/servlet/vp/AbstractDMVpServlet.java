/*
 * Base class for servlets in the vp version group: every subclass reports the vp constant from
 * VersionName as its version name.
 */
package cn.galvevio.dm.api.servlet.vp;

import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.VersionName;

public abstract class AbstractDMVpServlet extends AbstractDMServlet {

	private static final long serialVersionUID = 7598500177029469981L;

	@Override
	public String getVersionName() {
		return VersionName.vp.toString();
	}
}
