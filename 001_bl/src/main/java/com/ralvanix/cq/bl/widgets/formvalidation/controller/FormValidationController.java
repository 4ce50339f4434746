/*
 * Turns the validation rules stored on a form field's repository node into FormValidation objects
 * attached to that FormField. generateFormValidations reads the node property whose name the field
 * supplies, taking one value or every value of a multi-valued property. It hands each string to
 * jsonToFormValidator, which parses it as JSON and copies the type, error message and optional
 * comparison keys.
 */
package com.ralvanix.cq.bl.widgets.formvalidation.controller;

import com.ralvanix.cq.bl.common.controller.CommonWidgetController;
import com.ralvanix.cq.bl.components.forms.entity.FormField;
import com.ralvanix.cq.bl.widgets.formvalidation.entity.FormValidation;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Value;

import org.apache.log4j.Logger;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * Holds business logic to generate validations for form fields.
 *
 */
public class FormValidationController  extends CommonWidgetController  {
	private static final String PROP_NAME_TYPE = "validationType";
	private static final String PROP_NAME_EQUAL_TO_FIELD = "equalToField";
	private static final String PROP_NAME_NUM_FIELD = "numField";
	private static final String PROP_NAME_ERROR_MESSAGE = "errorMessage";
	private final Logger log = Logger.getLogger(getClass());
	public FormValidationController() {

	}

	/**
	 * Generates FormValidations and sets to FormField entity.
	 *
	 * @param ff instance of FormField
	 */
	public void generateFormValidations(FormField ff) {
		// The list is always set on the field at the end, so an absent property or any failure
		// leaves an empty or partial list rather than null.
		List<FormValidation> fvs = new ArrayList<FormValidation>();
		final Node ffNode = ff.getFieldNode();
		final String formFieldPropertyName  = ff.getPropertyName();
		try {
			if (ffNode.hasProperty(formFieldPropertyName))
			{
				Property property = ffNode.getProperty(formFieldPropertyName);
				if (property.isMultiple()){
					final Value[] propertyValues = property.getValues();
					for (final Value value : propertyValues) {
						fvs.add(jsonToFormValidator(value.getString()));
					}
				}
				else{
					fvs.add(jsonToFormValidator(property.getValue().getString()));
				}
			}
		}
		catch (Exception e) {
			// Any exception stops reading the remaining values, but the validations added before
			// it are kept.
			log.error(e.getMessage(), e);
		}
		ff.setValidations(fvs);
	}

	/**
	 * Convert as JSON string to Form Validator object.
	 *
	 * @param json  JSON string
	 * @return form validation
	 */
	private FormValidation jsonToFormValidator(final String json) {
		// Stays null if the string is not valid JSON. If a required key is missing, the object is
		// returned with only the fields set before the failure.
		FormValidation fv = null;
		final JSONObject jfv;
		try {
			jfv = new JSONObject(json);
			fv = new FormValidation();
			fv.setType(jfv.get(PROP_NAME_TYPE).toString());
			fv.setErrorMessage(jfv.getString(PROP_NAME_ERROR_MESSAGE).toString());
			// equalToField and numField are optional and stay unset when their key is absent.
			if(jfv.has(PROP_NAME_EQUAL_TO_FIELD)){
				fv.setEqualToField(jfv.getString(PROP_NAME_EQUAL_TO_FIELD).toString());
			}
			if(jfv.has(PROP_NAME_NUM_FIELD)){
				fv.setNumField(jfv.getString(PROP_NAME_NUM_FIELD).toString());
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}


		return fv;
	}

}
