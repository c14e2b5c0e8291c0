/*
 * Tests participant logins through the JAAS entry REALM_BRIROTRA of the test jaas.config against
 * an in-process HTTP server that serves canned participant lists. startRws runs once before the
 * tests and points rws.url at that server. Each login builds its own LoginContext and returns the
 * filled Subject.
 */
package com.gallabex.oauth2.jaas;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.security.URIParameter;
import java.security.acl.Group;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.brirotra.idm.infrastructure.authentication.valve.ValveConstants;

public class WebClientLoginModuleTest {

	@BeforeClass
	public static void startRws() throws Exception {
		Map<String, String> answers = new HashMap<String, String>();
		// Every key uses this one event id; a key is the path, "?" and the query, and any request
		// without a key gets "[]".
		String participants = "/rws/v1/events/101364639599014/participants?email=";
		answers.put(participants + "anna@example.org", "[{\"participantVO\":{\"vigenere2Code\":\"K7QX2M\"}},{\"participantVO\":{\"vigenere2Code\":\"P4RT8Z\"}}]");
		// Two participants at one address share one code, so a login with it must fail.
		answers.put(participants + "twins@example.org", "[{\"participantVO\":{\"vigenere2Code\":\"T5WN7B\"}},{\"participantVO\":{\"vigenere2Code\":\"T5WN7B\"}}]");
		// Port 0 lets the system pick a free port, which is read back for rws.url below.
		HttpServer rws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rws.createContext("/", exchange -> {
			// getQuery returns the decoded query, so an e-mail that URLEncoder sends with "%40"
			// still matches the key written with "@".
			byte[] body = answers.getOrDefault(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery(), "[]").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		rws.start();
		// Rws reads rws.url when it is constructed, so setting it before any login makes later
		// logins use this server.
		System.setProperty("rws.url", "http://127.0.0.1:" + rws.getAddress().getPort() + "/rws/v1");
	}

	private static Subject login(String email, String code) throws Exception {
		// The casts expect the module to ask for the name first and the password second; any other
		// order throws ClassCastException.
		LoginContext context = new LoginContext(ValveConstants.REALM_BRIROTRA, new Subject(), callbacks -> {
			((NameCallback) callbacks[0]).setName(email);
			((PasswordCallback) callbacks[1]).setPassword(code.toCharArray());
		}, Configuration.getInstance("JavaLoginConfig", new URIParameter(WebClientLoginModuleTest.class.getResource("/jaas.config").toURI())));
		context.login();
		return context.getSubject();
	}

	@Test
	public void participantLogsInWithEmailAndCode() throws Exception {
		Subject subject = login("anna@example.org", "K7QX2M");
		WebClientPrincipal principal = subject.getPrincipals(WebClientPrincipal.class).iterator().next();
		assertEquals("anna@example.org", principal.getName());
		assertEquals("K7QX2M", principal.getParticipantWSVO().getParticipantVO().getVigenere2Code());
		// Roles arrive as members of the group named "Roles"; get() throws if the subject has no
		// such group.
		Group roles = subject.getPrincipals(Group.class).stream().filter(group -> group.getName().equals("Roles")).findFirst().get();
		assertTrue(roles.isMember(new SimplePrincipal("rws_user")));
	}

	@Test
	public void loginFailsUnlessExactlyOneParticipantHasTheCode() {
		// A wrong code, an empty code, and a code held by two participants; the joined pair names
		// the case that did not throw.
		String[][] wrongLogins = { { "anna@example.org", "WRONG" }, { "anna@example.org", "" }, { "twins@example.org", "T5WN7B" } };
		for (String[] wrongLogin : wrongLogins) {
			assertThrows(String.join(":", wrongLogin), LoginException.class, () -> login(wrongLogin[0], wrongLogin[1]));
		}
	}
}
