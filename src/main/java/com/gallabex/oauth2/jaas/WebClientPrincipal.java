/*
 * A named principal that also carries the participant record found for that name; the record is
 * null until setParticipantWSVO is called.
 */
package com.gallabex.oauth2.jaas;

import com.gallabex.brirotra.ws.v1.wsvo.ParticipantWSVO;

import org.jboss.security.SimplePrincipal;

/**
 * The identity of a participant logged in by {@link WebClientLoginModule}.
 */
public class WebClientPrincipal extends SimplePrincipal {

	private static final long serialVersionUID = 1L;

	private ParticipantWSVO participantWSVO;

	public WebClientPrincipal(String name) {
		super(name);
	}

	public ParticipantWSVO getParticipantWSVO() {
		return participantWSVO;
	}

	public void setParticipantWSVO(ParticipantWSVO participantWSVO) {
		this.participantWSVO = participantWSVO;
	}
}
