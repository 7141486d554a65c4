/* Stand-in for CDT's CoreModel: only the members this plug-in calls. */
package org.eclipse.cdt.core.model;

import java.util.Arrays;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.resources.IProject;

import host.Workspace;

/**
 * A project has a C description when it has the C nature; its configurations are those the host
 * description lists for it, the first one active.
 */
public class CoreModel {

	private static final CoreModel MODEL = new CoreModel();

	public static CoreModel getDefault() {
		return MODEL;
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		String key = "project." + project.getName(); //$NON-NLS-1$
		if (!Workspace.list(key + ".natures").contains("org.eclipse.cdt.core.cnature")) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		ICConfigurationDescription[] cfgs = Workspace.list(key + ".configurations").stream() //$NON-NLS-1$
				.map(name -> new Configuration(project, name)).toArray(ICConfigurationDescription[]::new);
		return new ICProjectDescription() {
			@Override
			public ICConfigurationDescription[] getConfigurations() {
				return cfgs;
			}

			@Override
			public ICConfigurationDescription getConfigurationById(String id) {
				return Arrays.stream(cfgs).filter(c -> c.getId().equals(id)).findFirst().orElse(null);
			}

			@Override
			public ICConfigurationDescription getActiveConfiguration() {
				return cfgs.length > 0 ? cfgs[0] : null;
			}
		};
	}

	public ICProject create(IProject project) {
		return getProjectDescription(project, false) == null ? null : () -> project;
	}
}
