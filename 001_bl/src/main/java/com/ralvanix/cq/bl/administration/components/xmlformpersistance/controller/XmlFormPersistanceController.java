/*
 * Writes generated XML files and zip-code-per-market data into the JCR repository and then
 * versions the written node. Each public method opens an administrative resource resolver from the
 * given factory and writes and saves its data. It then makes the node versionable in
 * checkFileNodeMixin and records a time-labelled checkpoint in createNodeVersion, closing the
 * resolver in finally. An XML file goes to a fixed path chosen by XmlFormType; if that path is
 * absent, missing folders are created and a seed node under /common/xml/ is moved there before its
 * data is replaced. Zip data becomes one node per market plus a zip-collisions subtree merged
 * across markets, and any escaping exception turns into a false return.
 */
package com.ralvanix.cq.bl.administration.components.xmlformpersistance.controller;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.controller.XmlFormGenerationController;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipCodeCollision;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipsPerMarketEntry;
import com.ralvanix.cq.common.cq.utils.NodeUtils;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlFormPersistanceController {

	private static final String PATH_BASE = "/content/aetna";
	/**
	 * Seed files sit here under the same file names as their targets; getXmlFormFilePath with true
	 * joins the two.
	 */
	private static final String PATH_BASE_ORIGIN = "/common/xml/";
	private static final String FILE_PRECERTIFICATION_LIST = "precertification-tool-codes.xml";
	private static final String PATH_PRECERTIFICATION_LIST = PATH_BASE + "/health-care-professionals/xml/"
			+ FILE_PRECERTIFICATION_LIST;
	private static final String FILE_TOOLS_MANUALS = "tools-manuals-forms.xml";
	private static final String PATH_TOOLS_MANUALS = PATH_BASE + "/employers-organizations/xml/" + FILE_TOOLS_MANUALS;
	private static final String FILE_SMALL_BUSINESS = "small-business-products.xml";
	private static final String PATH_SMALL_BUSINESS = PATH_BASE + "/employers-organizations/xml/"
			+ FILE_SMALL_BUSINESS;
	private static final String FILE_SALES_REFERENCE = "sales-contact-tool.xml";
	private static final String PATH_SALES_REFERENCE = PATH_BASE + "/insurance-producer/xml/" + FILE_SALES_REFERENCE;
	private static final String FILE_HIX = "plan-info.xml";
	private static final String PATH_HIX = PATH_BASE + "/plan-info/xml/" + FILE_HIX;

	private static final Logger LOG = LoggerFactory.getLogger(XmlFormPersistanceController.class);

	public boolean persistXmlToolFile(ResourceResolverFactory resourceResolverFactory, byte[] resultDownloadFile,
			XmlFormGenerationController.XmlFormType xmlFormType) {

		ResourceResolver resourceResolver = null;
		try {
			// Uses an administrative resolver with null authentication info, closed in finally
			// whatever the outcome.
			resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
			String filePath = getXmlFormFilePath(xmlFormType, false);

			Resource fileResource = resourceResolver.getResource(filePath);

			// On the first upload of a type the target does not exist yet, so the seed is moved
			// into place and the lookup is repeated.
			if (fileResource == null) {
				String fileOriginPath = getXmlFormFilePath(xmlFormType, true);
				createInexistentFileNodes(resourceResolver, fileOriginPath, filePath);
				fileResource = resourceResolver.getResource(filePath);
			}

			// If the second lookup still finds nothing, adaptTo throws a NullPointerException,
			// which is caught below and reported as false.
			Node fileNode = fileResource.adaptTo(Node.class);
			setFileContent(fileNode, resultDownloadFile);
			// Content is saved before the mixin and version steps, since a checkpoint is refused
			// on a node with unsaved changes. Those steps log their own failures, so true can come
			// back without a new version.
			fileNode.getSession().save();
			checkFileNodeMixin(fileNode);
			createNodeVersion(fileNode);

			return true;
		} catch (Exception e) {
			// Only the message is logged; the caller sees just false.
			LOG.error(e.getMessage());
			return false;
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	public boolean persistZipsPerMarketFile(ResourceResolverFactory resourceResolverFactory,
			List<ZipsPerMarketEntry> zipsPerMarket) {

		ResourceResolver resourceResolver = null;
		try {
			resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
			// Fixed root for the market data; createZipsPerMarketNodes and storeCollisionZipCodes
			// build their paths from the same literal, so a change here must be repeated there.
			String filePath = "/etc/aetna-common-content/zip-codes-per-market";
			Resource zipsPerMarketResource = resourceResolver.getResource(filePath);
			Node zipsPerMarketNode;
			
			//This resource does not exists yet, first file
			if(zipsPerMarketResource == null){
				String PROP_SLING_RESOURCE_TYPE = "sling:resourceType";
				// On the first upload, createPath builds the root and any missing ancestors as
				// nt:unstructured, then a resource type is set on the root.
				zipsPerMarketNode = JcrUtil.createPath(filePath, "nt:unstructured",
						resourceResolver.adaptTo(Session.class));
				zipsPerMarketNode.setProperty(PROP_SLING_RESOURCE_TYPE, "aetna/components/global/content/smartHomepage/zipCodeInput");
			}
			else{
				zipsPerMarketNode = zipsPerMarketResource.adaptTo(Node.class);	
			}
			
			// Market children are written and saved inside this call, before versioning starts.
			createZipsPerMarketNodes(zipsPerMarketNode, zipsPerMarket);
			checkFileNodeMixin(zipsPerMarketNode);
			createNodeVersion(zipsPerMarketNode);

			return true;
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return false;
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}

	/**
	 * With false this returns the publish path, and with true the seed path; for example, HIX with
	 * true gives "/common/xml/plan-info.xml". A type outside the five cases yields "" in both
	 * branches.
	 */
	private String getXmlFormFilePath(XmlFormGenerationController.XmlFormType xmlFormType, boolean returnOriginalPath) {
		if (!returnOriginalPath) {
			switch (xmlFormType) {
			case PRECERTIFICATION_LIST:
				return PATH_PRECERTIFICATION_LIST;
			case TOOLS_MANUALS:
				return PATH_TOOLS_MANUALS;
			case SMALL_BUSINESS:
				return PATH_SMALL_BUSINESS;
			case SALES_REFERENCE:
				return PATH_SALES_REFERENCE;
			case HIX:
				return PATH_HIX;
			default:
				return "";
			}
		}

		switch (xmlFormType) {
		case PRECERTIFICATION_LIST:
			return PATH_BASE_ORIGIN + FILE_PRECERTIFICATION_LIST;
		case TOOLS_MANUALS:
			return PATH_BASE_ORIGIN + FILE_TOOLS_MANUALS;
		case SMALL_BUSINESS:
			return PATH_BASE_ORIGIN + FILE_SMALL_BUSINESS;
		case SALES_REFERENCE:
			return PATH_BASE_ORIGIN + FILE_SALES_REFERENCE;
		case HIX:
			return PATH_BASE_ORIGIN + FILE_HIX;
		default:
			return "";
		}
	}

	/**
	 * Adds mix:versionable, written in expanded-name form, only when no present mixin is or
	 * extends it. It saves at once so that the version manager sees the mixin, and errors are
	 * logged, not thrown.
	 */
	private void checkFileNodeMixin(Node fileNode) {
		try {
			NodeType[] mixinNodeTypes = fileNode.getMixinNodeTypes();

			for (NodeType actualMixinType : mixinNodeTypes) {
				if (actualMixinType.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
					return;
				}
			}

			fileNode.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
			fileNode.getSession().save();

		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Checks the node out if needed; checkpoint then creates a version and leaves the node checked
	 * out for the next upload.
	 */
	private void createNodeVersion(Node fileNode) {
		String HYPHEN = "-";
		String SPACE = " ";
		String DOT = ".";

		try {
			String fileNodePath = fileNode.getPath();
			VersionManager versionManager = fileNode.getSession().getWorkspace().getVersionManager();

			if (!versionManager.isCheckedOut(fileNodePath)) {
				versionManager.checkout(fileNodePath);
			}

			Version newVersion = versionManager.checkpoint(fileNodePath);
			VersionHistory versionHistory = versionManager.getVersionHistory(fileNodePath);
			Calendar createdInfo = newVersion.getCreated();
			StringBuilder versionLabelBuilder = new StringBuilder();
			versionLabelBuilder.append(createdInfo.get(Calendar.YEAR));
			versionLabelBuilder.append(HYPHEN);
			// Calendar months start at 0, hence the +1; no field is zero-padded, so month index 2
			// with minute 7 shows as "3" and "7".
			versionLabelBuilder.append(createdInfo.get(Calendar.MONTH) + 1);
			versionLabelBuilder.append(HYPHEN);
			versionLabelBuilder.append(createdInfo.get(Calendar.DAY_OF_MONTH));
			versionLabelBuilder.append(SPACE);
			versionLabelBuilder.append(createdInfo.get(Calendar.HOUR_OF_DAY));
			versionLabelBuilder.append(DOT);
			versionLabelBuilder.append(createdInfo.get(Calendar.MINUTE));
			versionLabelBuilder.append(DOT);
			versionLabelBuilder.append(createdInfo.get(Calendar.SECOND));
			// With moveLabel true, a label already on another version moves, so two checkpoints
			// within one second leave it on the newer one.
			versionHistory.addVersionLabel(newVersion.getName(), versionLabelBuilder.toString(), true);

		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Walks every segment of nodePath except the last, creating each missing one as an nt:folder
	 * under the path before it. For example, "/a/b/f.xml" checks "/a" and then "/a/b". The last
	 * segment comes from moving sourceNodePath to nodePath, and because failures are only logged,
	 * the caller's second lookup is what shows a failed move.
	 */
	private void createInexistentFileNodes(ResourceResolver resourceResolver, String sourceNodePath, String nodePath) {
		String[] pathDivision = nodePath.substring(1).split("/");
		String actualPath = "";
		String existentResourcePath = "";
		Node existentNode = null;

		for (int indexDivision = 0; indexDivision < pathDivision.length - 1; indexDivision++) {
			actualPath += "/" + pathDivision[indexDivision];
			Resource actualResource = resourceResolver.getResource(actualPath);

			if (actualResource == null) {
				// existentResourcePath still names the parent here, since it is extended only at
				// the end of each pass.
				Resource existentResource = resourceResolver.getResource(existentResourcePath);
				existentNode = existentResource.adaptTo(Node.class);

				try {
					existentNode.addNode(pathDivision[indexDivision], "nt:folder");
					existentNode.getSession().save();
				} catch (Exception e) {					
					LOG.error(e.getMessage(), e);
				}
			}

			existentResourcePath += "/" + pathDivision[indexDivision];
		}

		Resource existentResource = resourceResolver.getResource(existentResourcePath);
		existentNode = existentResource.adaptTo(Node.class);

		try {
			Session session = existentNode.getSession();
			// After the move the seed no longer exists at its /common/xml/ path.
			session.move(sourceNodePath, nodePath);
			session.save();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * A failure is logged and handed on, so that the file is neither versioned nor reported as
	 * written.
	 */
	private void setFileContent(Node fileNode, byte[] content) throws RepositoryException {

		try {
			Binary binaryContent = getBinaryData(fileNode, content);

			// The node is expected to have a jcr:content child; the data and a fresh lastModified
			// are set here but saved by the caller.
			fileNode.getNode("jcr:content").setProperty("jcr:data", binaryContent);
			fileNode.getNode("jcr:content").setProperty("jcr:lastModified", Calendar.getInstance());
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
			throw e;
		}
	}

	private Binary getBinaryData(Node node, byte[] content) throws RepositoryException {
		try {
			Session session = node.getSession();
			ValueFactory valueFactory = session.getValueFactory();
			// The whole array is streamed into a repository Binary through the session's value
			// factory.
			InputStream inputStream = new ByteArrayInputStream(content);

			return valueFactory.createBinary(inputStream);
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
			throw e;
		}
	}

	private void createZipsPerMarketNodes(Node zipsPerMarketNodeRoot, List<ZipsPerMarketEntry> zipsPerMarket)
			throws RepositoryException {
		try {
			NodeUtils.deleteChildrenNodes(zipsPerMarketNodeRoot);
			Session session = zipsPerMarketNodeRoot.getSession();
			Map<String, List<String>> collisionZipCodes = new HashMap<String, List<String>>();

			for (ZipsPerMarketEntry zipPerMarketEntry : zipsPerMarket) {
				// Market names are mapped to valid node names; two markets that map to the same
				// name share one node, and the later entry overwrites the properties it sets.
				String zipsPerMarketNodeName = JcrUtil.createValidName(zipPerMarketEntry.getMarket(),
						JcrUtil.HYPHEN_LABEL_CHAR_MAPPING);
				Node newZipsPerMarketNode = JcrUtil.createPath(
						"/etc/aetna-common-content/zip-codes-per-market/" + zipsPerMarketNodeName, "nt:unstructured",
						session);

				newZipsPerMarketNode.setProperty("marketName", zipPerMarketEntry.getMarket());

				// Add new Zip Codes
				List<String> zipValues = zipPerMarketEntry.getZipCodes();

				// An empty list sets no property, so a market without codes has no zipCodes
				// property rather than an empty array.
				if (zipValues.size() > 0) {
					newZipsPerMarketNode.setProperty("zipCodes", zipValues.toArray(new String[zipValues.size()]));
				}

				// Add new Zip Prefixes
				zipValues = zipPerMarketEntry.getZipPrefixes();

				if (zipValues.size() > 0) {
					newZipsPerMarketNode.setProperty("zipPrefixes", zipValues.toArray(new String[zipValues.size()]));
				}

				processCollisionZipCodes(zipPerMarketEntry, collisionZipCodes);
			}

			// Markets are saved before collisions are written; a failure in storeCollisionZipCodes
			// is only logged and leaves the market data in place.
			session.save();
			storeCollisionZipCodes(collisionZipCodes, session);
		} catch (RepositoryException e) {
			// Handed on, so that the market nodes are neither versioned nor reported as written.
			LOG.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Merges collisions by zip code across all entries. The first county list seen for a zip is
	 * stored by reference and later lists are appended to it, so a zip that collides in two
	 * entries ends with both lists concatenated, duplicates kept.
	 */
	private void processCollisionZipCodes(ZipsPerMarketEntry zipsPerMarketEntry,
			Map<String, List<String>> collisionZipCodes) {
		List<ZipCodeCollision> collisions = zipsPerMarketEntry.getCollisions();

		for (ZipCodeCollision collision : collisions) {
			String actualZipCode = collision.getZipCode();

			if (collisionZipCodes.containsKey(actualZipCode)) {
				collisionZipCodes.get(actualZipCode).addAll(collision.getCountyNames());
			} else {
				collisionZipCodes.put(actualZipCode, collision.getCountyNames());
			}
		}
	}

	private void storeCollisionZipCodes(Map<String, List<String>> collisionZipCodes, Session session) {
		final String COLLISIONS_NODE_NAME = "zip-collisions";
		final String PROP_COUNTIES = "counties";
		Set<String> zipCodes = collisionZipCodes.keySet();
		String collisionsNodePath = "/etc/aetna-common-content/zip-codes-per-market/" + COLLISIONS_NODE_NAME;

		try {
			JcrUtil.createPath(collisionsNodePath, "nt:unstructured", session);

			for (String zipCode : zipCodes) {
				// Each zip code becomes a child named by the code itself, holding the merged
				// county list built by processCollisionZipCodes.
				Node zipCodesNode = JcrUtil.createPath(collisionsNodePath + "/" + zipCode, "nt:unstructured", session);

				zipCodesNode.setProperty("zipCode", zipCode);
				List<String> counties = collisionZipCodes.get(zipCode);
				zipCodesNode.setProperty("counties", counties.toArray(new String[counties.size()]));
			}

			session.save();
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
	}
}
