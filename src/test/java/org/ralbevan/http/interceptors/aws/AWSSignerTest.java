package org.ralbevan.http.interceptors.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.util.CryptoUtils;

class AWSSignerTest {

    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    private static AwsCredentials credentials(String accessKey, String secret, String service) {
        return AwsCredentials.builder().accessKeyId(accessKey).secretAccessKey(secret)
                .region("us-east-1").service(service).build();
    }

    @Test
    void signsAuthorizationHeader() {
        HttpRequest request = HttpRequest.newBuilder().get("https://example.amazonaws.com/")
                .header("X-Amz-Date", "20150830T123600Z")
                .header("User-Agent", "left-out")
                .build();
        AWSSigner signer = new AWSSigner(credentials("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "service"));

        String authorization = signer.sign(SigningRequest.builder().request(request)
                .dateTime(ZonedDateTime.of(2015, 8, 30, 12, 36, 0, 0, ZoneOffset.UTC))
                .sign(false).payloadHash(EMPTY_SHA256).build());

        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
                + "SignedHeaders=host;x-amz-date, "
                + "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31", authorization);
    }

    private static String presign(String url) {
        return presign(url, credentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "s3"));
    }

    private static String presign(String url, AwsCredentials credentials) {
        HttpRequest request = HttpRequest.newBuilder().get(url).build();
        AWSSigner signer = new AWSSigner(credentials);
        return signer.sign(SigningRequest.builder().request(request)
                .dateTime(ZonedDateTime.of(2013, 5, 24, 0, 0, 0, 0, ZoneOffset.UTC))
                .sign(true).expires(86400).payloadHash(AwsBodyHasher.UNSIGNED_PAYLOAD).build());
    }

    @Test
    void presignsUrl() {
        String url = presign("https://examplebucket.s3.amazonaws.com/test.txt");

        assertTrue(url.startsWith("https://examplebucket.s3.amazonaws.com/test.txt?X-Amz-Algorithm=AWS4-HMAC-SHA256"
                + "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"), url);
        assertTrue(url.endsWith("X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404"), url);
    }

    @Test
    void presignedUrlKeepsOneQueryWhenUrlHasOne() {
        String url = presign("https://examplebucket.s3.amazonaws.com/test.txt?versionId=3");

        assertEquals("https://examplebucket.s3.amazonaws.com/test.txt?X-Amz-Algorithm=AWS4-HMAC-SHA256"
                + "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"
                + "&X-Amz-Date=20130524T000000Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host&versionId=3"
                + "&X-Amz-Signature=b9447b3f9f6b33565abf287814ca2440337844935f5f4adb6e099323902c81a5", url);
    }

    @Test
    void presignedUrlCarriesSessionTokenAsSignedQueryParameter() {
        String url = presign("https://examplebucket.s3.amazonaws.com/test.txt", AwsCredentials.builder()
                .accessKeyId("AKIAIOSFODNN7EXAMPLE").secretAccessKey("wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
                .sessionToken("tok/en").region("us-east-1").service("s3").build());

        assertTrue(url.contains("&X-Amz-Expires=86400&X-Amz-Security-Token=tok%2Fen&X-Amz-SignedHeaders=host&"), url);
    }

    private static String canonicalRequest(String url) {
        HttpRequest request = HttpRequest.newBuilder().get(url).build();
        HeaderDebugHook hook = new HeaderDebugHook(request);
        new AWSSigner(credentials("AKIDEXAMPLE", "secret", "service"), hook).sign(SigningRequest.builder()
                .request(request).dateTime(ZonedDateTime.of(2015, 8, 30, 12, 36, 0, 0, ZoneOffset.UTC))
                .sign(false).payloadHash(EMPTY_SHA256).build());
        return request.getHeaders().getFirst(HeaderDebugHook.X_CANONICAL_REQUEST);
    }

    @Test
    void canonicalRequestSignsRootPathAndHostAsSent() {
        assertEquals("GET\n/\n\nhost:localhost:8080\n\nhost\n" + EMPTY_SHA256, canonicalRequest("http://localhost:8080"));
        assertEquals("GET\n/\n\nhost:example.amazonaws.com\n\nhost\n" + EMPTY_SHA256, canonicalRequest("https://example.amazonaws.com:443/"));
    }

    @Test
    void interceptorHashesBodyDatesAndSigns() {
        HttpRequest request = HttpRequest.newBuilder().post("https://example.amazonaws.com/a%20b/c/")
                .body(HttpRequest.Body.ofString("{\"a\":1}", "application/json"))
                .build();
        HeaderDebugHook hook = new HeaderDebugHook(request);
        Clock clock = Clock.fixed(Instant.parse("2015-08-30T12:36:00Z"), ZoneOffset.UTC);
        new AwsHttpRequestInterceptor(new AWSSigner(credentials("AKIDEXAMPLE", "secret", "service"), hook), clock)
                .intercept(request);

        assertEquals(CryptoUtils.calculateSha256Hash("{\"a\":1}"), request.getHeaders().getFirst("x-amz-content-sha256"));
        assertEquals("20150830T123600Z", request.getHeaders().getFirst("X-Amz-Date"));
        String authorization = request.getHeaders().getFirst("Authorization");
        assertTrue(authorization.contains("SignedHeaders=content-type;host;x-amz-content-sha256;x-amz-date,"), authorization);
        assertEquals("content-type;host;x-amz-content-sha256;x-amz-date", request.getHeaders().getFirst(HeaderDebugHook.X_SIGNED_HEADERS));
        assertTrue(request.getHeaders().getFirst(HeaderDebugHook.X_CANONICAL_HEADERS).startsWith("content-type:application/json\nhost:example.amazonaws.com\n"));
        assertTrue(request.getHeaders().getFirst(HeaderDebugHook.X_CANONICAL_REQUEST).startsWith("POST\n/a%20b/c/\n\n"));
        assertTrue(authorization.endsWith("Signature=" + request.getHeaders().getFirst(HeaderDebugHook.X_SIGNATURE)));
    }

    @Test
    void canonicalQueryMergesSortsAndEncodes() {
        HttpRequest request = HttpRequest.newBuilder().get("https://example.com/?b=2&a=x%2By&flag")
                .query("b", "1")
                .query("c", "a b/~")
                .build();

        assertEquals("a=x%2By&b=1&b=2&c=a%20b%2F~&flag=", AWSSigner.canonicalQuerystring(request));
    }
}
