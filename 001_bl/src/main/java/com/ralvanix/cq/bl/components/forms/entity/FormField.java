/*
 * Wraps a form field's repository node and its property name together with the validations
 * attached to it, and answers whether any of those validations marks the field as required.
 */
package com.ralvanix.cq.bl.components.forms.entity;

import com.ralvanix.cq.bl.widgets.formvalidation.entity.FormValidation;

import java.util.List;

import javax.jcr.Node;

/**
 * Adapter Class for easier access to form fields with relation to validation
 *
 *
 */
public class FormField {

	private Node fieldNode;	
	private List<FormValidation> validations;
	private String propertyName;

	public FormField(Node fieldNode, String propertyName) {
		this.fieldNode = fieldNode;
		this.propertyName = propertyName;
	}

	public Node getFieldNode() {
		return fieldNode;
	}

	public void setFieldNode(Node fieldNode) {
		this.fieldNode = fieldNode;
	}

	public List<FormValidation> getValidations() {
		return validations;
	}

	public void setValidations(List<FormValidation> validations) {
		this.validations = validations;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * Returns true at the first validation whose isRequiredValidation is true, and false for an
	 * empty list; setValidations must have been called first, since the loop reads the list
	 * directly.
	 */
	public boolean isFieldRequired() {
		for (FormValidation validation : validations) {
			if (validation.isRequiredValidation()) {
				return true;
			}
		}

		return false;
	}

}
