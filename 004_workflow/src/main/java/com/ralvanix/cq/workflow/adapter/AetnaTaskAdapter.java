/*
 * Builds an AetnaTask from a submitted Sling request by copying each named parameter into its
 * matching setter. Single fields use getParameter and checkbox groups use getParameterValues.
 * Uploaded parts under one field name are collected by getRequestFilesList, which skips empty
 * parts. The request's JCR session supplies the user ID stored as creator. Start and expiration
 * dates are parsed with the pattern MM/dd/yy, and a date that does not parse throws ParseException
 * out of the method, so the caller gets no task at all.
 */
package com.ralvanix.cq.workflow.adapter;

import com.ralvanix.cq.workflow.domain.AetnaTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;

public class AetnaTaskAdapter {

    public static AetnaTask getAetnaTaskFromRequest(SlingHttpServletRequest request) throws ParseException
    {
        AetnaTask aetnaTask = new AetnaTask();
        // load the resources from the request.
        ResourceResolver resourceResolverInitiator = request.getResourceResolver();
        // The session is used only to read the user ID stored as createdBy further down.
        Session sessionInitiator = resourceResolverInitiator.adaptTo(Session.class);
        // now fill the task with information from request,
        aetnaTask.setRequestorName(request.getParameter(AetnaTask.REQUESTOR_NAME));
        aetnaTask.setRequestorEmail(request.getParameter(AetnaTask.REQUESTOR_EMAIL));
        aetnaTask.setRequestorPhone(request.getParameter(AetnaTask.REQUESTOR_PHONE));
        aetnaTask.setRequestorDepartment(request.getParameter(AetnaTask.REQUESTOR_DEPARTMENT));
        aetnaTask.setRequestorBackupName(request.getParameter(AetnaTask.REQUESTOR_BACKUP_NAME));
        aetnaTask.setRequestorBackupPhone(request.getParameter(AetnaTask.REQUESTOR_BACKUP_PHONE));
        aetnaTask.setRequestProjectName(request.getParameter(AetnaTask.REQUEST_PROJECT_NAME));
        // getParameterValues returns every value sent under the name, as with checkboxes. It gives
        // null rather than an empty array when none was sent, so the bean's array fields can be
        // null.
        aetnaTask.setRequestImpacted(request.getParameterValues(AetnaTask.REQUEST_IMPACTED));
        aetnaTask.setRequestImpactedOther(request.getParameter(AetnaTask.REQUEST_IMPACTED_OTHER));
        aetnaTask.setRequestAudience(request.getParameter(AetnaTask.REQUEST_AUDIENCE));
        aetnaTask.setRequestMultimedia(request.getParameterValues(AetnaTask.REQUEST_MULTIMEDIA));
        aetnaTask.setRequestNewContent(request.getParameterValues(AetnaTask.REQUEST_NEW_CONTENT));
        aetnaTask.setRequestNewContentWhy(request.getParameter(AetnaTask.REQUEST_NEW_CONTENT_WHY));
        aetnaTask.setRequestNewContentElsewhere(request.getParameter(AetnaTask.REQUEST_NEW_CONTENT_ELSEWHERE));
        aetnaTask.setRequestNewContentCommunications(request.getParameter(AetnaTask.REQUEST_NEW_CONTENT_COMMUNICATIONS));
        aetnaTask.setRequestOtherRequest(request.getParameterValues(AetnaTask.REQUEST_OTHER_REQUEST));
        aetnaTask.setRequestOtherRequestOther(request.getParameter(AetnaTask.REQUEST_OTHER_REQUEST_OTHER));
        aetnaTask.setRequestDescription(request.getParameter(AetnaTask.REQUEST_DESCRIPTION));
        // The list set here is never null; it is empty when no non-empty file part was posted.
        aetnaTask.setRequestFileList(getRequestFilesList(request));
        // The creator is the user bound to the request's session, not the requestor name typed
        // into the form.
        aetnaTask.setCreatedBy(sessionInitiator.getUserID());
        // for request start date:
        String startDateString =  request.getParameter(AetnaTask.REQUEST_START_DATE);
        // Two-digit years follow SimpleDateFormat's rule of a window around the current time: for
        // example, "03/15/24" becomes 15 March 2024 at midnight in the JVM's default time zone.
        // The parser is lenient by default, so "13/01/24" rolls over into January of the following
        // year instead of failing.
        Date startDate =  new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH).parse(startDateString);
        aetnaTask.setRequestStartDate(startDate);
        // for request expiration date:
        String expirationDateString =  request.getParameter(AetnaTask.REQUEST_EXPIRATION_DATE);
        // Parsed independently of the start date with the same pattern, so the same two-digit-year
        // and leniency rules apply.
        Date expirationDate =  new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH).parse(expirationDateString);
        aetnaTask.setRequestExpirationDate(expirationDate);

        aetnaTask.setRequestPriorityCause(request.getParameterValues(AetnaTask.REQUEST_PRIORITY_CAUSE));
        aetnaTask.setRequestPriorityCauseLegalExplanation(request.getParameter(AetnaTask.REQUEST_PRIORITY_CAUSE_LEGAL_EXPLANATION));
        aetnaTask.setApprovalLegal(request.getParameterValues(AetnaTask.APPROVAL_LEGAL));
        aetnaTask.setApprovalQqName(request.getParameter(AetnaTask.APPROVAL_QQ_NAME));
        aetnaTask.setApprovalLegalName(request.getParameter(AetnaTask.APPROVAL_LEGAL_NAME));
        aetnaTask.setApprovalComplianceName(request.getParameter(AetnaTask.APPROVAL_COMPLIANCE_NAME));

        aetnaTask.setRequestComments( request.getParameter(AetnaTask.REQUEST_COMMENTS));

        return  aetnaTask;
    }

    /**
     * Only parts posted under AetnaTask.REQUEST_FILE1 are gathered. A multi-file input sending
     * several parts under that one name yields several entries, in request order.
     */
    private static List<RequestParameter> getRequestFilesList(SlingHttpServletRequest request) {

        List<RequestParameter> resultList = new ArrayList<RequestParameter>();

        // get file list
        RequestParameter[] fileList = request.getRequestParameters(AetnaTask.REQUEST_FILE1);

        // Add not empty files in result; a request without any file part has none.
        if (fileList != null) {
            for(RequestParameter currentFile : fileList){
                // A file input left blank is still posted as a part of size zero, so this check
                // keeps only parts that carry content.
                if(currentFile.getSize() > 0){
                    resultList.add(currentFile);
                }
            }
        }
        return  resultList;
    }
}
