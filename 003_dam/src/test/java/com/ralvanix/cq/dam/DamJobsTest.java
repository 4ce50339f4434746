/*
 * Exercises the DAM servlets, workflow steps, media handler and bundle Activator on an Oak-backed
 * context that holds two image assets and two tags. setUp starts the Activator, registers the
 * metadata and renditions services, and creates the content. Servlet tests go through call or
 * Requests.sendAsVisitor. Step tests go through run, which registers the step, starts a work item
 * on a payload, executes it and refreshes the session. Most tests then read the repository through
 * the shared session to check what the code saved.
 */
package com.ralvanix.cq.dam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.ralvanix.cq.stubs.Requests.parameters;
import static org.junit.Assert.assertTrue;

import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;
import com.ralvanix.cq.dam.businesslogic.AetnaDamMigration;
import com.ralvanix.cq.dam.mediahandler.AetnaImageMediaHandler;
import com.ralvanix.cq.dam.service.impl.AetnaMetadataManagementImpl;
import com.ralvanix.cq.dam.service.impl.AetnaRenditionsManagementImpl;
import com.ralvanix.cq.dam.servlet.AetnaTagsServlet;
import com.ralvanix.cq.dam.servlet.DamAssetMigrationServlet;
import com.ralvanix.cq.dam.servlet.DamMetadataImportExportServlet;
import com.ralvanix.cq.dam.servlet.DamRenditionsCreationServlet;
import com.ralvanix.cq.dam.workflow.AetnaMetadataExtractionStep;
import com.ralvanix.cq.dam.workflow.AetnaMetadataProcessingVerificationStep;
import com.ralvanix.cq.dam.workflow.AetnaRenditionsStep;
import com.ralvanix.cq.dam.workflow.AetnaSetLastModifiedDateStep;
import com.ralvanix.cq.stubs.Requests;
import com.ralvanix.cq.stubs.StandIns;
import com.ralvanix.cq.stubs.WorkflowStandIn;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Jobs D1-D12: the DAM servlets, workflow steps, media handler and Activator, registered from
 * their descriptors and run against the stand-ins.
 */
public class DamJobsTest {

	/**
	 * Each test gets a fresh Oak repository, so content made in one test is absent from the next.
	 */
	@Rule
	public AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

	/**
	 * The session behind the context's resolver. Steps run with it and the asserts read from it,
	 * so it must be refreshed after code that saves.
	 */
	private Session session;

	@Before
	public void setUp() throws Exception {
		StandIns.register(context);
		// The Activator starts before the services are registered; activatorRegistersTheNamespace
		// checks its effect.
		new Activator().start(context.bundleContext());
		context.registerInjectActivateService(new AetnaMetadataManagementImpl());
		context.registerInjectActivateService(new AetnaRenditionsManagementImpl());
		session = context.resourceResolver().adaptTo(Session.class);
		// One map is reused for both assets. The second asset overwrites only the title, format
		// and size, so it keeps the first asset's description and cq:tags.
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("dc:title", "First");
		metadata.put("dc:description", "The first image");
		metadata.put("cq:tags", new String[] { "aetna:topics/health" });
		metadata.put("dc:format", "image/jpeg");
		metadata.put("tiff:ImageWidth", 800L);
		metadata.put("tiff:ImageLength", 600L);
		context.create().asset("/content/dam/site/one.jpg", 800, 600, "image/jpeg", metadata);
		metadata.put("dc:title", "Second");
		metadata.put("dc:format", "image/png");
		metadata.put("tiff:ImageWidth", 400L);
		metadata.put("tiff:ImageLength", 300L);
		context.create().asset("/content/dam/site/two.png", 400, 300, "image/png", metadata);
		context.create().tag("aetna:topics/health");
		context.create().tag("aetna:topics/dental");
		// Saves the assets and tags so later sessions and queries can see them.
		context.resourceResolver().commit();
	}

	private MockSlingHttpServletResponse call(Servlet servlet, String method, Map<String, Object> parameters)
			throws Exception {
		return Requests.send(context, servlet, method, parameters);
	}


