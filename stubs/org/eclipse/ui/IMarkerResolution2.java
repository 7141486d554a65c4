/* Stand-in for the Eclipse workbench's IMarkerResolution2, which works only inside a started Eclipse: only the members this plug-in calls. */
package org.eclipse.ui;

import org.eclipse.swt.graphics.Image;

public interface IMarkerResolution2 extends IMarkerResolution {

	String getDescription();

	Image getImage();
}
