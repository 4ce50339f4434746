/*
 * Shared contract for the email-sending workflow steps. Its constants name the step arguments
 * these steps read (SEND_EMAIL, EMAIL_PATH, HOST) with their defaults, and the field keys that
 * getEmailFields puts into the template map before handleEmailNotifications sends the mail.
 */
package com.ralvanix.cq.workflow;

import java.util.Map;

public interface WorkflowEmailHandler {
	/** Metadata send email notifications flag key */
    public static final String KEY_SEND_EMAIL_NOTIFICATIONS = "SEND_EMAIL";
    /** Metadata email template path key */
    public static final String KEY_EMAIL_TEMPLATE_PATH = "EMAIL_PATH";
    public static final String DEFAULT_EMAIL_TEMPLATE_PATH = "/etc/workflow/notification/email/default/en.txt";
    public static final String KEY_HOST = "HOST";
    
    //Email template fields
    public static final String FIELD_KEY_TIMESTAMP = "timeStamp";
    public static final String FIELD_KEY_STEP_TITLE = "stepTitle";
    public static final String FIELD_KEY_HOST = "host";
    public static final String FIELD_KEY_USER_GROUP = "userGroup";
    public static final String FIELD_KEY_WORKFLOW_TITLE = "workflowTitle";
    public static final String FIELD_KEY_PAGE_PATH = "pagePath";
    /**
     * The participant and rejection handlers also use this key to read the user's comment back
     * from the work item's metadata.
     */
    public static final String FIELD_KEY_COMMENTS = "comment";
    public static final String DEFAULT_HOST = "http://localhost:4502";

    public abstract void handleEmailNotifications();

    public abstract Map<String, String> getEmailFields();

}
