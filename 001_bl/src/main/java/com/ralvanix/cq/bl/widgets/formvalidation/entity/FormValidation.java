package com.ralvanix.cq.bl.widgets.formvalidation.entity;

/**
 * A validation of a form field: its type, error message, and the field or number it compares with.
 */
public class FormValidation {

	private static final String REQUIRED_TYPE = "required";

	private String type;
	private String errorMessage;
	private String equalToField;
	private String numField;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getEqualToField() {
		return equalToField;
	}

	public void setEqualToField(String equalToField) {
		this.equalToField = equalToField;
	}

	public String getNumField() {
		return numField;
	}

	public void setNumField(String numField) {
		this.numField = numField;
	}

	/**
	 * True for the validation that makes the field required.
	 */
	public boolean isRequiredValidation() {
		return REQUIRED_TYPE.equals(type);
	}

}
