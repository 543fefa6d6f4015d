package com.midevio.travel.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the query parameters of the pages' URLs.
 */
public class UrlParser {

    /**
     * The query parameters (after '?', before '#'), names and values URL-decoded; a name without
     * '=' gets "". An empty map for null or a URL without a query.
     */
    public static Map<String, String> parseParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null) {
            return params;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        int end = url.indexOf('#', start);
        String query = url.substring(start + 1, end < 0 ? url.length() : end);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    /**
     * Whether the page asks for a full-screen status bar: its query has a parameter named
     * "fullscreen" (any letter case) whose value is "1" or "true".
     */
    public static boolean isFullScreen(String url) {
        for (Map.Entry<String, String> param : parseParams(url).entrySet()) {
            if ("fullscreen".equalsIgnoreCase(param.getKey())
                    && ("1".equals(param.getValue()) || "true".equalsIgnoreCase(param.getValue()))) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
