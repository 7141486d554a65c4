/* Stand-in for CDT's build configuration: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;

import host.Workspace;

/**
 * One configuration of a project, seen both as CDT's description and as the managed build
 * configuration with its toolchain and builder. An option is kept in the host state under
 * project.&lt;project&gt;.&lt;configuration&gt;.&lt;last segment of the option id&gt;.
 */
public class Configuration implements ICConfigurationDescription, IConfiguration, IToolChain, IBuilder {

	private final IProject project;
	private final String name;

	public Configuration(IProject project, String name) {
		this.project = project;
		this.name = name;
	}

	public IProject getProject() {
		return project;
	}

	public String key(String optionId) {
		return String.format("project.%s.%s.%s", project.getName(), name, optionId.substring(optionId.lastIndexOf('.') + 1)); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ICConfigurationDescription getConfiguration() {
		return this;
	}

	@Override
	public IToolChain getToolChain() {
		return this;
	}

	@Override
	public IBuilder getBuilder() {
		return this;
	}

	@Override
	public String getBuildPath() {
		return String.format("${workspace_loc:/%s}/%s", project.getName(), name); //$NON-NLS-1$
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		return new IOption() {
			@Override
			public String getId() {
				return optionId;
			}

			@Override
			public String getStringValue() throws BuildException {
				return Workspace.get(key(optionId));
			}
		};
	}
}
