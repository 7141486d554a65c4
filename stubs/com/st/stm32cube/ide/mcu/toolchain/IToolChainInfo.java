/* Stand-in for the IDE vendor's toolchain core: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfo extends Comparable<IToolChainInfo> {

	String getId();

	String getName();

	String getVersion();

	/** The id and the version joined by a dot. */
	String getFullQualifiedId();

	boolean isDefault();

	String getDynamicVariableName();

	String getBuildOptionPathId();
}
