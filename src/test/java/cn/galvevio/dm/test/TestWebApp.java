package cn.galvevio.dm.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The program as the README starts it: Jetty on the real web.xml, once per test run, with the stand-ins'
 * ports moved to free ones so that a test run does not meet a running program.
 */
public final class TestWebApp {

    private static final String[] STAND_IN_PORTS = {"mcq.port", "filemeta.port", "shorturl.port", "checkstub.port", "imstable.port", "imserver.port", "contactstub.port"};

    /** A word the content check stand-in refuses in this test run. */
    public static final String BANNED_WORD = "forbiddenword";

    private static Server server;
    private static WebAppContext webApp;
    private static String base;

    private TestWebApp() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // free ports below the range of the clients' own (ephemeral) ports, which could take one before it is bound
        int port = 20000 + new java.util.Random().nextInt(5000);
        for (String key : STAND_IN_PORTS) {
            while (!isFree(++port)) {
                // taken: the next one
            }
            System.setProperty(key, String.valueOf(port));
        }
        System.setProperty("checkstub.bannedWords", BANNED_WORD);
        System.setProperty("contact.spill.dir", java.nio.file.Files.createTempDirectory("dm-contact-spill").toString() + "/");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        webApp = new WebAppContext();
        webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        webApp.setResourceBase("src/main/webapp");
        webApp.setContextPath("/");
        webApp.setParentLoaderPriority(true);
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static boolean isFree(int port) {
        try {
            new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()).close();
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static WebApplicationContext context() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(webApp.getServletContext());
    }

    /** GET path (with its query); headers as name, value pairs. Answers "status body". */
    public static String get(String path, String... headers) throws Exception {
        return call("GET", path, null, headers);
    }

    /** POST of a form body. Answers "status body". */
    public static String post(String path, String form, String... headers) throws Exception {
        return call("POST", path, form, headers);
    }

    public static String call(String method, String path, String body, String... headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        return status + " " + bytes.toString("UTF-8");
    }

    /** Waits until the queue consumers have done what check tells, or fails after a few seconds. */
    public static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the queue consumers");
            }
            Thread.sleep(50);
        }
    }

    public interface Check {
        boolean done() throws Exception;
    }
}
