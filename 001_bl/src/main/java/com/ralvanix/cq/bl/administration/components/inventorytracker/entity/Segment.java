/*
 * Entity holding a rules path, a list of rule code strings and a list of Campaign objects.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

import java.util.List;

public class Segment extends Entity {

    /**
     * Unlike in Campaign, none of these fields is initialized, so each getter returns null until
     * its setter runs.
     */
    private String segmentationRulesPath;
    private List<String> segmentationRulesCode;
    private List<Campaign> campaigns;

    public String getSegmentationRulesPath() {
	return segmentationRulesPath;
    }

    public void setSegmentationRulesPath(final String segmentationRulesPath) {
	this.segmentationRulesPath = segmentationRulesPath;
    }

    public List<String> getSegmentationRulesCode() {
	return segmentationRulesCode;
    }

    public void setSegmentationRulesCode(final List<String> segmentationRulesCode) {
	this.segmentationRulesCode = segmentationRulesCode;
    }

    public List<Campaign> getCampaigns() {
	return campaigns;
    }

    public void setCampaigns(final List<Campaign> campaigns) {
	this.campaigns = campaigns;
    }

}
