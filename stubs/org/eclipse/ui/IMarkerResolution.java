/* Stand-in for the Eclipse workbench's IMarkerResolution, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.core.resources.IMarker;

public interface IMarkerResolution {

	String getLabel();

	void run(IMarker marker);
}
