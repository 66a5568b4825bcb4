/*
 * Holds OAuth 1.0 credentials and signing options for OAuth1Interceptor, built through Lombok's
 * builder with HMAC-SHA1 signing and SHA-256 body hashing as defaults.
 */
package org.ralbevan.http.interceptors.oauth1;

import java.security.PrivateKey;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Oauth1Config {
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String tokenSecret;

    private final PrivateKey privateKey;

    @Builder.Default
    private String signatureMethod = "HMAC-SHA1"; // Puede ser "HMAC-SHA1", "HMAC-SHA256",
                                                  // "RSA-SHA1", "RSA-SHA256"

    @Builder.Default
    private HashAlgorithm oauthBodyHashAlgorithm = HashAlgorithm.SHA256;

    public enum HashAlgorithm {
        SHA1,
        SHA256,
        /**
         * NONE turns off oauth_body_hash; a null algorithm does the same.
         */
        NONE
    }

    private boolean debug;
}
