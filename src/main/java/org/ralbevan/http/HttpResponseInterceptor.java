/*
 * Callback given each response, run in list order by HttpClientAdapter.afterExecute.
 */
package org.ralbevan.http;

public interface HttpResponseInterceptor {
    void intercept(HttpResponse<?> response);
}
