package com.ralvanix.cq.bl.components.tabs.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Tabs component, used to collect the titles of the tabs.
 */
public class TabsController {

  private static final Logger LOG = LoggerFactory.getLogger(TabsController.class);

  private static final String PROP_TITLE = "title";



  /**
   * Returns the titles of the tabs found among the children of the resource.
   * 
   * @param tabsResource The resource where the tabs are located (paragraphs)
   * @return List of all tab titles
   */
  public List<String> getTabs(Resource tabsResource) {
    List<String> tabs = new ArrayList<String>();

    Iterator<Resource> tabsChildrenIterator = tabsResource.listChildren();

    try{
      while(tabsChildrenIterator.hasNext()){
        Node actualTab = tabsChildrenIterator.next().adaptTo(Node.class);
        if(actualTab.hasProperty(PROP_TITLE)){
          tabs.add(actualTab.getProperty(PROP_TITLE).getString());
        }
      }
    } catch (Exception exception){
      LOG.error(exception.getMessage());
    }
    return tabs;
  }
}
