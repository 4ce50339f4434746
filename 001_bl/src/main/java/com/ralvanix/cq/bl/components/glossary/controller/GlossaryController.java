/*
 * Builds one A to Z section entry for a glossary resource, marking a letter enabled only when the
 * glossary node holds a matching section child that itself has children. The resource must be set
 * with setglossaryResource before getGlossarySections is first called, because the list is filled
 * lazily on that call and reused afterwards.
 */
package com.ralvanix.cq.bl.components.glossary.controller;

import com.ralvanix.cq.bl.components.glossary.entity.GlossarySection;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlossaryController {

    //-- dependencies
    private final Logger log = LoggerFactory.getLogger(GlossaryController.class);

    public static final String GLOSSARY_SECTION_NAME_PREFIX = "glossary-section-";		  

    //-- view / controller intercommunication

    private List<GlossarySection> glossarySections = new ArrayList<>();
    private Resource glossaryResource;
    private static final String [] GLOSSARY_LETTERS = {"A","B","C","D","E","F","G","H","I","J","K", "L","M","N","O","P","Q", "R","S","T","U","V","W","X", "Y","Z"};

    //-- get / set methods
    public List<GlossarySection> getGlossarySections() { // generated on 1st access
        // An empty list means generation has not run yet; after a full run it holds 26 entries,
        // one per letter, enabled or not.
        if (glossarySections.size() == 0) {
            generateGlossarySections();
        }
        return glossarySections;
    }

    
    //-- auxiliary methods

    private void generateGlossarySections() {
        Node glossaryNode = glossaryResource.adaptTo(Node.class);
        try {
            for (String section : GLOSSARY_LETTERS) {
                GlossarySection newGlossarySection = new GlossarySection(section);
                // For letter B the child looked up is "glossary-section-B"; B is enabled only if
                // that child exists and has at least one child node.
                if (glossaryNode.hasNode(GLOSSARY_SECTION_NAME_PREFIX + section)) {
                    Node glossarySectionNode = glossaryNode.getNode(GLOSSARY_SECTION_NAME_PREFIX + section);
                    if (glossarySectionNode.hasNodes()) {
                        newGlossarySection.setEnabled(true);
                    }
                }

                glossarySections.add(newGlossarySection);
            }

        } catch (RepositoryException e) {
            // A repository error stops the loop, leaving only the letters added before it.
            log.error(e.getMessage(), e);
        }
    }

    public Resource getglossaryResource() {
        return glossaryResource;
    }

    public void setglossaryResource(Resource glossaryResource) {
        this.glossaryResource = glossaryResource;
    }

}
