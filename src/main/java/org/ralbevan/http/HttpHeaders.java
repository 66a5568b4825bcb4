package org.ralbevan.http;

import java.util.TreeMap;

import org.ralbevan.http.util.LinkedMultiValueMap;

/**
 * Header names to their values. Names match ignoring case, so "content-type" finds a value set
 * under "Content-Type".
 */
public class HttpHeaders extends LinkedMultiValueMap<String, String> {

    public HttpHeaders() {
        super(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }
}
