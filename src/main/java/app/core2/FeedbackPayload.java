/*
 * Pure helpers that shape one feedback request and read its reply. buildPayload assembles the JSON
 * object, using sanitizeEmail to keep or drop the email and toDataUrl to embed an optional JPEG.
 * fitSize and sampleFactor compute a target size and a power-of-two subsampling factor for
 * shrinking an image to a maximum side. isOk reads the ok flag from a reply string, treating any
 * parse failure as false.
 */
package app.core2;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** 反馈请求体的纯函数工具。 */
public abstract class FeedbackPayload {

    /**
     * JPEG 字节转 data URL；空或 null 返空串。
     */
    public static String toDataUrl(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) return "";
        // Standard Base64 with padding is used, as the data URL form expects.
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg);
    }

    /** 去空白、截至 200 字符；不含 '@' 返空串。 */
    public static String sanitizeEmail(String s) {
        String t = trimOrEmpty(s);
        // Truncation comes before the '@' check, so an address whose only '@' lies past 200
        // characters becomes empty.
        if (t.length() > 200) t = t.substring(0, 200);
        return t.indexOf('@') < 0 ? "" : t;
    }


    /**
     * 长边等比缩至 maxSide 后的宽高 {@code int[]{w,h}}，不放大。
     * 任一参数非正返 {@code {0,0}}。
     */
    public static int[] fitSize(int w, int h, int maxSide) {
        if (w <= 0 || h <= 0 || maxSide <= 0) return new int[]{0, 0};
        int longEdge = Math.max(w, h);
        if (longEdge <= maxSide) return new int[]{w, h};
        // Example: 4000×3000 with maxSide 1000 gives scale 0.25 and 1000×750; for 3000×1 the short
        // side rounds to 0 and is raised to 1.
        double scale = (double) maxSide / (double) longEdge;
        int nw = (int) Math.round(w * scale);
        int nh = (int) Math.round(h * scale);
        return new int[]{Math.max(1, nw), Math.max(1, nh)};
    }

    /**
     * 2 的幂采样倍数：长边除以它后小于 2×maxSide 即止，超过 64 后停止加倍。
     * 任一参数非正返 1。
     */
    public static int sampleFactor(int w, int h, int maxSide) {
        if (w <= 0 || h <= 0 || maxSide <= 0) return 1;
        int longEdge = Math.max(w, h);
        int factor = 1;
        // Example: long edge 4000, maxSide 1000: 4000 ≥ 2000 gives 2, 2000 ≥ 2000 gives 4, 1000 <
        // 2000 stops, so 4. The cast to long keeps maxSide×2 from overflowing; the largest
        // possible result is 128.
        while (longEdge / factor >= (long) maxSide * 2) {
            factor *= 2;
            if (factor > 64) break;
        }
        return factor;
    }

    /** 响应中 ok 为 true 或 "true" 返真，否则及异常均返假。 */
    public static boolean isOk(String resp) {
        try {
            Map<String, Object> m = Json.asMap(Json.parse(resp));
            if (m == null) return false;
            Object ok = m.get("ok");
            // String.valueOf also accepts the string "true"; a null or unparsable reply reaches
            // the catch and returns false.
            return Boolean.TRUE.equals(ok) || "true".equals(String.valueOf(ok));
        } catch (Throwable t) {
            return false;
        }
    }

    /** null->""，其余trim
     */
    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * 组装一条反馈的 JSON：device/text/ver 为 null 时置空串，email 清洗后为空则不放，image 非空才放。
     */
    public static String buildPayload(String device, String text, String email,
                                      byte[] jpeg, String ver, long at) {
        // LinkedHashMap keeps the keys in insertion order in the JSON: device, text, email, image,
        // ver, at.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("device", device == null ? "" : device);
        m.put("text", text == null ? "" : text);
        String em = sanitizeEmail(email);
        if (!em.isEmpty()) m.put("email", em);
        String image = toDataUrl(jpeg);
        if (!image.isEmpty()) m.put("image", image);
        m.put("ver", ver == null ? "" : ver);
        m.put("at", at);
        return Json.toJson(m);
    }
}
