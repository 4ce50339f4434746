/*
 * Keeps tasks as granite:Task nodes under /etc/taskmanagement/tasks and serves them through a
 * TaskManager proxy that getAdapter builds over the resolver's JCR session, so install must run
 * first to register the node type and create that root. A task's id is its path below the root.
 * createTask without a parent puts the node in a yyyy-MM-dd folder for the current day, and with a
 * parent id puts it under the parent's node. When the escaped name is taken, createTask appends
 * -1, -2 and so on. Manager writes the name, description, owner and free property map, saving the
 * session in both createTask and saveTask. read maps a node back: properties outside the own list
 * come back as string arrays, longs or strings, and sub-tasks are loaded one level deep only when
 * asked. An id whose path is missing or not a granite:Task gives TaskNotFoundException.
 */
package com.ralvanix.cq.stubs;

import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskNotFoundException;

import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Stand-in for the server's task manager (com.adobe.granite.taskmanagement TaskManager,
 * TaskManagerFactory, Task and TaskAction), reached by adapting a ResourceResolver. Tasks are
 * granite:Task nodes (node type from taskmanagement.cnd) under /etc/taskmanagement/tasks, with
 * the property names the parts' queries and listeners read. A task's id is its path below that
 * root: a new top-level task goes into a sling:Folder for its day, and a sub-task is a child node
 * of its parent task, named by its name.
 */
public final class TaskManagerStandIn implements AdapterFactory {

	public static final String TASKS_PATH = "/etc/taskmanagement/tasks";

	private static final String[] OWN_PROPERTIES = { "jcr:primaryType", "jcr:mixinTypes", "name", "description",
			"taskTypeName", "status", "parentTaskId", "nameHierarchy", "startTime", "createdBy", "ownerId",
			"completedBy", "endTime", "actionNames", "selectedAction", "contentPath" };

