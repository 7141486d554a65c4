/* Stand-in for CDT's IConfiguration: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	String getName();

	IToolChain getToolChain();

	IBuilder getBuilder();
}
