/* Stand-in for CDT's IToolChain: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	IOption getOptionBySuperClassId(String optionId);
}
