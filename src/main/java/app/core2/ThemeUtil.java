/*
 * Resolves a theme preference to one of two themes. Null or empty gives "ice", and every value
 * except an exact, case-sensitive "classic" becomes "ice". toggleTheme, themeTitle and themeLabel
 * all normalize their input first.
 */
package app.core2;

/** 主题工具：仅 ice / classic。 */
public abstract class ThemeUtil {

    public static String resolveTheme(String pref) {
        return pref == null || pref.isEmpty() ? "ice" : normalizeTheme(pref);
    }

    public static String normalizeTheme(String theme) {
        return "classic".equals(theme) ? "classic" : "ice";
    }

    public static String themeTitle(String theme) {
        return "ice".equals(normalizeTheme(theme)) ? "简易版" : "冰晶";
    }

    public static String toggleTheme(String theme) {
        return "ice".equals(normalizeTheme(theme)) ? "classic" : "ice";
    }

    public static String themeLabel(String theme) {
        return "ice".equals(normalizeTheme(theme)) ? "冰晶玻璃" : "经典浅色";
    }
}
