/*
 * Runs the administration and reporting jobs end to end against a repository-backed AemContext:
 * the inventory tracker controllers, the XML form generation servlet, the scraped images servlet,
 * the tag loader servlet, the report filter and the report cache. Each test writes its content
 * through node or context.create(). It then calls a controller directly, or a servlet through
 * call, and reads the results back through the JCR session. call refreshes that session after
 * every request so that reads see what the request saved. workbook builds the Excel uploads that
 * the XML form tests post.
 */
package com.ralvanix.cq.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ralvanix.cq.stubs.Requests.parameters;
import static org.junit.Assert.assertTrue;

import com.day.cq.tagging.TagManager;
import com.day.cq.wcm.api.Page;
import com.ralvanix.cq.bl.administration.components.inventorytracker.controller.InventoryTrackerController;
import com.ralvanix.cq.bl.administration.components.inventorytracker.controller.SegmentsController;
import com.ralvanix.cq.bl.administration.components.inventorytracker.controller.TouchpointsController;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Campaign;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Segment;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Touchpoint;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.servlet.XmlFormGenerationServlet;
import com.ralvanix.cq.bl.reporting.filter.controller.ReportFilterController;
import com.ralvanix.cq.bl.reporting.pageLink.controller.ReportCacheController;
import com.ralvanix.cq.bl.scraping.servlet.ResponsiveScrappedImagesServlet;
import com.ralvanix.cq.bl.tagloader.servlet.TagLoaderServlet;
import com.ralvanix.cq.stubs.Requests;
import com.ralvanix.cq.stubs.StandIns;
import com.ralvanix.cq.stubs.Users;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;
import javax.servlet.Servlet;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Jobs A1-A5 and R1-R4: inventory tracker, XML form generation, scraping, tag loader and reports.
 */
public class AdministrationJobsTest {

	/**
	 * JCR_OAK is needed because the tests adapt the resolver to a JCR Session, create users, set
	 * typed dates and read version histories, which a resolver without JCR could not provide; the
	 * rule builds a fresh context for each test method.
	 */
	@Rule
	public AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

	private Session session;

	@Before
	public void setUp() throws Exception {
		StandIns.register(context);
		// This is the session behind the context's resolver, so resources committed through node()
		// and properties saved here land in the same repository the controllers read.
		session = context.resourceResolver().adaptTo(Session.class);
	}

	/**
	 * Sends one request and returns its response; a non-null file is put into the given map as the
	 * "file" parameter, so the caller's map is changed, and a null file sends only the other
	 * parameters.
	 */
	private MockSlingHttpServletResponse call(Servlet servlet, String method, Map<String, Object> parameters, byte[] file)
			throws Exception {
		if (file != null) {
			parameters.put("file", file);
		}
		MockSlingHttpServletResponse response = Requests.send(context, servlet, method, parameters);
		// Drops any unsaved changes in this session and picks up what the request saved, so the
		// getNode calls that follow see the servlet's writes.
		session.refresh(false);
		return response;
	}


