/* Stand-in for CDT's AbstractCBuildPropertyTab: only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A tab of {@link BuildPropertyPage}, which sets the page and the resource description it edits.
 */
public abstract class AbstractCBuildPropertyTab {

	protected Composite usercomp;

	protected BuildPropertyPage page;

	ICResourceDescription resDesc;

	protected void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
	}

	public IConfiguration getCfg() {
		return getCfg(resDesc.getConfiguration());
	}

	public IConfiguration getCfg(ICConfigurationDescription cfgDesc) {
		return ManagedBuildManager.getConfigurationForDescription(cfgDesc);
	}

	public ICResourceDescription getResDesc() {
		return resDesc;
	}

	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected void performOK() {
		// Nothing to do
	}

	protected abstract void updateData(ICResourceDescription cfg);

	protected abstract void updateButtons();

	public boolean canBeVisible() {
		return true;
	}

	public void setVisible(boolean visible) {
		usercomp.setVisible(visible);
	}
}
