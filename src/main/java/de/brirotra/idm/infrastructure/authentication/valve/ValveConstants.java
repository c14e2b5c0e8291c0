/*
 * Shared string constants for the API token valve: Authorization token prefixes, header names, the
 * GET-only query parameter names, and the realm and error field names for a WWW-Authenticate
 * challenge.
 */
package de.brirotra.idm.infrastructure.authentication.valve;

public interface ValveConstants {

	/**
	 * The trailing space belongs to each prefix, so the substring after it is the bare token.
	 */
	public static final String TOKEN_TYPE_RWS_SPACE = "RWS ";
	public static final String TOKEN_TYPE_BEARER_SPACE = "Bearer ";

	// headers
	public static final String HEADER_X_RWS = "X-RWS";
	public static final String HEADER_AUTHORIZATION = "Authorization";

	// request parameter names; GET only
	public static final String REQUEST_PARAM_RWS_TOKEN = "rws_token";
	public static final String REQUEST_PARAM_BEARER_TOKEN = "bearer";

	public static final String ERROR_INVALID_TOKEN = "invalid_token";
	public static final String REALM_BRIROTRA = "brirotra";

	public static final String ERROR_INVALID_REQUEST = "invalid_request";

	public static final String ERROR_REALM = "realm";
	public static final String ERROR_ERROR = "error";
	public static final String ERROR_ERROR_DESCRIPTION = "error_description";

	public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
}
