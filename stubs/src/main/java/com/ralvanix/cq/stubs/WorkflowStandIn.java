package com.ralvanix.cq.stubs;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Stand-in for the workflow engine of the server (com.day.cq.workflow and
 * com.adobe.granite.workflow), as the parts call it. An instance is a node under
 * /var/workflow/instances, so its id is a JCR path; complete and terminate record the new state
 * on that node, and history and routes are read from it. The engine runs no steps of its own:
 * the host and the tests run a step on the one work item of an instance.
 */
public final class WorkflowStandIn {

	public static final String INSTANCES_PATH = "/var/workflow/instances";

	private WorkflowStandIn() {
	}

	/**
	 * The workflow service.
	 */
	public static WorkflowService service() {
		return StandIn.of(WorkflowService.class, new Engine());
	}

	/**
	 * A workflow session of the given type (either API's WorkflowSession) on the JCR session.
	 */
	public static <T> T session(Class<T> type, Session session) {
		return StandIn.of(type, new EngineSession(session));
	}

	/**
	 * Starts an instance on the payload, with one work item on a step of the given title, and
	 * returns that work item as the given type (either API's WorkItem).
	 */
	public static <T> T startStep(Class<T> type, Session session, String payload, String stepTitle)
			throws RepositoryException {
		Instance instance = new EngineSession(session).startWorkflow(new Model(stepTitle, stepTitle),
				new Data("JCR_PATH", payload), null);
		return StandIn.of(type, instance.items.get(0));
	}

	/**
	 * The state recorded on the instance of a work item.
	 */
	public static String getState(Object workItem) throws RepositoryException {
		Instance instance = ((Item) StandIn.unwrap(workItem)).instance;
		return instance.session.getNode(instance.id).getProperty("state").getString();
	}

	public static class Engine {
		public Object getWorkflowSession(Session session) {
			return new EngineSession(session);
		}
	}

	public static class EngineSession {
		private final Session session;

		EngineSession(Session session) {
			this.session = session;
		}

		public Session getSession() {
			return session;
		}

		/**
		 * The model at that path, or null when there is none.
		 */
		public Object getModel(String id) throws RepositoryException {
			if (!session.nodeExists(id)) {
				return null;
			}
			Node model = session.getNode(id);
			String title = model.hasProperty("title") ? model.getProperty("title").getString() : model.getName();
			return new Model(id, title);
		}

		public Object newWorkflowData(String payloadType, Object payload) {
			return new Data(payloadType, payload);
		}

		public Instance startWorkflow(Object model, Object data) throws RepositoryException {
			return startWorkflow(model, data, null);
		}

		public Instance startWorkflow(Object model, Object data, Map<String, Object> metaData)
				throws RepositoryException {
			Model workflowModel = (Model) StandIn.unwrap(model);
			Data workflowData = (Data) StandIn.unwrap(data);
			if (metaData != null) {
				workflowData.metaData.putAll(metaData);
			}
			Node folder = JcrUtils.getOrCreateByPath(INSTANCES_PATH, "sling:Folder", session);
			Node node = folder.addNode("wf" + System.nanoTime(), "nt:unstructured");
			node.setProperty("modelId", workflowModel.id);
			node.setProperty("payloadType", workflowData.payloadType);
			node.setProperty("payload", String.valueOf(workflowData.payload));
			node.setProperty("initiator", session.getUserID());
			node.setProperty("startTime", Calendar.getInstance());
			node.setProperty("state", "RUNNING");
			node.addNode("history", "nt:unstructured");
			session.save();
			Instance instance = new Instance(session, node.getPath(), workflowModel, workflowData);
			record(instance, "Start");
			return instance;
		}

		/**
		 * The routes named on the instance (property routes), or one route "next" when it names
		 * none.
		 */
		public List<Route> getRoutes(Object workItem) throws RepositoryException {
			Node node = session.getNode(((Item) StandIn.unwrap(workItem)).instance.id);
			List<Route> routes = new ArrayList<Route>();
			if (node.hasProperty("routes")) {
				for (Value value : node.getProperty("routes").getValues()) {
					routes.add(new Route(value.getString()));
				}
			} else {
				routes.add(new Route("next"));
			}
			return routes;
		}

		public List<Route> getRoutes(Object workItem, boolean expand) throws RepositoryException {
			return getRoutes(workItem);
		}

		public void complete(Object workItem, Object route) throws RepositoryException {
			Instance instance = ((Item) StandIn.unwrap(workItem)).instance;
			Node node = session.getNode(instance.id);
			node.setProperty("route", ((Route) StandIn.unwrap(route)).getId());
			node.setProperty("state", "COMPLETED");
			session.save();
			record(instance, "Complete");
		}

		public void terminateWorkflow(Object workflow) throws RepositoryException {
			Instance instance = (Instance) StandIn.unwrap(workflow);
			session.getNode(instance.id).setProperty("state", "ABORTED");
			session.save();
			record(instance, "Terminate");
		}

		/**
		 * The history entries of the instance, oldest first.
		 */
		public List<History> getHistory(Object workflow) throws RepositoryException {
			List<History> history = new ArrayList<History>();
			NodeIterator entries = session.getNode(((Instance) StandIn.unwrap(workflow)).id).getNode("history").getNodes();
			while (entries.hasNext()) {
				history.add(new History(entries.nextNode().getProperty("userId").getString()));
			}
			return history;
		}

		private void record(Instance instance, String action) throws RepositoryException {
			Node entry = session.getNode(instance.id).getNode("history").addNode("h" + System.nanoTime(), "nt:unstructured");
			entry.setProperty("userId", session.getUserID());
			entry.setProperty("action", action);
			session.save();
		}
	}

	public static class Model {
		private final String id;
		private final String title;

		Model(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	public static class Data {
		private final String payloadType;
		private final Object payload;
		private final SimpleMetaDataMap metaData = new SimpleMetaDataMap();

		Data(String payloadType, Object payload) {
			this.payloadType = payloadType;
			this.payload = payload;
		}

		public String getPayloadType() {
			return payloadType;
		}

		public Object getPayload() {
			return payload;
		}

		public SimpleMetaDataMap getMetaDataMap() {
			return metaData;
		}
	}

	public static class Instance {
		private final Session session;
		private final String id;
		private final Model model;
		private final Data data;
		private final SimpleMetaDataMap metaData = new SimpleMetaDataMap();
		private final List<Item> items = new ArrayList<Item>();

		Instance(Session session, String id, Model model, Data data) {
			this.session = session;
			this.id = id;
			this.model = model;
			this.data = data;
			items.add(new Item(this));
		}

		public String getId() {
			return id;
		}

		public List<Item> getWorkItems() {
			return items;
		}

		public Model getWorkflowModel() {
			return model;
		}

		public SimpleMetaDataMap getMetaDataMap() {
			return metaData;
		}
	}

	public static class Item {
		private final Instance instance;
		private final SimpleMetaDataMap metaData = new SimpleMetaDataMap();

		Item(Instance instance) {
			this.instance = instance;
		}

		public Instance getWorkflow() {
			return instance;
		}

		public Data getWorkflowData() {
			return instance.data;
		}

		public Model getNode() {
			return instance.model;
		}

		public SimpleMetaDataMap getMetaDataMap() {
			return metaData;
		}
	}

	public static class Route {
		private final String id;

		Route(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return id;
		}
	}

	public static class History {
		private final String userId;

		History(String userId) {
			this.userId = userId;
		}

		public String getUserId() {
			return userId;
		}
	}
}
