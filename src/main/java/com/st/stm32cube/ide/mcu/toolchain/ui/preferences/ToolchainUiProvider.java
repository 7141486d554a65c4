/*
 * Gives the toolchain code its UI side: string preferences read from the shared MCU preference
 * store, and a resolution dialog for invalid build configurations, run on the workbench display
 * thread. reportInvalidConfigurations hands runInUi to that thread and passes the dialog's outcome
 * back to its caller only when it waits.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.toolchain.UiProvider;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.ProjectSettingsResolutionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class ToolchainUiProvider extends UiProvider {

	/**
	 * Returns "" when the plugin or its store is unavailable, and also for a key the store does
	 * not hold.
	 */
	public String getPreference(String key) {
		MCUPreferencesPlugin plug = MCUPreferencesPlugin.getDefault();
		if (plug != null) {
			IPreferenceStore store = plug.getPreferenceStore();
			if (store != null) {
				return store.getString(key);
			}
		}
		return "";
	}

	@Override
	public boolean reportInvalidConfigurations(HashMap<IProject, ArrayList<IConfiguration>> invalidConfs,
			boolean waitResolution) {
		// Carries the result out of the lambda; it stays false until the dialog has run.
		AtomicBoolean ret = new AtomicBoolean(false);
		if(waitResolution) {
			// syncExec blocks until the dialog closes, so ret holds its outcome when read below.
			PlatformUI.getWorkbench().getDisplay().syncExec(()-> ret.set(runInUi(invalidConfs)));
		}else {
			// asyncExec returns at once, so ret is normally still false when read below; the later
			// dialog outcome does not reach this caller.
			PlatformUI.getWorkbench().getDisplay().asyncExec(()-> ret.set(runInUi(invalidConfs)));
		}
		return ret.get();
	}

	private boolean runInUi(HashMap<IProject, ArrayList<IConfiguration>> invalidConfs) {
		// Runs on the display thread, so the workbench display's active shell can parent the
		// dialog.
		ProjectSettingsResolutionDialog dialog = new ProjectSettingsResolutionDialog(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				invalidConfs);
		// Any code other than OK counts as leaving without a valid state.
		if (dialog.open() != Window.OK) {
			MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.toolchain.ui",
					"Leaving project(s) build(s) configuration(s) fixer without reaching a valid state...");
			return false;
		}
		return true;
	}

}
