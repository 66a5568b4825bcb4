/*
 * Signs each outgoing request with AWS Signature Version 4 in header form. It settles the payload
 * hash and request time, writes both into headers, then asks AWSSigner for the Authorization
 * value.
 */
package org.ralbevan.http.interceptors.aws;

import static org.ralbevan.http.interceptors.aws.AWSSigner.X_AMZ_CONTENT_SHA_256;
import static org.ralbevan.http.interceptors.aws.AWSSigner.X_AMZ_DATE;
import static org.ralbevan.http.interceptors.aws.AWSSigner.ZONED_DATE_TIME_FORMATTER;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.HttpRequestInterceptor;

@AllArgsConstructor
public class AwsHttpRequestInterceptor implements HttpRequestInterceptor {

    private final AWSSigner awsSigner;
    private final Clock clock;

    @Override
    public void intercept(HttpRequest request) {
        // A caller-supplied content hash header wins. The body is hashed only when that header is
        // missing.
        String payloadHash = Optional.ofNullable(request.getHeaders().getFirst(X_AMZ_CONTENT_SHA_256))
                .orElseGet(() -> AwsBodyHasher.calculateBodyHash(request.getBody()));

        request.getHeaders().set(X_AMZ_CONTENT_SHA_256, payloadHash);

        String dateHeader = request.getHeaders().getFirst(X_AMZ_DATE);
        ZonedDateTime dateTime = dateHeader != null
                ? ZonedDateTime.parse(dateHeader, ZONED_DATE_TIME_FORMATTER)
                : ZonedDateTime.now(clock);

        if (dateHeader == null) {
            request.getHeaders().set(X_AMZ_DATE, dateTime.format(ZONED_DATE_TIME_FORMATTER));
        }

        // sign(false) selects the Authorization-header result instead of a presigned URL. The
        // signer also copies its prepared headers, including any session token, back onto the
        // request.
        String authorization = awsSigner.sign(SigningRequest.builder()
                .request(request)
                .dateTime(dateTime)
                .sign(false)
                .payloadHash(payloadHash)
                .build());

        request.getHeaders().set("Authorization", authorization);
    }
}
