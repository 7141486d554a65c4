/* Stand-in for the Eclipse workbench's IWorkbenchWindow, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {

	Shell getShell();
}
