/* Stand-in for CDT's ManagedBuildManager: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;

import host.Workspace;

public class ManagedBuildManager {

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDesc) {
		// A plain cast here, so a description that is not this stub's Configuration throws
		// ClassCastException, where CDT looks the configuration up from the description's build
		// settings.
		return (Configuration) cfgDesc;
	}

	public static IOption setOption(IConfiguration config, IToolChain toolChain, IOption option, String value) throws BuildException {
		// The toolchain argument is ignored and the same option comes back; CDT may return a
		// different option than the one passed in.
		Workspace.set(((Configuration) config).key(option.getId()), value);
		return option;
	}

	public static IOption setOption(IConfiguration config, IToolChain toolChain, IOption option, boolean value) throws BuildException {
		return setOption(config, toolChain, option, String.valueOf(value));
	}

	/** Writes the project's settings to .cproject.properties in its workspace folder. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		String prefix = "project." + project.getName() + "."; //$NON-NLS-1$ //$NON-NLS-2$
		Properties info = new Properties();
		Workspace.state().forEach((k, v) -> {
			if (((String) k).startsWith(prefix)) {
				info.put(k, v);
			}
		});
		File folder = new File(Workspace.root(), project.getName());
		folder.mkdirs();
		try (Writer out = new FileWriter(new File(folder, ".cproject.properties"))) { //$NON-NLS-1$
			info.store(out, null);
			return true;
		} catch (IOException e) {
			MCULoggerPlugin.logException("org.eclipse.cdt.managedbuilder.core", e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * The builder of the host is not here: each build is logged and appended to build.log in the
	 * configuration's build folder.
	 */
	public static void buildConfigurations(IConfiguration[] configs, IBuilder builder, IProgressMonitor monitor, boolean allBuilders, int buildKind) throws CoreException {
		for (IConfiguration cfg : configs) {
			// builder, monitor and allBuilders are ignored here: nothing is compiled, each
			// configuration is only logged.
			File folder = new File(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(cfg.getBuilder().getBuildPath()));
			String kind = buildKind == IncrementalProjectBuilder.CLEAN_BUILD ? "clean" : buildKind == IncrementalProjectBuilder.FULL_BUILD ? "full build" : "build"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			folder.mkdirs();
			try (Writer out = new FileWriter(new File(folder, "build.log"), true)) { //$NON-NLS-1$
				out.write(kind + System.lineSeparator());
			} catch (IOException e) {
				throw new CoreException(Status.error(e.getMessage(), e));
			}
			MCULoggerPlugin.logInfoMessage("org.eclipse.cdt.managedbuilder.core", kind + " of " + cfg.getName() + " in " + folder); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
