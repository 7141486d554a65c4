package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * This class is a Helper class checking, before a debug launch, that the toolchain
 * of the targeted build configuration is valid.
 */
public abstract class ToolChainHelper {

	/**
	 * Validate launch. Check whether the toolchain targeted in the build configuration
	 * selected for that launch configuration is valid or not.
	 * If valid, that is the normal use case, the "true" value is returned, allowing the
	 * debug launch to go further.
	 * If that toolchain is not valid, a dialog window may be displayed, allowing to change
	 * the configuration of the project being launched.
	 *
	 * @param configuration the current launch configuration
	 * @param showResolutionDialog whether we want to show the ProjectSettingsResolutionDialog
	 * @param waitResolution whether we want to wait for the resolution of the current configuration of the project
	 * @return the result of the resolution dialog if the toolchain is not valid and the dialog is shown, true otherwise
	 */
	public static boolean validateDebugLaunch(ILaunchConfiguration configuration, boolean showResolutionDialog, boolean waitResolution) {
		// Every path that cannot reach a configuration returns true, as do CoreException and
		// BuildException, so a failed check never blocks the launch.
		try {
			// Step 1/ Extract the underlying ICProject from the input launchConfiguration
			ICProject cProject = CDebugUtils.getCProject(configuration);
			// An empty, missing or closed project gives no C project: nothing to check
			if (cProject == null) {
				return true;
			}
			IProject project = cProject.getProject();

			// Step 2/ Get hand on ICProjectDescription of this project
			// If it returns null, this means that the project does NOT have a CDT Nature
			// In such cases, just return TRUE: there is nothing more we could do at this level
			ICProjectDescription pDesc = CoreModel.getDefault().getProjectDescription(project, false);
			if (pDesc == null) {
				return true;
			}

			// Step 3/ Now focus on the build configuration of that ICProjectDescription which is
			// targeted for Debug
			ICConfigurationDescription cDesc = null;
			// Get 1st: the launch configuration attribute through which the configuration to debug is
			// described (using its ID)
			String buildConfigID = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// A missing attribute yields the default, so the ID lookup is skipped and the active
			// configuration is used instead.
			if (buildConfigID.length() != 0) {
				// if we managed to get a non empty string, then try to reach this build configuration by id
				cDesc = pDesc.getConfigurationById(buildConfigID);
			}
			// This also covers an ID naming a configuration that the project description no longer
			// holds.
			if (cDesc == null) {
				// either we had no buildConfigID from the lauch properties, either the one we got
				// is not reachable in the ICProjectDescription: just get the active config
				cDesc = pDesc.getActiveConfiguration();
			}
			// Even the active configuration may be missing; validation is then skipped with a
			// warning.
			if (cDesc == null) {
				// If still no reachable configuration, give up the validation...
				MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", "No ICConfigurationDescription reachable from this launch configuration"); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}

			// Step 4/ From this ICConfigurationDescription, reach the ICConfiguration, from which the actual
			// configuration values are accessible
			IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(cDesc);
			// The description may not map to a managed-build configuration; the toolchain cannot
			// be checked then, so the launch proceeds.
			if (cfg == null) {
				MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", "No ICConfiguration reachable from this launch configuration"); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}

			// Step 5/ Ask the ToolChain Helper whether the toolchain built into the ICConfiguration is valid
			if (com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper.isValidToolchain(cfg)) {
				return true;
			}
			// We do not want to show dialog, just return directly.
			if (false == showResolutionDialog) {
				return true;
			}

			// Step 6/ Remaining case: it is not a valid tool-chain
			// in this case, allow the user to change things in the Properties window of the launched project
			HashMap<IProject, ArrayList<IConfiguration>> invalidConfs = new HashMap<>();
			// Only the single configuration selected for this launch is reported, keyed by its
			// project.
			ArrayList<IConfiguration> list = new ArrayList<>();
			list.add(cfg);
			invalidConfs.put(project, list);
			// The launch result is whatever the UI provider reports for the resolution dialog.
			return ToolChainRegistry.getInstance().getUiProvider().reportInvalidConfigurations(invalidConfs, waitResolution);

		} catch (CoreException | BuildException e) {
			// After logging, control falls through to the final true.
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
		}
		return true;
	}
}
