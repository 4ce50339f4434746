package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * An experience of a campaign at a touchpoint: its teaser and its segments.
 */
public class ExperienceTouchpointRecord extends Entity {

	private Teaser teaser;
	private List<Segment> segments = new ArrayList<Segment>();

	public Teaser getTeaser() {
		return teaser;
	}

	public void setTeaser(Teaser teaser) {
		this.teaser = teaser;
	}

	public List<Segment> getSegments() {
		return segments;
	}

	public void setSegments(List<Segment> segments) {
		this.segments = segments;
	}
}
