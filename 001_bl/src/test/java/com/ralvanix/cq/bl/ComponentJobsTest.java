/*
 * Exercises the component and widget controllers, one JSP tag and several servlets against a mock
 * AEM repository backed by Oak, so resources can be adapted to JCR nodes and read back through a
 * session. Each test first builds the content it needs with the resource helper, which commits at
 * once. It then calls a single controller method or servlet and checks the returned entities, JSON
 * or XML. The JUnit rule gives every test method a fresh context, and setUp registers StandIns in
 * it before taking the session. Servlet tests send a GET through Requests.send, and the search
 * test also runs a local SiteSearchServer for the duration of the call.
 */
package com.ralvanix.cq.bl;

import static com.ralvanix.cq.stubs.Requests.parameters;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.day.cq.wcm.api.Page;
import com.ralvanix.cq.bl.common.entity.Link;
import com.ralvanix.cq.bl.components.accordion.controller.AccordionController;
import com.ralvanix.cq.bl.components.analytics.entity.WebTreandsMetadata;
import com.ralvanix.cq.bl.components.analytics.utils.AnalyticsUtils;
import com.ralvanix.cq.bl.components.articlemodule.servlet.ArticleModuleInterstitialServlet;
import com.ralvanix.cq.bl.components.dropdowntool.controller.DropdownToolController;
import com.ralvanix.cq.bl.components.dropdowntool.entity.DropdownToolOption;
import com.ralvanix.cq.bl.components.emergencymessage.controller.EmergencyMessageController;
import com.ralvanix.cq.bl.components.forms.controller.FormsController;
import com.ralvanix.cq.bl.components.forms.controller.GetFormFieldTag;
import com.ralvanix.cq.bl.components.forms.entity.EmailCondition;
import com.ralvanix.cq.bl.components.forms.entity.FormField;
import com.ralvanix.cq.bl.components.glossary.controller.GlossaryController;
import com.ralvanix.cq.bl.components.glossary.entity.GlossarySection;
import com.ralvanix.cq.bl.components.homeslideshow.controller.HomeSlideshowController;
import com.ralvanix.cq.bl.components.homeslideshow.entity.HomeSlideshowItem;
import com.ralvanix.cq.bl.components.interstitial.controller.InterstitialController;
import com.ralvanix.cq.bl.components.megamenu.controller.MegaMenuController;
import com.ralvanix.cq.bl.components.renditions.controller.ImageController;
import com.ralvanix.cq.bl.components.renditions.controller.RenditionsController;
import com.ralvanix.cq.bl.components.renditions.entity.RenditionElement;
import com.ralvanix.cq.bl.components.search.servlet.SearchServlet;
import com.ralvanix.cq.bl.components.tabs.controller.TabsController;
import com.ralvanix.cq.bl.components.timeline.controller.TimelineController;
import com.ralvanix.cq.bl.components.timeline.entity.TimelineItem;
import com.ralvanix.cq.bl.components.usmap.controller.USMapController;
import com.ralvanix.cq.bl.components.usmap.entity.USMapEntityEditable;
import com.ralvanix.cq.bl.components.usmap.entity.USMapLink;
import com.ralvanix.cq.bl.components.usmap.entity.USMapPopup;
import com.ralvanix.cq.bl.components.zipcodeinput.service.impl.ZipCodeInputServiceImpl;
import com.ralvanix.cq.bl.components.zipcodeinput.servlet.ZipCodeInputServlet;
import com.ralvanix.cq.bl.widgets.entity.HtmlEntryManager;
import com.ralvanix.cq.bl.widgets.entity.MetaTagProperty;
import com.ralvanix.cq.bl.widgets.list.controller.ListController;
import com.ralvanix.cq.bl.widgets.list.entity.ListItem;
import com.ralvanix.cq.bl.widgets.menulink.controller.MenuLinkController;
import com.ralvanix.cq.bl.widgets.menulink.entity.MenuLink;
import com.ralvanix.cq.bl.widgets.pageProperties.controller.PagePropertiesController;
import com.ralvanix.cq.bl.widgets.statecontactsupport.controller.StateContactSupportController;
import com.ralvanix.cq.bl.widgets.statecontactsupport.entity.StateContactSupport;
import com.ralvanix.cq.stubs.Requests;
import com.ralvanix.cq.stubs.SiteSearchServer;
import com.ralvanix.cq.stubs.StandIns;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.junit.AemContext;

import jakarta.json.Json;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.scripting.core.ScriptHelper;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Jobs B1-B19 and R5-R8: the components' and widgets' controllers as their pages call them, and
 * their servlets.
 */
public class ComponentJobsTest {

	/**
	 * JCR_OAK gives a real JCR repository rather than a plain resource tree, which the tests need
	 * because they adapt resources to Node and reread changed nodes through a Session; the rule
	 * rebuilds the context for each test method, so no content leaks between tests.
	 */
	@Rule
	public AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

