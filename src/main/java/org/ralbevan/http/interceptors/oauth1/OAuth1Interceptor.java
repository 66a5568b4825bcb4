/*
 * Signs each outgoing HttpRequest with an OAuth 1.0 Authorization header built from the configured
 * credentials. intercept collects the oauth_* protocol parameters, adds a hash of a raw byte body
 * when enabled, then appends form fields and query parameters. buildBaseString sorts and encodes
 * these into the signature base string. sign turns that string into an HMAC or RSA signature. The
 * header lists only the oauth_* parameters, with the signature last, and any failure is rethrown
 * unchecked.
 */
package org.ralbevan.http.interceptors.oauth1;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.time.Clock;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.HttpRequestInterceptor;

@RequiredArgsConstructor
@Data
public class OAuth1Interceptor implements HttpRequestInterceptor {

    private final Oauth1Config config;
    private final NonceGenerator nonceGenerator;
    /**
     * Only the clock's current instant is read, truncated to whole epoch seconds, so a fixed clock
     * and a fixed nonce generator make the header reproducible.
     */
    private final Clock clock;

    @Override
    public void intercept(HttpRequest request) {
        try {
            String consumerKey = config.getConsumerKey();
            String consumerSecret = config.getConsumerSecret();
            String accessToken = config.getAccessToken();
            String tokenSecret = config.getTokenSecret();
            String method = request.getMethod();
            URI uri = URI.create(request.getUrl());
            String nonce = nonceGenerator.generateNonce();
            long timestamp = clock.instant().getEpochSecond();

            // 1. OAuth1 params (fijos)
            Map<String, String> oauthParams = new LinkedHashMap<>();
            // The LinkedHashMap keeps insertion order, which is the order the header lists its
            // fields in.
            oauthParams.put("oauth_consumer_key", consumerKey);
            oauthParams.put("oauth_nonce", nonce);
            oauthParams.put("oauth_signature_method", config.getSignatureMethod());
            oauthParams.put("oauth_timestamp", Long.toString(timestamp));
            // Without an access token no oauth_token pair is sent or signed at all, rather than an
            // empty one.
            if (accessToken != null) {
                oauthParams.put("oauth_token", accessToken);
            }
            oauthParams.put("oauth_version", "1.0");

            // Only a raw byte body is hashed, and only when an algorithm other than NONE is set;
            // form bodies are covered through their fields instead, and other bodies are not
            // signed.
            if (request.getBody() instanceof HttpRequest.BytesBody
                    && config.getOauthBodyHashAlgorithm() != null
                    && config.getOauthBodyHashAlgorithm() != Oauth1Config.HashAlgorithm.NONE) {

                HttpRequest.BytesBody bytesBody = (HttpRequest.BytesBody) request.getBody();
                MessageDigest md;
                if (config.getOauthBodyHashAlgorithm() == Oauth1Config.HashAlgorithm.SHA1) {
                    md = MessageDigest.getInstance("SHA-1");
                } else if (config.getOauthBodyHashAlgorithm() == Oauth1Config.HashAlgorithm.SHA256) {
                    md = MessageDigest.getInstance("SHA-256");
                } else {
                    throw new IllegalArgumentException(
                            "Unsupported hash algorithm: " + config.getOauthBodyHashAlgorithm());
                }
                md.reset();
                // Only the slice from offset for length bytes is digested, so a body backed by a
                // larger array hashes just its payload.
                md.update(bytesBody.getData(), bytesBody.getOffset(), bytesBody.getLength());
                // SHA-256 yields 32 bytes, which Base64 writes as 44 characters; SHA-1 yields 20
                // bytes, or 28 characters.
                String hash = Base64.getEncoder().encodeToString(md.digest());
                oauthParams.put("oauth_body_hash", hash);
            }

            // 2. Construir la lista final de parámetros para la firma
            List<Map.Entry<String, String>> allParams = new ArrayList<>();
            // a) OAuth params
            for (Map.Entry<String, String> e : oauthParams.entrySet()) {
                // The pairs are copied into a list because buildBaseString sorts it in place and
                // because form and query parameters may repeat a key, e.g. a=1&a=2 gives two
                // entries.
                allParams.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue()));
            }
            // b) Body si es FormBody (x-www-form-urlencoded)
            if (request.getBody() instanceof HttpRequest.FormBody) {
                HttpRequest.FormBody formBody = (HttpRequest.FormBody) request.getBody();
                formBody.getFormData().forEach((k, values) -> {
                    for (String v : values) {
                        allParams.add(new AbstractMap.SimpleEntry<>(k, v));
                    }
                });
            }
            // c) Query params
            request.getQueryParams().forEach((k, values) -> {
                for (String v : values) {
                    allParams.add(new AbstractMap.SimpleEntry<>(k, v));
                }
            });

            // The base string is built before oauth_signature exists, so the signature never
            // covers itself.
            String baseString = buildBaseString(method, uri, allParams);
            if (config.isDebug()) {
                request.getHeaders().set("X-Debug-OAuth-BaseString", baseString);
            }

            String signature = sign(baseString, consumerSecret, tokenSecret,
                    config.getSignatureMethod(), config.getPrivateKey());
            // Putting a new key into the LinkedHashMap appends it, so oauth_signature is always
            // the last header field.
            oauthParams.put("oauth_signature", signature);

