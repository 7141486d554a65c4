/* Stand-in for the Eclipse workbench's WorkbenchMarkerResolution, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui.views.markers;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution2;

public abstract class WorkbenchMarkerResolution implements IMarkerResolution2 {

	public abstract IMarker[] findOtherMarkers(IMarker[] markers);
}
