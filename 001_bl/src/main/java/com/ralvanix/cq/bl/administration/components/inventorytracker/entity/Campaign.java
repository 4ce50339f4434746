/*
 * Entity that carries two lists of records, one of experience-to-segment records and one of
 * experience-to-touchpoint records.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

import java.util.ArrayList;
import java.util.List;

public class Campaign extends Entity {

    private List<ExperienceSegmentRecord> experienceSegmentRecords;
    private List<ExperienceTouchpointRecord> experienceTouchpointRecords;

    /**
     * Both lists start empty so callers can add records without a null check; only a setter given
     * null brings null back.
     */
    public Campaign() {
	experienceSegmentRecords = new ArrayList<ExperienceSegmentRecord>();
	experienceTouchpointRecords = new ArrayList<ExperienceTouchpointRecord>();
    }

    public List<ExperienceSegmentRecord> getExperienceSegmentRecords() {
	return experienceSegmentRecords;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setExperienceSegmentRecords(final List<ExperienceSegmentRecord> experienceSegmentRecords) {
	this.experienceSegmentRecords = experienceSegmentRecords;
    }

    public List<ExperienceTouchpointRecord> getExperienceTouchpointRecords() {
	return experienceTouchpointRecords;
    }

    public void setExperienceTouchpointRecords(final List<ExperienceTouchpointRecord> experienceTouchpointRecords) {
	this.experienceTouchpointRecords = experienceTouchpointRecords;
    }

}
