/*
 * Mutable bean for one content request, holding: requestor contacts, checkbox selections as string
 * arrays, free-text answers, uploaded file parts, start and expiration dates, approvals and the
 * creating user. Its public constants name the form parameters that AetnaTaskAdapter reads, and
 * the type, name and property values that appear in QueryExecutor's queries. Several getters
 * ending in String join a selection array with DELIMITER. The two TZFormat getters render the
 * dates as timestamps with a numeric offset. getDetailDescriptionCheckbox maps fixed codes to
 * labels, with the label for "other" taken from the free-text field.
 */
package com.ralvanix.cq.workflow.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.request.RequestParameter;

public class AetnaTask {

    /**
     * These two values are the taskTypeName literals in QueryExecutor's project and review-subtask
     * queries.
     */
    public static final String TYPE_NAME_PROJECT = "project";
    public static final String TYPE_NAME_SUB_TASK = "projectsubtask";
    public static final String ACL_PROJECT_TASK_ADMIN_ASSIGNED="adc-task-admin";
    public static final String ACL_PROJECT_DEFAULT_ASSIGNED="adc-task-unassigned";
    public static final String TASK_PROPERTY_PRIORITY="taskPriority";
    public static final String TASK_PROPERTY_DUE_DATE="taskDueDate";
    public static final String TASK_PRIORITY_DEFAULT="Medium";
    /**
     * Same literal as the name matched by QueryExecutor.getActiveReviewTasks.
     */
    public static final String TASK_REVIEW_REQUEST="Review Request";
    public static final String TASK_ACTIVATE_CONTENT="Activate or Deactivate the Content";
    public static final String TASK_PROPERTY_ACTION_NAMES="actionNames";
    /**
     * QueryExecutor.getActiveReviewTasks selects only review subtasks where this property is
     * absent.
     */
    public static final String TASK_PROPERTY_ACTION_NAMES_UPATED="actionNamesUpdated";
    public static final String PROJECT_PROPERTY_START_TIME="startTime";

    /**
     * Form parameter names read by AetnaTaskAdapter. Changing one here changes which request
     * parameter fills the matching field.
     */
    public static final String REQUESTOR_NAME = "requestor_name";
    public static final String REQUESTOR_EMAIL = "requestor_email";
    public static final String REQUESTOR_PHONE = "requestor_phone";
    public static final String REQUESTOR_DEPARTMENT = "requestor_department";
    public static final String REQUESTOR_BACKUP_NAME = "requestor_backup_name";
    public static final String REQUESTOR_BACKUP_PHONE = "requestor_backup_phone";
    public static final String REQUEST_PROJECT_NAME = "request_project_name";
    public static final String REQUEST_IMPACTED = "request_impacted";
    public static final String REQUEST_IMPACTED_OTHER = "request_impacted_other";
    public static final String REQUEST_AUDIENCE = "request_audience";
    public static final String REQUEST_MULTIMEDIA = "request_multimedia";
    public static final String REQUEST_NEW_CONTENT = "request_new_content";
    public static final String REQUEST_NEW_CONTENT_WHY = "request_new_content_why";
    public static final String REQUEST_NEW_CONTENT_ELSEWHERE = "request_new_content_elsewhere";
    public static final String REQUEST_NEW_CONTENT_COMMUNICATIONS = "request_new_content_communications";
    public static final String REQUEST_OTHER_REQUEST = "request_other_request";
    public static final String REQUEST_OTHER_REQUEST_OTHER = "request_other_request_other";
    public static final String REQUEST_DESCRIPTION = "request_description";
    public static final String REQUEST_FILE = "request_file";
    /**
     * AetnaTaskAdapter gathers uploaded parts only under this name.
     */
    public static final String REQUEST_FILE1 = "request_file1";
    public static final String REQUEST_START_DATE = "request_start_date";
    public static final String REQUEST_EXPIRATION_DATE = "request_expiration_date";
    public static final String REQUEST_PRIORITY = "request_priority";
    public static final String REQUEST_PRIORITY_CAUSE = "request_priority_cause";
    public static final String REQUEST_PRIORITY_CAUSE_LEGAL_EXPLANATION = "request_priority_cause_legal_explanation";
    public static final String APPROVAL_LEGAL = "approval_legal";
    public static final String APPROVAL_QQ_NAME = "approval_qq_name";
    public static final String APPROVAL_LEGAL_NAME = "approval_legal_name";
    public static final String APPROVAL_COMPLIANCE_NAME = "approval_compliance_name";
    public static final String REQUEST_COMMENTS = "request_comments";
    public static final String REQUEST_CREATED_BY = "createdBy";

