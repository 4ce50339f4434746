package com.ralvanix.cq.dam;

import javax.jcr.NamespaceRegistry;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator to initialize the bundle.
 * 
 */
public class Activator implements BundleActivator {
	private static final Logger LOG = LoggerFactory.getLogger(Activator.class);
	private SlingRepository repository;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi
	 * .framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		boolean prefixExists = false;
		LOG.info("Starting Northwind DAM bundle");

		// The repository may already be set through bindRepository; it is looked up in the service
		// registry only when it is not.
		if (this.repository == null) {
			ServiceReference repositoryServiceReference = context
					.getServiceReference(SlingRepository.class);
			this.repository = (SlingRepository) context
					.getService(repositoryServiceReference);
		}
		// Registering namespace ae in repository
		@SuppressWarnings("deprecation")
		Session session = repository.loginAdministrative(null);
		try {
			NamespaceRegistry namespaceRegistry = session.getWorkspace()
					.getNamespaceRegistry();
			String[] namespacePrefixes = namespaceRegistry.getPrefixes();
			// Registration runs only when no "ae" prefix is present, whatever URI it maps to, so the
			// bundle can be started repeatedly.
			for (String actualPrefix : namespacePrefixes) {
				if (actualPrefix.equals("ae")) {
					prefixExists = true;
					break;
				}
			}
			if (!prefixExists) {
				// Namespace doesn't exist, proceed to create it
				namespaceRegistry.registerNamespace(
						"ae",
						"http://ns.northwind.example/aem");
				LOG.info("Registering Northwind Namespace: ae - http://ns.northwind.example/aem");
			}
		} finally {
			// The administrative session is used only for the namespace check and registration, and
			// is released right after, even when they fail.
			session.logout();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi
	 * .framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		LOG.info("Stopping Northwind DAM bundle");

	}

	/**
	 * OSGI injection of the SlingRepository interface.
	 * 
	 * @param repository
	 *            The interface that handles communication with AEM
	 */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	/**
	 * OSGI removal of the SlingRepository interface.
	 * 
	 * @param repository
	 *            The interface that handles communication with AEM
	 */
	protected void unbindRepository(SlingRepository repository) {
		// The field is cleared only when the departing service is the one held, so unbinding
		// another instance keeps the current one.
		if (this.repository == repository) {
			this.repository = null;
		}
	}

}
