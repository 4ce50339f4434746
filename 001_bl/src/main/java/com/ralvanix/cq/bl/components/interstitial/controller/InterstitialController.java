/*
 * Collects the repository paths of interstitial components that ancestor pages mark for
 * inheritance, and strips a single paragraph wrapper from interstitial message text.
 * getInheritedInterstitials climbs from the parent page to the root, asking each page's
 * "extra-interstitials" container for matching child nodes; the cleaning methods are independent
 * string helpers. The interstitialMessage field is only stored and read back through its
 * accessors.
 */
package com.ralvanix.cq.bl.components.interstitial.controller;

import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterstitialController {

    //-- dependencies
    private static final Logger LOG = LoggerFactory.getLogger(InterstitialController.class);

    private static final String CLOSE_TAG = "</p>";
    private static final String OPEN_TAG_END = ">";

    private static final String EXTRA_INTERSTITIAL_PARSYS_NODE = "extra-interstitials";
    /**
     * JCR name pattern matching any child whose name starts with "interstitialwindow" or
     * "interstitialparsys".
     */
    private static final String EXTRA_INTERSTITIAL_NODES_PATTERN = "interstitialwindow*|interstitialparsys*";
    private final static String PROP_INHERITED_INTERSTITIAL = "inheritInterstitial";

    /**
     * JSTL
     */
    private String interstitialMessage = null;

    /**
     * Get all available inherited interstitials from all pages (parent pages).
     */
    public List<String> getInheritedInterstitials(Page currentPage) {

        List<String> inheritedInterstitialsPaths = new ArrayList<>();

        // starting from current page (actually parent), getting all parents inherited interstitials
        Page actualPage = currentPage.getParent();
        // The current page itself is skipped; paths come nearest ancestor first, so a parent's
        // entries precede a grandparent's.
        while (actualPage != null) {

            Resource extraInterstitialsResource = actualPage.getContentResource(EXTRA_INTERSTITIAL_PARSYS_NODE);

            if (extraInterstitialsResource != null) {
                inheritedInterstitialsPaths.addAll(getInheritedInterstitialsFromParsys(extraInterstitialsResource));
            }

            actualPage = actualPage.getParent();
        }

        return inheritedInterstitialsPaths;
    }

    private List<String> getInheritedInterstitialsFromParsys(Resource parsysResource) {

        List<String> inheritedInterstitials = new ArrayList<>();
        Node parsysNode = parsysResource.adaptTo(Node.class);

        try {

            if (parsysNode.hasNodes()) {

                NodeIterator nodeIterator = parsysNode.getNodes(EXTRA_INTERSTITIAL_NODES_PATTERN);
                while (nodeIterator.hasNext()) {

                    Node actualParsysNode = nodeIterator.nextNode();
                    // Only the presence of the property counts, not its value.
                    if (actualParsysNode.hasProperty(PROP_INHERITED_INTERSTITIAL)) {
                        inheritedInterstitials.add(actualParsysNode.getPath());
                    }
                }
            }
        } catch (RepositoryException e) {
            LOG.error(e.getMessage());
        }

        return inheritedInterstitials;
    }

    /**
     * Removes the opening tag first, then the first closing one, so "<p class=\"a\">Hi</p>"
     * becomes "Hi".
     */
    public String doCleanInterstitialMessage(String argMessage) {
        argMessage = removeOpenParagraphTag(argMessage);
        argMessage = removeCloseParagraphTag(argMessage);
        return argMessage;

    }

    public String removeOpenParagraphTag(String argMessage) {
        // Cuts through the first ">"; with none, indexOf gives -1, so substring(0) returns the
        // text unchanged.
        return argMessage.substring(argMessage.indexOf(OPEN_TAG_END) + 1);

    }

    public String removeCloseParagraphTag(String argMessage) {
        // replaceFirst takes a regex; "</p>" has no special characters, so only its first literal
        // occurrence is removed.
        return argMessage.replaceFirst(CLOSE_TAG, "");

    }

    public String getInterstitialMessage() {
        return interstitialMessage;
    }

    public void setInterstitialMessage(String interstitialMessage) {
        this.interstitialMessage = interstitialMessage;
    }

}
