/*
 * Provides a SigningDebugHook that ignores every callback, for signing where no intermediate
 * values should be recorded.
 */
package org.ralbevan.http.interceptors.aws;

public final class NoOpSigningDebugHook implements SigningDebugHook {
    /**
     * Single shared instance, guaranteed by the private constructor; it holds no state, so it can
     * be reused freely.
     */
    public static final SigningDebugHook INSTANCE = new NoOpSigningDebugHook();

    private NoOpSigningDebugHook() { }
    @Override public void onSignedHeaders(String s) { }
    @Override public void onCanonicalHeaders(String s) { }
    @Override public void onCanonicalQuery(String s) { }
    @Override public void onCanonicalRequest(String s) { }
    @Override public void onStringToSign(String s) { }
    @Override public void onAuthorization(String s) { }
    @Override public void onSignature(String s) { }
}
