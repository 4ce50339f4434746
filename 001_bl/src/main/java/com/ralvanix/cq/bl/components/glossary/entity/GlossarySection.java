package com.ralvanix.cq.bl.components.glossary.entity;

/**
 * A letter section of the glossary, enabled when it has terms.
 */
public class GlossarySection {

	private String letter;
	private boolean enabled;

	public GlossarySection(String letter) {
		this.letter = letter;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
