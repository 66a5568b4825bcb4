package org.ralbevan.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.ralbevan.http.util.LinkedMultiValueMap;
import org.ralbevan.http.util.MultiValueMap;

public final class QueryParams {

    private QueryParams() {
    }

    /**
     * Parses the query part of a URL, without the '?'. Pairs keep their order and repeated names
     * keep every value. Names and values are percent-decoded as UTF-8, and a name with no '=' gets
     * the empty value.
     */
    public static MultiValueMap<String, String> parse(String query) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
