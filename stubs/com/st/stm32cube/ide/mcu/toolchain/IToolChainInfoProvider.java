/* Stand-in for the IDE vendor's toolchain core: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfoProvider {

	IToolChainInfo getToolChainInfo();
}
