package com.ralvanix.cq.workflow.domain;

import java.util.List;
import java.util.Map;

/**
 * Holds what a mail from a template needs: the template's path, the recipients, the values of the
 * template's fields and the sender.
 */
public class EmailTemplateConfig {

	private String emailTemplatePath;
	private List<String> toRecepients;
	private Map<String, String> templateFields;
	private String emailFrom;

	public String getEmailTemplatePath() {
		return emailTemplatePath;
	}

	public void setEmailTemplatePath(String emailTemplatePath) {
		this.emailTemplatePath = emailTemplatePath;
	}

	public List<String> getToRecepients() {
		return toRecepients;
	}

	public void setToRecepients(List<String> toRecepients) {
		this.toRecepients = toRecepients;
	}

	public Map<String, String> getTemplateFields() {
		return templateFields;
	}

	public void setTemplateFields(Map<String, String> templateFields) {
		this.templateFields = templateFields;
	}

	public String getEmailFrom() {
		return emailFrom;
	}

	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}
}
