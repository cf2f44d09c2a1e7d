/*
 * Servlet used only at startup: when the container initialises it, it marks the system as
 * initialised in McqProcessor, logging before and after.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.processor.McqProcessor;

import javax.servlet.http.HttpServlet;

public class GroupDirectMessageInitServlet extends HttpServlet {
    private static final long serialVersionUID = 3962617771225009541L;

    @Override
    public void init()  {
        ApiLogger.info("Group DirectMessageInitServlet init start");
        McqProcessor.setSystemInitSuccess();
        ApiLogger.info("Group DirectMessageInitServlet init end");
    }
}
