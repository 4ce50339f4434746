package com.ralvanix.cq.bl.components.dropdowntool.entity;

/**
 * An option of the dropdown tool: its title and value.
 */
public class DropdownToolOption {

	private String title;
	private String value;

	public DropdownToolOption(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
