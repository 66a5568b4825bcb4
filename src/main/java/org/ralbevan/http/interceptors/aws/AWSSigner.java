package org.ralbevan.http.interceptors.aws;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.ralbevan.http.HttpHeaders;
import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.QueryParams;
import org.ralbevan.http.util.CryptoUtils;
import org.ralbevan.http.util.MultiValueMap;

/**
 * A class that will sign a signing request.
 */
@AllArgsConstructor
public class AWSSigner {

    public static final String ALGORITHM = "AWS4-HMAC-SHA256";
    public static final String HMAC_SHA_256 = "HmacSHA256";
    public static final String SHA_256 = "SHA-256";
    public static final String S3_SERVICE = "s3";
    public static final String X_AMZ_CONTENT_SHA_256 = "x-amz-content-sha256";
    public static final String X_AMZ_SECURITY_TOKEN = "x-amz-security-token";
    public static final String X_AMZ_DATE = "X-Amz-Date";
    public static final String X_AMZ_ALGORITHM = "X-Amz-Algorithm";
    public static final String X_AMZ_CREDENTIAL = "X-Amz-Credential";
    public static final String X_AMZ_SIGNED_HEADERS = "X-Amz-SignedHeaders";
    public static final String X_AMZ_SIGNATURE = "X-Amz-Signature";

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    public static final DateTimeFormatter ZONED_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX");
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static final String QUERY_PARAMETER_SEPARATOR = "&";
    public static final String QUERY_PARAMETER_VALUE_SEPARATOR = "=";

    private static final Collector<CharSequence, ?, String> HEADER_VALUE_COLLECTOR = Collectors.joining(",");

    public static final List<String> HEADERS_TO_IGNORE_IN_LOWER_CASE = Arrays
            .asList("connection", "x-amzn-trace-id", "user-agent", "expect", "transfer-encoding", "x-forwarded-for");

    private final AwsCredentials awsCredentials;
    private final SigningDebugHook debugHook;

    public AWSSigner(AwsCredentials credentials) {
        this(credentials, NoOpSigningDebugHook.INSTANCE);
    }

    /**
     * Based on the provided AWS credentials and the Amazon Sign Version 4 Signature, generate a string that will contain either an Authorization header to be used in as the Authorization HTTP header
     * or a pre-signed URL to be used as the url of a GET request directly.
     *
     * @param signingRequest the object that contains the data that we need to use to build the credentials string.
     * @return either an Authorization HTTP header or a pre-signed URL.
     */
    public String sign(SigningRequest signingRequest) {
        HttpRequest request = signingRequest.getRequest();
        URI uri = URI.create(request.getUrl());
        ZonedDateTime date = signingRequest.getDateTime();
        String datestamp = date.format(DATE_FORMATTER);
        String amzDate = toAmzDate(date);
        HttpHeaders headers = prepareHeaders(request, uri);

        if (signingRequest.isSign()) {
            headers.remove(X_AMZ_DATE);
            // A presigned URL carries the session token as a signed query parameter, not a header.
            List<String> sessionToken = headers.remove(X_AMZ_SECURITY_TOKEN);
            if (sessionToken != null) {
                request.getQueryParams().addAll("X-Amz-Security-Token", sessionToken);
            }
        }

        String signedHeaders = canonicalizeHeaderNames(headers);
        debugHook.onSignedHeaders(signedHeaders);
        String credentialScope = buildCredentialScope(datestamp);
        String credential = buildCredential(credentialScope);

        if (signingRequest.isSign()) {
            MultiValueMap<String, String> queryParams = request.getQueryParams();
            queryParams.add(X_AMZ_ALGORITHM, ALGORITHM);
            queryParams.add(X_AMZ_CREDENTIAL, credential);
            queryParams.add(X_AMZ_DATE, amzDate);
            queryParams.add(X_AMZ_SIGNED_HEADERS, signedHeaders);

            long expires = signingRequest.getExpires();
            expires = expires > 0 && expires <= 604_800 ? expires : 604_800;

            queryParams.add("X-Amz-Expires", Long.toString(expires));
        }

        String canonicalQuery = canonicalQuerystring(request);
        debugHook.onCanonicalQuery(canonicalQuery);

        String canonicalReq = buildCanonicalRequest(
                request, uri, headers, signedHeaders,
                canonicalQuery, signingRequest.getPayloadHash()
        );

        debugHook.onCanonicalRequest(canonicalReq);
        String stringToSign = buildStringToSign(
                amzDate, credentialScope, canonicalReq
        );

        debugHook.onStringToSign(stringToSign);
        byte[] signingKey = getSignatureKey(
                awsCredentials.getSecretAccessKey(),
                datestamp,
                awsCredentials.getRegion(),
                awsCredentials.getService()
        );

        String signature = CryptoUtils.calculateHmacHex(signingKey, stringToSign);
        debugHook.onSignature(signature);

        String authHeader = buildAuthorizationHeader(signedHeaders, credential, signature);
        debugHook.onAuthorization(authHeader);

        if (signingRequest.isSign()) {
            request.getQueryParams().add(X_AMZ_SIGNATURE, signature);
            headers.set(X_AMZ_DATE, amzDate);
        }

        headers.remove("Host");

        headers.forEach((key, value) -> request.getHeaders().put(key, value));

        if (signingRequest.isSign()) {
            return request.getUrl().split("\\?", 2)[0] + "?" + canonicalQuery + QUERY_PARAMETER_SEPARATOR + X_AMZ_SIGNATURE + QUERY_PARAMETER_VALUE_SEPARATOR + signature;
        }

        return authHeader;
    }

