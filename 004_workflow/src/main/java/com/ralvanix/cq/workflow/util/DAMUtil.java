/*
 * Stores an uploaded request file in the repository's DAM as an asset under /content/dam/, inside
 * a fixed request folder and then a per-project folder, and returns the new asset's path. Either
 * folder is created on first use. The file name is cleaned and validated, and it gets a timestamp
 * if an asset of that name already exists. The asset is built as jcr:content, renditions, original
 * and its jcr:content, with the MIME type and binary data on the innermost node, and is persisted
 * by one final session save.
 */
package com.ralvanix.cq.workflow.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.sling.api.request.RequestParameter;

public class DAMUtil {

	static final String DAM_LOCATION = "/content/dam/";
	static final String DAM_LOCATION_AETNA = "AetnaRequest";
	static final String NODE_TYPE_NT_FOLDER = "nt:folder";
	static final String NODE_TYPE_NT_FILE = "nt:file";
	static final String NODE_TYPE_NT_RESOURCE = "nt:resource";
	static final String NODE_TYPE_DAM_ASSET = "dam:Asset";
	static final String NODE_TYPE_DAM_ASSET_CONTENT = "dam:AssetContent";
	static final String NODE_PROPERTY_JCR_CONTENT = "jcr:content";
	static final String NODE_PROPERTY_JCR_DATA = "jcr:data";
	static final String NODE_PROPERTY_JCR_MIMETYPE = "jcr:mimeType";
	static final String NODE_PROPERTY_RENDITIONS = "renditions";
	static final String NODE_PROPERTY_ORIGINAL = "original";

	public static String writeFileToDam(final RequestParameter requestParameter, final Session session,
			final String projectName) throws RepositoryException, IOException {

		String fileName = requestParameter.getFileName();
		// Colons are dropped because JCR uses ':' for namespace prefixes, and only the text after
		// the last '/' is kept: "C:/docs/a:b.pdf" becomes "C/docs/ab.pdf" and then "ab.pdf".
		fileName = fileName.replace(":", "");
		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		// The check runs after cleanup, so a name left empty, "." or ".." is rejected; projectName
		// is not cleaned, so any slash in it fails here.
		checkNodeName(fileName);
		checkNodeName(projectName);
		Node nodeDam;
		nodeDam = session.getNode(DAMUtil.DAM_LOCATION);

		// Each missing folder is saved right away, separately from the asset saved at the end.
		if (!nodeDam.hasNode(DAMUtil.DAM_LOCATION_AETNA)) {
			nodeDam.addNode(DAMUtil.DAM_LOCATION_AETNA, DAMUtil.NODE_TYPE_NT_FOLDER);
			session.save();
		}
		nodeDam = session.getNode(DAMUtil.DAM_LOCATION + DAMUtil.DAM_LOCATION_AETNA);
		if (!nodeDam.hasNode(projectName)) {
			nodeDam.addNode(projectName, DAMUtil.NODE_TYPE_NT_FOLDER);
			session.save();
		}

		nodeDam = session.getNode(DAMUtil.DAM_LOCATION + DAMUtil.DAM_LOCATION_AETNA + "/" + projectName);
		// For example, "report.pdf" becomes "report" + timestamp + ".pdf"; a name with no dot just
		// gets the timestamp appended.
		if (nodeDam.hasNode(fileName)) {
			// Avoid a name clash by inserting a timestamp before the extension
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMdd-HHmmss");
			final String date = sdf.format(Calendar.getInstance().getTime());
			final int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0) {
				fileName = fileName.substring(0, dotIndex) + date + fileName.substring(dotIndex);
			} else {
				fileName = fileName + date;
			}
		}

		final ValueFactory valueFactory = session.getValueFactory();
		// The binary is read from the request stream before any asset node is added.
		final Binary contentValue = valueFactory.createBinary(requestParameter.getInputStream());
		final Node fileNode = nodeDam.addNode(fileName, DAMUtil.NODE_TYPE_DAM_ASSET);
		final Node assetContentNode = fileNode.addNode(DAMUtil.NODE_PROPERTY_JCR_CONTENT, DAMUtil.NODE_TYPE_DAM_ASSET_CONTENT);
		final Node renditionsNode = assetContentNode.addNode(DAMUtil.NODE_PROPERTY_RENDITIONS, DAMUtil.NODE_TYPE_NT_FOLDER);
		final Node originalNode = renditionsNode.addNode(DAMUtil.NODE_PROPERTY_ORIGINAL, DAMUtil.NODE_TYPE_NT_FILE);
		final Node originalContentNode = originalNode.addNode(DAMUtil.NODE_PROPERTY_JCR_CONTENT, DAMUtil.NODE_TYPE_NT_RESOURCE);
		originalContentNode.setProperty(DAMUtil.NODE_PROPERTY_JCR_MIMETYPE, requestParameter.getContentType());

		originalContentNode.setProperty(DAMUtil.NODE_PROPERTY_JCR_DATA, contentValue);
		// Up to here the asset tree is only transient; if this save fails, none of it is stored,
		// though folders saved earlier stay.
		session.save();

		// The path ends with the final name, which may carry the timestamp.
		return (fileNode.getPath());
	}

	/**
	 * Rejects null, empty, "." and ".." names and any name containing '/', so a name can add only
	 * one level under its parent.
	 */
	private static void checkNodeName(final String name) throws RepositoryException {
		if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || ".".equals(name) || "..".equals(name)) {
			throw new RepositoryException("Invalid node name: " + name);
		}
	}

}
