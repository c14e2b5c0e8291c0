/*
 * Carries one request's HMAC and/or OAuth2 credentials to the login module. The three static
 * factories are the only way to fill the credential fields: newForOAuth2 and newForHMAC both
 * delegate to newForOAuth2WithHMAC and leave the fields they don't take null. The remote address
 * is set afterwards through its setter, and the login module logs it on a failed login.
 */
package com.gallabex.oauth2.jaas;

/**
 * The HMAC and/or OAuth2 credentials that the valve found in a request.
 * @see BrirotraUsernamePasswordTokenLoginModule
 */
public class BrirotraLoginCredentials {

	/**
	 * A null bearer token or signature means that kind of credential was absent, and the login
	 * module chooses its user, password and roles by those nulls.
	 */
	private String bearerToken;
	private String accessKeyId;
	private String signature;
	private String stringToSign;
	private boolean hmacAuthorize;
	private String remoteAddress;

	public static BrirotraLoginCredentials newForHMAC(String accessKeyId, String signature, String stringToSign, boolean hmacAuthorize) {
		// Passing a null bearer token makes this a pure HMAC login, so getRoleSets grants roles
		// only through hmacAuthorize.
		BrirotraLoginCredentials credentials = newForOAuth2WithHMAC(null, accessKeyId, signature, stringToSign);
		// Only this factory sets hmacAuthorize; the others leave it false.
		credentials.hmacAuthorize = hmacAuthorize;
		return credentials;
	}

	public static BrirotraLoginCredentials newForOAuth2(String bearerToken) {
		return newForOAuth2WithHMAC(bearerToken, null, null, null);
	}

	public static BrirotraLoginCredentials newForOAuth2WithHMAC(String bearerToken, String accessKeyId, String signature, String stringToSign) {
		BrirotraLoginCredentials credentials = new BrirotraLoginCredentials();
		credentials.bearerToken = bearerToken;
		credentials.accessKeyId = accessKeyId;
		credentials.signature = signature;
		credentials.stringToSign = stringToSign;
		return credentials;
	}

	public String getBearerToken() {
		return bearerToken;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getSignature() {
		return signature;
	}

	public String getStringToSign() {
		return stringToSign;
	}

	/**
	 * @return true when the HMAC signature came in the Authorization header, which grants the key's roles
	 */
	public boolean isHmacAuthorize() {
		return hmacAuthorize;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
