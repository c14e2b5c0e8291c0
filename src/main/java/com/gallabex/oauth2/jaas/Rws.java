package com.gallabex.oauth2.jaas;

import com.gallabex.brirotra.ws.v1.wsvo.ParticipantWSVO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client of the RWS REST web service; its base URL is the system property rws.url.
 */
public class Rws {

	private static final Logger log = Logger.getLogger(Rws.class.getName());

	private final String url = System.getProperty("rws.url", "http://localhost:8090/rws/v1");

	/**
	 * @return the participants of the event with that e-mail, or null when the web service can't be read
	 */
	public List<ParticipantWSVO> getParticipantsByEventIdAndEmail(Long eventId, String email) {
		try (InputStream in = new URL(url + "/events/" + eventId + "/participants?email=" + URLEncoder.encode(email, "UTF-8")).openStream()) {
			return Arrays.asList(new ObjectMapper().readValue(in, ParticipantWSVO[].class));
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not read the participants from " + url, e);
			return null;
		}
	}
}
