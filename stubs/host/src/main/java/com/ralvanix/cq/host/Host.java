package com.ralvanix.cq.host;

import com.adobe.granite.workflow.exec.ParticipantStepChooser;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.ralvanix.cq.stubs.LockingPages;
import com.ralvanix.cq.stubs.MailOutbox;
import com.ralvanix.cq.stubs.StandIns;
import com.ralvanix.cq.stubs.Users;
import com.ralvanix.cq.stubs.WorkflowStandIn;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.ServiceReference;

/**
 * The host: the one short example that does the server's part for the four bundles. It boots an
 * in-memory Oak repository with Sling and aem-mock, registers the stand-ins of stubs/, loads the
 * content files it is given and the bundles' initial content, registers and activates
 * every component of the bundles on its classpath from its descriptor, starts their
 * Bundle-Activators, then runs its commands in order and prints each result.
 *
 * <pre>
 * java -jar stubs/host/target/host.jar [--content file.json:/target/path] [--file local:/nt/file/path] command ...
 *   GET path[.selectors.ext][?a=b&amp;c=d]        POST path [a=b ...] [name=@local-file]
 *   WORKFLOW label payload [KEY=VALUE ...]     (item.KEY and data.KEY go to the work item's and
 *                                              the workflow data's metadata)
 *   SET path [jcr:primaryType=T] prop=value ... (prop=[a,b] sets several values)
 * Labels, values and SET's path are URL-encoded: "Page+Unlock", "Request+Denied".
 *   USER id email [group ...]    LOCK page user    DUMP path    CAT nt-file-path    MAIL
 * </pre>
 */
public final class Host {

	private static final Pattern IMPLEMENTATION = Pattern.compile("<implementation class=\"([^\"]+)\"");

	private final AemContext context;
	private final Session session;

	private Host(AemContext context) {
		this.context = context;
		this.session = context.resourceResolver().adaptTo(Session.class);
	}

	public static void main(String[] args) throws Throwable {
		// The server's fulltext index, which reference search queries, is not here: Oak compares
		// fulltext conditions while it traverses.
		System.setProperty("oak.queryFullTextComparisonWithoutIndex", "true");
		AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
		context.apply(new Statement() {
			@Override
			public void evaluate() throws Throwable {
				new Host(context).run(args);
			}
		}, Description.EMPTY).evaluate();
	}

