/*
 * Implements SigningDebugHook by writing each intermediate signing value onto the request given at
 * construction, as a header under a fixed name. The values then travel with the request and can be
 * inspected by anything that sees it. One hook instance serves one request, and headers appear in
 * the order the signer calls the callbacks.
 */
package org.ralbevan.http.interceptors.aws;

import org.ralbevan.http.HttpRequest;

public class HeaderDebugHook implements SigningDebugHook {
    public static final String X_SIGNED_HEADERS = "X-Signed-Headers";
    public static final String X_CANONICAL_HEADERS = "X-Canonical-Headers";
    public static final String X_CANONICAL_QUERY_STRING = "X-Canonical-Query-String";
    public static final String X_CANONICAL_REQUEST = "X-Canonical-Request";
    public static final String X_STRING_TO_SIGN = "X-String-To-Sign";
    public static final String AUTHORIZATION = "Authorization";
    public static final String X_SIGNATURE = "X-Signature";

    /**
     * Every callback writes to this request's headers. It is fixed in the constructor, so a hook
     * cannot be moved to another request.
     */
    private final HttpRequest request;



    public HeaderDebugHook(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void onSignedHeaders(String signedHeaders) {
        request.getHeaders().add(X_SIGNED_HEADERS, signedHeaders);
    }

    @Override
    public void onCanonicalHeaders(String canonicalHeaders) {
        request.getHeaders().add(X_CANONICAL_HEADERS, canonicalHeaders);
    }

    @Override
    public void onCanonicalQuery(String canonicalQuery) {
        request.getHeaders().add(X_CANONICAL_QUERY_STRING, canonicalQuery);
    }

    @Override
    public void onCanonicalRequest(String canonicalRequest) {
        request.getHeaders().add(X_CANONICAL_REQUEST, canonicalRequest);
    }

    @Override
    public void onStringToSign(String stringToSign) {
        request.getHeaders().add(X_STRING_TO_SIGN, stringToSign);
    }

    @Override
    public void onAuthorization(String authorization) {
        // Unlike the other callbacks, this writes under the standard Authorization name rather
        // than an X- debug name.
        request.getHeaders().add(AUTHORIZATION, authorization);
    }

    @Override
    public void onSignature(String signature) {
        request.getHeaders().add(X_SIGNATURE, signature);
    }
}
