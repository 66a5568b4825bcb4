package org.ralbevan.http.interceptors.loggers;

import org.ralbevan.http.HttpRequestInterceptor;
import org.ralbevan.http.HttpResponseInterceptor;

/**
 * Common interface for the logger clients.
 *
 * Combines the request and response interceptors used for logging HTTP requests and responses.
 */
public interface LoggerClient extends HttpRequestInterceptor, HttpResponseInterceptor {
}
