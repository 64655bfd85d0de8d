/*
 * Pattern tests over link and search text. URL, BRACES and HOST are compiled once and shared by
 * the static methods, and matchesBatchUrl applies matchesUrl to each line.
 */
package com.dalteria.myreader.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text tests for links and search terms.
 */
public class PatternUtils {
    private static final Pattern URL = Pattern.compile("^https?://[^\\s/$.?#][^\\s]*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BRACES = Pattern.compile("^\\{(.*)\\}$");
    private static final Pattern HOST = Pattern.compile("^(?:https?://)?([^/:?#\\s]+)", Pattern.CASE_INSENSITIVE);

    /** One link, http or https. */
    public static boolean matchesUrl(String text) {
        return text != null && URL.matcher(text.trim()).matches();
    }

    /** Several links, one a line. */
    public static boolean matchesBatchUrl(String text) {
        if (text == null) return false;
        // Splits on newlines together with the whitespace around them, so blank lines collapse. A
        // single link gives one line and returns false.
        String[] lines = text.trim().split("\\s*\\n\\s*");
        if (lines.length < 2) return false;
        for (String line : lines) {
            if (!matchesUrl(line)) return false;
        }
        return true;
    }

    /** A search term such as {author}. */
    public static boolean isBetweenBraces(String text) {
        return text != null && BRACES.matcher(text).matches();
    }

    public static String extractBraces(String text) {
        Matcher m = BRACES.matcher(text);
        // Text without braces comes back as it is; "{author}" gives "author".
        return m.matches() ? m.group(1) : text;
    }

    /** The last two labels of a link's host: "sinaimg.cn" for http://wx1.sinaimg.cn/a.jpg. */
    public static String getHostDomain(String url) {
        if (url == null) return "";
        Matcher m = HOST.matcher(url.trim());
        if (!m.find()) return "";
        // The host is whatever follows an optional scheme, up to the first slash, colon, question
        // mark or hash. "wx1.sinaimg.cn" splits into 3 labels, and a single-label host such as
        // "localhost" comes back whole.
        String[] labels = m.group(1).split("\\.");
        int n = labels.length;
        return n < 2 ? m.group(1) : labels[n - 2] + "." + labels[n - 1];
    }

    public static boolean isWeixinSogou(String url) {
        // Only this exact host matches, optionally followed by a path, query or fragment. A port
        // or an extra subdomain does not match.
        return url != null && url.matches("(?i)^(https?://)?weixin\\.sogou\\.com([/?#].*)?$");
    }

    public static boolean isMpWeixin(String url) {
        return url != null && url.matches("(?i)^(https?://)?mp\\.weixin\\.qq\\.com([/?#].*)?$");
    }

    public static String trimHttpPrefix(String url) {
        // Removes only one leading scheme, ignoring case.
        return url == null ? null : url.replaceFirst("(?i)^https?://", "");
    }
}
