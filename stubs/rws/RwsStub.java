// Stand-in for the RWS web service, which we can't have. It answers
// GET /rws/v1/events/{eventId}/participants?email=... with the participants of that event and e-mail
// as JSON, read from a data file whose lines are: event id,e-mail,code.
// Start: java stubs/rws/RwsStub.java [port, default 8090] [data file, default stubs/rws/participants.txt]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.StringJoiner;

public class RwsStub {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		List<String> participants = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/rws/participants.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/rws/v1/events/", exchange -> {
			String request = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
			StringJoiner json = new StringJoiner(",", "[", "]");
			for (String participant : participants) {
				String[] field = participant.split(",");
				if (field.length == 3 && request.equals("/rws/v1/events/" + field[0] + "/participants?email=" + field[1])) {
					json.add("{\"participantVO\":{\"vigenere2Code\":\"" + field[2] + "\"}}");
				}
			}
			byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("RWS stand-in on http://localhost:" + port + "/rws/v1");
	}
}
