/* Stand-in for the Eclipse workbench's IWorkbench, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {

	Display getDisplay();

	IWorkbenchWindow getActiveWorkbenchWindow();
}
