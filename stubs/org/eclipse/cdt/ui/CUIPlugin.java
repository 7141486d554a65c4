/* Stand-in for CDT's UI plug-in: only the members this plug-in calls. */
package org.eclipse.cdt.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CUIPlugin extends AbstractUIPlugin {

	private static final CUIPlugin PLUGIN = new CUIPlugin();

	public static CUIPlugin getDefault() {
		return PLUGIN;
	}
}
