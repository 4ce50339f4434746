/*
 * A mutable holder of one state's support details as five strings, built empty and filled through
 * setters, or all at once through the full constructor; nothing validates or derives any field.
 */
package com.ralvanix.cq.bl.widgets.statecontactsupport.entity;

/**
 * The contact support information of one state.
 */
public class StateContactSupport {

	/**
	 * state and stateName are independent fields; nothing here derives one from the other.
	 */
	private String state;
	private String stateName;
	private String supportText;
	private String telephone;
	private String schedule;

	public StateContactSupport() {
	}

	/**
	 * Parameter order is state, stateName, supportText, telephone, schedule; because all are
	 * strings, a swapped pair still compiles.
	 */
	public StateContactSupport(String state, String stateName, String supportText, String telephone, String schedule) {
		this.state = state;
		this.stateName = stateName;
		this.supportText = supportText;
		this.telephone = telephone;
		this.schedule = schedule;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getSupportText() {
		return supportText;
	}

	public void setSupportText(String supportText) {
		this.supportText = supportText;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}
}
