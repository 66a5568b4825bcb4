/*
 * Callback given each outgoing request, run in list order by HttpClientAdapter.beforeExecute.
 */
package org.ralbevan.http;

public interface HttpRequestInterceptor {
    void intercept(HttpRequest request);
}
