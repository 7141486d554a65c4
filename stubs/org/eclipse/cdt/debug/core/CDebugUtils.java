/* Stand-in for CDT's CDebugUtils: only the members this plug-in calls. */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

import host.Workspace;

public class CDebugUtils {

	public static ICProject getCProject(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		IProject project = Workspace.project(name);
		// none for a project that is closed, missing or not a C project
		return project.isOpen() ? CoreModel.getDefault().create(project) : null;
	}
}
