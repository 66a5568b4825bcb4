package org.ralbevan.http;

import java.util.Optional;

public final class HttpClients {

    private HttpClients() {
    }

    /**
     * Tries to load the default HttpClientAdapter in order:
     * 1. JDK 11+ default client
     * 2. OkHttp (if present)
     * 3. Apache HttpClient5 (if present)
     *
     * @return an HttpClientAdapter instance
     */
    public static HttpClientAdapter createDefault() {
        // 1. Try JDK 11+ adapter
        Optional<HttpClientAdapter> jdk = tryLoad("org.ralbevan.http.JdkHttpClientAdapter");
        // Order is fixed: the first adapter that loads and constructs wins, even if the later
        // libraries are also present.
        if (jdk.isPresent()) return jdk.get();

        // 2. Try OkHttp
        Optional<HttpClientAdapter> okhttp = tryLoad("org.ralbevan.http.adapters.OkHttpClientAdapter");
        if (okhttp.isPresent()) return okhttp.get();

        // 3. Try Apache HttpClient5
        Optional<HttpClientAdapter> apache = tryLoad("org.ralbevan.http.adapters.ApacheHttpClient5Adapter");
        if (apache.isPresent()) return apache.get();

        // Reached only when all three lookups came back empty.
        throw new IllegalStateException(
                "No supported HttpClientAdapter found. Add OkHttp, Apache HttpClient5, or use JDK 11+."
        );
    }

    /**
     * Attempts to load a client adapter by class name.
     */
    private static Optional<HttpClientAdapter> tryLoad(String className) {
        // Catching Throwable means a missing class, a missing dependency (NoClassDefFoundError),
        // no no-arg constructor or a throwing constructor all fall through to the next candidate.
        // The cause is dropped.
        try {
            Class<?> clazz = Class.forName(className);
            return Optional.of(
                    (HttpClientAdapter) clazz.getDeclaredConstructor().newInstance()
            );
        } catch (Throwable t) {
            return Optional.empty();
        }
    }
}
