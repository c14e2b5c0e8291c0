package com.gallabex.brirotra.ws.v1.wsvo;

/**
 * The participant's data within a {@link ParticipantWSVO}.
 */
public class ParticipantVO {

	private String vigenere2Code;

	public String getVigenere2Code() {
		return vigenere2Code;
	}

	public void setVigenere2Code(String vigenere2Code) {
		this.vigenere2Code = vigenere2Code;
	}
}
