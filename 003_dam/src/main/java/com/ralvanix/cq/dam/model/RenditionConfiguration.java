/*
 * Holds the settings for one rendition, in either of two modes. The first constructor sets a
 * target size with horizontal and vertical crop anchors, plus flags to rescale before and/or after
 * cropping. The second sets a fixed crop box at x,y with the given width and height. Fields the
 * chosen constructor does not set keep Java defaults: 0, null or false.
 */
package com.ralvanix.cq.dam.model;

import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler.CropXPosition;
import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler.CropYPosition;

public class RenditionConfiguration {
	
	private int width;
	
	private int height;
	
	/**
	 * The rescale size is set only through its setter and stays 0 until a caller sets it.
	 */
	private int rescaleWidth;
	
	private int rescaleHeight;
	
	private int x;
	
	private int y;
	
	/**
	 * The prefix is set only through its setter, so it is null unless a caller assigns it.
	 */
	private String prefix;
	
	private CropXPosition cropXPosition;
	
	private CropYPosition cropYPosition;
	
	private boolean preCropRescale;
	
	private boolean postCropRescale;
	
	
	/**
	 * In this anchor mode, x and y stay 0.
	 */
	public RenditionConfiguration(int width, int height, CropXPosition cropXPosition, CropYPosition cropYPosition, boolean preCropRescale, boolean postCropRescale) {
		this.width = width;
		this.height = height;
		this.cropXPosition = cropXPosition;
		this.cropYPosition = cropYPosition;
		this.preCropRescale = preCropRescale;
		this.postCropRescale = postCropRescale;
	}
	
	/**
	 * In this fixed-box mode, both crop positions stay null and both rescale flags stay false.
	 */
	public RenditionConfiguration(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The getter is named getXCropPosition while its setter is setCropXPosition, so callers must
	 * use these exact names.
	 */
	public CropXPosition getXCropPosition() {
		return cropXPosition;
	}

	public void setCropXPosition(CropXPosition cropXPosition) {
		this.cropXPosition = cropXPosition;
	}

	public CropYPosition getYCropPosition() {
		return cropYPosition;
	}

	public void setCropYPosition(CropYPosition cropYPosition) {
		this.cropYPosition = cropYPosition;
	}

	public boolean isPreCropRescale() {
		return preCropRescale;
	}

	public void setPreCropRescale(boolean preCropRescale) {
		this.preCropRescale = preCropRescale;
	}

	public boolean isPostCropRescale() {
		return postCropRescale;
	}

	public void setPostCropRescale(boolean postCropRescale) {
		this.postCropRescale = postCropRescale;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getRescaleWidth() {
		return rescaleWidth;
	}

	public void setRescaleWidth(int rescaleWidth) {
		this.rescaleWidth = rescaleWidth;
	}

	public int getRescaleHeight() {
		return rescaleHeight;
	}

	public void setRescaleHeight(int rescaleHeight) {
		this.rescaleHeight = rescaleHeight;
	}
}
