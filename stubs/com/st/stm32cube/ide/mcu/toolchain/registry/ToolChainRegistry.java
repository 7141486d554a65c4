/* Stand-in for the IDE vendor's toolchain registry: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.UiProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ToolChainRegistry {

	public static final String POINT = "com.st.stm32cube.ide.mcu.toolchain.registry"; //$NON-NLS-1$

	private static final ToolChainRegistry INSTANCE = new ToolChainRegistry();

	public static ToolChainRegistry getInstance() {
		return INSTANCE;
	}

	/** The UI provider registered at {@link #POINT}, null when none is. */
	public UiProvider getUiProvider() {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
			try {
				return (UiProvider) e.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException ex) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain", ex); //$NON-NLS-1$
			}
		}
		return null;
	}
}
