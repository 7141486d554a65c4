/* Stand-in for the Eclipse workbench's PlatformUI, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The workbench of the host: the default display, and one window whose shell is made on first
 * use, on the display's thread.
 */
public final class PlatformUI {

	private static Shell windowShell;

	private static final IWorkbenchWindow WINDOW = () -> {
		if (windowShell == null || windowShell.isDisposed()) {
			windowShell = new Shell(Display.getDefault());
			windowShell.setText("Workbench"); //$NON-NLS-1$
		}
		return windowShell;
	};

	private static final IWorkbench WORKBENCH = new IWorkbench() {
		@Override
		public Display getDisplay() {
			return Display.getDefault();
		}

		@Override
		public IWorkbenchWindow getActiveWorkbenchWindow() {
			return WINDOW;
		}
	};

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
