package com.gallabex.oauth2.jaas;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.acl.Group;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.security.auth.spi.UsersRolesLoginModule;

/**
 * A LoginModule for the credentials that {@code BrirotraAPITokenAuthValve} hands over by
 * {@link #setLoginCredentials}: an HMAC signature, an OAuth2 bearer token, or both.
 * usersProperties maps an access key id to its secret key, rolesProperties a key id or user
 * to roles, and tokensProperties, the OAuth2 server's token store, a bearer token to its user.
 */
public class BrirotraUsernamePasswordTokenLoginModule extends UsersRolesLoginModule {

	private static final ThreadLocal<BrirotraLoginCredentials> loginCredentials = new ThreadLocal<BrirotraLoginCredentials>();

	private BrirotraLoginCredentials credentials;
	private Properties keys;
	private Properties tokens = new Properties();

	/**
	 * Keeps the credentials for the next login on this thread.
	 */
	public static void setLoginCredentials(BrirotraLoginCredentials credentials) {
		loginCredentials.set(credentials);
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	{
		addValidOptions(new String[] { "tokensProperties" });
		super.initialize(subject, callbackHandler, sharedState, options);

		String tokensProperties = options.containsKey("tokensProperties") ? (String) options.get("tokensProperties") : "tokens.properties";
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(tokensProperties)) {
			tokens.load(in);
		} catch (IOException | NullPointerException e) {
			log.error("Failed to load " + tokensProperties, e);
		}
	}

	/**
	 * Keeps the access keys that PicketBox loads from usersProperties, to sign with.
	 */
	@Override
	protected Properties createUsers(Map<String, ?> options) throws IOException {
		keys = super.createUsers(options);
		return keys;
	}

	public boolean login() throws LoginException {
		credentials = loginCredentials.get();
		loginCredentials.remove();
		if (credentials == null) {
			throw new FailedLoginException("No login credentials");
		}
		try {
			return super.login();
		} catch (LoginException e) {
			log.warn("Failed login from " + credentials.getRemoteAddress());
			throw e;
		}
	}

	/**
	 * The user is the bearer token's user, else the access key id; the password is the signature, else the token.
	 */
	protected String[] getUsernameAndPassword() throws LoginException {
		String bearerToken = credentials.getBearerToken();
		String username = bearerToken == null ? credentials.getAccessKeyId() : tokens.getProperty(bearerToken);
		if (username == null) {
			throw new FailedLoginException("Unknown bearer token");
		}
		return new String[] { username, credentials.getSignature() == null ? bearerToken : credentials.getSignature() };
	}

	/**
	 * @return Base64(HmacSHA256(the key's secret, stringToSign)), else the known bearer token
	 */
	protected String getUsersPassword() {
		if (credentials.getSignature() == null) {
			return credentials.getBearerToken();
		}
		String secret = keys.getProperty(credentials.getAccessKeyId());
		if (secret == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(credentials.getStringToSign().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An HMAC signature outside the Authorization header authenticates without roles.
	 */
	@Override
	protected Group[] getRoleSets() throws LoginException {
		if (credentials.getBearerToken() == null && !credentials.isHmacAuthorize()) {
			return new Group[0];
		}
		return super.getRoleSets();
	}
}
