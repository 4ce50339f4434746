/*
 * Produces one JPEG rendition from an image Layer. Callers set the crop corners and target size,
 * then call cropImage and/or rescaleImage, which change the shared layer in place, so the order of
 * those calls decides the output. After that, processRendition names the rendition, writes the
 * layer to a temp file and opens an input stream on that file. The open stream and the temp file
 * are left for the caller to close and remove.
 */
package com.ralvanix.cq.dam.model;

import com.day.cq.commons.ImageHelper;
import com.day.image.Layer;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class Rendition {
	
	private static final String COMMA = ",";
	
	private static final String TEMP_EXTENSION = ".tmp";
	
	public static final String DOT = ".";

	private String renditionName;

	private int x1;

	private int x2;

	private int y1;

	private int y2;

	private int width;

	private int height;

	private Layer layer;

	private File file;

	private OutputStream out;
	
	private InputStream in;

	private String prefix;
	
	private String assetPath;

	public Rendition(int width, int height, Layer layer, String assetPath) {
		this.width = width;
		this.height = height;
		this.layer = layer;
		this.assetPath = assetPath;
	}

	public Rendition(int width, int height, Layer layer, String assetPath, String prefix) {
		this.width = width;
		this.height = height;
		this.layer = layer;
		this.assetPath = assetPath;
		this.prefix = prefix;
	}

	public String getRenditionName() {
		return this.renditionName;
	}

	public int getX1() {
		return x1;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getY1() {
		return y1;
	}

	public void setY1(int y1) {
		this.y1 = y1;
	}

	public int getY2() {
		return y2;
	}

	public void setY2(int y2) {
		this.y2 = y2;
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

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public InputStream getInputStream() {
		return in;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Builds the corner string "x1,y1,x2,y2" that ImageHelper.getCropRect parses. Corners 10,20
	 * and 110,220 give "10,20,110,220".
	 */
	public String getCropRectangle() {
		return x1 + COMMA + y1 + COMMA + x2 + COMMA + y2;
	}

	/**
	 * Resizes the layer in place to the current width and height.
	 */
	public void rescaleImage() {
		this.layer.resize(this.width, this.height);
	}

	public void cropImage() {
		Rectangle rect = ImageHelper.getCropRect(getCropRectangle(), assetPath);
		this.layer.crop(rect);
	}

	public void processRendition() throws IOException {
		
		String partialNamePrefix = StringUtils.EMPTY;
		
		if(prefix != null && StringUtils.isNotEmpty(prefix)) {
			partialNamePrefix = prefix;
		}
		
		// A prefix of "web." with a 1280×720 size gives "web.1280.720.jpg". A null or empty prefix
		// gives "1280.720.jpg".
		this.renditionName = partialNamePrefix + this.width + DOT + this.height + DOT + "jpg";

		// The layer is written to a temp file, which is then reopened for reading
		file = File.createTempFile(renditionName, TEMP_EXTENSION);
		
		out = FileUtils.openOutputStream(file);
		// A quality of 1.0 is the highest JPEG quality setting.
		this.layer.write("image/jpeg", 1.0, out);
		// The output stream is closed before the file is reopened, so all written bytes are
		// flushed before reading starts.
		IOUtils.closeQuietly(out);

		in = FileUtils.openInputStream(file);
	}

}