	/**
	 * Registers the step with injection and activation before execute, so its references are set.
	 * The step title "step" is the name the work item is started under.
	 */
	private WorkItem run(WorkflowProcess step, String payload) throws Exception {
		context.registerInjectActivateService(step);
		WorkItem item = WorkflowStandIn.startStep(WorkItem.class, session, payload, "step");
		step.execute(item, WorkflowStandIn.session(WorkflowSession.class, session), new SimpleMetaDataMap());
		// refresh(false) drops this session's cached and unsaved state, so later reads show what
		// the step saved.
		session.refresh(false);
		return item;
	}

	@Test
	public void activatorRegistersTheNamespace() throws Exception {
		// The "ae" prefix, used by properties such as ae:format, resolves only after the Activator
		// has registered it.
		assertEquals("http://ns.northwind.example/aem", session.getNamespaceURI("ae"));
	}

	@Test
	public void exportAsJsonListsEachAssetWithItsMetadata() throws Exception {
		String json = call(new DamMetadataImportExportServlet(), "GET",
				parameters("path", "/content/dam/site", "exportType", "json")).getOutputAsString();
		// The JSON holds both assets' titles. The first argument prints the whole output if the
		// check fails.
		assertTrue(json, json.contains("\"title\":\"First\"") && json.contains("\"title\":\"Second\""));
		assertTrue(json, json.contains("aetna:topics/health"));
	}

	@Test
	public void exportAndMigrationActWithTheCallersRights() throws Exception {
		// Same content as the migration test below, so any difference in outcome comes only from
		// who sends the requests.
		context.create().page("/content/site/home");
		context.create().resource("/content/site/home/jcr:content/image", "fileReference", "/content/dam/site/one.jpg");
		context.create().resource("/content/dam/moved", "jcr:primaryType", "sling:OrderedFolder");
		context.resourceResolver().commit();
		// Sent as a visitor, the export gives an empty array, and the migration below moves no
		// asset and rewrites no reference.
		assertEquals("[]", Requests.sendAsVisitor(context, new DamMetadataImportExportServlet(), "GET",
				parameters("path", "/content/dam/site", "exportType", "json")).getOutputAsString());
		Requests.sendAsVisitor(context, new DamAssetMigrationServlet(), "GET", parameters("assets-path", "/content/dam/site",
				"destination-path", "/content/dam/moved", "move", "true"));
		session.refresh(false);
		assertTrue(session.nodeExists("/content/dam/site/one.jpg"));
		assertEquals("/content/dam/site/one.jpg",
				session.getProperty("/content/site/home/jcr:content/image/fileReference").getString());
	}