    private HttpHeaders prepareHeaders(HttpRequest request, URI uri) {
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(request.getHeaders());
        // The port is signed as the client sends it: only when explicit and not the scheme default.
        int port = uri.getPort();
        boolean defaultPort = port == -1 || port == ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        headers.set("Host", defaultPort ? uri.getHost() : uri.getHost() + ":" + port);

        for (String header : HEADERS_TO_IGNORE_IN_LOWER_CASE) {
            headers.remove(header);
        }

        if (awsCredentials.getSessionToken() != null && !awsCredentials.getSessionToken().isEmpty()) {
            headers.set(X_AMZ_SECURITY_TOKEN, awsCredentials.getSessionToken());
        }

        return headers;
    }

    private String buildCanonicalRequest(
            HttpRequest request,
            URI source,
            HttpHeaders headers,
            String signedHeaders,
            String canonicalQuerystring,
            String payloadHash
    ) {
        URI uri = source.normalize();
        String path = URLEncoding.encodePath(uri.getRawPath());

        if (path.length() > 1 && !source.getPath().endsWith("/") && path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }

        String canonicalHeaders = canonicalizeHeadersString(headers);
        debugHook.onCanonicalHeaders(canonicalHeaders);
        return request.getMethod().toUpperCase() + "\n" +
                path + "\n" +
                canonicalQuerystring + "\n" +
                canonicalHeaders + "\n" +
                signedHeaders + "\n" +
                payloadHash;
    }

    private String buildCredentialScope(String datestamp) {
        return datestamp + "/" + awsCredentials.getRegion() + "/" + awsCredentials.getService() + "/aws4_request";
    }

    private String buildStringToSign(String amzDate, String credentialScope, String canonicalRequest) {
        return ALGORITHM + "\n" + amzDate + "\n" + credentialScope + "\n" +
                CryptoUtils.calculateSha256Hash(canonicalRequest);
    }

    private String buildCredential(String credentialScope) {
        return awsCredentials.getAccessKeyId() + "/" + credentialScope;
    }

    private String buildAuthorizationHeader(String signedHeaders, String credential, String signature) {
        return ALGORITHM +
                " Credential=" + credential +
                ", SignedHeaders=" + signedHeaders +
                ", Signature=" + signature;
    }

    public static String toAmzDate(ZonedDateTime date) {
        return date.format(DATE_TIME_FORMATTER);
    }

    private static String canonicalizeHeaderNames(HttpHeaders headers) {
        return headers.keySet().stream()
                .map(String::toLowerCase)
                .sorted()
                .collect(Collectors.joining(";"));
    }

    private static boolean isWhiteSpace(char ch) {
        return switch (ch) {
            case '\t', '\n', '\u000B', '\f', '\r', ' ' -> true;
            default -> false;
        };
    }

    private static void addAndTrim(StringBuilder result, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        int valueLength = value.length();
        int start = 0;

        while (isWhiteSpace(value.charAt(start))) {
            if (++start >= valueLength) {
                return; // The string is all whitespace
            }
        }

        int lastWordStart = start;
        boolean lastWasWhitespace = false;

        for (int i = start; i < valueLength; i++) {
            char c = value.charAt(i);

            if (isWhiteSpace(c)) {
                if (!lastWasWhitespace) {
                    result.append(value, lastWordStart, i);
                    lastWasWhitespace = true;
                }
            } else {
                if (lastWasWhitespace) {
                    result.append(' ');
                    lastWordStart = i;
                    lastWasWhitespace = false;
                }
            }
        }

        if (!lastWasWhitespace) {
            result.append(value, lastWordStart, valueLength);
        }
    }

