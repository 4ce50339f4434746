/*
 * Reads the child nodes under a fixed repository path and turns each one into a state entry
 * holding its code and name properties. The single static method looks up the path through the
 * given resolver, adapts the resource to a JCR node and walks its children in repository order.
 */
package com.ralvanix.cq.common.content.usstates;

import com.ralvanix.cq.common.content.usstates.usstates.entity.USState;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for the US States getters
 * 
 *
 */
public final class USStatesUtils {

  /**
   * US States etcetera Path
   */
  private static final String US_STATES_PATH = "/etc/aetna-common-content/us-states";

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(USStatesUtils.class);

  private USStatesUtils() {
  }

  /**
   * Gets the US States
   * 
   * @param resolver
   * @return
   */
  public static List<USState> getStates(ResourceResolver resolver) {
    /**
     * State property: code
     */
    String PROP_STATE_CODE = "code";

    /**
     * State property: name
     */
    String PROP_STATE_NAME = "name";

    List<USState> usStates = new ArrayList<USState>();
    Resource usStatesResource = resolver.getResource(US_STATES_PATH);

    // When the path does not resolve, the loop is skipped and an empty list is returned.
    if (usStatesResource != null) {
      Node usStatesNode = usStatesResource.adaptTo(Node.class);
      try {
        NodeIterator usStatesIterator = usStatesNode.getNodes();
        while (usStatesIterator.hasNext()) {
          USState newState = new USState();
          Node actualNodeState = usStatesIterator.nextNode();

          // A child that lacks either property still yields an entry, with that field left unset.
          if (actualNodeState.hasProperty(PROP_STATE_CODE)) {
            newState.setCode(actualNodeState.getProperty(PROP_STATE_CODE).getString());
          }
          if (actualNodeState.hasProperty(PROP_STATE_NAME)) {
            newState.setName(actualNodeState.getProperty(PROP_STATE_NAME).getString());
          }
          usStates.add(newState);
        }
      } catch (RepositoryException e) {
        // A repository failure partway through is logged, and the entries collected before it are
        // still returned.
        LOG.error(e.getMessage(), e);
      }
    }

    return usStates;

  }
}
