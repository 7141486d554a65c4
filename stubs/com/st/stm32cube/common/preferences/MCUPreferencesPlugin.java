/* Stand-in for the IDE vendor's preferences plug-in: only the members this plug-in calls. */
package com.st.stm32cube.common.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * One store for the vendor's preferences. On its first use every page provider registered at
 * {@link #PROVIDER_POINT} sets its defaults.
 */
public class MCUPreferencesPlugin extends AbstractUIPlugin {

	public static final String PROVIDER_POINT = "com.st.stm32cube.common.preferences.pageProvider"; //$NON-NLS-1$

	private static MCUPreferencesPlugin plugin;

	private PreferenceStore store;

	public static synchronized MCUPreferencesPlugin getDefault() {
		if (plugin == null) {
			plugin = new MCUPreferencesPlugin();
		}
		return plugin;
	}

	/** A new host start begins with a new store. */
	public static synchronized void reset() {
		plugin = null;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = new PreferenceStore();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(PROVIDER_POINT)) {
				try {
					IMCUPreferencePageProvider provider = (IMCUPreferencePageProvider) e.createExecutableExtension("class"); //$NON-NLS-1$
					provider.initDefaults(store);
					MCULoggerPlugin.logInfoMessage("com.st.stm32cube.common.preferences", //$NON-NLS-1$
							"Preference page " + provider.getPreferencePageId() + ": " + provider.getPrimaryCategoryHyperLinkLabelSuffix()); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (CoreException ex) {
					MCULoggerPlugin.logException("com.st.stm32cube.common.preferences", ex); //$NON-NLS-1$
				}
			}
		}
		return store;
	}
}
