/*
 * Mutable holder for the access key pair, region, service, optional session token and bucket name
 * that the signer reads.
 */
package org.ralbevan.http.interceptors.aws;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AwsCredentials {

	private String accessKeyId;
	private String secretAccessKey;
	private String region;
	private String service;
	private String sessionToken;
	private String bucketName;

	/**
	 * Leaves region, service, session token and bucket name null.
	 */
	public AwsCredentials(String accessKeyId, String secretAccessKey) {
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
	}

}
