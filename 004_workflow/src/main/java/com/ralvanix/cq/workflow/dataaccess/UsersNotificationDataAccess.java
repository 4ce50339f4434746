/*
 * Collects the user-notification configurations stored as child nodes of one fixed repository
 * node. Each child is converted by UsersNotificationAdapter, and non-null beans are kept in the
 * node iterator's order. A list is always returned: it is empty when the node is missing,
 * unreadable to the resolver, or has no children. When a RepositoryException interrupts the walk,
 * the configurations built before it are kept and the error is logged.
 */
package com.ralvanix.cq.workflow.dataaccess;

import com.ralvanix.cq.workflow.adapter.UsersNotificationAdapter;
import com.ralvanix.cq.workflow.domain.UsersNotificationConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersNotificationDataAccess {

    private final static Logger LOG = LoggerFactory.getLogger(UsersNotificationDataAccess.class);

    /**
     * Configuration entries are the children of this jcr:content node, not the node itself.
     */
    private static final String PATH_USERS_NOTIFICATION_CONFIGURATION = "/etc/aetna-tools/users-notifications-admin/jcr:content";

    /**
     * Get the User Notification configuration from the JCR
     */
    public List<UsersNotificationConfiguration> getUsersNotificationConfigurations(ResourceResolver resourceResolver)
    {
        // Created before the try block so that it can be returned even after an exception.
        List<UsersNotificationConfiguration> configurations = new ArrayList<UsersNotificationConfiguration>();

        try {

            // getResource returns null both when the node is absent and when the resolver may not
            // read it. Both cases end with an empty list.
            final Resource configurationsResource = resourceResolver.getResource(PATH_USERS_NOTIFICATION_CONFIGURATION);

            if (configurationsResource != null) {
                final Node configurationsNode = configurationsResource.adaptTo(Node.class);

                // hasNodes avoids building an adapter when there are no children. Iteration alone
                // would also yield nothing.
                if(configurationsNode.hasNodes())
                {
                    // One adapter instance is reused for every child node.
                    UsersNotificationAdapter usersNotificationAdapter = new UsersNotificationAdapter();
                    // get the children nodes of the configuration node:
                    NodeIterator childrenIterator = configurationsNode.getNodes();
                    // iterate all the nodes in the children to generate beans from it.
                    while(childrenIterator.hasNext())
                    {
                        Node actualChildNode = childrenIterator.nextNode();
                        UsersNotificationConfiguration newConfiguration = usersNotificationAdapter.adaptNodeToConfiguration(actualChildNode);
                        // Skips children for which the adapter produced no bean.
                        if(newConfiguration != null){
                            configurations.add(newConfiguration);
                        }
                    }
                }
            }


        } catch (RepositoryException e) {
            // Logging here ends the iteration early; later children are not adapted.
            LOG.error(e.getMessage(),e);
        }

        return configurations;
    }
}
