package org.ralbevan.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class FormEncoder {

    private FormEncoder() {
    }

    /**
     * Encodes the map as application/x-www-form-urlencoded text in UTF-8: one name=value pair per
     * value, joined by '&'.
     */
    public static String encode(Map<String, List<String>> form) {
        StringJoiner joiner = new StringJoiner("&");
        form.forEach((name, values) -> {
            for (String value : values) {
                joiner.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        });
        return joiner.toString();
    }
}
