/* Stand-in for the IDE vendor's build setup plug-in: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.build.setup;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class BuildSetupUtilities {

	public static final String OPTION_PREFIX = "com.st.stm32cube.ide.mcu.option.internal.toolchain."; //$NON-NLS-1$

	public static String option(IConfiguration cfg, String name) throws BuildException {
		return cfg.getToolChain().getOptionBySuperClassId(OPTION_PREFIX + name).getStringValue();
	}

	/** Writes the type, version, default flag and path variable options of the configuration. */
	public static void setToolchain(IConfiguration cfg, IToolChainInfo tcInfo, boolean useDefault) throws CoreException {
		IToolChain tc = cfg.getToolChain();
		try {
			ManagedBuildManager.setOption(cfg, tc, tc.getOptionBySuperClassId(OPTION_PREFIX + "type"), tcInfo.getId()); //$NON-NLS-1$
			ManagedBuildManager.setOption(cfg, tc, tc.getOptionBySuperClassId(OPTION_PREFIX + "version"), tcInfo.getVersion()); //$NON-NLS-1$
			ManagedBuildManager.setOption(cfg, tc, tc.getOptionBySuperClassId(OPTION_PREFIX + "default"), useDefault); //$NON-NLS-1$
			ManagedBuildManager.setOption(cfg, tc, tc.getOptionBySuperClassId(tcInfo.getBuildOptionPathId()),
					String.format("${%s}", tcInfo.getDynamicVariableName())); //$NON-NLS-1$
		} catch (BuildException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
	}

	public static boolean isFixedDefaultToolchain(ICConfigurationDescription cfgDesc) throws BuildException {
		return Boolean.parseBoolean(option(ManagedBuildManager.getConfigurationForDescription(cfgDesc), "default")); //$NON-NLS-1$
	}
}
