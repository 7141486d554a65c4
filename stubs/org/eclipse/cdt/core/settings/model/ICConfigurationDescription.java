/* Stand-in for CDT's ICConfigurationDescription: only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription extends ICResourceDescription {

	String getId();
}
