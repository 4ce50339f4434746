package com.ralvanix.cq.bl.components.forms.controller;

import com.ralvanix.cq.bl.components.forms.entity.FormField;

import javax.jcr.Node;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 
 * Provides a JSTL method to extract form fields based on a provided node and validation property.
 * 
 */
public class GetFormFieldTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	//Provided attributes
	private Node node;
	private String validationProperty;
	
	//Required attributes
	private static final String ATTR_FORMS_CONTROLLER = "formsController";
	private static final String ATTR_FORM_FIELD = "formField";
	
	/**
	 * Sets the node for the JSTL Form Field.
	 * @param node
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Sets the validation property string path.
	 * @param validationProperty ex. "ca_genSettings"
	 */
	public void setValidationProperty(String validationProperty) {
		this.validationProperty = validationProperty;
	}
	
	/**
	 * Creates and assigns a new FormField attribute. 
	 */
	public int doEndTag() {
		final FormsController formsController;
		
		// Obtain or create a new FormsController if it does not exists already
		if (pageContext.getRequest().getAttribute(ATTR_FORMS_CONTROLLER) != null) {
			formsController = (FormsController) pageContext.getRequest()
					.getAttribute(ATTR_FORMS_CONTROLLER);
		} else {
			formsController = new FormsController();
			// Request scope here is the same attribute map that getRequest().getAttribute reads
			// above, so later tags find this instance.
			pageContext.setAttribute(ATTR_FORMS_CONTROLLER, formsController, PageContext.REQUEST_SCOPE);
		}
		
		// Generates and assigns the given FormField attribute into a FormField entity.
		FormField formField = formsController.getFormField(this.node, this.validationProperty);
		
		pageContext.setAttribute(ATTR_FORM_FIELD,formField, PageContext.REQUEST_SCOPE);
		
		return EVAL_PAGE;
	}

}
