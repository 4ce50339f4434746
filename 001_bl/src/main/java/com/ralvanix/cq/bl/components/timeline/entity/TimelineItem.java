package com.ralvanix.cq.bl.components.timeline.entity;

/**
 * An item of the timeline: its index, year and left position.
 */
public class TimelineItem {

	private int index;
	private int year;
	private double leftPosition;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public double getLeftPosition() {
		return leftPosition;
	}

	public void setLeftPosition(double leftPosition) {
		this.leftPosition = leftPosition;
	}
}
