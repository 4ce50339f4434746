package com.ralvanix.cq.bl.components.zipcodeinput.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A market and the counties of a zip code in it.
 */
public class MarketSegment {

	private String segmentName;
	private List<String> counties = new ArrayList<String>();

	public String getSegmentName() {
		return segmentName;
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	public List<String> getCounties() {
		return counties;
	}

	public void setCounties(List<String> counties) {
		this.counties = counties;
	}
}
