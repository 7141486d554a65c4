/* Stand-in for the IDE vendor's external tools plug-in: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.externaltools;

public class MCUExternalToolsPlugin {

	/**
	 * Tools come from the tool bundles that OSGi resolved; without OSGi there are none, so no
	 * compiler tool is found.
	 */
	public static IMCUExternalTool getCompilerTool(String id) {
		return null;
	}
}
