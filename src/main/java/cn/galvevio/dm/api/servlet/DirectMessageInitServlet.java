/*
 * When the servlet container initializes this servlet, it marks both McqProcessor and
 * BatchMcqProcessor as successfully initialized, and logs the start and the end of that step.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.processor.BatchMcqProcessor;
import cn.galvevio.dm.processor.McqProcessor;

import javax.servlet.http.HttpServlet;

public class DirectMessageInitServlet extends HttpServlet {
    private static final long serialVersionUID = 3962617771225009541L;

    public void init() {
        ApiLogger.info("DirectMessageInitServlet init start");
        McqProcessor.setSystemInitSuccess();
        BatchMcqProcessor.setSystemInitSuccess();
        ApiLogger.info("DirectMessageInitServlet init end");
    }
}
