/*
 * A mutable holder of three strings for one image rendition (path, alt text and data attribute),
 * filled through setters and read through getters; nothing checks or derives any of them.
 */
package com.ralvanix.cq.bl.components.renditions.entity;

/**
 * A rendition of an image: its url, alt text and data attribute.
 */
public class RenditionElement {

	private String imagePath;
	private String imageAlt;
	private String imageDataAttr;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageAlt() {
		return imageAlt;
	}

	public void setImageAlt(String imageAlt) {
		this.imageAlt = imageAlt;
	}

	public String getImageDataAttr() {
		return imageDataAttr;
	}

	public void setImageDataAttr(String imageDataAttr) {
		this.imageDataAttr = imageDataAttr;
	}
}
