/* Stand-in for the IDE vendor's external tools plug-in: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.externaltools;

public interface IMCUExternalTool {

	String getBundleId();
}
