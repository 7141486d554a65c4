/* Stand-in for CDT's IOption: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	String getId();

	String getStringValue() throws BuildException;
}