	/**
	 * Session of the test's own resource resolver, used to reread nodes after a controller has
	 * changed them; it is reassigned in every setUp because each test gets a new context.
	 */
	private Session session;

	@Before
	public void setUp() throws Exception {
		// Runs before the session is taken, so whatever StandIns puts into the context is in place
		// for every test and for the session taken next.
		StandIns.register(context);
		session = context.resourceResolver().adaptTo(Session.class);
	}

	/**
	 * Properties come as alternating name/value pairs. The commit persists the new resource before
	 * the code under test reads it, including code that reaches content through its own session or
	 * resolver.
	 */
	private Resource resource(String path, Object... properties) throws Exception {
		Resource resource = context.create().resource(path, properties);
		context.resourceResolver().commit();
		return resource;
	}

	/**
	 * Sends a GET with the given parameters through the context's mock request and returns the
	 * mock response, so a test can read its output or status.
	 */
	private MockSlingHttpServletResponse get(Servlet servlet, Map<String, Object> parameters) throws Exception {
		return Requests.send(context, servlet, "GET", parameters);
	}


	/**
	 * Items are stored with positions 2, 1 and 3, so the integrity check must swap item1 and item2
	 * and leave item3 alone.
	 */
	@Test
	public void accordionItemsAreReorderedByPositionAndGetDeepLinks() throws Exception {
		Resource accordion = resource("/content/site/home/jcr:content/accordion", "itemsqty", "3");
		resource("/content/site/home/jcr:content/accordion/item1", "itemposition", "2", "title", "Second");
		resource("/content/site/home/jcr:content/accordion/item2", "itemposition", "1", "title", "Plan Benefits & Costs");
		resource("/content/site/home/jcr:content/accordion/item3", "itemposition", "3", "title", "Third");
		AccordionController controller = new AccordionController();
		controller.checkAccordionItemsIntegrity(accordion);
		// refresh(false) drops any stale local state of this session so the reads below see what
		// the controller persisted.
		session.refresh(false);
		Node items = session.getNode(accordion.getPath());
		// After the check, node names follow positions: item1 now holds the title that had
		// itemposition 1, and item2 holds "Second" with its position rewritten to "2".
		assertEquals("Plan Benefits & Costs", items.getNode("item1").getProperty("title").getString());
		assertEquals("Second", items.getNode("item2").getProperty("title").getString());
		assertEquals("2", items.getNode("item2").getProperty("itemposition").getString());
		// The expected value shows the title lowercased, spaces turned into hyphens and the
		// ampersand dropped, so " & " leaves two adjacent hyphens.
		assertEquals("plan-benefits--costs",
				controller.generateAccordionDeepLinkValue(context.resourceResolver().getResource(accordion.getPath() + "/item1")));
	}

	/**
	 * Only the parent page carries both the metadata type and value; the child page has neither,
	 * yet the test expects three entries with the parent's value "Search".
	 */
	@Test
	public void webTrendsMetadataIsInheritedFromTheNearestPage() throws Exception {
		context.create().page("/content/site", null, "webtreandsmetadatatype", "search", "webtreandsmetadatavalue", "Search");
		Page child = context.create().page("/content/site/results");
		List<WebTreandsMetadata> metadata = AnalyticsUtils.getWebTreandsMetadata(child);
		assertEquals(3, metadata.size());
		assertEquals("WT.cg_n", metadata.get(0).getNameTag());
		assertEquals("Search", metadata.get(0).getContent());
		assertEquals("WT.oss_r", metadata.get(2).getNameTag());
		// A page that sets the type but no value still gets "Search", so the value is taken from
		// the nearest ancestor page that has one.
		Page untagged = context.create().page("/content/site/results/untagged", null, "webtreandsmetadatatype", "search");
		assertEquals("Search", AnalyticsUtils.getWebTreandsMetadata(untagged).get(0).getContent());
	}

	/**
	 * Expects four JSON options: "None" first, then "external" for the site's own window, plus one
	 * each for the inheritable "partner" window and the article's "broker" window.
	 */
	@Test
	public void interstitialOptionsOfAPageAreListedAsJson() throws Exception {
		context.create().page("/content/site");
		resource("/content/site/jcr:content/interstitialWindow");
		resource("/content/site/jcr:content/extra-interstitials/interstitialwindow1", "inheritInterstitial", "true", "id", "partner");
		context.create().page("/content/site/article");
		resource("/content/site/article/jcr:content/extra-interstitials/window", "id", "broker");
		// The page parameter carries an ".html" suffix, as a browser URL would.
		String json = get(new ArticleModuleInterstitialServlet(), parameters("page", "/content/site/article.html")).getOutputAsString();
		assertTrue(json, json.startsWith("[{\"text\":\"None\""));
		assertEquals(json, 4, Json.createReader(new StringReader(json)).readArray().size());
		assertTrue(json, json.contains("\"value\":\"external\"") && json.contains("\"value\":\"external broker\"")
				&& json.contains("\"value\":\"external partner\""));
	}

