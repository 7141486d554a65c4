/* Stand-in for CDT's IBuilder: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {

	String getBuildPath();
}
