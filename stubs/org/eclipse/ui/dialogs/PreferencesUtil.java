/* Stand-in for the Eclipse workbench's PreferencesUtil, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui.dialogs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public final class PreferencesUtil {

	private PreferencesUtil() {
	}

	/**
	 * A preference dialog on the page registered at org.eclipse.ui.preferencePages under pageId;
	 * null when no page is registered under it or the page can't be made.
	 */
	public static PreferenceDialog createPreferenceDialogOn(Shell shell, String pageId, String[] displayedIds, Object data) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages")) { //$NON-NLS-1$
			if (pageId.equals(e.getAttribute("id"))) { //$NON-NLS-1$
				try {
					IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) e.createExecutableExtension("class"); //$NON-NLS-1$
					page.init(PlatformUI.getWorkbench());
					page.setTitle(e.getAttribute("name")); //$NON-NLS-1$
					PreferenceManager manager = new PreferenceManager();
					manager.addToRoot(new PreferenceNode(pageId, page));
					PreferenceDialog dialog = new PreferenceDialog(shell, manager);
					dialog.setSelectedNode(pageId);
					return dialog;
				} catch (CoreException ex) {
					return null;
				}
			}
		}
		return null;
	}
}