            StringBuilder authHeader = new StringBuilder("OAuth ");
            Iterator<Map.Entry<String, String>> it = oauthParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                // Only values are percent-encoded, since the keys are fixed oauth_ names; a nonce
                // "a b" is written as oauth_nonce="a%20b".
                authHeader.append(entry.getKey()).append("=\"")
                        .append(encodePercent(entry.getValue())).append("\"");
                if (it.hasNext())
                    authHeader.append(", ");
            }
            request.getHeaders().set("Authorization", authHeader.toString());
        } catch (Exception e) {
            // Checked failures from digest, MAC, signature or URL handling, and the configuration
            // errors thrown above, all surface as this one unchecked exception with the cause
            // attached.
            throw new RuntimeException("Failed to sign request", e);
        }
    }

    /**
     * Builds METHOD&baseUri&params, where the parameters are encoded twice: once per pair and once
     * as a whole. For example, a pair a="b c" becomes a=b%20c and then a%3Db%2520c.
     */
    private String buildBaseString(String method, URI uri, List<Map.Entry<String, String>> params)
            throws Exception {
        // Ordenar los params por key y luego por value
        params.sort((a, b) -> {
            // Encoded forms are compared as Java strings, so uppercase sorts first: key "B"
            // precedes "a", and equal keys fall back to their encoded values, a=1 before a=2.
            int cmp = encodePercent(a.getKey()).compareTo(encodePercent(b.getKey()));
            if (cmp == 0) {
                return encodePercent(a.getValue()).compareTo(encodePercent(b.getValue()));
            }
            return cmp;
        });

        // The orElse case needs an empty list, which intercept never passes because the oauth_*
        // pairs are always present.
        String normalizedParams = params.stream()
                .map(e -> encodePercent(e.getKey()) + "=" + encodePercent(e.getValue()))
                .reduce((a, b) -> a + "&" + b)
                .orElse("");

        // NO incluir query string en la URL base
        String schemeHostPort = uri.getScheme() + "://" + uri.getHost()
                + ((uri.getPort() != -1 && uri.getPort() != uri.toURL().getDefaultPort()) ? ":"
                        + uri.getPort() : "");
        // The port is kept only when it is explicit and not the scheme default: https on 443 drops
        // it, on 8443 keeps it. Query and fragment are never part of the base URI, and an empty
        // path is signed as "/".
        String baseUri = schemeHostPort + (uri.getPath().isEmpty() ? "/" : uri.getPath());

        return method.toUpperCase() + "&" + encodePercent(baseUri) + "&"
                + encodePercent(normalizedParams);
    }

    /**
     * The algorithm is picked by a case-insensitive name match; the HMAC branches key on the two
     * secrets, the RSA branches on the private key, and every branch returns Base64 text.
     */
    private String sign(String baseString, String consumerSecret, String tokenSecret,
            String signatureMethod, PrivateKey privateKey) throws Exception {
        if ("HMAC-SHA1".equalsIgnoreCase(signatureMethod)) {
            // Both secrets are encoded and joined by "&", which stays even without a token secret:
            // consumer secret "s&1" and no token secret give the key "s%261&".
            String key = encodePercent(consumerSecret) + "&"
                    + (tokenSecret != null ? encodePercent(tokenSecret) : "");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] rawHmac = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        } else if ("HMAC-SHA256".equalsIgnoreCase(signatureMethod)) {
            String key = encodePercent(consumerSecret) + "&"
                    + (tokenSecret != null ? encodePercent(tokenSecret) : "");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] rawHmac = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        } else if ("RSA-SHA1".equalsIgnoreCase(signatureMethod)) {
            // RSA ignores both secrets and fails early when no key is configured.
            if (privateKey == null)
                throw new IllegalStateException("PrivateKey required for RSA-SHA1");
            java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(baseString.getBytes(StandardCharsets.UTF_8));
            byte[] signed = signature.sign();
            return Base64.getEncoder().encodeToString(signed);
        } else if ("RSA-SHA256".equalsIgnoreCase(signatureMethod)) {
            if (privateKey == null)
                throw new IllegalStateException("PrivateKey required for RSA-SHA256");
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(baseString.getBytes(StandardCharsets.UTF_8));
            byte[] signed = signature.sign();
            return Base64.getEncoder().encodeToString(signed);
        } else {
            // Any other name, null included, ends here, and intercept wraps the error.
            throw new IllegalArgumentException("Unsupported signature method: " + signatureMethod);
        }
    }

    /**
     * Codifica siguiendo las reglas de OAuth1 (RFC 5849 section 3.6)
     */
    public static String encodePercent(String s) {
        String encoded;
        try {
            // URLEncoder applies form encoding, which the loop below brings in line with OAuth in
            // three places: a space comes out as "+", "*" stays literal and "~" becomes "%7E".
            // Example: "a b*~" comes back as "a+b*%7E" and leaves as "a%20b%2A~".
            encoded = java.net.URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new UncheckedIOException(e);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '*') {
                sb.append("%2A");
            } else if (c == '+') {
                // A literal "+" in the input was already turned into "%2B", so any "+" seen here
                // stands for a space.
                sb.append("%20");
            } else if (c == '%' && i + 1 < encoded.length() && encoded.charAt(i + 1) == '7'
                    && encoded.charAt(i + 2) == 'E') {
                sb.append('~');
                // Skips the "7E" after "%", since those three characters collapse into one "~".
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
