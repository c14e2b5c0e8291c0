package de.brirotra.idm.infrastructure.authentication.valve;

import java.io.IOException;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.JAASRealm;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Example host: an embedded Tomcat 9 with the valve on ^/api/, BASIC login for role rws_user
 * on /webclient/*, and a JAASRealm on the entry "brirotra" of jaas.config.
 * Port: system property port, default 8080.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		// await blocks until Tomcat receives its shutdown command.
		start(Integer.getInteger("port", 8080)).getServer().await();
	}

	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A fresh temporary base directory keeps separate starts from sharing work files.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		// Creates the HTTP connector on the port set above, which Tomcat 9 does not add by itself.
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);

		// PicketBox hands the roles as members of the group "Roles", the user as the principal that is no group
		JAASRealm realm = new JAASRealm() {
			@Override
			protected Principal createPrincipal(String username, Subject subject, LoginContext loginContext) {
				// If the subject holds several non-group principals, the last one iterated becomes
				// the user.
				Principal user = null;
				List<String> roles = new ArrayList<String>();
				for (Principal principal : subject.getPrincipals()) {
					if (!(principal instanceof Group)) {
						user = principal;
					} else if (principal.getName().equals("Roles")) {
						for (Principal role : Collections.list(((Group) principal).members())) {
							roles.add(role.getName());
						}
					}
				}
				// The subject's own user principal is kept inside the GenericPrincipal; no
				// password is stored.
				return user == null ? null : new GenericPrincipal(user.getName(), null, roles, user, loginContext);
			}
		};
		realm.setAppName(ValveConstants.REALM_BRIROTRA);
		realm.setConfigFile("jaas.config");
		context.setRealm(realm);

		LoginConfig loginConfig = new LoginConfig();
		loginConfig.setAuthMethod("BASIC");
		context.setLoginConfig(loginConfig);
		// addContext installs no ContextConfig, so the authenticator that the login config names
		// is added by hand.
		context.getPipeline().addValve(new BasicAuthenticator());
		SecurityCollection webClient = new SecurityCollection();
		webClient.addPattern("/webclient/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addCollection(webClient);
		constraint.addAuthRole("rws_user");
		context.addConstraint(constraint);

		BrirotraAPITokenAuthValve valve = new BrirotraAPITokenAuthValve();
		valve.setRestrictedPath("^/api/");
		// The valve is added after the BasicAuthenticator, so it runs after it in the pipeline.
		context.getPipeline().addValve(valve);

		Tomcat.addServlet(context, "user", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().println("user=" + request.getRemoteUser() + " api=" + request.isUserInRole("api") + " rws_user=" + request.isUserInRole("rws_user"));
			}
		});
		// The servlet answers every path, so /api/x and /x both reach it once the valve lets them
		// through.
		context.addServletMappingDecoded("/*", "user");
		tomcat.start();
		return tomcat;
	}
}
