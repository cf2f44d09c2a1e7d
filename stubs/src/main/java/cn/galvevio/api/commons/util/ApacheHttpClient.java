// Stand-in for the platform library's HTTP client (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * HTTP GET / form POST over the JDK's HttpURLConnection. Each call returns the response body
 * (also for error statuses), or null when the request fails; failures are logged. The async
 * forms run the request on a pool and give up after connect + read timeout.
 */
public class ApacheHttpClient {

    private static final String UTF8 = "utf-8";

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int maxResponseSize;
    private final ExecutorService pool;

    public ApacheHttpClient() {
        this(150, 2000, 2000, 1024 * 1024);
    }

    /**
     * @param maxConPerHost most requests run at once by the async forms
     * @param conTimeOutMs connect timeout
     * @param soTimeOutMs read timeout
     * @param maxSize bodies longer than this are cut
     */
    public ApacheHttpClient(int maxConPerHost, int conTimeOutMs, int soTimeOutMs, int maxSize) {
        this.connectTimeoutMs = conTimeOutMs;
        this.readTimeoutMs = soTimeOutMs;
        this.maxResponseSize = maxSize;
        this.pool = Executors.newFixedThreadPool(maxConPerHost, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ApacheHttpClient-async");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public String get(String url) {
        return request("GET", url, null, null, UTF8);
    }

    public String get(String url, Map<String, String> headers, String charset) {
        return request("GET", url, headers, null, charset);
    }

    public String post(String url, Map<String, ?> params) {
        return request("POST", url, null, params, UTF8);
    }

    public String getAsync(final String url) {
        return async(new Callable<String>() {
            @Override
            public String call() {
                return get(url);
            }
        }, url);
    }

    public String postAsync(final String url, final Map<String, ?> params) {
        return async(new Callable<String>() {
            @Override
            public String call() {
                return post(url, params);
            }
        }, url);
    }

    private String async(Callable<String> call, String url) {
        Future<String> f = pool.submit(call);
        try {
            return f.get(connectTimeoutMs + readTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            f.cancel(true);
            ApiLogger.warn("ApacheHttpClient async request failed, url=" + url + ", " + e);
            return null;
        }
    }

    private String request(String method, String url, Map<String, String> headers, Map<String, ?> params, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (params != null) {
                byte[] body = formEncode(params, charset).getBytes(charset);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (status >= 400) {
                ApiLogger.warn("ApacheHttpClient " + method + " " + url + " status=" + status);
            }
            return in == null ? "" : read(in, charset);
        } catch (IOException e) {
            ApiLogger.warn("ApacheHttpClient " + method + " failed, url=" + url + ", " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String formEncode(Map<String, ?> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> p : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getKey(), charset)).append('=');
            if (p.getValue() != null) {
                sb.append(URLEncoder.encode(String.valueOf(p.getValue()), charset));
            }
        }
        return sb.toString();
    }

    private String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0 && buf.size() < maxResponseSize) {
                buf.write(b, 0, Math.min(n, maxResponseSize - buf.size()));
            }
            return new String(buf.toByteArray(), charset == null ? UTF8 : charset);
        } finally {
            in.close();
        }
    }
}
