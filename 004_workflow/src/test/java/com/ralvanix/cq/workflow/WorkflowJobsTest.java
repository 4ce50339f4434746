/*
 * Drives the workflow module's task servlets, workflow processes, participant chooser, event
 * listeners and Activator on an Oak-backed context. setUp clears MailOutbox, loads the mail
 * templates, registers the page, participant and notification services, and creates two users in
 * the reviewers group. Each test builds task nodes under TASKS with task(), then calls a servlet
 * through post() or a process through run(), and reads the results from the shared session.
 * Listener results appear only some time after a save, so those tests poll with waitFor and read
 * mails through MailOutbox.await.
 */
package com.ralvanix.cq.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ralvanix.cq.stubs.Requests.parameters;
import static org.junit.Assert.assertTrue;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;
import com.ralvanix.cq.stubs.LockingPages;
import com.ralvanix.cq.stubs.MailOutbox;
import com.ralvanix.cq.stubs.Requests;
import com.ralvanix.cq.stubs.StandIns;
import com.ralvanix.cq.stubs.TaskManagerStandIn;
import com.ralvanix.cq.stubs.Users;
import com.ralvanix.cq.stubs.WorkflowStandIn;
import com.ralvanix.cq.workflow.event.DenyRequestEvent;
import com.ralvanix.cq.workflow.event.RunWorkflowEvent;
import com.ralvanix.cq.workflow.event.TaskManagerNodeAddedEvent;
import com.ralvanix.cq.workflow.service.impl.PageOperationsServiceImpl;
import com.ralvanix.cq.workflow.service.impl.ParticipantNotificationManagementImpl;
import com.ralvanix.cq.workflow.service.impl.TaskManagementServiceImpl;
import com.ralvanix.cq.workflow.service.impl.UsersNotificationsServiceImpl;
import com.ralvanix.cq.workflow.servlet.MoveRenameTaskServlet;
import com.ralvanix.cq.workflow.servlet.ReopenTaskServlet;
import com.ralvanix.cq.workflow.servlet.TaskServlet;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Jobs W1-W12: the task servlets, workflow processes, participant chooser, listeners and
 * Activator, registered from their descriptors and run against the stand-ins.
 */
public class WorkflowJobsTest {

	/**
	 * Root under which every test builds and checks its task nodes.
	 */
	private static final String TASKS = TaskManagerStandIn.TASKS_PATH;

	@Rule
	public AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

	private Session session;

	@Before
	public void setUp() throws Exception {
		// Drops mails from earlier tests, so mail indexes and counts start from zero.
		MailOutbox.clear();
		StandIns.register(context);
		session = context.resourceResolver().adaptTo(Session.class);
		// Copies the two templates from the test resources into the repository at the same path
		// under /etc.
		for (String template : new String[] { "project-created.txt", "project-request-reviewed.txt" }) {
			context.load().binaryFile("/SLING-INF/etc/workflow/notification/aetna/" + template,
					"/etc/workflow/notification/aetna/" + template);
		}
		context.load().binaryFile(new ByteArrayInputStream(
				"Subject: ${workflowTitle} on ${pagePath}\n\nStep ${stepTitle} for ${pagePath}.\n".getBytes("UTF-8")),
				"/etc/notification/page.txt");
		context.registerInjectActivateService(new PageOperationsServiceImpl());
		context.registerInjectActivateService(new ParticipantNotificationManagementImpl());
		context.registerInjectActivateService(new UsersNotificationsServiceImpl());
		// Both users are in reviewers, so a mail to the group should reach both addresses.
		Users.create(session, "author", "author@example.com", "reviewers");
		Users.create(session, "editor", "editor@example.com", "reviewers");
	}

	/**
	 * Creates each missing segment of the path as sling:Folder and the last one as granite:Task.
	 * It saves before returning, so servlets and listeners see the node.
	 */
	private Node task(String path, Object... properties) throws Exception {
		Node node = org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath(TASKS + "/" + path, "sling:Folder", "granite:Task", session, false);
		// Properties come as name, value pairs. A String[] value becomes a multi-valued property,
		// and any other value is stored as its String.valueOf.
		for (int i = 0; i < properties.length; i += 2) {
			if (properties[i + 1] instanceof String[]) {
				node.setProperty((String) properties[i], (String[]) properties[i + 1]);
			} else {
				node.setProperty((String) properties[i], String.valueOf(properties[i + 1]));
			}
		}
		session.save();
		return node;
	}