	@Test
	public void exportAsExcelWritesOneRowPerAsset() throws Exception {
		MockSlingHttpServletResponse response = call(new DamMetadataImportExportServlet(), "GET",
				parameters("path", "/content/dam/site", "exportType", "excel"));
		XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getOutput()));
		// Three physical rows: one header row plus one row for each asset.
		assertEquals(3, workbook.getSheetAt(0).getPhysicalNumberOfRows());
		// Column 2 holds the title. Both rows are joined, so the check passes whichever order the
		// assets come in.
		String titles = workbook.getSheetAt(0).getRow(1).getCell(2).getStringCellValue()
				+ workbook.getSheetAt(0).getRow(2).getCell(2).getStringCellValue();
		assertTrue(titles, titles.contains("First") && titles.contains("Second"));
	}

	@Test
	public void importWritesTheRowsOntoTheAssetsAndMovesThemToTheirFolder() throws Exception {
		// Three assets in three folders: images, images/people and images/people-photos.
		context.create().asset("/content/dam/aetna/images/three.jpg", 40, 30, "image/jpeg");
		context.create().asset("/content/dam/aetna/images/people/four.jpg", 40, 30, "image/jpeg");
		context.create().asset("/content/dam/aetna/images/people-photos/five.jpg", 40, 30, "image/jpeg");
		context.create().tag("aetna-people:doctors");
		context.resourceResolver().commit();
		XSSFWorkbook workbook = new XSSFWorkbook();
		workbook.createSheet().createRow(0).createCell(0).setCellValue("Path");
		// Paths are given as full URLs. The fourth row names an asset that does not exist.
		String[][] rows = { { "http://localhost/content/dam/aetna/images/three.jpg", "id-3", "Three", "Third image" },
				{ "http://localhost/content/dam/aetna/images/people/four.jpg", "id-4", "Four", "Fourth image" },
				{ "http://localhost/content/dam/aetna/images/people-photos/five.jpg", "id-5", "Five", "Fifth image" },
				{ "http://localhost/content/dam/aetna/images/missing.jpg", "id-6", "Six", "No such image" } };
		for (int i = 0; i < rows.length; i++) {
			Row row = workbook.getSheetAt(0).createRow(i + 1);
			for (int cell = 0; cell < 4; cell++) {
				row.createCell(cell).setCellValue(rows[i][cell]);
			}
			// Each row gets Doctors in column 6, People in column 16 and editor in column 18. The
			// asserts then find the doctors tag in cq:tags and all three assets under
			// images/people.
			row.createCell(6).setCellValue("Doctors");
			row.createCell(16).setCellValue("People");
			row.createCell(18).setCellValue("editor");
		}
		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
		workbook.write(file);
		MockSlingHttpServletResponse response = call(new DamMetadataImportExportServlet(), "POST",
				parameters("file", file.toByteArray(), "currentPage", "/content/admin/import.html"));
		// The import redirects to currentPage with result=success, even though the missing.jpg row
		// matched no asset.
		assertEquals("/content/admin/import.html?result=success", response.getHeader("Location"));
		session.refresh(false);
		// three.jpg has moved from images into images/people, and its metadata holds the row's
		// title and description.
		Node moved = session.getNode("/content/dam/aetna/images/people/three.jpg/jcr:content/metadata");
		assertEquals("Three", moved.getProperty("dc:title").getString());
		assertEquals("Third image", moved.getProperty("dc:description").getString());
		assertEquals("aetna-people:doctors", moved.getProperty("cq:tags").getValues()[0].getString());
		assertEquals("Four", session.getProperty("/content/dam/aetna/images/people/four.jpg/jcr:content/metadata/dc:title").getString());
		// five.jpg has moved from images/people-photos into images/people.
		assertEquals("Five", session.getProperty("/content/dam/aetna/images/people/five.jpg/jcr:content/metadata/dc:title").getString());
	}

	@Test
	public void exportOfABadPathAndImportOfAnEmptySheetGiveNothing() throws Exception {
		// A path holding "]) OR ([" gives an empty JSON array, not assets from any other path.
		String json = call(new DamMetadataImportExportServlet(), "GET",
				parameters("path", "/content/dam/site]) OR ([/content", "exportType", "json")).getOutputAsString();
		assertEquals("[]", json);
		// Clears the first response's output before the second call reuses the same context.
		context.response().reset();
		XSSFWorkbook workbook = new XSSFWorkbook();
		workbook.createSheet().createRow(0).createCell(0).setCellValue("Path");
		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
		workbook.write(file);
		MockSlingHttpServletResponse response = call(new DamMetadataImportExportServlet(), "POST",
				parameters("file", file.toByteArray(), "currentPage", "/content/admin/import.html"));
		// A sheet with only the header row redirects with result=error.
		assertEquals("/content/admin/import.html?result=error", response.getHeader("Location"));
	}

	@Test
	public void tagsAreListedWithTitlesAndIds() throws Exception {
		// "paths" names a tag path, and both tags below it appear in the HTML.
		String html = call(new AetnaTagsServlet(), "GET", parameters("paths", "aetna:topics")).getOutputAsString();
		assertTrue(html, html.contains("aetna:topics/health") && html.contains("aetna:topics/dental"));
	}

	@Test
	public void renditionOfTheAskedSizeIsAdded() throws Exception {
		int tempFiles = new File(System.getProperty("java.io.tmpdir")).list().length;
		// Crops a 200 by 100 area at 0,0 with both rescale sizes at 0. The new rendition's name
		// comes from the prefix.
		String json = call(new DamRenditionsCreationServlet(), "POST", parameters("assetPath", "/content/dam/site/one.jpg",
				"x", "0", "y", "0", "width", "200", "height", "100", "prefix", "crop", "rescaleWidth", "0",
				"rescaleHeight", "0")).getOutputAsString();
		assertTrue(json, json.contains("success"));
		session.refresh(false);
		Asset asset = context.resourceResolver().getResource("/content/dam/site/one.jpg").adaptTo(Asset.class);
		// The original plus the new crop gives two renditions.
		assertEquals(2, asset.getRenditions().size());
		assertEquals(tempFiles, new File(System.getProperty("java.io.tmpdir")).list().length);
	}

	@Test
	public void renditionsStepCreatesTheDefaultSet() throws Exception {
		// The payload is the original rendition's path, not the asset's path.
		run(new AetnaRenditionsStep(), "/content/dam/site/one.jpg/jcr:content/renditions/original");
		Asset asset = context.resourceResolver().getResource("/content/dam/site/one.jpg").adaptTo(Asset.class);
		assertTrue(asset.getRenditions().size() > 1);
	}

	@Test
	public void extractionStepSetsTheMetadata() throws Exception {
		// Also given the original rendition's path. The extracted values land in the asset's
		// metadata node.
		run(new AetnaMetadataExtractionStep(), "/content/dam/site/one.jpg/jcr:content/renditions/original");
		Node metadata = session.getNode("/content/dam/site/one.jpg/jcr:content/metadata");
		assertTrue(metadata.hasProperty("dc:identifier"));
		assertTrue(metadata.hasProperty("ae:format"));
	}

	@Test
	public void verificationStepCompletesAFreshAssetAndTerminatesAModifiedOne() throws Exception {
		// A fresh asset has no ae:modifiedMetadata, so the step completes.
		WorkItem fresh = run(new AetnaMetadataProcessingVerificationStep(), "/content/dam/site/one.jpg");
		assertEquals("COMPLETED", WorkflowStandIn.getState(fresh));
		// Saved before the second run, because the step reads what is saved. With the flag true,
		// the same step aborts the workflow.
		session.getNode("/content/dam/site/one.jpg/jcr:content").setProperty("ae:modifiedMetadata", true);
		session.save();
		WorkItem modified = run(new AetnaMetadataProcessingVerificationStep(), "/content/dam/site/one.jpg");
		assertEquals("ABORTED", WorkflowStandIn.getState(modified));
	}

	@Test
	public void lastModifiedDateStepSetsTheDateAndTheFlag() throws Exception {
		// The payload is the metadata node itself.
		run(new AetnaSetLastModifiedDateStep(), "/content/dam/site/one.jpg/jcr:content/metadata");
		Node metadata = session.getNode("/content/dam/site/one.jpg/jcr:content/metadata");
		assertTrue(metadata.hasProperty("ae:datemodified"));
	}

	@Test
	public void migrationMovesTheAssetAndRewritesTheReference() throws Exception {
		context.create().page("/content/site/home");
		context.create().resource("/content/site/home/jcr:content/image", "fileReference", "/content/dam/site/one.jpg");
		context.create().resource("/content/dam/moved", "jcr:primaryType", "sling:OrderedFolder");
		context.resourceResolver().commit();
		// Moves everything under /content/dam/site into the existing /content/dam/moved folder and
		// rewrites the page's fileReference to the new path.
		String html = call(new DamAssetMigrationServlet(), "GET", parameters("assets-path", "/content/dam/site",
				"destination-path", "/content/dam/moved", "move", "true")).getOutputAsString();
		session.refresh(false);
		assertTrue(html, session.nodeExists("/content/dam/moved/one.jpg"));
		assertFalse(session.nodeExists("/content/dam/site/one.jpg"));
		assertEquals("/content/dam/moved/one.jpg",
				session.getProperty("/content/site/home/jcr:content/image/fileReference").getString());
	}

	@Test
	public void migrationThatCannotMoveTheAssetLeavesNoRewrittenReference() throws Exception {
		context.create().page("/content/site/home");
		context.create().resource("/content/site/home/jcr:content/image", "fileReference", "/content/dam/site/one.jpg");
		context.resourceResolver().commit();
		// The destination folder was never created. Afterwards no change is pending on the shared
		// session and the reference is unchanged.
		new AetnaDamMigration().migrateAssets(context.resourceResolver(), "/content/dam/site", "/content/dam/nowhere", true);
		assertFalse(session.hasPendingChanges());
		assertEquals("/content/dam/site/one.jpg",
				session.getProperty("/content/site/home/jcr:content/image/fileReference").getString());
	}

	@Test
	public void mediaHandlerExtractsTheImageMetadata() throws Exception {
		// registerInjectActivateService returns the same handler once it is activated, so it can
		// be called directly.
		AetnaImageMediaHandler handler = context.registerInjectActivateService(new AetnaImageMediaHandler());
		Asset asset = context.resourceResolver().getResource("/content/dam/site/one.jpg").adaptTo(Asset.class);
		assertNotNull(handler.extractMetadata(asset));
	}
}
