package com.ralvanix.cq.stubs;

import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.search.QueryBuilder;
import com.day.cq.wcm.api.Page;
import com.day.cq.workflow.WorkflowService;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;

/**
 * Registers the stand-ins for the server parts that aem-mock lacks (workflow engine, task manager,
 * mail, QueryBuilder, page locking) in a context, as the server would offer them to the bundles.
 */
public final class StandIns {

	private StandIns() {
	}

	public static void register(AemContextImpl context) throws Exception {
		context.registerService(WorkflowService.class, WorkflowStandIn.service());
		context.registerService(MessageGatewayService.class, MailOutbox.service());
		context.registerService(AdapterFactory.class, new QueryBuilderStandIn(), adapter(ResourceResolver.class, QueryBuilder.class));
		context.registerService(AdapterFactory.class, new TaskManagerStandIn(), adapter(ResourceResolver.class, TaskManager.class));
		Map<String, Object> pages = adapter(Resource.class, Page.class);
		pages.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		context.registerService(AdapterFactory.class, new LockingPages(), pages);
		TaskManagerStandIn.install(context.resourceResolver().adaptTo(Session.class));
	}

	private static Map<String, Object> adapter(Class<?> adaptable, Class<?> adapter) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(AdapterFactory.ADAPTABLE_CLASSES, adaptable.getName());
		properties.put(AdapterFactory.ADAPTER_CLASSES, adapter.getName());
		return properties;
	}
}
