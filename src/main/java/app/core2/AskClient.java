/*
 * Sends a question and a device id as a small JSON object over HTTP POST and reduces the reply to
 * an AskResult. request never throws: any failure while building, sending or parsing becomes a
 * failed result with error offline. parseResponse reports bad for a reply that is unreadable or
 * not an object, and empty for a blank answer.
 */
package app.core2;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AskClient {

    /**
     * answer and error are never null; a missing one becomes an empty string.
     */
    public static final class AskResult {
        public final boolean ok;
        public final String answer;
        public final boolean hint;
        public final int used;
        public final String error;
        public AskResult(boolean ok, String answer, boolean hint, int used, String error) {
            this.ok = ok;
            this.answer = answer == null ? "" : answer;
            this.hint = hint;
            this.used = used;
            this.error = error == null ? "" : error;
        }
    }

    public static AskResult ask(String text, String deviceId) {
        // Uses a fixed endpoint with a 20 second timeout.
        return request("https://service.example/api/ask", text, deviceId, 20000);
    }

    public static boolean isUpsellText(String s) {
        // Matches a fixed phrase anywhere in the text; null returns false.
        return s != null && s.contains("未来开放付费版将会更加智能");
    }

    public static AskResult request(String url, String text, String deviceId, int timeoutMs) {
        try {
            String body = buildBody(text, deviceId);
            String raw = HttpClient.postJsonWithHeaders(url, body, null, timeoutMs);
            return parseResponse(raw);
        } catch (Throwable t) {
            return new AskResult(false, null, false, 0, "offline");
        }
    }

    public static String buildBody(String text, String deviceId) {
        // Insertion order keeps q before device in the body, and null inputs are sent as empty
        // strings.
        LinkedHashMap m = new LinkedHashMap();
        m.put("q", text == null ? "" : text);
        m.put("device", deviceId == null ? "" : deviceId);
        return Json.toJson(m);
    }

    public static AskResult parseResponse(String raw) {
        try {
            Map root = Json.asMap(Json.parse(raw));
            if (root == null) return new AskResult(false, null, false, 0, "bad");
            String answer = Json.asString(root.get("answer"));
            Map quota = Json.asMap(root.get("quota"));
            // Only a Boolean true sets hint. used is parsed from the value's string form, and
            // anything that is not plain integer text leaves it at 0.
            boolean hint = quota != null && Boolean.TRUE.equals(quota.get("hint"));
            int used = 0;
            if (quota != null && quota.get("used") != null) {
                try { used = Integer.parseInt(String.valueOf(quota.get("used"))); } catch (NumberFormatException ignore) {}
            }
            // hint and used are kept even when the answer is blank.
            if (answer == null || answer.trim().isEmpty()) {
                return new AskResult(false, null, hint, used, "empty");
            }
            return new AskResult(true, answer.trim(), hint, used, "");
        } catch (Throwable t) {
            return new AskResult(false, null, false, 0, "bad");
        }
    }
}
