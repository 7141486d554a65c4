/* Stand-in for the IDE vendor's toolchain core: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

import host.Workspace;

/**
 * The installed toolchains are those the host state marks installed; a configuration names its
 * toolchain in the type, version and default options.
 */
public class ToolChainHelper {

	public static IToolChainInfoProvider[] getToolChainInfoProviders() {
		return Workspace.keys("toolchain").stream() //$NON-NLS-1$
				.filter(k -> Boolean.parseBoolean(Workspace.get("toolchain." + k + ".installed"))) //$NON-NLS-1$ //$NON-NLS-2$
				.map(Info::new).toArray(IToolChainInfoProvider[]::new);
	}

	public static String getToolChainType(IConfiguration cfg) throws BuildException {
		return BuildSetupUtilities.option(cfg, "type"); //$NON-NLS-1$
	}

	public static String getToolChainVersion(IConfiguration cfg) throws BuildException {
		return BuildSetupUtilities.option(cfg, "version"); //$NON-NLS-1$
	}

	/** The installed toolchain the configuration names, the workspace default when its default flag is set. */
	public static IToolChainInfo getToolChainInfo(IConfiguration cfg) throws BuildException {
		if (Boolean.parseBoolean(BuildSetupUtilities.option(cfg, "default"))) { //$NON-NLS-1$
			return getDefaultToolChain();
		}
		String type = getToolChainType(cfg);
		String version = getToolChainVersion(cfg);
		return Arrays.stream(getToolChainInfoProviders()).map(IToolChainInfoProvider::getToolChainInfo)
				.filter(i -> i.getId().equals(type) && i.getVersion().equals(version)).findFirst().orElse(null);
	}

	public static IToolChainInfo getToolChainInfo(ICConfigurationDescription cfgDesc) throws BuildException, CoreException {
		IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(cfgDesc);
		if (cfg == null) {
			throw new CoreException(Status.error("No build configuration for " + cfgDesc.getId())); //$NON-NLS-1$
		}
		return getToolChainInfo(cfg);
	}

	public static boolean isValidToolchain(IConfiguration cfg) throws BuildException {
		return getToolChainInfo(cfg) != null;
	}

	/**
	 * The default the user stored, read through the UI provider, when it is installed; else the
	 * highest installed toolchain that declares itself default.
	 */
	public static IToolChainInfo getDefaultToolChain() {
		UiProvider ui = ToolChainRegistry.getInstance().getUiProvider();
		String type = ui == null ? "" : ui.getPreference("user_defined_default_toolchain_type"); //$NON-NLS-1$ //$NON-NLS-2$
		String version = ui == null ? "" : ui.getPreference("user_defined_default_toolchain_version"); //$NON-NLS-1$ //$NON-NLS-2$
		IToolChainInfo best = null;
		for (IToolChainInfoProvider p : getToolChainInfoProviders()) {
			IToolChainInfo i = p.getToolChainInfo();
			if (i.getId().equals(type) && i.getVersion().equals(version)) {
				return i;
			}
			if (i.isDefault() && (best == null || i.compareTo(best) > 0)) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * True when every configuration of the project has a valid toolchain; else the UI provider's
	 * answer when showResolutionDialog, else false.
	 */
	public static boolean validateProject(IProject project, boolean showResolutionDialog, boolean waitResolution) {
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project, false);
		if (desc == null) {
			return true;
		}
		ArrayList<IConfiguration> invalid = new ArrayList<>();
		for (ICConfigurationDescription cfgDesc : desc.getConfigurations()) {
			IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(cfgDesc);
			try {
				if (!isValidToolchain(cfg)) {
					invalid.add(cfg);
				}
			} catch (BuildException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain", e); //$NON-NLS-1$
			}
		}
		if (invalid.isEmpty()) {
			return true;
		}
		if (!showResolutionDialog) {
			return false;
		}
		HashMap<IProject, ArrayList<IConfiguration>> invalidConfs = new HashMap<>();
		invalidConfs.put(project, invalid);
		return ToolChainRegistry.getInstance().getUiProvider().reportInvalidConfigurations(invalidConfs, waitResolution);
	}

	/** A toolchain of the host description, under toolchain.&lt;key&gt;. */
	private static final class Info implements IToolChainInfo, IToolChainInfoProvider {

		private final String key;

		Info(String key) {
			this.key = key;
		}

		private String get(String name) {
			return Workspace.get("toolchain." + key + "." + name); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public IToolChainInfo getToolChainInfo() {
			return this;
		}

		@Override
		public String getId() {
			return get("id"); //$NON-NLS-1$
		}

		@Override
		public String getName() {
			return get("name"); //$NON-NLS-1$
		}

		@Override
		public String getVersion() {
			return get("version"); //$NON-NLS-1$
		}

		@Override
		public String getFullQualifiedId() {
			return getId() + "." + getVersion(); //$NON-NLS-1$
		}

		@Override
		public boolean isDefault() {
			return Boolean.parseBoolean(get("default")); //$NON-NLS-1$
		}

		@Override
		public String getDynamicVariableName() {
			return (getId().substring(getId().lastIndexOf('.') + 1) + "_" + getVersion()).replaceAll("\\W", "_") + "_path"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		@Override
		public String getBuildOptionPathId() {
			return BuildSetupUtilities.OPTION_PREFIX + "path"; //$NON-NLS-1$
		}

		/** By id, then by version, numeric segments compared as numbers. */
		@Override
		public int compareTo(IToolChainInfo o) {
			int c = getId().compareTo(o.getId());
			String[] a = getVersion().split("\\."); //$NON-NLS-1$
			String[] b = o.getVersion().split("\\."); //$NON-NLS-1$
			for (int i = 0; c == 0 && i < Math.min(a.length, b.length); i++) {
				c = a[i].matches("\\d+") && b[i].matches("\\d+") ? Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i])) : a[i].compareTo(b[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return c != 0 ? c : Integer.compare(a.length, b.length);
		}

		@Override
		public String toString() {
			return getFullQualifiedId();
		}
	}
}
