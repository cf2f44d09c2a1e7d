// Stand-in for the platform library's MCQ helper (outside code): only the members this project calls.
package cn.galvevio.api.mcq;

/** The start gate of McqProcessorHandler readers: nothing is read before setSystemInitSuccess(). */
public class McqUtil {

    private static volatile boolean systemInitSuccess = false;

    public static void setSystemInitSuccess() {
        systemInitSuccess = true;
    }

    public static boolean isSystemInitSuccess() {
        return systemInitSuccess;
    }
}