	/**
	 * The child without an option title must not become an option, so only two of the three
	 * children come back.
	 */
	@Test
	public void dropdownOptionsGetTitleAndValue() throws Exception {
		Resource tool = resource("/content/site/home/jcr:content/tool");
		resource(tool.getPath() + "/dropdown-tool-content/one", "optiontitle", "Dental Plans");
		resource(tool.getPath() + "/dropdown-tool-content/two", "optiontitle", "Vision & Eyes");
		resource(tool.getPath() + "/dropdown-tool-content/blank");
		List<DropdownToolOption> options = new DropdownToolController()
				.generateDropdownOptions(context.resourceResolver().getResource(tool.getPath()));
		assertEquals(2, options.size());
		// Values follow the same slug pattern as accordion deep links: "Vision & Eyes" becomes
		// "vision--eyes".
		assertEquals("dental-plans", options.get(0).getValue());
		assertEquals("vision--eyes", options.get(1).getValue());
	}

	/**
	 * A configuration counts as valid only when its "content" child has text; an empty content
	 * child and a null resource both give false without throwing.
	 */
	@Test
	public void emergencyMessageNeedsItsText() throws Exception {
		Resource valid = resource("/content/site/home/jcr:content/valid");
		resource("/content/site/home/jcr:content/valid/content", "text", "Closed today");
		Resource empty = resource("/content/site/home/jcr:content/empty");
		resource("/content/site/home/jcr:content/empty/content");
		EmergencyMessageController controller = new EmergencyMessageController();
		assertTrue(controller.isConfigurationValid(context.resourceResolver().getResource(valid.getPath())));
		assertFalse(controller.isConfigurationValid(context.resourceResolver().getResource(empty.getPath())));
		assertFalse(controller.isConfigurationValid(null));
	}

	/**
	 * The first field stores two validation rules as a multi-valued property; the second stores
	 * one rule as a single string, so the tag must accept both shapes.
	 */
	@Test
	public void formFieldTagPutsTheFieldWithItsValidationsIntoTheRequest() throws Exception {
		Node field = resource("/content/site/form/jcr:content/email", "ca_genSettings", new String[] {
				"{\"validationType\":\"required\",\"errorMessage\":\"Please fill in\"}",
				"{\"validationType\":\"equalTo\",\"errorMessage\":\"No match\",\"equalToField\":\"email2\"}" }).adaptTo(Node.class);
		Node optional = resource("/content/site/form/jcr:content/phone", "ca_genSettings",
				"{\"validationType\":\"number\",\"errorMessage\":\"Digits\",\"numField\":\"10\"}").adaptTo(Node.class);
		// PageContext is mocked so that getRequest returns the context's request and any
		// request-scoped setAttribute lands on that request, where the test reads "formField";
		// attributes in other scopes are silently dropped by the mock.
		PageContext pageContext = Mockito.mock(PageContext.class);
		Mockito.when(pageContext.getRequest()).thenReturn(context.request());
		Mockito.doAnswer(call -> {
			context.request().setAttribute(call.getArgument(0), call.getArgument(1));
			return null;
		}).when(pageContext).setAttribute(Mockito.anyString(), Mockito.any(), Mockito.eq(PageContext.REQUEST_SCOPE));
		GetFormFieldTag tag = new GetFormFieldTag();
		tag.setPageContext(pageContext);
		tag.setNode(field);
		tag.setValidationProperty("ca_genSettings");
		tag.doEndTag();
		FormField formField = (FormField) context.request().getAttribute("formField");
		// Both rules are parsed in stored order, and the "required" rule is what makes the field
		// required.
		assertEquals(2, formField.getValidations().size());
		assertEquals("email2", formField.getValidations().get(1).getEqualToField());
		assertTrue(formField.isFieldRequired());
		// The same tag instance is reused; the second doEndTag overwrites the "formField"
		// attribute, and a field whose only rule is "number" is not required.
		tag.setNode(optional);
		tag.doEndTag();
		formField = (FormField) context.request().getAttribute("formField");
		assertEquals("10", formField.getValidations().get(0).getNumField());
		assertFalse(formField.isFieldRequired());
	}

	/**
	 * Two pages and a PDF lie below "/content/forms", while "/content/other" lies outside the
	 * configured paths and "/content/gone" does not exist, so the call must tolerate a missing
	 * path.
	 */
	@Test
	public void formIndexLinksThePagesAndFilesBelowThePaths() throws Exception {
		context.create().page("/content/forms");
		context.create().page("/content/forms/claims");
		// The PDF's single byte is never checked; only its path and name matter here.
		context.load().binaryFile(new java.io.ByteArrayInputStream(new byte[] { 1 }), "/content/forms/claims/claim.pdf");
		context.create().page("/content/other");
		Resource index = resource("/content/site/home/jcr:content/index", "paths", new String[] { "/content/forms", "/content/gone" });
		List<Link> links = new FormsController().getFormIndex(context.resourceResolver().getResource(index.getPath()), "paths");
		assertEquals(3, links.size());
		// Files are linked by their path, without the ".html" added to pages, and titled by their
		// file name.
		assertEquals("/content/forms/claims/claim.pdf", links.get(2).getUrl());
		assertEquals("claim.pdf", links.get(2).getTitle());
	}

