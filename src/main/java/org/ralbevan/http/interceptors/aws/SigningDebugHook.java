package org.ralbevan.http.interceptors.aws;

/**
 * Receives each intermediate string of one signing computation, one callback per stage, from the
 * signed header list to the final signature.
 */
public interface SigningDebugHook {
    /** called with the computed SignedHeaders */
    void onSignedHeaders(String signedHeaders);

    /** called with the computed CanonicalHeaders */
    void onCanonicalHeaders(String canonicalHeaders);

    /** called with the computed CanonicalQueryString */
    void onCanonicalQuery(String canonicalQuery);

    /** called with the full canonical request string */
    void onCanonicalRequest(String canonicalRequest);

    /** called with the string-to-sign */
    void onStringToSign(String stringToSign);

    /** called with the Authorization header value */
    void onAuthorization(String authorizationHeaderValue);

    /** called with the signature */
    void onSignature(String hexSignature);
}