    private static String canonicalizeHeadersString(HttpHeaders headers) {
        List<Map.Entry<String, List<String>>> toSort = new ArrayList<>(headers.entrySet());
        toSort.sort(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER));

        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : toSort) {
            sb.append(entry.getKey().toLowerCase()).append(":");
            for (String v : entry.getValue()) {
                addAndTrim(sb, v);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append("\n");
        }
        return sb.toString();
    }

    private static String normalizeHeaderValue(String value) {
        if (value != null) {
            Stream<String> stream = Arrays.stream(value.split("\n"));
            return stream.map(String::trim)
                    .map(s -> s.replaceAll("\\s+", " "))
                    .collect(HEADER_VALUE_COLLECTOR);
        }
        return null;
    }

    /**
     * Flattens a Map of already encoded query parameters into a URL query string.
     *
     * Rules:
     * - Each key may have one or many values (List<String>).
     * - A single '=' is used between key and value.
     * - Multiple values produce multiple key-value pairs.
     * - Keys with no values produce nothing.
     * - Null values produce only the key with no '=' (e.g. "key").
     * - Empty-string values produce "key=" (ends with '=').
     * - '&' is used only between pairs, no trailing '&'.
     */
    public static String flattenQueryParameters(Map<String, List<String>> toFlatten) {
        if (toFlatten.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, List<String>> encodedQueryParameter : toFlatten.entrySet()) {
            String key = encodedQueryParameter.getKey();
            List<String> values = Optional.ofNullable(encodedQueryParameter.getValue())
                    .orElseGet(Collections::emptyList);

            for (String value : values) {
                if (!first) {
                    result.append(QUERY_PARAMETER_SEPARATOR);
                } else {
                    first = false;
                }
                result.append(key);
                if (value != null) {
                    result.append(QUERY_PARAMETER_VALUE_SEPARATOR);
                    result.append(value);
                }
            }
        }

        return result.toString();
    }

    /**
     * Retrieves the canonical query string of an HTTP request to be used in SIG V4 Signatures according to AWS specs.
     */
    public static String canonicalQuerystring(HttpRequest request) {
        String url = request.getUrl();
        MultiValueMap<String, String> rawQuery = request.getQueryParams();

        if ((url == null || !url.contains("?")) && (rawQuery == null || rawQuery.isEmpty())) {
            return "";
        }

        // Store in sorted map using encoded String keys
        SortedMap<String, List<String>> sorted = new TreeMap<>();

        int index = url != null ? url.indexOf('?') : -1;
        if (index >= 0 && index + 1 < url.length()) {
            MultiValueMap<String, String> urlQuery = QueryParams.parse(url.substring(index + 1));
            mergeQueryParams(sorted, urlQuery);
        }

        if (rawQuery != null && !rawQuery.isEmpty()) {
            mergeQueryParams(sorted, rawQuery);
        }

        return flattenQueryParameters(sorted);
    }

    private static void mergeQueryParams(SortedMap<String, List<String>> target, MultiValueMap<String, String> source) {
        if (source == null) return;

        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();

            if (key != null && !key.isEmpty()) {
                String encodedKey = URLEncoding.encodeQueryComponent(key);
                List<String> encodedValues = new ArrayList<>();
                if (values != null) {
                    for (String value : values) {
                        encodedValues.add(URLEncoding.encodeQueryComponent(value));
                    }
                    Collections.sort(encodedValues);
                }

                target.merge(encodedKey, encodedValues, (oldList, newList) -> {
                    List<String> merged = new ArrayList<>(oldList);
                    merged.addAll(newList);
                    Collections.sort(merged);
                    return merged;
                });
            }
        }
    }

    public static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) {
        byte[] kSecret = ("AWS4" + key).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = CryptoUtils.hmacSHA256(kSecret, dateStamp);
        byte[] kRegion = CryptoUtils.hmacSHA256(kDate, regionName);
        byte[] kService = CryptoUtils.hmacSHA256(kRegion, serviceName);
        return CryptoUtils.hmacSHA256(kService, "aws4_request");
    }

}