	private MockSlingHttpServletResponse post(Servlet servlet, Map<String, Object> parameters) throws Exception {
		MockSlingHttpServletResponse response = Requests.send(context, servlet, "POST", parameters);
		// Refreshes so the asserts see what the servlet saved.
		session.refresh(false);
		return response;
	}

	/**
	 * Arguments come as name, value pairs copied into the process's metadata map. The work item is
	 * started under step title "Approve".
	 */
	private WorkItem run(WorkflowProcess process, String payload, Object... arguments) throws Exception {
		context.registerInjectActivateService(process);
		WorkItem item = WorkflowStandIn.startStep(WorkItem.class, session, payload, "Approve");
		SimpleMetaDataMap args = new SimpleMetaDataMap();
		for (int i = 0; i < arguments.length; i += 2) {
			args.put((String) arguments[i], arguments[i + 1]);
		}
		process.execute(item, WorkflowStandIn.session(WorkflowSession.class, session), args);
		session.refresh(false);
		return item;
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s). The final assertTrue turns a timeout into
	 * a test failure.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}


	@Test
	public void activatorMovesDayFoldersIntoRequestsAndFixesNamesAndActions() throws Exception {
		// A project inside a date-named folder, with project_id 7, and its review subtask pointing
		// back at that folder.
		task("2026-12-01/site-fix", "taskTypeName", "project", "project_id", "7", "name", "Site fix",
				"request_project_name", "Site fix", "startTime", "2026-12-01T10:00:00.000Z");
		task("2026-12-01/site-fix/Review Request", "taskTypeName", "projectsubtask", "name", "Review Request",
				"status", "ACTIVE", "parentTaskId", "2026-12-01/site-fix");
		// A project under old-requests that has not yet gained the id prefix in its name.
		task("old-requests/p4", "taskTypeName", "project", "project_id", "4", "name", "45 Plans");
		// The bundle starts before its components are registered, as in the server.
		new Activator().start(context.bundleContext());
		context.registerInjectActivateService(new TaskManagementServiceImpl());
		session.refresh(false);
		// The date folder is gone and the project now sits under requests.
		assertFalse(session.nodeExists(TASKS + "/2026-12-01"));
		Node project = session.getNode(TASKS + "/requests/site-fix");
		// The id is put before the name: "7" + " " + "Site fix" gives "7 Site fix", in both name
		// and request_project_name.
		assertEquals("7 Site fix", project.getProperty("name").getString());
		assertEquals("7 Site fix", project.getProperty("request_project_name").getString());
		Node review = project.getNode("Review Request");
		// The subtask's parentTaskId follows the move to requests/site-fix.
		assertEquals("requests/site-fix", review.getProperty("parentTaskId").getString());
		assertEquals(3, review.getProperty("actionNames").getValues().length);
		// p4 is also renamed, "4" + " " + "45 Plans", and moved from old-requests into requests.
		assertEquals("4 45 Plans", session.getProperty(TASKS + "/requests/p4/name").getString());
	}

	@Test
	public void taskServletCreatesTheProjectItsSubTasksAndFileAndMailsTheRequestor() throws Exception {
		context.create().resource("/content/dam", "jcr:primaryType", "sling:OrderedFolder");
		context.resourceResolver().commit();
		context.registerInjectActivateService(new TaskManagementServiceImpl());
		// Here the service is registered before the Activator starts, which is the reverse of the
		// order in the first test.
		new Activator().start(context.bundleContext());
		MockSlingHttpServletResponse response = post(new TaskServlet(), parameters("request_file1", "brief".getBytes("UTF-8"), "requestor_name", "Ann",
				"requestor_email", "ann@example.com", "request_project_name", "Spring sale: home page!",
				"request_audience", "Members", "request_description", "New banners",
				"request_new_content", new String[] { "create_new_content", "update_form" },
				"request_start_date", "12/20/26", "request_expiration_date", "01/20/27",
				"confirmationpage", "/content/request/thanks.html"));
		// A confirmation page on this site becomes the redirect Location.
		assertEquals("/content/request/thanks.html", response.getHeader("Location"));
		Node project = session.getNode(TASKS + "/requests").getNodes().nextNode();
		// The new project gets id 1, and the colon and "!" are dropped: "Spring sale: home page!"
		// becomes "1 Spring sale home page".
		assertEquals("1 Spring sale home page", project.getProperty("name").getString());
		assertTrue(project.hasNode("Review Request"));
		// Each request_new_content value adds its own subtask: create_new_content gives "Creating
		// new Content" and update_form gives "Update an existing form".
		assertTrue(project.hasNode("Creating new Content") && project.hasNode("Update an existing form"));
		// request_file1 holds the repository path of the uploaded file, and a node exists there.
		assertTrue(session.nodeExists(project.getProperty("request_file1").getString()));
		String mail = MailOutbox.await(1).get(0);
		assertTrue(mail, mail.contains("To: [ann@example.com]") && mail.contains("Target audience: Members"));
	}

	@Test
	public void taskServletRedirectsOnlyWithinTheSite() throws Exception {
		context.create().resource("/content/dam", "jcr:primaryType", "sling:OrderedFolder");
		context.resourceResolver().commit();
		context.registerInjectActivateService(new TaskManagementServiceImpl());
		new Activator().start(context.bundleContext());
		MockSlingHttpServletResponse response = post(new TaskServlet(), parameters("request_file1", "brief".getBytes("UTF-8"), "requestor_name", "Ann",
				"requestor_email", "ann@example.com", "request_project_name", "Spring sale", "request_audience", "Members",
				"request_description", "New banners", "request_new_content", "create_new_content",
				"request_start_date", "12/20/26", "request_expiration_date", "01/20/27",
				"confirmationpage", "https://www.example.org/thanks.html"));
		// A confirmation page on another host is replaced by this fixed page on the site.
		assertEquals("/content/aetna-workflow/servlet-post-example-confirmation.html?wcmmode=disabled",
				response.getHeader("Location"));
		context.response().reset();
		// A POST with only errorpage redirects there with an error query parameter.
		response = post(new TaskServlet(), parameters("errorpage", "/content/request/sorry.html"));
		assertTrue(response.getHeader("Location"), response.getHeader("Location").matches("/content/request/sorry\\.html\\?error=[^ ]*"));
	}

	@Test
	public void reopenMakesTheProjectAndItsSubTasksActive() throws Exception {
		task("requests/p1", "taskTypeName", "project", "name", "1 P", "status", "COMPLETE", "completedBy", "admin");
		task("requests/p1/Review Request", "taskTypeName", "projectsubtask", "name", "Review Request", "status", "COMPLETE",
				"completedBy", "admin");
		// Reopening sets ACTIVE on the project and its subtask and removes completedBy.
		String json = post(new ReopenTaskServlet(), parameters("task-name", "requests/p1", "comment", "again")).getOutputAsString();
		assertEquals("{ \"result\" : \"success\" }", json);
		assertEquals("ACTIVE", session.getProperty(TASKS + "/requests/p1/status").getString());
		assertEquals("ACTIVE", session.getProperty(TASKS + "/requests/p1/Review Request/status").getString());
		assertFalse(session.itemExists(TASKS + "/requests/p1/completedBy"));
	}

	@Test
	public void moveRenameRenamesAndMovesTheProject() throws Exception {
		task("requests/p1", "taskTypeName", "project", "name", "1 P");
		task("requests/p1/Review Request", "taskTypeName", "projectsubtask", "name", "Review Request");
		String json = post(new MoveRenameTaskServlet(), parameters("project-name", "requests/p1", "new-project-path",
				TASKS + "/requests", "new-project-name", "1 Renamed: P")).getOutputAsString();
		assertEquals("{ \"result\" : \"success\" }", json);
		// The colon is dropped from the node name but kept in the name property.
		Node moved = session.getNode(TASKS + "/requests/1 Renamed P");
		assertEquals("1 Renamed: P", moved.getProperty("name").getString());
		// The subtask's nameHierarchy follows the new project name.
		assertEquals("1 Renamed: P/Review Request", moved.getNode("Review Request").getProperty("nameHierarchy").getString());

		task("requests/p2", "taskTypeName", "project", "name", "2 P");
		// Sent as a visitor, the move leaves p2 where it was.
		Requests.sendAsVisitor(context, new MoveRenameTaskServlet(), "POST", parameters("project-name", "requests/p2",
				"new-project-path", TASKS + "/requests", "new-project-name", "2 Moved"));
		session.refresh(false);
		assertTrue(session.nodeExists(TASKS + "/requests/p2"));
		context.response().reset();
		// Renaming p2 to a name already taken under requests gives the error result.
		json = post(new MoveRenameTaskServlet(), parameters("project-name", "requests/p2", "new-project-path",
				TASKS + "/requests", "new-project-name", "1 Renamed: P")).getOutputAsString();
		assertEquals("{ \"result\" : \"error\" }", json);
	}

	@Test
	public void deniedReviewCompletesTheProjectAndMailsTheRequestor() throws Exception {
		context.registerInjectActivateService(new DenyRequestEvent());
		task("requests/p1", "taskTypeName", "project", "name", "1 P", "requestor_email", "ann@example.com");
		task("requests/p1/Other", "taskTypeName", "projectsubtask", "name", "Other");
		Node review = task("requests/p1/Review Request", "taskTypeName", "projectsubtask", "name", "Review Request",
				"status", "COMPLETE", "completedBy", "editor");
		// endTime and selectedAction are set after task() has saved, and a second save follows.
		review.setProperty("endTime", java.util.Calendar.getInstance());
		review.setProperty("selectedAction", "Request Denied");
		session.save();
		String mail = MailOutbox.await(1).get(0);
		assertTrue(mail, mail.contains("To: [ann@example.com]") && mail.contains("Decision: Request Denied"));
		session.refresh(false);
		// A denial completes the project and every subtask, including Other, which was never
		// completed itself.
		assertEquals("COMPLETE", session.getProperty(TASKS + "/requests/p1/status").getString());
		assertEquals("COMPLETE", session.getProperty(TASKS + "/requests/p1/Other/status").getString());
	}

	@Test
	public void approvalOnlyMailsAndSilentDenialOnlyCompletes() throws Exception {
		context.registerInjectActivateService(new DenyRequestEvent());
		// Two projects: one approved and one denied with the no-mail action.
		for (String project : new String[] { "approved", "silent" }) {
			task("requests/" + project, "taskTypeName", "project", "name", project, "requestor_email", project + "@example.com");
			Node review = task("requests/" + project + "/Review Request", "taskTypeName", "projectsubtask", "name",
					"Review Request", "completedBy", "editor");
			review.setProperty("endTime", java.util.Calendar.getInstance());
			review.setProperty("selectedAction", project.equals("approved") ? "Request Approved"
					: "Request Denied (don't send email notification)");
			session.save();
		}
		// Waits for the silent project's status, because a listener writes it after the save.
		waitFor(() -> {
			session.refresh(false);
			return session.itemExists(TASKS + "/requests/silent/status");
		});
		assertEquals("COMPLETE", session.getProperty(TASKS + "/requests/silent/status").getString());
		// The approved project gets no status at all.
		assertFalse(session.itemExists(TASKS + "/requests/approved/status"));
		List<String> mails = MailOutbox.await(1);
		// Leaves time for any late second mail before checking that exactly one was sent.
		Thread.sleep(500);
		assertEquals(1, MailOutbox.getMails().size());
		assertTrue(mails.get(0), mails.get(0).contains("To: [approved@example.com]"));
	}

	@Test
	public void runWorkflowNowStartsThePublishWorkflowOnTheContentPath() throws Exception {
		context.registerInjectActivateService(new RunWorkflowEvent());
		// The publish model node, with the title the workflow instance is started from.
		context.create().resource("/etc/workflow/models/aetna-com-publish-workflow0/jcr:content/model", "title", "Publish");
		context.resourceResolver().commit();
		task("requests/p1", "taskTypeName", "project", "name", "1 P", "request_project_name", "1 P", "requestor_name", "Ann",
				"request_description", "D", "request_comments", "C", "createdBy", "ann");
		Node publish = task("requests/p1/Activate", "taskTypeName", "projectsubtask", "name", "Activate or Deactivate the Content",
				"contentPath", "/content/site/home");
		// This action label on a subtask with contentPath starts the publish workflow.
		publish.setProperty("selectedAction", "Run Workflow Now (Content Path REQUIRED)");
		session.save();
		waitFor(() -> {
			session.refresh(false);
			return session.nodeExists(WorkflowStandIn.INSTANCES_PATH) && session.getNode(WorkflowStandIn.INSTANCES_PATH).hasNodes();
		});
		Node instance = session.getNode(WorkflowStandIn.INSTANCES_PATH).getNodes().nextNode();
		// The instance's payload is the subtask's contentPath.
		assertEquals("/content/site/home", instance.getProperty("payload").getString());
		// The initiator becomes the project's createdBy value; the check polls because that may be
		// set after the instance node appears.
		waitFor(() -> {
			session.refresh(false);
			return instance.getProperty("initiator").getString().equals("ann");
		});
	}

	@Test
	public void newSubTaskGetsItsDescriptionFromItsProject() throws Exception {
		context.registerInjectActivateService(new TaskManagerNodeAddedEvent());
		TaskManager taskManager = context.resourceResolver().adaptTo(TaskManager.class);
		Task project = taskManager.getTaskManagerFactory().newTask("project");
		project.setName("1 P");
		project.setDescription("Project description");
		project = taskManager.createTask(project);
		Task subTask = taskManager.getTaskManagerFactory().newTask("projectsubtask");
		subTask.setName("Write copy");
		subTask.setDescription("Write the copy");
		// A subtask created through TaskManager under the project.
		String id = taskManager.createTask(project.getId(), subTask).getId();
		waitFor(() -> {
			session.refresh(false);
			String description = context.resourceResolver().adaptTo(TaskManager.class).getTask(id).getDescription();
			// The listener keeps the subtask's own description and adds "Project: 1 P" after it.
			return description.startsWith("Write the copy") && description.contains("Project: 1 P");
		});
		Node projectNode = session.getNode(TASKS + "/" + project.getId());
		// Two subtasks are added as plain nodes in a single save instead of through TaskManager,
		// and the listener handles both.
		for (String name : new String[] { "Proofread", "Publish" }) {
			Node added = projectNode.addNode(name, "granite:Task");
			added.setProperty("name", name);
			added.setProperty("taskTypeName", "projectsubtask");
			added.setProperty("description", name + " it");
		}
		session.save();
		waitFor(() -> {
			session.refresh(false);
			return projectNode.getProperty("Proofread/description").getString().contains("Project: 1 P")
					&& projectNode.getProperty("Publish/description").getString().contains("Project: 1 P");
		});
	}

	@Test
	public void unlockProcessUnlocksThePageAndNotificationMailsTheFormerOwner() throws Exception {
		context.create().page("/content/site/home");
		context.resourceResolver().commit();
		LockingPages.lock(session, "/content/site/home", "author");
		// The unlock process records the former lock owner as jcr:lockOwner in the workflow
		// metadata, and the page is no longer locked.
		WorkItem item = run(new PageUnlockProcess(), "/content/site/home");
		assertEquals("author", item.getWorkflowData().getMetaDataMap().get("jcr:lockOwner", String.class));
		assertFalse(session.getNode("/content/site/home/jcr:content").isLocked());

		WorkItem notification = WorkflowStandIn.startStep(WorkItem.class, session, "/content/site/home", "Notify");
		// The notification step reads the owner from this same jcr:lockOwner key.
		notification.getWorkflowData().getMetaDataMap().put("jcr:lockOwner", "author");
		PageUnlockNotificationProcess process = context.registerInjectActivateService(new PageUnlockNotificationProcess());
		SimpleMetaDataMap args = new SimpleMetaDataMap();
		args.put("EMAIL_PATH", "/etc/notification/page.txt");
		process.execute(notification, WorkflowStandIn.session(WorkflowSession.class, session), args);
		String mail = MailOutbox.await(1).get(0);
		// The template on EMAIL_PATH is filled from the step title "Notify" and the payload path,
		// and the mail goes to the owner's address.
		assertTrue(mail, mail.contains("To: [author@example.com]") && mail.contains("Step Notify for /content/site/home"));
	}

	@Test
	public void chooserReturnsTheSelectedParticipantAndMailsThem() throws Exception {
		// The chooser works on the granite workflow types, not the cq ones used by the other
		// processes.
		ParticipantNotificationProcess chooser = context.registerInjectActivateService(new ParticipantNotificationProcess());
		com.adobe.granite.workflow.exec.WorkItem item = WorkflowStandIn.startStep(com.adobe.granite.workflow.exec.WorkItem.class,
				session, "/content/site/home", "Review");
		com.adobe.granite.workflow.metadata.SimpleMetaDataMap args = new com.adobe.granite.workflow.metadata.SimpleMetaDataMap();
		args.put("PARTICIPANT", "reviewers");
		args.put("SEND_EMAIL", true);
		args.put("EMAIL_PATH", "/etc/notification/page.txt");
		item.getMetaDataMap().put("selectedparticipant", "reviewers");
		String participant = chooser.getParticipant(item,
				WorkflowStandIn.session(com.adobe.granite.workflow.WorkflowSession.class, session), args);
		// The chooser returns the selectedparticipant value from the item's metadata.
		assertEquals("reviewers", participant);
		List<String> mails = MailOutbox.await(1);
		// Both members of reviewers are mailed.
		assertTrue(mails.toString(), mails.get(0).contains("author@example.com") && mails.get(0).contains("editor@example.com"));
	}

	@Test
	public void rejectionMailsTheGroupAndTerminatesTheWorkflow() throws Exception {
		WorkItem item = run(new PublishWorkflowRejectionProcess(), "/content/site/home", "USER_GROUP", "reviewers",
				"SEND_EMAIL", true, "EMAIL_PATH", "/etc/notification/page.txt");
		// After mailing the group, the process aborts the workflow.
		assertEquals("ABORTED", WorkflowStandIn.getState(item));
		String mail = MailOutbox.await(1).get(0);
		assertTrue(mail, mail.contains("author@example.com") && mail.contains("editor@example.com"));
	}

	@Test
	public void activationMailsEachListWhosePathsCoverThePage() throws Exception {
		String configurations = "/etc/aetna-tools/users-notifications-admin/jcr:content";
		// Three configurations: site and other have array paths, and single has one plain string
		// path and one address.
		context.create().resource(configurations + "/site", "path", new String[] { "/content/site" }, "emailSender",
				"web@example.com", "emailSubject", "Page published", "emailBody", "See [page-link]",
				"emailAddresses", new String[] { "team@example.com" });
		context.create().resource(configurations + "/other", "path", new String[] { "/content/other" }, "emailSender",
				"web@example.com", "emailSubject", "Other published", "emailBody", "See [page-link]",
				"emailAddresses", new String[] { "others@example.com" });
		context.create().resource(configurations + "/single", "path", "/content/site", "emailSender",
				"web@example.com", "emailSubject", "Page published", "emailBody", "See [page-link]",
				"emailAddresses", "lead@example.com");
		context.resourceResolver().commit();
		// PROCESS_ARGS gives the host that the page link is built on; "[page-link]" is replaced
		// with a link ending in /content/site/home.html.
		run(new UsersNotificationsProcess(), "/content/site/home", "PROCESS_ARGS", "http://www.example.com");
		List<String> mails = MailOutbox.await(2);
		Thread.sleep(500);
		// Two mails: site and single cover /content/site/home, while other covers a different path
		// and sends nothing.
		assertEquals(2, MailOutbox.getMails().size());
		assertTrue(mails.toString(), mails.toString().contains("team@example.com") && mails.toString().contains("/content/site/home.html"));
		assertTrue(mails.toString(), mails.toString().contains("lead@example.com"));
	}
}
