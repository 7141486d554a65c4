/* Stand-in for the IDE vendor's common utilities: only the members this plug-in calls. */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

public class ProjectHelper {

	/** The project's active configuration, null without the C nature. */
	public static IConfiguration getConfigFromProject(IProject project) {
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project, false);
		return desc == null ? null : ManagedBuildManager.getConfigurationForDescription(desc.getActiveConfiguration());
	}
}