	/**
	 * Registers the granite:Task node type and creates the tasks root.
	 */
	public static void install(Session session) throws Exception {
		if (!session.getWorkspace().getNodeTypeManager().hasNodeType("granite:Task")) {
			CndImporter.registerNodeTypes(new InputStreamReader(
					TaskManagerStandIn.class.getResourceAsStream("/taskmanagement.cnd"), "UTF-8"), session);
		}
		JcrUtils.getOrCreateByPath(TASKS_PATH, "sling:Folder", session);
		session.save();
	}

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		return type == TaskManager.class
				? type.cast(StandIn.of(TaskManager.class, new Manager(((ResourceResolver) adaptable).adaptTo(Session.class))))
				: null;
	}

	public static class Manager {
		private final Session session;

		Manager(Session session) {
			this.session = session;
		}

		public Manager getTaskManagerFactory() {
			return this;
		}

		public Task newTask(String taskTypeName) {
			Task task = new Task();
			task.taskTypeName = taskTypeName;
			return task;
		}

		public Action newTaskAction(String actionId) {
			Action action = new Action();
			action.setActionID(actionId);
			return action;
		}

		public Task createTask(Object task) throws RepositoryException {
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			return create(JcrUtils.getOrCreateByPath(TASKS_PATH + "/" + day, "sling:Folder", session), (Task) StandIn.unwrap(task));
		}

		public Task createTask(String parentId, Object task) throws RepositoryException, TaskNotFoundException {
			return create(node(parentId), (Task) StandIn.unwrap(task));
		}

		public Task getTask(String id) throws RepositoryException, TaskNotFoundException {
			return getTask(id, false);
		}

		public Task getTask(String id, boolean withSubTasks) throws RepositoryException, TaskNotFoundException {
			return read(node(id), withSubTasks);
		}

		public Task saveTask(Object task) throws RepositoryException, TaskNotFoundException {
			Task saved = (Task) StandIn.unwrap(task);
			write(node(saved.id), saved);
			session.save();
			return saved;
		}

		private Node node(String id) throws RepositoryException, TaskNotFoundException {
			String path = TASKS_PATH + "/" + id;
			if (!session.nodeExists(path) || !session.getNode(path).isNodeType("granite:Task")) {
				throw new TaskNotFoundException("no task " + id);
			}
			return session.getNode(path);
		}

		private Task create(Node parent, Task task) throws RepositoryException {
			String name = Text.escapeIllegalJcrChars(task.name);
			for (int i = 1; parent.hasNode(name); i++) {
				name = Text.escapeIllegalJcrChars(task.name) + "-" + i;
			}
			Node node = parent.addNode(name, "granite:Task");
			boolean subTask = parent.isNodeType("granite:Task");
			node.setProperty("taskTypeName", task.taskTypeName);
			node.setProperty("status", "ACTIVE");
			node.setProperty("startTime", Calendar.getInstance());
			node.setProperty("createdBy", session.getUserID());
			node.setProperty("nameHierarchy", subTask ? parent.getProperty("name").getString() + "/" + task.name : task.name);
			if (subTask) {
				node.setProperty("parentTaskId", parent.getPath().substring(TASKS_PATH.length() + 1));
			}
			List<String> actionNames = new ArrayList<String>();
			for (Object action : task.actions) {
				actionNames.add(((Action) StandIn.unwrap(action)).getActionID());
			}
			if (!actionNames.isEmpty()) {
				node.setProperty("actionNames", actionNames.toArray(new String[0]));
			}
			write(node, task);
			session.save();
			return read(node, false);
		}

		private void write(Node node, Task task) throws RepositoryException {
			node.setProperty("name", task.name);
			node.setProperty("description", task.description);
			node.setProperty("ownerId", task.currentAssignee);
			for (Map.Entry<String, Object> property : task.properties.entrySet()) {
				Object value = property.getValue();
				if (value == null) {
					node.setProperty(property.getKey(), (String) null);
				} else if (value instanceof String[]) {
					node.setProperty(property.getKey(), (String[]) value);
				} else if (value instanceof Long || value instanceof Integer) {
					node.setProperty(property.getKey(), ((Number) value).longValue());
				} else if (value instanceof Boolean) {
					node.setProperty(property.getKey(), (Boolean) value);
				} else if (value instanceof Calendar) {
					node.setProperty(property.getKey(), (Calendar) value);
				} else {
					node.setProperty(property.getKey(), value.toString());
				}
			}
		}

		private Task read(Node node, boolean withSubTasks) throws RepositoryException {
			Task task = new Task();
			task.id = node.getPath().substring(TASKS_PATH.length() + 1);
			task.name = string(node, "name");
			task.description = string(node, "description");
			task.currentAssignee = string(node, "ownerId");
			task.completedBy = string(node, "completedBy");
			PropertyIterator properties = node.getProperties();
			while (properties.hasNext()) {
				Property property = properties.nextProperty();
				if (!java.util.Arrays.asList(OWN_PROPERTIES).contains(property.getName())) {
					task.properties.put(property.getName(), property.isMultiple() ? strings(property.getValues())
							: property.getType() == PropertyType.LONG ? (Object) property.getLong() : property.getString());
				}
			}
			NodeIterator children = node.getNodes();
			while (children.hasNext()) {
				Node child = children.nextNode();
				if (child.isNodeType("granite:Task")) {
					task.hasSubTasks = true;
					if (withSubTasks) {
						task.subTasks.add(read(child, false));
					}
				}
			}
			return task;
		}

		private static String string(Node node, String name) throws RepositoryException {
			return node.hasProperty(name) ? node.getProperty(name).getString() : null;
		}

		private static String[] strings(Value[] values) throws RepositoryException {
			String[] strings = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				strings[i] = values[i].getString();
			}
			return strings;
		}
	}

	public static class Task {
		private String id;
		private String name;
		private String description;
		private String taskTypeName;
		private String currentAssignee;
		private String completedBy;
		private boolean hasSubTasks;
		private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
		private List<?> actions = new ArrayList<Object>();
		private final List<Task> subTasks = new ArrayList<Task>();

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setCurrentAssignee(String currentAssignee) {
			this.currentAssignee = currentAssignee;
		}

		public String getCompletedBy() {
			return completedBy;
		}

		public Object getProperty(String name) {
			return properties.get(name);
		}

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}

		public void setActions(List<?> actions) {
			this.actions = actions;
		}

		public List<Task> getSubTasks() {
			return subTasks;
		}

		public boolean hasSubTasks() {
			return hasSubTasks;
		}
	}

	public static class Action {
		private String actionId;

		public String getActionID() {
			return actionId;
		}

		public void setActionID(String actionId) {
			this.actionId = actionId;
		}
	}
}
