/*
 * Plain holder pairing a form input value with the email address linked to it; both fields start
 * null and are set only through the setters.
 */
package com.ralvanix.cq.bl.components.forms.entity;

/**
 * Entity class holding data necessary for a conditional email.
 *
 *
 */
public class EmailCondition {
	
	private String inputValue;
	private String emailAddress;
	
	public String getInputValue() {
		return inputValue;
	}
	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

}