    public static final int MAX_FILES_REQUEST=30;
    /**
     * Separator used by every String-suffixed joining getter. A selected value that itself
     * contains a comma cannot be told apart from two values after joining.
     */
    public static final String DELIMITER=",";
    public static final String TASK_PROJECT_ID="project_id";
    public static final String TASK_PROJECT_NAME="name";

    /**
     * The Z letter prints an RFC 822 offset without a colon. For example, midnight on 15 March
     * 2024 in a UTC-5 default zone prints as 2024-03-15T00:00:00-0500.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private String requestorName;
    private String requestorEmail;
    private String requestorPhone;
    private String requestorDepartment;
    private String requestorBackupName;
    private String requestorBackupPhone;
    private String requestProjectName;
    /**
     * The array fields hold exactly what getParameterValues returned, so each is null when its
     * checkbox group had no selection.
     */
    private String[] requestImpacted;
    private String requestImpactedOther;
    private String requestAudience;
    private String[] requestMultimedia;
    private String[] requestNewContent;
    private String requestNewContentWhy;
    private String requestNewContentElsewhere;
    private String requestNewContentCommunications;
    private String[] requestOtherRequest;
    private String requestOtherRequestOther;
    private String requestDescription;
    /**
     * Holds the non-empty uploaded parts chosen by AetnaTaskAdapter. It is an empty list, not
     * null, when nothing was uploaded.
     */
    private List<RequestParameter> requestFileList;
    /**
     * Both dates stay null until set. The TZFormat getters need them set before they are called.
     */
    private  Date requestStartDate;
    private  Date requestExpirationDate;
    private String[] requestPriorityCause;
    private String requestPriorityCauseLegalExplanation;
    private String[] approvalLegal;
    private String approvalQqName;
    private String approvalLegalName;
    private String approvalComplianceName;
    private String requestComments;
    /**
     * User ID of the session that submitted the request, set by AetnaTaskAdapter.
     */
    private String createdBy;

    public String getRequestorName() {
        return requestorName;
    }

    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    public String getRequestorEmail() {
        return requestorEmail;
    }

    public void setRequestorEmail(String requestorEmail) {
        this.requestorEmail = requestorEmail;
    }

    public String getRequestorPhone() {
        return requestorPhone;
    }

    public void setRequestorPhone(String requestorPhone) {
        this.requestorPhone = requestorPhone;
    }

    public String getRequestorDepartment() {
        return requestorDepartment;
    }

    public void setRequestorDepartment(String requestorDepartment) {
        this.requestorDepartment = requestorDepartment;
    }

    public String getRequestorBackupName() {
        return requestorBackupName;
    }

    public void setRequestorBackupName(String requestorBackupName) {
        this.requestorBackupName = requestorBackupName;
    }

    public String getRequestorBackupPhone() {
        return requestorBackupPhone;
    }

    public void setRequestorBackupPhone(String requestorBackupPhone) {
        this.requestorBackupPhone = requestorBackupPhone;
    }

    public String getRequestProjectName() {
        return requestProjectName;
    }

