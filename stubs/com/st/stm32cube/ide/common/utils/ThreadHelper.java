/* Stand-in for the IDE vendor's common utilities: only the members this plug-in calls. */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.ui.PlatformUI;

public class ThreadHelper {

	public static void runInUiThreadAsync(Runnable runnable) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
	}
}
