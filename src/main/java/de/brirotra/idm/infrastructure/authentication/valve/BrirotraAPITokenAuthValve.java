/*
 * For requests whose path inside the web application matches a configured regular expression, this
 * valve collects an HMAC token and/or an OAuth2 bearer token. It finds them in the X-RWS header,
 * the Authorization header or, for GET, in query parameters. It places them as credentials through
 * the static setter of BrirotraUsernamePasswordTokenLoginModule and then calls request.login. The
 * credentials must be set before login, because login is what runs the module. Malformed input
 * gets 400, and a login without role api or admins gets 403. Every other request goes straight to
 * the next valve.
 */
package de.brirotra.idm.infrastructure.authentication.valve;

import com.gallabex.oauth2.jaas.BrirotraLoginCredentials;
import com.gallabex.oauth2.jaas.BrirotraUsernamePasswordTokenLoginModule;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Valve for HMAC and oauth2 authentication.
 * @see com.gallabex.oauth2.jaas.BrirotraUsernamePasswordTokenLoginModule
 */
public class BrirotraAPITokenAuthValve extends ValveBase {

	private static final Logger log = Logger.getLogger(BrirotraAPITokenAuthValve.class.getName());

	/**
	 * Stays null until setRestrictedPath receives a non-empty string, and while null invoke checks
	 * no request.
	 */
	private Pattern restrictedPathPattern = null;

