/* Stand-in for the IDE vendor's project natures plug-in: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.projectnatures;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class MCUProjectNaturesPlugin extends AbstractUIPlugin {

	private static final MCUProjectNaturesPlugin PLUGIN = new MCUProjectNaturesPlugin();

	public static MCUProjectNaturesPlugin getDefault() {
		return PLUGIN;
	}
}
