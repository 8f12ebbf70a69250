package com.ibm.akg.registration;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the registration plug-in; keeps the shared instance used for the bundle and its log.
 */
public class RegistrationPlugin extends Plugin {

	private static RegistrationPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault() returns null as soon as stopping begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance, or null when the plug-in is not started
	 */
	public static RegistrationPlugin getDefault() {
		return plugin;
	}
}
