/*
 * Supplies a LoggerClient whose request and response interceptors both do nothing, used through
 * its single INSTANCE wherever logging is off.
 */
package org.ralbevan.http.interceptors.loggers;

import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.HttpResponse;

public final class NullLoggerClient implements LoggerClient {
    public static final NullLoggerClient INSTANCE = new NullLoggerClient();
    private NullLoggerClient() {}

    @Override public void intercept(HttpRequest request) { /* no-op */ }
    @Override public void intercept(HttpResponse<?> response) { /* no-op */ }

}
