/*
 * Wraps HttpURLConnection for GET and JSON POST requests. Every connection comes from
 * openConnection, which applies one timeout to both connect and read, disables caching and sets
 * Accept and User-Agent. The two read paths differ on errors: readBody throws IOException for
 * codes outside 200–399, with a shortened body, while toResponse returns any code with its body
 * for the caller to judge. Both read the input stream for 200–399 and the error stream otherwise,
 * and both disconnect afterwards.
 */
package app.core2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 基于 HttpURLConnection 的简易 HTTP 客户端。
 */
public abstract class HttpClient {

    // ── GET util ──

    /**
     * 读全流转 UTF-8 字符串，读完关闭流。
     */
    public static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the given stream even if a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) > 0) bos.write(buf, 0, n);
            // The whole buffer is decoded at once, so multi-byte characters split across reads
            // stay intact.
            return new String(bos.toByteArray(), "UTF-8");
        }
    }

    /** GET + 自定义 headers。 */
    public static String getWithHeaders(String urlStr, java.util.Map<String, String> headers, int timeoutMs) throws IOException {
        HttpURLConnection conn = openConnection(urlStr, "GET", timeoutMs);
        if (headers != null) {
            for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
                // setRequestProperty replaces an existing value for the same key, so caller
                // headers can override the Accept and User-Agent defaults.
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return readBody(conn);
    }

    /** 拉取 URL 原始字节，不做字符解码。 */
    public static byte[] getBytes(String urlStr, int timeoutMs) throws IOException {
        HttpURLConnection conn = openConnection(urlStr, "GET", timeoutMs);
        try {
            int code = conn.getResponseCode();
            // Accepts 200–399, the same range as readBody.
            if (code < 200 || code >= 400) throw new IOException("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            try { in.close(); } catch (IOException ignored) {}
            return bos.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 一次 GET，返回 HttpResponse（状态码 + body）。
     *
     * <p>与 {@link #readBody} 的差别：readBody 在非 2xx/3xx 抛 IOException；
     * fetchResponse 不因状态码抛异常，由调用方按 statusCode 自行处理。</p>
     */
    public static HttpResponse fetchResponse(String urlStr, int timeoutMs) throws IOException {
        return toResponse(openConnection(urlStr, "GET", timeoutMs));
    }

    /** 系统属性 au79.hosts 设置时，https://HOST/PATH?Q 改发到 &lt;au79.hosts&gt;/HOST/PATH?Q；未设置时原样返回。 */
    public static String routeUrl(String urlStr) {
        String hosts = System.getProperty("au79.hosts");
        return hosts == null || !urlStr.startsWith("https://") ? urlStr : hosts + "/" + urlStr.substring(8);
    }

    public static HttpURLConnection openConnection(String urlStr, String method, int timeoutMs) throws IOException {
        URL url = new URL(routeUrl(urlStr));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("User-Agent", "HomeMonitor/1.0");
        return conn;
    }

    // ── POST (JSON body) ──

    /** POST JSON，返回响应 body 字符串。失败抛 IOException（含 HTTP 错误码）。 */
    public static String postJson(String urlStr, String jsonBody) throws IOException {
        // Uses a fixed timeout of 15000 ms and no extra headers.
        return postJsonWithHeaders(urlStr, jsonBody, null, 15000);
    }

    /**
     * POST JSON + 自定义 headers + 自定义超时。
     * 返回 body。失败抛 IOException（含 HTTP 错误码 + body 摘要）。
     */
    public static String postJsonWithHeaders(String urlStr, String jsonBody, java.util.Map<String, String> extraHeaders, int timeoutMs) throws IOException {
        HttpURLConnection conn = openConnection(urlStr, "POST", timeoutMs);
        conn.setRequestProperty("Content-Type", "application/json");
        if (extraHeaders != null) {
            for (java.util.Map.Entry<String, String> e : extraHeaders.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        // Must be set before getOutputStream is called below.
        conn.setDoOutput(true);

        byte[] bs = jsonBody.getBytes("UTF-8");
        // The length is the UTF-8 byte count, not the character count.
        conn.setFixedLengthStreamingMode(bs.length);
        // The body is written and its stream closed before readBody asks for the response code.
        try (OutputStream os = conn.getOutputStream()) { os.write(bs); }

        return readBody(conn);
    }

    public static String readBody(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream is = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // getErrorStream can return null when there is no error body; an empty stream makes body
        // "".
        if (is == null) is = new java.io.ByteArrayInputStream(new byte[0]);
        String body;
        try {
            body = readAll(is);
        } finally {
            conn.disconnect();
        }
        if (code < 200 || code >= 400) {
            // For example, "HTTP 500: " followed by at most 160 characters of the body.
            throw new IOException("HTTP " + code + (body.isEmpty() ? "" : ": " + abbreviate(body)));
        }
        return body;
    }

    /**
     * 读取响应为 (statusCode, body) 的 HttpResponse——fetchResponse 走的就是这条路，
     * 不会因状态码抛异常（那是 readBody 的职责）。
     */
    public static HttpResponse toResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream is = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
        String body;
        try {
            body = is == null ? "" : readAll(is);
        } finally {
            // Disconnects even if reading the body throws.
            conn.disconnect();
        }
        return new HttpResponse(code, body);
    }

    /** 极简 HTTP 响应：状态码 + body 字符串。 */
    public static final class HttpResponse {
        public final int statusCode;
        public final String body;
        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            // A null body becomes "", so callers never need a null check.
            this.body = body == null ? "" : body;
        }
        /**
         * Stricter than readBody: only 2xx counts, so 3xx is not a success here.
         */
        public boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }
    }

    public static String abbreviate(String s) {
        String clean = s.replace('\n', ' ').trim();
        // Over 160 characters is cut to 160 plus an ellipsis; newlines were already replaced with
        // spaces.
        return clean.length() > 160 ? clean.substring(0, 160) + "…" : clean;
    }
}
