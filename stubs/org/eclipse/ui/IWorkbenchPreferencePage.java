/* Stand-in for the Eclipse workbench's IWorkbenchPreferencePage, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

public interface IWorkbenchPreferencePage extends IPreferencePage {

	void init(IWorkbench workbench);
}