    public void setRequestProjectName(String requestProjectName) {
        this.requestProjectName = requestProjectName;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible through this bean.
     */
    public String[] getRequestImpacted() {
        return requestImpacted;
    }

    /**
     * The first element becomes the whole string, and each later element is appended after
     * DELIMITER. For example, ["a", "b", "c"] gives "a,b,c", and ["a"] gives "a". A null or empty
     * array gives "".
     */
    public String getRequestImpactedString() {
        String returnedString = "";
        if(requestImpacted != null) {
            for (String value : requestImpacted)
            {
              if(returnedString == "")
              {
                  returnedString = value;
              }
              else
              {
                returnedString += DELIMITER + value;
              }
            }
        }
        return returnedString;
    }

    public void setRequestImpacted(String[] requestImpacted) {
        this.requestImpacted = requestImpacted;
    }

    public String getRequestImpactedOther() {
        return requestImpactedOther;
    }

    public void setRequestImpactedOther(String requestImpactedOther) {
        this.requestImpactedOther = requestImpactedOther;
    }

    public String getRequestAudience() {
        return requestAudience;
    }

    public void setRequestAudience(String requestAudience) {
        this.requestAudience = requestAudience;
    }

    public String[] getRequestMultimedia() {
        return requestMultimedia;
    }

    /**
     * Same comma-joining as getRequestImpactedString, applied to the multimedia selections. For
     * example, ["x", "y"] gives "x,y", and null gives "".
     */
    public String getRequestMultimediaString() {
        String returnedString = "";
        if(requestMultimedia != null) {
            for (String value : requestMultimedia) {
                if (returnedString == "") {
                    returnedString = value;
                } else {
                    returnedString += DELIMITER + value;
                }
            }
        }
        return returnedString;
    }

    public void setRequestMultimedia(String[] requestMultimedia) {
        this.requestMultimedia = requestMultimedia;
    }

    public String[] getRequestNewContent() {
        return requestNewContent;
    }

    /**
     * Comma-joins the new-content selections the same way. A single selection comes back
     * unchanged, and none gives "".
     */
    public String getRequestNewContentString() {
        String returnedString = "";
        if(requestNewContent != null) {
            for (String value : requestNewContent) {
                if (returnedString == "") {
                    returnedString = value;
                } else {
                    returnedString += DELIMITER + value;
                }
            }
        }
        return returnedString;
    }

    public void setRequestNewContent(String[] requestNewContent) {
        this.requestNewContent = requestNewContent;
    }

    public String getRequestNewContentWhy() {
        return requestNewContentWhy;
    }

    public void setRequestNewContentWhy(String requestNewContentWhy) {
        this.requestNewContentWhy = requestNewContentWhy;
    }

    public String getRequestNewContentElsewhere() {
        return requestNewContentElsewhere;
    }

    public void setRequestNewContentElsewhere(String requestNewContentElsewhere) {
        this.requestNewContentElsewhere = requestNewContentElsewhere;
    }

    public String getRequestNewContentCommunications() {
        return requestNewContentCommunications;
    }

    public void setRequestNewContentCommunications(String requestNewContentCommunications) {
        this.requestNewContentCommunications = requestNewContentCommunications;
    }

    public String[] getRequestOtherRequest() {
        return requestOtherRequest;
    }

    /**
     * Comma-joins the other-request selections the same way. Null gives "".
     */
    public String getRequestOtherRequestString() {
        String returnedString = "";
        if(requestOtherRequest != null) {
            for (String value : requestOtherRequest) {
                if (returnedString == "") {
                    returnedString = value;
                } else {
                    returnedString += DELIMITER + value;
                }
            }
        }
        return returnedString;
    }

    public void setRequestOtherRequest(String[] requestOtherRequest) {
        this.requestOtherRequest = requestOtherRequest;
    }

    public String getRequestOtherRequestOther() {
        return requestOtherRequestOther;
    }

    public void setRequestOtherRequestOther(String requestOtherRequestOther) {
        this.requestOtherRequestOther = requestOtherRequestOther;
    }

    public String getRequestDescription() {
        return requestDescription;
    }

    public void setRequestDescription(String requestDescription) {
        this.requestDescription = requestDescription;
    }

    public List<RequestParameter> getRequestFileList() {
        return requestFileList;
    }

    public void setRequestFileList(List<RequestParameter> requestFileList) {
        this.requestFileList = requestFileList;
    }

    public Date getRequestStartDate() {
        return requestStartDate;
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * callers or threads. The output uses the JVM's default time zone and DATE_PATTERN.
     */
    public String getRequestStartDateTZFormat()
    {
        return new SimpleDateFormat(DATE_PATTERN).format(requestStartDate);
    }

    public void setRequestStartDate(Date requestStartDate) {
        this.requestStartDate = requestStartDate;
    }

    public Date getRequestExpirationDate() {
        return requestExpirationDate;
    }

    /**
     * Formats the expiration date exactly as getRequestStartDateTZFormat formats the start date,
     * with the same precondition that the date is set.
     */
    public String getRequestExpirationDateTZFormat()
    {
        return new SimpleDateFormat(DATE_PATTERN).format(requestExpirationDate);
    }

    public void setRequestExpirationDate(Date requestExpirationDate) {
        this.requestExpirationDate = requestExpirationDate;
    }

    public String[] getRequestPriorityCause() {
        return requestPriorityCause;
    }

    /**
     * Comma-joins the priority-cause selections. For example, ["legal", "launch"] gives
     * "legal,launch", and a null array gives "".
     */
    public String getRequestPriorityCauseString() {
        String returnedString = "";

        if(requestPriorityCause != null) {
            for (String value : requestPriorityCause) {
                if (returnedString == "") {
                    returnedString = value;
                } else {
                    returnedString += DELIMITER + value;
                }
            }
        }

        return  returnedString;
    }

    public void setRequestPriorityCause(String[] requestPriorityCause) {
        this.requestPriorityCause = requestPriorityCause;
    }

    public String getRequestPriorityCauseLegalExplanation() {
        return requestPriorityCauseLegalExplanation;
    }

    public void setRequestPriorityCauseLegalExplanation(String requestPriorityCauseLegalExplanation) {
        this.requestPriorityCauseLegalExplanation = requestPriorityCauseLegalExplanation;
    }

    public String[] getApprovalLegal() {
        return approvalLegal;
    }

    /**
     * Comma-joins the legal-approval selections the same way as the other joining getters.
     */
    public String getApprovalLegalString() {
        String returnedString = "";
        if(approvalLegal != null) {
            for (String value : approvalLegal) {
                if (returnedString == "") {
                    returnedString = value;
                } else {
                    returnedString += DELIMITER + value;
                }
            }
        }
        return returnedString;
    }

    public void setApprovalLegal(String[] approvalLegal) {
        this.approvalLegal = approvalLegal;
    }

    public String getApprovalQqName() {
        return approvalQqName;
    }

    public void setApprovalQqName(String approvalQqName) {
        this.approvalQqName = approvalQqName;
    }

    public String getApprovalLegalName() {
        return approvalLegalName;
    }

    public void setApprovalLegalName(String approvalLegalName) {
        this.approvalLegalName = approvalLegalName;
    }

    public String getApprovalComplianceName() {
        return approvalComplianceName;
    }

    public void setApprovalComplianceName(String approvalComplianceName) {
        this.approvalComplianceName = approvalComplianceName;
    }

    public String getRequestComments() {
        return requestComments;
    }

    public void setRequestComments(String requestComments) {
        this.requestComments = requestComments;
    }

    /**
     * Builds a new HashMap on each call. Its iteration order is therefore not the insertion order,
     * and callers that need a fixed order must sort or look up by key.
     */
    public Map<String, String> getDetailDescriptionCheckbox()
    {
        Map<String, String> descriptions = new HashMap<>();
        descriptions.put("update_add_media", "Update or add video to an existing page");
        descriptions.put("create_new_content", "Creating new Content");
        descriptions.put("replace_pdf", "Replace, add, delete PDF files on an existing page");
        descriptions.put("update_glossary", "Update glossary, legal notices, FAQs, etc.");
        descriptions.put("update_form", "Update an existing form");
        descriptions.put("update_content", "Update content, add new content to existing page, remove content from existing page");
        descriptions.put("remove", "Remove an existing page from the website");
        descriptions.put("create_landing", "Creation of a stand-alone landing page or microsite");
        descriptions.put("create_form", "Create new form(s)");
        // The label for "other" is the free-text request_other_request_other value. It can be null
        // when that parameter was not sent, and HashMap accepts a null value.
        descriptions.put("other", getRequestOtherRequestOther());
        return descriptions;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

}
