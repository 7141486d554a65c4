/* Stand-in for the IDE vendor's debug plug-in: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.debug;

import org.eclipse.core.resources.IProject;

public class MCUDebugPlugin {

	/** The project the host last opened properties or a launch for. */
	public static volatile IProject projectRef;

	public static IProject getProjectRef() {
		return projectRef;
	}
}
