/* Stand-in for the IDE vendor's toolchain core: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * The UI side of the toolchain core, registered by a UI plug-in.
 */
public abstract class UiProvider {

	public abstract boolean reportInvalidConfigurations(HashMap<IProject, ArrayList<IConfiguration>> invalidConfs, boolean waitResolution);

	public abstract String getPreference(String key);
}