	/**
	 * Each stored string is one JSON condition, and conditions come back in stored order.
	 */
	@Test
	public void emailConditionsAreReadFromJson() throws Exception {
		Resource selection = resource("/content/site/form/jcr:content/selection", "conditions", new String[] {
				"{\"inputValue\":\"claims\",\"emailAddress\":\"claims@example.com\"}",
				"{\"inputValue\":\"billing\",\"emailAddress\":\"billing@example.com\"}" });
		List<EmailCondition> conditions = new FormsController().getEmailConditions(selection);
		assertEquals(2, conditions.size());
		assertEquals("billing@example.com", conditions.get(1).getEmailAddress());
	}

	/**
	 * Only sections A and B exist as nodes, and only A holds a term.
	 */
	@Test
	public void glossarySectionsAreEnabledWhenTheyHoldTerms() throws Exception {
		Resource glossary = resource("/content/site/glossary/jcr:content/glossary");
		resource(glossary.getPath() + "/glossary-section-A/term", "term", "Allowance");
		resource(glossary.getPath() + "/glossary-section-B");
		GlossaryController controller = new GlossaryController();
		controller.setglossaryResource(context.resourceResolver().getResource(glossary.getPath()));
		List<GlossarySection> sections = controller.getGlossarySections();
		// Twenty-six sections come back although just two nodes exist; index 0 is enabled,
		// matching A with its term, and index 1 is disabled, matching the empty B.
		assertEquals(26, sections.size());
		assertTrue(sections.get(0).isEnabled());
		assertFalse(sections.get(1).isEnabled());
	}

	/**
	 * The "draft" item has no layout and is expected to be left out of the pagination.
	 */
	@Test
	public void slideshowPaginationUsesPaginationOrPlainHeadings() throws Exception {
		Resource slideshow = resource("/content/site/home/jcr:content/slideshow");
		resource(slideshow.getPath() + "/home-slideshow-items/one", "layout", "left", "heading", "Welcome",
				"paginationheading", "Hello", "subheading", "Start");
		resource(slideshow.getPath() + "/home-slideshow-items/two", "layout", "right", "heading", "Plans", "paginationonclick", "track()");
		resource(slideshow.getPath() + "/home-slideshow-items/draft", "heading", "No layout");
		List<HomeSlideshowItem> items = new HomeSlideshowController()
				.generateHomeSlideshowPagination(context.resourceResolver().getResource(slideshow.getPath()));
		assertEquals(2, items.size());
		assertEquals("Hello", items.get(0).getPaginationHeading());
		assertEquals("Start", items.get(0).getPaginationSubheading());
		// The second kept item gets id 1, so ids count kept items from zero.
		assertEquals(1, items.get(1).getId());
		// With no pagination heading set, the plain heading "Plans" is used instead.
		assertEquals("Plans", items.get(1).getPaginationHeading());
		assertEquals("track()", items.get(1).getPaginationOnClick());
	}

	/**
	 * The site page has one inheritable window and one that is not; the plans page adds another
	 * inheritable one, and the leaf has none of its own.
	 */
	@Test
	public void interstitialsAreInheritedFromAncestorsAndMessagesCleaned() throws Exception {
		context.create().page("/content/site");
		resource("/content/site/jcr:content/extra-interstitials/interstitialwindow1", "inheritInterstitial", "true");
		resource("/content/site/jcr:content/extra-interstitials/interstitialwindow2");
		context.create().page("/content/site/plans");
		resource("/content/site/plans/jcr:content/extra-interstitials/interstitialparsys1", "inheritInterstitial", "true");
		Page leaf = context.create().page("/content/site/plans/dental");
		InterstitialController controller = new InterstitialController();
		List<String> inherited = controller.getInheritedInterstitials(leaf);
		// Two paths come back, with the nearest ancestor's entry first, so the non-inheritable
		// window is skipped.
		assertEquals(2, inherited.size());
		assertEquals("/content/site/plans/jcr:content/extra-interstitials/interstitialparsys1", inherited.get(0));
		// Cleaning strips the markup, attributes included, and keeps only the text.
		assertEquals("You are leaving", controller.doCleanInterstitialMessage("<p class=\"note\">You are leaving</p>"));
	}

