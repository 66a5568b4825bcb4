/*
 * Holds the inputs for one signing pass as a mutable Lombok bean with a builder; unset builder
 * fields stay null, false or zero.
 */
package org.ralbevan.http.interceptors.aws;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Data;

import org.ralbevan.http.HttpRequest;

@Data
@Builder
public class SigningRequest {
    private HttpRequest request;
    private ZonedDateTime dateTime;
    private boolean sign;
    private String payloadHash;
    private long expires;
    private String bucketName;
}
