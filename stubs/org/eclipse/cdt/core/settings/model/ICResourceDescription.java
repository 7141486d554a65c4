/* Stand-in for CDT's ICResourceDescription: only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICResourceDescription {

	ICConfigurationDescription getConfiguration();
}