	/**
	 * Of the three menu children, "untitled" has no title and is expected to be skipped.
	 */
	@Test
	public void megaMenuLinksEmptinessPanelAndLoginPath() throws Exception {
		context.create().page("/content/site/plans");
		Node menu = resource("/content/site/home/jcr:content/megamenu").adaptTo(Node.class);
		resource("/content/site/home/jcr:content/megamenu/plans", "title", "Plans", "href", "/content/site/plans",
				"audience", "members", "target", "_self");
		resource("/content/site/home/jcr:content/megamenu/help", "title", "Help", "onclick", "track()");
		resource("/content/site/home/jcr:content/megamenu/untitled");
		resource("/content/site/home/jcr:content/panel", "twoColumnsRightPanel", "true");
		Page page = context.create().page("/content/site/members", null, "loginpanelpath", "/content/site/login");
		MegaMenuController controller = new MegaMenuController();
		// The third argument is passed as null.
		List<Link> links = controller.generateMainMegaMenuNav(menu, context.request(), null);
		assertEquals(2, links.size());
		// An href pointing to an existing page gains ".html", and the audience value becomes the
		// link class.
		assertEquals("/content/site/plans.html", links.get(0).getUrl());
		assertEquals("members", links.get(0).getLinkClass());
		// A child with only an onclick and no href gets "#" as its URL.
		assertEquals("#", links.get(1).getUrl());
		// The menu counts as empty while no item has children of its own; adding a "column" under
		// "help" makes it non-empty.
		assertTrue(controller.isEmpty(menu));
		resource("/content/site/home/jcr:content/megamenu/help/column");
		assertFalse(controller.isEmpty(menu));
		// Reads the twoColumnsRightPanel flag of the resource at the path; a resource without the
		// flag gives false.
		assertTrue(controller.isRightHandPanelTwoColumns(context.resourceResolver(), "/content/site/home/jcr:content/panel"));
		assertFalse(controller.isRightHandPanelTwoColumns(context.resourceResolver(), "/content/site/home/jcr:content/megamenu"));
		assertEquals("/content/site/login", controller.getLoginPanelPath(page));
	}

	/**
	 * Expected sizes, worked through the cases: an image inside a columnLayout with layout "3"
	 * gets "400.216" then "767.350"; an image under a parsys on a page using the 2-column-page
	 * template gets "640.384"; a parsys on an ordinary page and a columnLayout with no layout
	 * value both fall back to "767.350" twice.
	 */
	@Test
	public void imageRenditionSizesFollowLayoutAndTemplate() throws Exception {
		Page page = context.create().page("/content/site/home");
		Page article = context.create().page("/content/site/article", "/apps/site/templates/2-column-page");
		resource("/content/site/home/jcr:content/columns", "sling:resourceType", "site/components/columnLayout", "layout", "3");
		Node inColumns = resource("/content/site/home/jcr:content/columns/par/image", "sling:resourceType", "site/image").adaptTo(Node.class);
		resource("/content/site/article/jcr:content/par", "sling:resourceType", "foundation/components/parsys");
		Node inArticle = resource("/content/site/article/jcr:content/par/sub/image").adaptTo(Node.class);
		ImageController controller = new ImageController();
		assertArrayEquals(new String[] { "400.216", "767.350" }, controller.getImageRenditionSizes(inColumns, page));
		assertArrayEquals(new String[] { "640.384", "767.350" }, controller.getImageRenditionSizes(inArticle, article));
		resource("/content/site/home/jcr:content/par", "sling:resourceType", "foundation/components/parsys");
		Node plain = resource("/content/site/home/jcr:content/par/sub/image").adaptTo(Node.class);
		assertArrayEquals(new String[] { "767.350", "767.350" }, controller.getImageRenditionSizes(plain, page));
		resource("/content/site/home/jcr:content/bare", "sling:resourceType", "site/components/columnLayout");
		Node inBare = resource("/content/site/home/jcr:content/bare/par/image").adaptTo(Node.class);
		assertArrayEquals(new String[] { "767.350", "767.350" }, controller.getImageRenditionSizes(inBare, page));
	}

	@Test
	public void assetRenditionsGetMappedUrlsAltTextAndDataAttributes() throws Exception {
		// dc:title in the asset metadata supplies the alt text checked below.
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("dc:title", "Smiling family");
		com.day.cq.dam.api.Asset asset = context.create().asset("/content/dam/site/family.jpg", 100, 60, "image/jpeg", metadata);
		context.create().assetRendition(asset, "hero.640.384.jpg", 640, 384, "image/jpeg");
		context.create().assetRendition(asset, "hero.767.350.png", 767, 350, "image/png");
		Resource component = resource("/content/site/home/jcr:content/hero");
		resource(component.getPath() + "/image", "fileReference", "/content/dam/site/family.jpg");
		context.request().setServerName("www.example.com");
		RenditionsController controller = new RenditionsController();
		// Size keys and data attributes are paired by index: "640.384" with desktop, "767.350"
		// with mobile, "1.2" with none and "original" with full; renditions are found by the
		// "hero" prefix plus the size key, whatever their file extension.
		List<RenditionElement> renditions = controller.getAssetRenditions(component, "image",
				new String[] { "640.384", "767.350", "1.2", "original" }, new String[] { "desktop", "mobile", "none", "full" }, "hero",
				context.request());
		// Only three elements come back because no rendition matches "1.2"; the "original" entry
		// points at the asset itself.
		assertEquals(3, renditions.size());
		// URLs are made absolute from the request's server name, which is why it was set above.
		assertEquals("http://www.example.com/content/dam/site/family.jpg/_jcr_content/renditions/hero.640.384.jpg",
				renditions.get(0).getImagePath());
		assertEquals("Smiling family", renditions.get(0).getImageAlt());
		assertEquals("mobile", renditions.get(1).getImageDataAttr());
		assertEquals("http://www.example.com/content/dam/site/family.jpg", renditions.get(2).getImagePath());
		// A component with no child of the given name yields null instead of an element.
		assertNull(controller.getAssetRendition(component, "missing", "640.384", "desktop", "hero", context.request()));
	}