	private void run(String[] args) throws Exception {
		List<String> commands = new ArrayList<String>(Arrays.asList(args));
		StandIns.register(context);
		while (!commands.isEmpty() && commands.get(0).startsWith("--")) {
			String[] content = commands.get(1).split(":(?=/)", 2);
			try (InputStream file = new FileInputStream(content[0])) {
				if (commands.get(0).equals("--content")) {
					context.load().json(file, content[1]);
				} else {
					context.load().binaryFile(file, content[1]);
				}
			}
			commands.subList(0, 2).clear();
		}
		session.save();
		start();
		for (String command : commands) {
			System.out.println("> " + command);
			String[] words = command.trim().split("\\s+");
			List<String> rest = Arrays.asList(words).subList(1, words.length);
			try {
				execute(words, rest);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	private void execute(String[] words, List<String> rest) throws Exception {
		switch (words[0]) {
		case "GET":
		case "POST":
			request(words[0], words[1], rest.subList(1, rest.size()));
			break;
		case "WORKFLOW":
			workflow(URLDecoder.decode(words[1], "UTF-8"), words[2], rest.subList(2, rest.size()));
			break;
		case "SET":
			set(URLDecoder.decode(words[1], "UTF-8"), rest.subList(1, rest.size()));
			break;
		case "USER":
			Users.create(session, words[1], words[2], rest.subList(2, rest.size()).toArray(new String[0]));
			System.out.println("user " + words[1]);
			break;
		case "LOCK":
			LockingPages.lock(session, words[1], words[2]);
			System.out.println("locked " + words[1] + " by " + words[2]);
			break;
		case "DUMP":
			session.refresh(false);
			System.out.println(dump(session.getNode(words[1])).toString(2));
			break;
		case "CAT":
			session.refresh(false);
			System.out.println(new String(JcrUtils.readFile(session.getNode(words[1])).readAllBytes(), "UTF-8"));
			break;
		case "MAIL":
			Thread.sleep(1000);
			for (String mail : MailOutbox.getMails()) {
				System.out.println(mail + "\n----");
			}
			break;
		default:
			System.out.println("unknown command " + words[0]);
		}
	}

	/**
	 * Registers and activates every component named by a Service-Component header on the
	 * classpath, a component whose references aren't there yet after those it needs, then starts
	 * each Bundle-Activator.
	 */
	private void start() throws Exception {
		List<String> components = new ArrayList<String>();
		List<String> activators = new ArrayList<String>();
		for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				Manifest manifest = new Manifest(in);
				String names = manifest.getMainAttributes().getValue("Service-Component");
				String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
				if (names == null || !manifest.getMainAttributes().getValue("Bundle-SymbolicName").startsWith("com.ralvanix")) {
					continue;
				}
				for (String name : names.split(",")) {
					String descriptor = new String(Host.class.getClassLoader().getResourceAsStream(name.trim()).readAllBytes(), "UTF-8");
					Matcher implementation = IMPLEMENTATION.matcher(descriptor);
					implementation.find();
					components.add(implementation.group(1));
				}
				if (activator != null) {
					activators.add(activator);
				}
				String initialContent = manifest.getMainAttributes().getValue("Sling-Initial-Content");
				if (initialContent != null) {
					load(((JarURLConnection) url.openConnection()).getJarFile(), initialContent);
				}
			}
		}
		while (!components.isEmpty()) {
			List<String> waiting = new ArrayList<String>();
			RuntimeException missing = null;
			for (String component : components) {
				try {
					context.registerInjectActivateService(Class.forName(component).getDeclaredConstructor().newInstance());
					System.out.println("component " + component);
				} catch (RuntimeException e) {
					waiting.add(component);
					missing = e;
				}
			}
			if (waiting.size() == components.size()) {
				throw missing;
			}
			components = waiting;
		}
		for (String activator : activators) {
			((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance()).start(context.bundleContext());
			System.out.println("started " + activator);
		}
	}

	/**
	 * Loads a bundle's initial content, each file of a folder as nt:file below its path.
	 */
	private void load(JarFile jar, String initialContent) throws Exception {
		// Sling's own content loader turns .json and .xml files into nodes and honours directives
		// such as overwrite. This loop instead stores every file under the folder as an nt:file
		// and reads only the path directive.
		for (String entry : initialContent.split(",")) {
			String folder = entry.split(";")[0].trim() + "/";
			String path = entry.replaceFirst(".*;path:=([^;]+).*", "$1").trim();
			for (JarEntry file : Collections.list(jar.entries())) {
				if (file.getName().startsWith(folder) && !file.isDirectory()) {
					String target = path + "/" + file.getName().substring(folder.length());
					context.load().binaryFile(jar.getInputStream(file), target);
					System.out.println("content " + target);
				}
			}
		}
	}

	private void request(String method, String target, List<String> parameters) throws Exception {
		String path = target.split("\\?", 2)[0];
		MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
		MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
		request.setMethod(method);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		List<String> pairs = new ArrayList<String>(parameters);
		if (target.contains("?")) {
			request.setQueryString(target.split("\\?", 2)[1]);
			pairs.addAll(Arrays.asList(target.split("\\?", 2)[1].split("&")));
		}
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (String pair : pairs) {
			String[] nameValue = pair.split("=", 2);
			String value = URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8");
			if (value.startsWith("@")) {
				files.put(nameValue[0], value);
			} else {
				values.put(nameValue[0], value);
			}
		}
		request.setParameterMap(values);
		for (Map.Entry<String, String> file : files.entrySet()) {
			Path local = Paths.get(file.getValue().substring(1));
			request.addRequestParameter(file.getKey(), Files.readAllBytes(local), "application/octet-stream",
					local.getFileName().toString());
		}
		Servlet servlet = servlet(path, request);
		if (servlet == null) {
			System.out.println("404 no servlet for " + path);
			return;
		}
		servlet.service(request, response);
		System.out.println(response.getStatus() + " " + response.getContentType());
		for (String header : response.getHeaderNames()) {
			System.out.println(header + ": " + response.getHeader(header));
		}
		String type = String.valueOf(response.getContentType());
		System.out.println(type.startsWith("text") || type.contains("json") || type.contains("xml") || type.equals("null")
				? response.getOutputAsString() : "(" + response.getOutput().length + " bytes)");
	}

	/**
	 * The servlet registered for the path, else the one for the resource type, first selector and
	 * extension of the resource there.
	 */
	private Servlet servlet(String path, MockSlingHttpServletRequest request) throws Exception {
		String resourcePath = path;
		Resource resource = context.resourceResolver().getResource(resourcePath);
		while (resource == null && resourcePath.contains(".")) {
			resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf('.'));
			resource = context.resourceResolver().getResource(resourcePath);
		}
		String[] suffix = path.substring(resourcePath.length()).replaceFirst("^\\.", "").split("\\.");
		MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
		pathInfo.setResourcePath(resourcePath);
		if (suffix.length > 1) {
			pathInfo.setExtension(suffix[suffix.length - 1]);
			pathInfo.setSelectorString(String.join(".", Arrays.copyOf(suffix, suffix.length - 1)));
		} else if (!suffix[0].isEmpty()) {
			pathInfo.setExtension(suffix[0]);
		}
		if (resource != null) {
			request.setResource(resource);
		}
		// Sling ranks candidate servlets by selector and extension specificity, request method,
		// resource super types and service ranking, and falls back to its default servlets. This
		// loop takes the first reference that matches either by exact path or by exact resource
		// type, first selector and extension. It ignores sling.servlet.methods, and when nothing
		// matches the request prints a 404.
		for (ServiceReference<Servlet> reference : context.bundleContext().getServiceReferences(Servlet.class, null)) {
			boolean byPath = values(reference, "sling.servlet.paths").contains(path);
			boolean byType = resource != null && values(reference, "sling.servlet.resourceTypes").contains(resource.getResourceType())
					&& values(reference, "sling.servlet.selectors").contains(StringUtils.substringBefore(pathInfo.getSelectorString(), "."))
					&& values(reference, "sling.servlet.extensions").contains(pathInfo.getExtension());
			if (byPath || byType) {
				return context.bundleContext().getService(reference);
			}
		}
		return null;
	}

	private static List<Object> values(ServiceReference<?> reference, String name) {
		Object value = reference.getProperty(name);
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
	}

	private void workflow(String label, String payload, List<String> arguments) throws Exception {
		com.day.cq.workflow.metadata.SimpleMetaDataMap args = new com.day.cq.workflow.metadata.SimpleMetaDataMap();
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String argument : arguments) {
			String[] nameValue = argument.split("=", 2);
			Object value = nameValue[1].equals("true") || nameValue[1].equals("false") ? (Object) Boolean.valueOf(nameValue[1])
					: URLDecoder.decode(nameValue[1], "UTF-8");
			(nameValue[0].startsWith("item.") ? item : nameValue[0].startsWith("data.") ? data : args)
					.put(nameValue[0].replaceFirst("^(item|data)\\.", ""), value);
		}
		for (ServiceReference<WorkflowProcess> reference : context.bundleContext().getServiceReferences(WorkflowProcess.class, null)) {
			if (label.equals(reference.getProperty("process.label"))) {
				WorkItem workItem = WorkflowStandIn.startStep(WorkItem.class, session, payload, label);
				workItem.getMetaDataMap().putAll(item);
				workItem.getWorkflowData().getMetaDataMap().putAll(data);
				context.bundleContext().getService(reference).execute(workItem,
						WorkflowStandIn.session(com.day.cq.workflow.WorkflowSession.class, session), args);
				printWorkflow(workItem, workItem.getWorkflowData().getMetaDataMap());
				return;
			}
		}
		for (ServiceReference<ParticipantStepChooser> reference : context.bundleContext().getServiceReferences(ParticipantStepChooser.class, null)) {
			if (label.equals(reference.getProperty("chooser.label"))) {
				com.adobe.granite.workflow.exec.WorkItem workItem = WorkflowStandIn.startStep(
						com.adobe.granite.workflow.exec.WorkItem.class, session, payload, label);
				workItem.getMetaDataMap().putAll(item);
				workItem.getWorkflowData().getMetaDataMap().putAll(data);
				com.adobe.granite.workflow.metadata.SimpleMetaDataMap graniteArgs = new com.adobe.granite.workflow.metadata.SimpleMetaDataMap();
				graniteArgs.putAll(args);
				System.out.println("participant: " + context.bundleContext().getService(reference).getParticipant(workItem,
						WorkflowStandIn.session(com.adobe.granite.workflow.WorkflowSession.class, session), graniteArgs));
				printWorkflow(workItem, workItem.getWorkflowData().getMetaDataMap());
				return;
			}
		}
		System.out.println("no process or chooser labelled " + label);
	}

