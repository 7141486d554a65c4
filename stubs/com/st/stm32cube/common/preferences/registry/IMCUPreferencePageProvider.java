/* Stand-in for the IDE vendor's preferences registry: only the members this plug-in calls. */
package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IMCUPreferencePageProvider {

	String getPrimaryCategoryHyperLinkLabelSuffix();

	String getPreferencePageId();

	void initDefaults(IPreferenceStore store);
}
