/*
 * Entity linking one Page and one Campaign; both references stay null until set and are stored as
 * given.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

public class Touchpoint extends Entity {

    private Page page;
    private Campaign campaign;

    public Page getPage() {
	return page;
    }

    public void setPage(final Page page) {
	this.page = page;
    }

    public Campaign getCampaign() {
	return campaign;
    }

    public void setCampaign(final Campaign campaign) {
	this.campaign = campaign;
    }

}