	@Test
	public void searchForwardsTheQueryToTheSiteSearch() throws Exception {
		// Two static pages are served by a local search server; only the dental page matches the
		// query.
		Path pages = Files.createTempDirectory("site");
		Files.write(pages.resolve("dental.html"), "<html><title>Dental plans</title><body>Our dental plans</body></html>".getBytes("UTF-8"));
		Files.write(pages.resolve("vision.html"), "<html><title>Vision</title><body>Eye care plans</body></html>".getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, and the real port is read back from the
		// server's address to build the search URL.
		HttpServer server = SiteSearchServer.start(pages, 0);
		// The servlet reads the search endpoint from this system property; it ends in "?" so the
		// query string can be appended.
		System.setProperty("site.search.url", "http://localhost:" + server.getAddress().getPort() + "/search/results.aspx?");
		try {
			// The query is set both as the raw query string and as the "q" parameter.
			context.request().setQueryString("q=dental+plans");
			String xml = get(new SearchServlet(), parameters("q", "dental plans")).getOutputAsString();
			assertTrue(xml, xml.contains("<url>/dental.html</url>") && xml.contains("<title>Dental plans</title>"));
			// The vision page does not match, so it must be absent from the XML.
			assertFalse(xml, xml.contains("vision"));
		} finally {
			// Clearing the property and stopping the server in finally keeps later tests from
			// reaching a dead endpoint, even when an assertion fails.
			System.clearProperty("site.search.url");
			server.stop(0);
		}
	}

	/**
	 * Only children with a title become tabs, in child order; "tab3" has none.
	 */
	@Test
	public void tabsAreTheTitledChildren() throws Exception {
		Resource tabs = resource("/content/site/home/jcr:content/tabs");
		resource(tabs.getPath() + "/tab1", "title", "Medical");
		resource(tabs.getPath() + "/tab2", "title", "Dental");
		resource(tabs.getPath() + "/tab3");
		assertEquals(java.util.Arrays.asList("Medical", "Dental"),
				new TabsController().getTabs(context.resourceResolver().getResource(tabs.getPath())));
	}

	/**
	 * Three items are declared across 1900 to 2000, but no "item-2" node exists.
	 */
	@Test
	public void timelineItemsArePlacedByYear() throws Exception {
		Node timeline = resource("/content/site/history/jcr:content/timeline", "timelineitems", "3", "startyear", "1900",
				"endyear", "2000").adaptTo(Node.class);
		resource("/content/site/history/jcr:content/timeline/item-1", "timelineposition", "1950");
		resource("/content/site/history/jcr:content/timeline/item-1/par");
		resource("/content/site/history/jcr:content/timeline/item-3", "timelineposition", "1975");
		resource("/content/site/history/jcr:content/timeline/item-3/par");
		List<TimelineItem> items = new TimelineController().generateTimelineItems(timeline);
		// Two items come back, and the second keeps index 3 from its node name rather than being
		// renumbered.
		assertEquals(2, items.size());
		assertEquals(3, items.get(1).getIndex());
		// Positions are percentages of the year range: (1950 - 1900) / (2000 - 1900) * 100 = 50
		// and (1975 - 1900) / 100 * 100 = 75.
		assertEquals(50.0, items.get(0).getLeftPosition(), 0.001);
		assertEquals(75.0, items.get(1).getLeftPosition(), 0.001);
		// A non-numeric item count gives an empty list rather than an exception.
		Node misfilled = resource("/content/site/history/jcr:content/other", "timelineitems", "three").adaptTo(Node.class);
		assertTrue(new TimelineController().generateTimelineItems(misfilled).isEmpty());
	}

	@Test
	public void usMapHasStateLinksAndPopupsWithSectors() throws Exception {
		// The map's resource type is "site/components/usmap", so per-state data lives under
		// "/apps/site/components/usmap/states"; only TX has an entry there, with three sectors.
		context.create().page("/content/site/texas");
		Resource map = resource("/content/site/map/jcr:content/usmap", "sling:resourceType", "site/components/usmap");
		resource("/apps/site/components/usmap/states/TX", "sectors", "3");
		resource(map.getPath() + "/map-default/tx", "sling:resourceType", "aetna/components/global/content/USMap/USMapItemLink",
				"state", "TX", "statename", "Texas", "href", "/content/site/texas");
		resource(map.getPath() + "/map-default/ca", "sling:resourceType", "aetna/components/global/content/USMap/USMapItemPopup",
				"state", "CA", "statename", "California", "popupcontent", "<p>Call us</p>");
		resource(map.getPath() + "/map-default/nostate", "sling:resourceType", "aetna/components/global/content/USMap/USMapItemLink");
		USMapController controller = new USMapController();
		// The controller gets both the request and the context's ResourceResolverFactory before it
		// builds the map.
		controller.setSlingRequest(context.request());
		controller.setResourceResolverFactory(context.getService(ResourceResolverFactory.class));
		List<USMapEntityEditable> states = controller.generateUSMap(context.resourceResolver().getResource(map.getPath()));
		// The item with no state is left out, so only Texas and California remain.
		assertEquals(2, states.size());
		USMapLink texas = (USMapLink) states.get(0);
		// A link item's href to an existing page gains ".html".
		assertEquals("/content/site/texas.html", texas.getUrl());
		assertEquals("Texas", texas.getTitle());
		assertEquals(3, texas.getSectors());
		USMapPopup california = (USMapPopup) states.get(1);
		assertEquals("<p>Call us</p>", california.getPopupContent());
		// California has no state entry under /apps and is expected to get one sector.
		assertEquals(1, california.getSectors());
	}

	@Test
	public void zipCodeServiceAnswersTheMarketsAndCountiesOfAZip() throws Exception {
		// The service data root carries the servlet's resource type so the request is routed to
		// ZipCodeInputServlet.
		String root = "/etc/aetna-common-content/zip-codes-per-market";
		resource(root, "sling:resourceType", ZipCodeInputServlet.ZIP_CODE_INPUT_RESOURCE_TYPE);
		// Central lists 75001 exactly, North covers it through the prefix "750", and South does
		// not cover it.
		resource(root + "/central", "marketName", "Central", "zipCodes", new String[] { "75001", "75002" });
		resource(root + "/north", "marketName", "North", "zipPrefixes", new String[] { "750" });
		resource(root + "/south", "marketName", "South", "zipCodes", new String[] { "78001" });
		// Collision entries are keyed by a zip code or prefix and hold "county|market" pairs.
		resource(root + "/zip-collisions/75001", "zipCode", "75001", "counties", new String[] { "Dallas|Central" });
		resource(root + "/zip-collisions/750", "zipCode", "750", "counties", new String[] { "Collin|North" });
		// The service must be registered and activated before the servlet is called.
		context.registerInjectActivateService(new ZipCodeInputServiceImpl());
		context.currentResource(root);
		MockRequestPathInfo pathInfo = (MockRequestPathInfo) context.request().getRequestPathInfo();
		// The zip code travels as the second selector, with the json extension.
		pathInfo.setSelectorString("zipCodeService.75001");
		pathInfo.setExtension("json");
		String json = get(new ZipCodeInputServlet(), parameters()).getOutputAsString();
		// Both matching markets are returned, each with only the counties whose pair names that
		// market; South is absent.
		assertEquals("[{\"market\":\"Central\",\"zipCode\":\"75001\",\"counties\":[\"Dallas\"]},"
				+ "{\"market\":\"North\",\"zipCode\":\"75001\",\"counties\":[\"Collin\"]}]", json);
		// The response is reset so the second call's status is not mixed with the first call's
		// output.
		context.response().reset();
		// A zip code containing a letter is rejected with status 400.
		pathInfo.setSelectorString("zipCodeService.7500A");
		assertEquals(400, get(new ZipCodeInputServlet(), parameters()).getStatus());
	}

	@Test
	public void listItemsComeFromJsonAndPlainValues() throws Exception {
		context.create().page("/content/site/plans");
		// One entry is JSON and one is a plain URL string, so both forms must be parsed.
		resource("/content/site/home/jcr:content/list", "links", new String[] {
				"{\"url\":\"/content/site/plans\",\"title\":\"Plans\",\"isLink\":\"true\"}", "http://partner.example" });
		ListController controller = new ListController();
		controller.setSlingRequest(context.request());
		List<ListItem> items = controller.getListItemLinks("/content/site/home/jcr:content/list", "links", context.resourceResolver());
		assertEquals(2, items.size());
		// The JSON URL points at an existing page and gains ".html".
		assertEquals("/content/site/plans.html", items.get(0).getUrl());
		assertEquals("Plans", items.get(0).getTitle());
		assertTrue(items.get(0).isLink());
		// getListItem is called after getListItemLinks and returns the second entry, a plain value
		// kept as its URL.
		assertEquals("http://partner.example", controller.getListItem(1).getUrl());
	}

	@Test
	public void menuLinksAndTheGlobalNavCopiedFromTheDesign() throws Exception {
		// The site page names "/etc/designs/site" as its design and has a masthead; the home page
		// below it has neither.
		context.create().page("/content/site", null, "cq:designPath", "/etc/designs/site");
		resource("/content/site/jcr:content/masthead");
		Page page = context.create().page("/content/site/home");
		resource("/etc/designs/site/jcr:content/page/masthead/global-nav", "menuLinks", new String[] {
				"{\"url\":\"/content/site/home\",\"linkTitle\":\"Home\",\"linkType\":\"nav-home\",\"linkTarget\":\"_self\",\"onClick\":\"go()\"}",
				"/content/site/contact" });
		MenuLinkController controller = new MenuLinkController();
		controller.setResolver(context.resourceResolver());
		controller.setScriptHelper(new ScriptHelper(context.bundleContext(), null));
		// For the home page the nav path resolves under the site page's masthead, not the design
		// path passed in.
		String globalNav = controller.getConfiguredGlobalNavPath(page, "/etc/designs/site/jcr:content/page/masthead/global-nav");
		assertEquals("/content/site/jcr:content/masthead/global-nav", globalNav);
		// Refreshes the test session so the following reads see what the controller persisted.
		session.refresh(false);
		controller.setSlingRequest(context.request());
		// The links read from the resolved path are the design's entries, so the first call copied
		// them there.
		List<MenuLink> links = controller.getMenuLinks(globalNav, "menuLinks");
		assertEquals(2, links.size());
		assertEquals("/content/site/home.html", links.get(0).getUrl());
		assertEquals("nav-home", links.get(0).getLinkClass());
		assertEquals("go()", links.get(0).getOnClick());
		// The plain path entry comes back unchanged.
		assertEquals("/content/site/contact", links.get(1).getUrl());
		// A second call returns the same path, so repeating it does not move or duplicate the nav.
		assertEquals(globalNav, controller.getConfiguredGlobalNavPath(page, "/etc/designs/site/jcr:content/page/masthead/global-nav"));
		// A page outside the designed site with its own masthead gets a nav path under its own
		// masthead.
		Page undesigned = context.create().page("/content/other/page");
		resource("/content/other/page/jcr:content/masthead");
		assertEquals("/content/other/page/jcr:content/masthead/global-nav",
				controller.getConfiguredGlobalNavPath(undesigned, "/etc/designs/site/jcr:content/page/masthead/global-nav"));
	}

	/**
	 * The parent page holds an inherited HEAD_TOP entry, and the page holds its own BODY_BOTTOM
	 * entry and two meta tags.
	 */
	@Test
	public void metaTagsAndInheritedAndOwnHtmlEntries() throws Exception {
		context.create().page("/content/site", null, "analyticsinheritedentries",
				new String[] { "{\"htmlCode\":\"<script>tag()</script>\",\"position\":\"HEAD_TOP\"}" });
		Page page = context.create().page("/content/site/home", null, "analyticsentries",
				new String[] { "{\"htmlCode\":\"<noscript/>\",\"position\":\"BODY_BOTTOM\"}" }, "metaTags",
				new String[] { "{\"nameTag\":\"description\",\"content\":\"Home page\"}", "{\"nameTag\":\"keywords\",\"content\":\"plans\"}" });
		PagePropertiesController controller = new PagePropertiesController();
		// Meta tags are parsed from JSON in stored order.
		List<MetaTagProperty> metaTags = controller.getListItemLinks("/content/site/home/jcr:content", "metaTags", context.resourceResolver());
		assertEquals(2, metaTags.size());
		assertEquals("keywords", metaTags.get(1).getNameTag());
		// Entries are grouped by position, and the parent's inherited entry is included; the
		// BODY_TOP group stays empty.
		HtmlEntryManager entries = controller.getHtmlEntries(page);
		assertEquals("<script>tag()</script>", entries.getHeadTopEntries().get(0));
		assertEquals("<noscript/>", entries.getBodyBottomEntries().get(0));
		assertTrue(entries.getBodyTopEntries().isEmpty());
	}

	@Test
	public void stateContactSupportIsReadFromJson() throws Exception {
		// Each stored string is one state's JSON record, and records come back in stored order.
		resource("/content/site/contact/jcr:content/support", "states", new String[] {
				"{\"state\":\"TX\",\"stateName\":\"Texas\",\"supportText\":\"Call\",\"telephone\":\"555-0100\",\"schedule\":\"9-5\"}",
				"{\"state\":\"CA\",\"stateName\":\"California\",\"supportText\":\"Write\",\"telephone\":\"555-0199\",\"schedule\":\"8-4\"}" });
		List<StateContactSupport> states = new StateContactSupportController()
				.getStatesContactSupportInfo("/content/site/contact/jcr:content/support", "states", context.resourceResolver());
		assertEquals(2, states.size());
		assertEquals("555-0199", states.get(1).getTelephone());
		assertEquals("Texas", states.get(0).getStateName());
	}
}
