/*
 * Turns one JCR configuration node into a UsersNotificationConfiguration bean by reading up to
 * five optional properties: paths, sender, subject, body and recipient addresses. The paths and
 * addresses properties may be single- or multi-valued, and both become lists. A missing property
 * leaves the bean's corresponding field unset. A RepositoryException is logged, and the bean
 * filled so far is still returned, so a failure midway yields a partly populated configuration. A
 * null node gives null, which UsersNotificationDataAccess drops before collecting results.
 */
package com.ralvanix.cq.workflow.adapter;

import com.ralvanix.cq.workflow.domain.UsersNotificationConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersNotificationAdapter {

    private final static Logger LOG = LoggerFactory.getLogger(UsersNotificationAdapter.class);

    /**
     * Property names looked up on each configuration child node.
     */
    private static final String PROP_PATH = "path";
    private static final String PROP_EMAIL_SUBJECT = "emailSubject";
    private static final String PROP_EMAIL_SENDER = "emailSender";
    private static final String PROP_EMAIL_BODY = "emailBody";
    private static final String PROP_EMAIL_ADDRESSES = "emailAddresses";

    /**
     * Adapt the jcr node specified to create a new bean configuration
     */
    public UsersNotificationConfiguration adaptNodeToConfiguration(Node configurationNode)
    {
        // Null input yields null instead of an empty bean, and the data-access caller relies on
        // that to skip the entry.
        if(configurationNode != null) {
            UsersNotificationConfiguration newConfiguration = new UsersNotificationConfiguration();

            // One try block covers every read. Fields set before a failing read stay set on the
            // returned bean, and the ones after it stay unset.
            try {
                // Add all paths in the configuration bean
                if (configurationNode.hasProperty(PROP_PATH)) {
                    List<String> listPathsConfiguration = new ArrayList<String>();
                    Property pathsProp = configurationNode.getProperty(PROP_PATH);
                    // A multi-valued property such as ["/content/a", "/content/b"] gives a list of
                    // two paths. A single-valued "/content/a" gives a list of one.
                    if (pathsProp.isMultiple()) {
                        Value[] pathsValues = pathsProp.getValues();
                        for (Value actualPath : pathsValues) {
                            listPathsConfiguration.add(actualPath.getString());
                        }
                    } else {
                        listPathsConfiguration.add(pathsProp.getString());
                    }

                    // The list is assigned only when the property exists. Without it, setPaths is
                    // never called and the bean keeps its initial value.
                    newConfiguration.setPaths(listPathsConfiguration);
                }

                // Set the email sender
                if (configurationNode.hasProperty(PROP_EMAIL_SENDER)) {
                    newConfiguration.setEmailAddressSender(configurationNode.getProperty(PROP_EMAIL_SENDER).getString());
                }

                // Set the email subject
                if (configurationNode.hasProperty(PROP_EMAIL_SUBJECT)) {
                    newConfiguration.setEmailSubject(configurationNode.getProperty(PROP_EMAIL_SUBJECT).getString());
                }

                // Set the email body
                if (configurationNode.hasProperty(PROP_EMAIL_BODY)) {
                    newConfiguration.setEmailBody(configurationNode.getProperty(PROP_EMAIL_BODY).getString());
                }

                // Add the email addresses
                if (configurationNode.hasProperty(PROP_EMAIL_ADDRESSES)) {
                    List<String> emailAddressesConfiguration = new ArrayList<String>();
                    Property emailAddressesProp = configurationNode.getProperty(PROP_EMAIL_ADDRESSES);
                    // As with the paths, a single value becomes a list of one address.
                    if (emailAddressesProp.isMultiple()) {
                        Value[] emailAddressesValues = emailAddressesProp.getValues();
                        for (Value actualEmailAddress : emailAddressesValues) {
                            emailAddressesConfiguration.add(actualEmailAddress.getString());
                        }
                    } else {
                        emailAddressesConfiguration.add(emailAddressesProp.getString());
                    }

                    newConfiguration.setEmailAddresses(emailAddressesConfiguration);
                }

            } catch (RepositoryException e) {
                // Logged rather than rethrown, so callers cannot tell a partial bean from a
                // complete one.
                LOG.error(e.getMessage(), e);
            }

            return  newConfiguration;
        }

        return  null;
    }
}