	/**
	 * Builds an in-memory .xlsx with one sheet per array. Element [0][0] of each array names the
	 * sheet, and rows[i] becomes sheet row i - 1. So in { { "Central" }, { "Zip", "County" }, ...
	 * } the "Zip" header lands on the sheet's first row.
	 */
	private static byte[] workbook(String[][]... sheets) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		for (String[][] rows : sheets) {
			XSSFSheet sheet = workbook.createSheet(rows[0][0]);
			for (int i = 1; i < rows.length; i++) {
				XSSFRow row = sheet.createRow(i - 1);
				for (int cell = 0; cell < rows[i].length; cell++) {
					// A null entry creates no cell at all, not an empty one, which lets test rows
					// start with blank columns, as in { null, "Form A", ... }.
					if (rows[i][cell] != null) {
						row.createCell(cell).setCellValue(rows[i][cell]);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	/**
	 * Creates the resource with the alternating name, value properties and commits at once, so the
	 * data is saved before any controller or session reads it; parents along the path are made as
	 * needed, which the deep paths below rely on.
	 */
	private void node(String path, Object... properties) throws Exception {
		context.create().resource(path, properties);
		context.resourceResolver().commit();
	}

	/**
	 * Two segments each carry a script trait that compares profile/type with the segment's own
	 * name. Only the members experience of the Spring campaign targets a segment. Two pages hold a
	 * teaser whose campaignpath is that campaign.
	 */
	@Test
	public void segmentsComeWithRulesUsersCampaignsExperiencesAndPages() throws Exception {
		// The creator is a real user whose profile has given and family names, because the
		// expected creator text joins those names with the user id: "Ann Lee (author)".
		Users.create(session, "author", "author@example.com");
		Node profile = session.getNode(context.resourceResolver().adaptTo(org.apache.jackrabbit.api.security.user.UserManager.class)
				.getAuthorizable("author").getPath() + "/profile");
		profile.setProperty("givenName", "Ann");
		profile.setProperty("familyName", "Lee");
		session.save();
		for (String segment : new String[] { "members", "brokers" }) {
			node("/etc/segmentation/" + segment + "/jcr:content", "cq:template", "/libs/cq/personalization/templates/segment",
					"jcr:title", segment);
			// jcr:createdBy and jcr:created are set through the session because the time must be a
			// DATE-typed value; they are saved by the commit inside the next node() call.
			session.getNode("/etc/segmentation/" + segment + "/jcr:content").setProperty("jcr:createdBy", "author");
			session.getNode("/etc/segmentation/" + segment + "/jcr:content").setProperty("jcr:created",
					session.getValueFactory().createValue("2026-01-01T12:00:00.000Z", javax.jcr.PropertyType.DATE));
			node("/etc/segmentation/" + segment + "/jcr:content/traits/andpar/script", "sling:resourceType",
					"cq/personalization/components/traits/script", "script", "ClientContext.get(\"profile/type\") == \"" + segment + "\"");
		}
		node("/content/campaigns/spring/jcr:content", "jcr:title", "Spring");
		node("/content/campaigns/spring/members/jcr:content", "jcr:title", "Members experience", "cq:segments",
				new String[] { "/etc/segmentation/members" });
		node("/content/aetna/home/jcr:content", "jcr:title", "Home");
		node("/content/aetna/home/jcr:content/par/teaser", "sling:resourceType", "cq/personalization/components/teaser",
				"campaignpath", "/content/campaigns/spring", "location", "home-hero");
		node("/content/aetna/plans/jcr:content", "jcr:title", "Plans");
		node("/content/aetna/plans/jcr:content/par/teaser", "sling:resourceType", "cq/personalization/components/teaser",
				"campaignpath", "/content/campaigns/spring", "location", "plans-hero");

		java.util.TimeZone serverZone = java.util.TimeZone.getDefault();
		// With the default zone forced to UTC, the stored noon UTC is still expected as 07:00:00,
		// five hours behind. This pins down that the controller's time formatting does not follow
		// the JVM default zone.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
		List<Segment> segments;
		try {
			segments = new SegmentsController().generateSegmentsData(context.resourceResolver());
		} finally {
			java.util.TimeZone.setDefault(serverZone);
		}
		assertEquals(2, segments.size());
		// No order of the returned segments is assumed; the members segment is picked by name.
		Segment members = segments.get(0).getName().equals("members") ? segments.get(0) : segments.get(1);
		// The equality trait is turned into a set call that would make it true:
		// get("profile/type") == "members" becomes set('profile/type', 'members').
		assertEquals("ClientContext.set('profile/type', 'members');", members.getSegmentationRulesCode().get(0));
		assertEquals("Ann Lee (author)", members.getCreator());
		assertEquals("2026-01-01 07:00:00", members.getCreationDate());
		Campaign spring = members.getCampaigns().get(0);
		assertEquals("Spring", spring.getName());
		assertEquals("Members experience", spring.getExperienceSegmentRecords().get(0).getName());
		// Both pages hold a teaser pointing at Spring, so the experience lists two pages.
		assertEquals(2, spring.getExperienceSegmentRecords().get(0).getPages().size());

		// A script that is not a plain equality, here an indexOf check, must yield no rules code
		// at all; the loop checks only non-brokers and lets every other segment pass.
		node("/etc/segmentation/non-brokers/jcr:content", "cq:template", "/libs/cq/personalization/templates/segment",
				"jcr:title", "non-brokers");
		node("/etc/segmentation/non-brokers/jcr:content/traits/andpar/script", "sling:resourceType",
				"cq/personalization/components/traits/script", "script", "ClientContext.get(\"profile/type\").indexOf(\"broker\") == -1");
		for (Segment segment : new SegmentsController().generateSegmentsData(context.resourceResolver())) {
			assertTrue(segment.getName(), !segment.getName().equals("non-brokers") || segment.getSegmentationRulesCode().isEmpty());
		}
	}

	/**
	 * One page teaser is at location home-hero, and the campaign has two experiences, each with a
	 * teaser page at that same location; only the members experience lists a segment.
	 */
	@Test
	public void touchpointsComeWithPageCampaignExperiencesAndSegments() throws Exception {
		node("/etc/segmentation/members/jcr:content", "jcr:title", "Members");
		node("/content/aetna/home/jcr:content", "jcr:title", "Home");
		node("/content/aetna/home/jcr:content/par/teaser", "sling:resourceType", "cq/personalization/components/teaser",
				"location", "home-hero");
		node("/content/campaigns/spring/jcr:content", "jcr:title", "Spring");
		for (String experience : new String[] { "members", "everyone" }) {
			node("/content/campaigns/spring/" + experience + "/jcr:content", "jcr:title", experience, "cq:segments",
					experience.equals("members") ? new String[] { "/etc/segmentation/members" } : new String[0]);
			node("/content/campaigns/spring/" + experience + "/teaser/jcr:content", "sling:resourceType",
					"cq/personalization/components/teaserpage", "location", "home-hero", "jcr:title", experience + " teaser");
		}
		// Though the page teaser names no campaignpath here, the single touchpoint still reaches
		// Spring through the shared location home-hero and ties it to the page holding the teaser.
		List<Touchpoint> touchpoints = new TouchpointsController().generateTouchpointsData(context.resourceResolver());
		assertEquals(1, touchpoints.size());
		Touchpoint touchpoint = touchpoints.get(0);
		assertEquals("home-hero", touchpoint.getName());
		assertEquals("/content/aetna/home", touchpoint.getPage().getPath());
		assertEquals("Spring", touchpoint.getCampaign().getName());
		assertEquals(2, touchpoint.getCampaign().getExperienceTouchpointRecords().size());
		// Segments are summed over both experience records: members adds one, and everyone's empty
		// cq:segments adds none, so the total is 1.
		int segments = 0;
		for (com.ralvanix.cq.bl.administration.components.inventorytracker.entity.ExperienceTouchpointRecord record : touchpoint
				.getCampaign().getExperienceTouchpointRecords()) {
			segments += record.getSegments().size();
		}
		assertEquals(1, segments);
	}

	@Test
	public void childrenPagesAreListed() throws Exception {
		Page parent = context.create().page("/content/site");
		context.create().page("/content/site/a");
		context.create().page("/content/site/b");
		// Only the two children are counted; the parent page itself is not included.
		assertEquals(2, new InventoryTrackerController().getChildrenPages(parent).size());
	}

	/**
	 * Posts one upload per file type and checks each one for a redirect to currentPage with
	 * result=success, XML stored at that type's fixed path holding the sheet data, type-specific
	 * markup for two types, and a version label.
	 */
	@Test
	public void eachFileTypeIsWrittenAsXmlStoredAndVersioned() throws Exception {
		for (String seed : new String[] { "precertification-tool-codes", "tools-manuals-forms", "small-business-products",
				"sales-contact-tool", "plan-info" }) {
			// Each seed XML is copied from the test classpath into /common/xml before any upload
			// runs.
			context.load().binaryFile("/SLING-INF/common/xml/" + seed + ".xml", "/common/xml/" + seed + ".xml");
		}
		node("/content/aetna/jcr:content");
		// The sheets share a layout: a header row, then a row with the state name in column 0,
		// then entries pushed right by empty cells. Entries start at column 1 for tools-manuals
		// and at column 3 for hix.
		String[][] stateAndEntry = { { "Sheet" }, { "Header", "Name", "Url", "Notes", "Interstitial" }, { "Texas" },
				{ null, "Form A", "http://forms.example/a.pdf", "Note A", "yes" },
				{ null, "Form B", "http://forms.example/b.pdf", "Note B" } };
		String[][] stateAndPlans = { { "Sheet" }, { "Header", "Name", "Url", "Notes", "Interstitial" }, { "Texas" },
				{ null, null, null, "Plan A", "http://plans.example/a.pdf", "Note A", "yes" },
				{ null, null, null, "Plan B", "http://plans.example/b.pdf", "Note B" } };
		// small-business adds a level. The row with "Dental" in column 1 and its intro text in
		// column 2 opens a super section, and "Individual" in column 3 opens a section for the
		// plan row below it.
		String[][] stateSuperSectionAndPlans = { { "Sheet" }, { "Header" }, { "Texas" }, { null, "Dental", "Dental plans" },
				{ null, null, null, "Individual" }, { null, null, null, "Plan A", "http://plans.example/a.pdf" } };
		// sales-reference is not indented: the header row names the columns, and each value row
		// starts with its state, so "555-0100" is written as the value named "Phone".
		String[][] stateAndContacts = { { "Sheet" }, { null, "Name", "Phone" }, { "Texas", "Kim", "555-0100" } };
		Map<String, String[][]> sheets = new HashMap<String, String[][]>();
		sheets.put("tools-manuals", stateAndEntry);
		sheets.put("small-business", stateSuperSectionAndPlans);
		sheets.put("sales-reference", stateAndContacts);
		sheets.put("hix", stateAndPlans);
		// These are the target paths of the generated XML for each type; precertification-list has
		// no sheet array, because its workbook is built separately below.
		Map<String, String> files = new HashMap<String, String>();
		files.put("tools-manuals", "/content/aetna/employers-organizations/xml/tools-manuals-forms.xml");
		files.put("small-business", "/content/aetna/employers-organizations/xml/small-business-products.xml");
		files.put("sales-reference", "/content/aetna/insurance-producer/xml/sales-contact-tool.xml");
		files.put("hix", "/content/aetna/plan-info/xml/plan-info.xml");
		files.put("precertification-list", "/content/aetna/health-care-professionals/xml/precertification-tool-codes.xml");
		// HashMap order is not fixed, so each upload must succeed no matter which types ran before
		// it.
		for (Map.Entry<String, String> file : files.entrySet()) {
			byte[] sheet = file.getKey().equals("precertification-list") ? null : workbook(sheets.get(file.getKey()));
			if (file.getKey().equals("precertification-list")) {
				// precertification-list gets a sheet named Codes with a header cell and two rows:
				// J1 and J2 in column 0, and 1 and 2 in column 1 as numeric cells, not text.
				XSSFWorkbook codes = new XSSFWorkbook();
				XSSFSheet codesSheet = codes.createSheet("Codes");
				codesSheet.createRow(0).createCell(0).setCellValue("Code");
				for (int i = 1; i <= 2; i++) {
					XSSFRow row = codesSheet.createRow(i);
					row.createCell(0).setCellValue("J" + i);
					row.createCell(1).setCellValue(i);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				codes.write(out);
				sheet = out.toByteArray();
			}
			// sheetIndexes is sent for every type; of the types here, only sales-reference must
			// have it for XmlFormGenerationConfiguration to count as valid.
			MockSlingHttpServletResponse response = call(new XmlFormGenerationServlet(), "POST", parameters("fileType",
					file.getKey(), "sheetIndexes", "Sheet", "currentPage", "/content/admin/xml.html"), sheet);
			assertEquals(file.getKey(), "/content/admin/xml.html?result=success", response.getHeader("Location"));
			// The context's response is reset, so headers and output from this upload do not carry
			// over into the next one.
			context.response().reset();
			// The XML is the jcr:data binary of the file's jcr:content child, decoded as UTF-8.
			String xml = IOUtils.toString(session.getNode(file.getValue() + "/jcr:content").getProperty("jcr:data").getBinary().getStream(), "UTF-8");
			// precertification output holds codes rather than states, so it is checked for J2, the
			// second code; every other type is checked for the state Texas.
			assertTrue(file.getKey() + ": " + xml, file.getKey().equals("precertification-list") ? xml.contains("J2") : xml.contains("Texas"));
			if (file.getKey().equals("sales-reference")) {
				assertTrue(xml, xml.contains("<value name=\"Phone\">555-0100</value>"));
			} else if (file.getKey().equals("small-business")) {
				assertTrue(xml, xml.replaceAll("\\s", "").contains("<introduction-text>Dentalplans</introduction-text><sectionname=\"Individual\">"));
			}
			VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(file.getValue());
			Calendar now = Calendar.getInstance();
			// Calendar.MONTH counts from 0, so one is added, and no padding is applied: for March
			// the expected month part is 3, not 03.
			assertTrue(history.getVersionLabels()[0].startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"));
		}
	}

	/**
	 * An unknown fileType, and a sales-reference upload with no sheetIndexes, must each redirect
	 * to currentPage with result=error; the single byte only makes the file parameter present.
	 */
	@Test
	public void unknownTypeOrSalesReferenceWithoutSheetsRedirectsWithError() throws Exception {
		MockSlingHttpServletResponse response = call(new XmlFormGenerationServlet(), "POST",
				parameters("fileType", "recipes", "currentPage", "/content/admin/xml.html"), new byte[] { 1 });
		assertEquals("/content/admin/xml.html?result=error", response.getHeader("Location"));
		context.response().reset();
		response = call(new XmlFormGenerationServlet(), "POST",
				parameters("fileType", "sales-reference", "currentPage", "/content/admin/xml.html"), new byte[] { 1 });
		assertEquals("/content/admin/xml.html?result=error", response.getHeader("Location"));
	}

	/**
	 * Central lists the prefix 751* and the zip 75001 with Dallas and Collin, while North lists
	 * 75001 with Denton and 76201 with no county. That gives 751 stored as a zipPrefix, and three
	 * county entries under zip-collisions/75001. ZipCodeInputServiceImpl reads this layout back:
	 * for 75123 it matches Central through the prefix 751 and keeps Rockwall from the
	 * "Rockwall|Central" entry.
	 */
	@Test
	public void zipCodesPerMarketAreWrittenWithTheirCollisions() throws Exception {
		byte[] sheet = workbook(new String[][] { { "Central" }, { "Zip", "County" }, { "751*", "Rockwall" }, { "75001", "Dallas", "Collin" } },
				new String[][] { { "North" }, { "Zip", "County" }, { "75001", "Denton" }, { "76201" } });
		MockSlingHttpServletResponse response = call(new XmlFormGenerationServlet(), "POST",
				parameters("fileType", "zip-codes-per-market", "currentPage", "/content/admin/zips.html"), sheet);
		assertEquals("/content/admin/zips.html?result=success", response.getHeader("Location"));
		Node markets = session.getNode("/etc/aetna-common-content/zip-codes-per-market");
		// Each market node is named after its sheet name in lower case, while marketName keeps the
		// original casing.
		assertEquals("Central", markets.getNode("central").getProperty("marketName").getString());
		assertEquals("75001", markets.getNode("central").getProperty("zipCodes").getValues()[0].getString());
		assertEquals("751", markets.getNode("central").getProperty("zipPrefixes").getValues()[0].getString());
		assertEquals(3, markets.getNode("zip-collisions/75001").getProperty("counties").getValues().length);
		assertEquals("Rockwall|Central", markets.getNode("zip-collisions/751").getProperty("counties").getValues()[0].getString());
	}

	/**
	 * Two image components reference existing DAM assets, and one references an asset that does
	 * not exist. The output must list the existing assets as absolute urls and leave the missing
	 * one out.
	 */
	@Test
	public void scrapedImagesAreListedAsMappedAbsoluteUrls() throws Exception {
		context.create().asset("/content/dam/site/one.jpg", 10, 10, "image/jpeg");
		context.create().asset("/content/dam/site/two.jpg", 10, 10, "image/jpeg");
		node("/content/site/home/jcr:content/image", "fileReference", "/content/dam/site/one.jpg");
		node("/content/site/home/jcr:content/par/image", "fileReference", "/content/dam/site/two.jpg");
		node("/content/site/home/jcr:content/par/gone", "fileReference", "/content/dam/site/gone.jpg");
		context.request().setServerName("www.example.com");
		String html = call(new ResponsiveScrappedImagesServlet(), "GET", parameters("root", "/content/site"), null)
				.getOutputAsString();
		assertTrue(html, html.contains("<img src=\"http://www.example.com/content/dam/site/one.jpg\""));
		assertTrue(html, html.contains("http://www.example.com/content/dam/site/two.jpg") && !html.contains("gone.jpg"));
	}

	/**
	 * Dental already exists, so the first call only attaches it; Vision does not, so the second
	 * call must create it before attaching it. Tags are read back from each page's jcr:content.
	 */
	@Test
	public void tagLoaderSetsAnExistingOrNewTagOnThePage() throws Exception {
		context.create().page("/content/site/home");
		context.create().page("/content/site/plans");
		TagManager tagManager = context.resourceResolver().adaptTo(TagManager.class);
		tagManager.createTagByTitle("Dental");
		String html = call(new TagLoaderServlet(), "GET", parameters("tag-title", "Dental", "page-path", "/content/site/home"), null)
				.getOutputAsString();
		assertTrue(html, html.contains("successfully"));
		context.response().reset();
		call(new TagLoaderServlet(), "GET", parameters("tag-title", "Vision", "page-path", "/content/site/plans"), null);
		assertEquals("Dental", tagManager.getTags(context.resourceResolver().getResource("/content/site/home/jcr:content"))[0].getTitle());
		assertEquals("Vision", tagManager.getTags(context.resourceResolver().getResource("/content/site/plans/jcr:content"))[0].getTitle());
	}

	/**
	 * The dates are month/day/year, since 20 cannot be a month. The 23:00 event on the end date
	 * still counts, so the end date covers its whole day. The event in the following month is left
	 * out, which gives two results numbered with five digits from 00001.
	 */
	@Test
	public void auditEventsBetweenTheDatesAreCopiedIntoTheResults() throws Exception {
		Calendar inside = Calendar.getInstance();
		inside.set(2026, Calendar.MARCH, 10, 12, 0);
		Calendar lastDay = Calendar.getInstance();
		lastDay.set(2026, Calendar.MARCH, 20, 23, 0);
		Calendar outside = Calendar.getInstance();
		outside.set(2026, Calendar.APRIL, 2, 12, 0);
		Calendar[] times = { inside, lastDay, outside };
		for (int i = 0; i < times.length; i++) {
			node("/var/audit/com.day.cq.wcm.core.page/content/site/event" + i, "jcr:primaryType", "cq:AuditEvent", "cq:time", times[i],
					"cq:type", "PageModified");
		}
		ReportFilterController filter = new ReportFilterController(context.resourceResolver().getResource("/var/audit"),
				"/var/reports/results", "/var/audit");
		filter.setStartDate("03/01/2026");
		filter.setEndDate("03/20/2026");
		filter.doSearch();
		session.refresh(false);
		Node results = session.getNode("/var/reports/results");
		assertEquals(2, results.getNodes().getSize());
		assertTrue(results.hasNode("Result00001") && results.hasNode("Result00002"));
	}

	@Test
	public void reportCacheHoldsEachLinkOfThePages() throws Exception {
		context.create().page("/content/site/home", "/apps/site/templates/page");
		// The links come from several sources: anchors inside rich text, a button's href, a
		// megamenu column with no resource type, list entries given either as JSON or as a bare
		// path, and menu entries as JSON with url and linkTitle.
		node("/content/site/home/jcr:content/par/text", "sling:resourceType", "site/components/text", "text",
				"<p>See <a href=\"/content/site/plans.html\" target=\"_blank\">plans</a> and <a href=\"http://partner.example\">partner</a></p>");
		node("/content/site/home/jcr:content/par/button", "sling:resourceType", "site/components/button", "href",
				"/content/site/contact.html", "text", "Contact");
		node("/content/site/home/jcr:content/par/megamenu/column1", "href", "/content/site/d.html", "text", "D");
		context.create().page("/content/site/home/faq");
		node("/content/site/home/faq/jcr:content/par/list", "sling:resourceType", "site/components/list", "links",
				new String[] { "{\"url\":\"/content/site/a.html\",\"title\":\"A\",\"isLink\":\"true\"}", "/content/site/b.html" });
		node("/content/site/home/faq/jcr:content/par/menu", "sling:resourceType", "site/components/menu", "menuLinks",
				new String[] { "{\"url\":\"/content/site/c.html\",\"linkTitle\":\"C\",\"linkType\":\"internal\",\"linkTarget\":\"_self\"}" });
		ReportCacheController controller = new ReportCacheController(session);
		// Only /content/site/home is passed, yet the links of its faq child are expected too, so
		// the pages below a given path are walked as well.
		controller.generateReportCache(context.resourceResolver().getResource("/content/site"), new String[] { "/content/site/home" });
		session.refresh(false);
		Node home = session.getNode("/var/report-cache/page-links/content/site/home");
		List<String> hrefs = new java.util.ArrayList<String>();
		collectHrefs(session.getNode("/var/report-cache/page-links"), hrefs);
		assertTrue(hrefs.toString(), hrefs.containsAll(java.util.Arrays.asList("/content/site/plans.html", "http://partner.example",
				"/content/site/contact.html", "/content/site/a.html", "/content/site/b.html", "/content/site/c.html", "/content/site/d.html")));
		assertTrue(home.hasNodes());
		// Once generation returns, the cache must no longer report itself running and must hold a
		// last sync date.
		assertFalse(controller.isRunning(session));
		assertTrue(controller.getReportCache().getLastSyncDate() != null);
	}

	/**
	 * Twelve text components, each with 11 anchors, must give 12 × 11 = 132 cached hrefs. The
	 * count is checked, not just presence, so repeated urls across components must not be dropped
	 * or merged.
	 */
	@Test
	public void reportCacheKeepsEveryLinkOfAPageWithManyComponents() throws Exception {
		context.create().page("/content/site/links", "/apps/site/templates/page");
		StringBuilder text = new StringBuilder();
		for (int link = 0; link < 11; link++) {
			text.append("<a href=\"/content/site/p").append(link).append(".html\">p</a> ");
		}
		for (int component = 0; component < 12; component++) {
			node("/content/site/links/jcr:content/par/text" + component, "sling:resourceType", "site/components/text", "text",
					text.toString());
		}
		new ReportCacheController(session).generateReportCache(context.resourceResolver().getResource("/content/site"),
				new String[] { "/content/site/links" });
		session.refresh(false);
		List<String> hrefs = new java.util.ArrayList<String>();
		collectHrefs(session.getNode("/var/report-cache/page-links"), hrefs);
		assertEquals(12 * 11, hrefs.size());
	}

	/**
	 * Walks the cache tree depth first and collects every href; any node that has an href must
	 * also carry a template property, and this is asserted along the way.
	 */
	private static void collectHrefs(Node node, List<String> hrefs) throws Exception {
		if (node.hasProperty("href")) {
			assertTrue(node.getPath(), node.hasProperty("template"));
			hrefs.add(node.getProperty("href").getString());
		}
		for (javax.jcr.NodeIterator children = node.getNodes(); children.hasNext();) {
			collectHrefs(children.nextNode(), hrefs);
		}
	}
}
