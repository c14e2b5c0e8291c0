package com.gallabex.brirotra.ws.v1.wsvo;

/**
 * A participant as the RWS web service returns it.
 */
public class ParticipantWSVO {

	private ParticipantVO participantVO;

	public ParticipantVO getParticipantVO() {
		return participantVO;
	}

	public void setParticipantVO(ParticipantVO participantVO) {
		this.participantVO = participantVO;
	}
}