	/**
	 * Sets the path that needs Credential authentication.
	 * The restrictedPath is a regular expression.
	 * @param restrictedPath
	 */
	public void setRestrictedPath(String restrictedPath) {
		// if set to null then Valve is disabled
		// The String is compiled to a Pattern and not used as String
		if (restrictedPath != null && ! restrictedPath.isEmpty()) {
			this.restrictedPathPattern = Pattern.compile(restrictedPath);
		}
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException
	{
		if (restrictedPathPattern != null) {
			String requestURI = request.getRequestURI();
			String contextPath = request.getContextPath();
			// Removes the context path so the pattern sees the path inside the application, e.g.
			// URI /app/api/items with context /app gives /api/items.
			String requestPath = requestURI.substring(contextPath.length());

			// find() matches anywhere in the path, so a pattern such as /api/ also hits /x/api/y
			// unless it is anchored with ^.
			if (restrictedPathPattern.matcher(requestPath).find()) {
				log.fine("BrirotraAPITokenAuthValve detected restricted path");

				String hmacToken = null;
				String bearerToken = null;
				// hmacAuthorize becomes true only when the HMAC token comes from an "RWS "
				// Authorization header, not from X-RWS or a query parameter.
				boolean hmacAuthorize = false; // authorize only with HMAC using the Authorization header

				// look at X-RWS
				hmacToken = request.getHeader( ValveConstants.HEADER_X_RWS );
				String authorizationHeader = request.getHeader(ValveConstants.HEADER_AUTHORIZATION);
				// A token in the Authorization header replaces any value already read from X-RWS.
				if (authorizationHeader != null && authorizationHeader.startsWith(ValveConstants.TOKEN_TYPE_RWS_SPACE)) {
					// A header that is exactly the prefix, such as "RWS ", would leave an empty
					// token, so it is rejected here.
					if (authorizationHeader.length() <= ValveConstants.TOKEN_TYPE_RWS_SPACE.length()) {
						log.warning("HMAC token too short");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					hmacToken = authorizationHeader.substring(ValveConstants.TOKEN_TYPE_RWS_SPACE.length());
					hmacAuthorize = true;
				}
				else if (authorizationHeader != null && authorizationHeader.startsWith(ValveConstants.TOKEN_TYPE_BEARER_SPACE)) {
					if (authorizationHeader.length() <= ValveConstants.TOKEN_TYPE_BEARER_SPACE.length()) {
						log.warning("Bearer token too short");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					bearerToken = authorizationHeader.substring(ValveConstants.TOKEN_TYPE_BEARER_SPACE.length());
				}

				// Query parameters only fill token slots that the headers left null, and only for
				// GET.
				if (request.getMethod().equals("GET")) {
					if (hmacToken == null)
						hmacToken = request.getParameter(ValveConstants.REQUEST_PARAM_RWS_TOKEN);
					if (bearerToken == null)
						bearerToken = request.getParameter(ValveConstants.REQUEST_PARAM_BEARER_TOKEN);
				}

				// At least one non-empty token is required before any credentials are built.
				if ((hmacToken == null || hmacToken.isEmpty()) && (bearerToken == null || bearerToken.isEmpty())) {
					log.warning("No token found in header or parameter list");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				if (hmacToken != null && !hmacToken.isEmpty()) {
					// Splitting "key:sig" gives two parts, while "a:b:c" gives three and "key:"
					// gives one (split drops trailing empty strings), and both of those get 400.
					String[] splitedToken = hmacToken.split(":");
					if (splitedToken.length != 2) {
						log.warning("Could not split HMAC token into two parts");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					String accessKeyId = splitedToken[0];
					String signature = splitedToken[1];
					// split never yields null elements, so this check catches a leading colon,
					// e.g. ":sig" gives an empty key id.
					if (accessKeyId == null || signature == null || accessKeyId.isEmpty() || signature.isEmpty()) {
						log.warning("HMAC key id and signature need to be not null");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					String stringToSign = getStringToSign(request);

					// When both tokens are present, a combined OAuth2-plus-HMAC credential is
					// built and hmacAuthorize is not passed.
					if (bearerToken != null && !bearerToken.isEmpty()) {
						BrirotraLoginCredentials credentials = BrirotraLoginCredentials.newForOAuth2WithHMAC(bearerToken, accessKeyId, signature, stringToSign);
						credentials.setRemoteAddress(request.getRemoteAddr());
						BrirotraUsernamePasswordTokenLoginModule.setLoginCredentials(credentials);
					} else {
						BrirotraLoginCredentials credentials = BrirotraLoginCredentials.newForHMAC(accessKeyId, signature, stringToSign, hmacAuthorize);
						credentials.setRemoteAddress(request.getRemoteAddr());
						BrirotraUsernamePasswordTokenLoginModule.setLoginCredentials(credentials);
					}
				} else if (bearerToken != null && !bearerToken.isEmpty()) {
					BrirotraLoginCredentials credentials = BrirotraLoginCredentials.newForOAuth2(bearerToken);
					credentials.setRemoteAddress(request.getRemoteAddr());
					BrirotraUsernamePasswordTokenLoginModule.setLoginCredentials(credentials);
				}

				// If request.login fails the request stops here and an error is sent to the client.
				try {
					// The empty username and password are placeholders, because the identity comes
					// from the credentials handed to the login module above.
					request.login("", "");

					// Either role is enough, and a successful login without both roles still ends
					// with 403.
					if (!request.isUserInRole("api") && !request.isUserInRole("admins")) {
						log.fine("Role api or admins not found");
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} catch (ServletException e) {
					log.log(Level.SEVERE, "Got exception after performing login", e);
					Throwable cause = e.getCause();
					if (cause != null) {
						log.log(Level.SEVERE, "-----> with cause: ", e.getCause());
						log.log(Level.SEVERE, "-----> with cause class: ", e.getClass().getName());
					}
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
		}

		// Reached when no pattern is set, when the path does not match, or after a login with a
		// sufficient role.
		getNext().invoke(request, response);
	}

	public static String getStringToSign(HttpServletRequest httpRequest) throws IOException {
		String method = httpRequest.getMethod();
		String contentMD5 = httpRequest.getHeader("Content-MD5");
		String contentType = httpRequest.getContentType();
		String date = httpRequest.getHeader("Date");
		String pathInfo = httpRequest.getPathInfo();
		return getStringToSign(method, contentMD5, contentType, date, pathInfo);
	}

	/**
	 * Joins method, Content-MD5, Content-Type, Date and pathInfo with newlines, and each null
	 * header leaves an empty line. For example GET, null, null, "D", "/x" gives "GET\n\n\nD\n/x".
	 * A null pathInfo is appended as the text "null".
	 */
	public static String getStringToSign(String method, String contentMD5, String contentType, String date, String pathInfo) {
		StringBuilder stringToSign = new StringBuilder();
		stringToSign.append(method);
		stringToSign.append("\n");
		if (contentMD5 != null) {
			stringToSign.append(contentMD5);
		}
		stringToSign.append("\n");
		if (contentType != null) {
			stringToSign.append(contentType);
		}
		stringToSign.append("\n");
		if (date != null) {
			stringToSign.append(date);
		}
		stringToSign.append("\n");
		stringToSign.append(pathInfo);
		return stringToSign.toString();
	}

}
