package org.ralbevan.http.interceptors.oauth1;

/**
 * Called once per signed request; the result goes into oauth_nonce unchanged.
 */
@FunctionalInterface
public interface NonceGenerator {
    /**
     * Genera un valor de nonce para OAuth1.
     * Debe ser único para cada request.
     *
     * @return nonce en formato String
     */
    String generateNonce();
}
