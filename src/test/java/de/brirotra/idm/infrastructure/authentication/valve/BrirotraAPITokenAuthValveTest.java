/*
 * Starts ExampleHost once on a free port and checks over HTTP which status or identity each
 * combination of credentials yields. The servlet's single line reports the remote user and the api
 * and rws_user roles, so one string checks authentication and roles together.
 */
package de.brirotra.idm.infrastructure.authentication.valve;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrirotraAPITokenAuthValveTest {

	private static Tomcat tomcat;

	@BeforeClass
	public static void startHost() throws Exception {
		tomcat = ExampleHost.start(0);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		tomcat.stop();
	}

	/** @return the status, and the servlet's answer after a 200 */
	private static String get(String path, String... headers) throws Exception {
		// Because the host started on port 0, the connector's local port is the port actually
		// bound.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		int status = connection.getResponseCode();
		// Only the first line of the body is read, and for any other status only the status itself
		// is returned.
		return status != 200 ? "" + status : "200 " + new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8)).readLine();
	}

	private static String sign(String accessKeyId, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
		// The value is "keyId:signature", with the signature as Base64 of HmacSHA256 over the
		// string the valve builds for a plain GET of /api/x, the form getUsersPassword recomputes.
		return accessKeyId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(BrirotraAPITokenAuthValve.getStringToSign("GET", null, null, null, "/api/x").getBytes(UTF_8)));
	}

	@Test
	public void signedCallPasses() throws Exception {
		assertEquals("200 user=apikey api=true rws_user=false", get("/api/x", "Authorization", "RWS " + sign("apikey", "apisecret")));
	}

	@Test
	public void tokensAndRoles() throws Exception {
		// A wrong secret gives a different signature, so the login fails with 400, as does a
		// request without credentials.
		assertEquals("400", get("/api/x", "Authorization", "RWS " + sign("apikey", "wrong")));
		assertEquals("400", get("/api/x"));
		assertEquals("403", get("/api/x", "Authorization", "RWS " + sign("norolekey", "noroleSecret")));
		// The valid signature sent in X-RWS rather than Authorization leaves hmacAuthorize false,
		// so the login succeeds without roles and gets 403.
		assertEquals("403", get("/api/x", "X-RWS", sign("apikey", "apisecret")));
		assertEquals("200 user=alice api=true rws_user=false", get("/api/x", "Authorization", "Bearer t0ken-alice"));
		// With both, the bearer token's user is the user, and the non-null token lets getRoleSets
		// grant roles.
		assertEquals("200 user=alice api=true rws_user=false", get("/api/x", "X-RWS", sign("apikey", "apisecret"), "Authorization", "Bearer t0ken-alice"));
		assertEquals("400", get("/api/x?bearer=unknown"));
		// A path outside ^/api/ passes the valve without any login, so the user is null.
		assertEquals("200 user=null api=false rws_user=false", get("/x"));
	}
}