	private void printWorkflow(Object workItem, Map<String, Object> metaData) throws Exception {
		session.refresh(false);
		System.out.println("state: " + WorkflowStandIn.getState(workItem));
		System.out.println("metadata: " + metaData);
	}

	/**
	 * Changes content as an author does, in a session of its own, then gives the listeners two
	 * seconds to run.
	 */
	private void set(String path, List<String> properties) throws Exception {
		Session author = context.getService(SlingRepository.class).loginAdministrative(null);
		String type = "nt:unstructured";
		for (String property : properties) {
			if (property.startsWith("jcr:primaryType=")) {
				type = property.split("=", 2)[1];
			}
		}
		Node node = JcrUtils.getOrCreateByPath(path, type, author);
		for (String property : properties) {
			String[] nameValue = property.split("=", 2);
			String value = URLDecoder.decode(nameValue[1], "UTF-8");
			if (nameValue[0].equals("jcr:primaryType")) {
				continue;
			} else if (value.startsWith("[") && value.endsWith("]")) {
				node.setProperty(nameValue[0], value.substring(1, value.length() - 1).split(","));
			} else {
				node.setProperty(nameValue[0], value);
			}
		}
		author.save();
		author.logout();
		System.out.println("set " + path);
		Thread.sleep(2000);
	}

	private static JSONObject dump(Node node) throws Exception {
		JSONObject json = new JSONObject();
		PropertyIterator properties = node.getProperties();
		while (properties.hasNext()) {
			Property property = properties.nextProperty();
			if (property.getType() == PropertyType.BINARY) {
				json.put(property.getName(), "(binary)");
			} else if (property.isMultiple()) {
				JSONArray values = new JSONArray();
				for (Value value : property.getValues()) {
					values.put(value.getString());
				}
				json.put(property.getName(), values);
			} else {
				json.put(property.getName(), property.getString());
			}
		}
		NodeIterator children = node.getNodes();
		while (children.hasNext()) {
			Node child = children.nextNode();
			json.put(child.getName(), dump(child));
		}
		return json;
	}
}
