/*
 * Exercises OAuth1Interceptor, which adds an OAuth Authorization header to the request in place. A
 * fixed clock and a fixed nonce make the timestamp and nonce, and with them the HMAC signature,
 * reproducible. RSA signatures use a fresh key on each run, so they are verified against the base
 * string that the interceptor exposes in debug mode. The tests also cover the body hash: it is
 * computed over the window of a byte body and left out for a form body. They also cover the
 * failures for an RSA method without a key and for an unsupported method.
 */
package org.ralbevan.http.interceptors.oauth1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.ralbevan.http.HttpRequest;

class OAuth1InterceptorTest {

    private static final Clock CLOCK = Clock.fixed(Instant.ofEpochSecond(1318622958), ZoneOffset.UTC);
    private static final NonceGenerator NONCE = () -> "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg";

    private static Oauth1Config.Oauth1ConfigBuilder config() {
        return Oauth1Config.builder()
                .consumerKey("xvz1evFS4wEEPTGEFPHBog")
                .consumerSecret("kAzPIfP79Ty20p7aeg5IA8N2EOpkZ0VliBBeS8T7aCc")
                .accessToken("379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd")
                .tokenSecret("LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV");
    }

    /**
     * Pulls one quoted parameter out of the header and percent-decodes it, or returns null when it
     * is absent. The name is placed into the regex unescaped, which works for the plain oauth_
     * names used here.
     */
    private static String param(String authorization, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(authorization);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }

    @Test
    void signsFormRequestWithHmacSha1() {
        HttpRequest request = HttpRequest.newBuilder().post("https://api.twitter.com/1.1/statuses/update.json")
                .query("include_entities", "true")
                .body(HttpRequest.Body.ofForm(Map.of("status", List.of("Hello Ladies + Gentlemen, a signed OAuth request!"))))
                .build();

        // No signature method is set here, so the expected signature depends on the config's
        // default method.
        new OAuth1Interceptor(config().build(), NONCE, CLOCK).intercept(request);

        String authorization = request.getHeaders().getFirst("Authorization");
        assertTrue(authorization.startsWith("OAuth oauth_consumer_key=\"xvz1evFS4wEEPTGEFPHBog\""), authorization);
        // The expected signature is compared in its percent-encoded form, as it appears in the
        // header.
        assertTrue(authorization.contains("oauth_signature=\"hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D\""), authorization);
        // A form body must not add an oauth_body_hash parameter.
        assertEquals(null, param(authorization, "oauth_body_hash"));
    }

    @Test
    void signsBytesBodyWithRsaAndBodyHash() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] body = "xx{\"a\":1}yy".getBytes(StandardCharsets.UTF_8);
        // Offset 2 and length 7 select the {"a":1} window out of the eleven bytes, so the
        // surrounding xx and yy must be left out of the body hash.
        HttpRequest request = HttpRequest.newBuilder().put("https://example.com:8443/items")
                .body(HttpRequest.Body.ofBytes(body, 2, 7, "application/json"))
                .build();

        new OAuth1Interceptor(config().signatureMethod("RSA-SHA256").privateKey(keys.getPrivate()).debug(true)
                .build(), NONCE, CLOCK).intercept(request);

        String authorization = request.getHeaders().getFirst("Authorization");
        byte[] windowHash = MessageDigest.getInstance("SHA-256").digest("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(windowHash), param(authorization, "oauth_body_hash"));
        String baseString = request.getHeaders().getFirst("X-Debug-OAuth-BaseString");
        // The base string starts with the method and the encoded URL, and the explicit port 8443
        // must be kept in it.
        assertTrue(baseString.startsWith("PUT&https%3A%2F%2Fexample.com%3A8443%2Fitems&"), baseString);
        // The key pair is new on each run, so the signature cannot be compared with a fixed
        // string; it is verified over the debug base string instead.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(baseString.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(param(authorization, "oauth_signature"))));
    }

    @Test
    void rsaWithoutKeyAndUnknownMethodFail() {
        HttpRequest request = HttpRequest.newBuilder().get("https://example.com/").build();
        // Each lambda builds the config, constructs the interceptor and intercepts, so the failure
        // may come from any of those steps. Only RuntimeException is required.
        assertThrows(RuntimeException.class,
                () -> new OAuth1Interceptor(config().signatureMethod("RSA-SHA1").build(), NONCE, CLOCK).intercept(request));
        assertThrows(RuntimeException.class,
                () -> new OAuth1Interceptor(config().signatureMethod("PLAINTEXT").build(), NONCE, CLOCK).intercept(request));
    }
}
