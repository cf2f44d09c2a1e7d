/*
 * Reuses the whole commerce group DM servlet flow and changes only the fans divider it creates,
 * returning a NewsCommerceGroupFansDivider.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.dm.processor.CommerceGroupDmFansDivider;
import cn.galvevio.dm.processor.NewsCommerceGroupFansDivider;

/**
 * 新闻信息微群发
 */
public class NewsCommerceGroupDmServlet extends CommerceGroupDmServlet {
    private static final long serialVersionUID = -706372469082396366L;

    @Override
    public CommerceGroupDmFansDivider createFansDivider() {
        return new NewsCommerceGroupFansDivider();
    }

}
