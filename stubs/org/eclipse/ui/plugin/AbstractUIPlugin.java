/* Stand-in for the Eclipse workbench's AbstractUIPlugin, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui.plugin;

import java.lang.reflect.Proxy;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A plug-in without OSGi: its bundle answers getResource from the plug-in's class loader.
 */
public abstract class AbstractUIPlugin {

	private final Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "getResource" -> getClass().getClassLoader().getResource((String) args[0]); //$NON-NLS-1$
				case "getSymbolicName" -> getClass().getPackageName(); //$NON-NLS-1$
				case "hashCode" -> System.identityHashCode(proxy); //$NON-NLS-1$
				case "equals" -> proxy == args[0]; //$NON-NLS-1$
				default -> throw new UnsupportedOperationException(method.getName());
			});

	public void start(BundleContext context) throws Exception {
		// Nothing to do
	}

	public void stop(BundleContext context) throws Exception {
		// Nothing to do
	}

	public Bundle getBundle() {
		return bundle;
	}
}
