package com.ralvanix.cq.stubs;

import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.search.QueryBuilder;
import com.day.cq.tagging.TagManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.workflow.WorkflowService;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;

/**
 * Registers the stand-ins for the server parts that aem-mock lacks (workflow engine, task manager,
 * mail, QueryBuilder, page locking, tag manager, user manager) in a context, as the server would
 * offer them to the bundles.
 */
public final class StandIns {

	private StandIns() {
	}

	public static void register(AemContextImpl context) throws Exception {
		context.registerService(WorkflowService.class, WorkflowStandIn.service());
		context.registerService(MessageGatewayService.class, MailOutbox.service());
		context.registerService(AdapterFactory.class, new QueryBuilderStandIn(), adapter(ResourceResolver.class, QueryBuilder.class));
		context.registerService(AdapterFactory.class, new TaskManagerStandIn(), adapter(ResourceResolver.class, TaskManager.class));
		// Here the adapter manager asks the factories in ascending ranking, so the lowest puts the
		// stand-ins before aem-mock's own factory.
		Map<String, Object> pages = adapter(Resource.class, Page.class);
		pages.put(Constants.SERVICE_RANKING, Integer.MIN_VALUE);
		context.registerService(AdapterFactory.class, new LockingPages(), pages);
		Map<String, Object> tagManagers = adapter(ResourceResolver.class, TagManager.class);
		tagManagers.put(Constants.SERVICE_RANKING, Integer.MIN_VALUE);
		context.registerService(AdapterFactory.class, new TagManagerStandIn(), tagManagers);
		context.registerService(AdapterFactory.class, new Users(), adapter(ResourceResolver.class, UserManager.class));
		TaskManagerStandIn.install(context.resourceResolver().adaptTo(Session.class));
	}

	private static Map<String, Object> adapter(Class<?> adaptable, Class<?> adapter) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(AdapterFactory.ADAPTABLE_CLASSES, adaptable.getName());
		properties.put(AdapterFactory.ADAPTER_CLASSES, adapter.getName());
		return properties;
	}
}
