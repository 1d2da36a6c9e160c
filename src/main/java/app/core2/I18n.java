/*
 * Interface language and the translation table. Source texts (and format patterns) are Chinese;
 * for any other language translate looks them up in that language's table from assets/i18n.json
 * ({"en": {"源文": "text", ...}}) and returns the source unchanged when there is no entry.
 */
package app.core2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class I18n {

    private static volatile String lang = "zh";
    private static volatile Map<String, Object> tables;

    private I18n() {}

    public static void setLang(String l) {
        lang = l == null ? "zh" : l;
    }

    public static String getLang() {
        return lang;
    }

    public static void loadTranslations(InputStream in) throws IOException {
        tables = Json.asMap(Json.parse(HttpClient.readAll(in)));
    }

    public static String translate(String text) {
        if (text == null || "zh".equals(lang) || tables == null) return text;
        Map<String, Object> t = Json.asMap(tables.get(lang));
        Object v = t == null ? null : t.get(text);
        return v instanceof String ? (String) v : text;
    }
}
