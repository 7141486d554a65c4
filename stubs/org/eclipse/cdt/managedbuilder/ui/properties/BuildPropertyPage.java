/* Stand-in for CDT's build settings property page: it hosts the tabs registered at org.eclipse.cdt.ui.cPropertyTab. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The properties of one project: the registered tabs that can be visible, on the project's active
 * configuration, with Restore Defaults, Apply, OK and Cancel.
 */
public class BuildPropertyPage extends Dialog {

	private static final int DEFAULTS_ID = IDialogConstants.CLIENT_ID;
	private static final int APPLY_ID = IDialogConstants.CLIENT_ID + 1;

	private final IProject project;
	private final List<AbstractCBuildPropertyTab> tabs = new ArrayList<>();

	public BuildPropertyPage(Shell shell, IProject project) {
		super(shell);
		this.project = project;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public IProject getProject() {
		return project;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Properties for " + project.getName()); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// This writable description is never saved back through CoreModel.setProjectDescription
		// here, so Apply and OK keep only what the tabs store themselves, unlike CDT's page.
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project, true);
		TabFolder folder = new TabFolder(area, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.ui.cPropertyTab")) { //$NON-NLS-1$
			try {
				AbstractCBuildPropertyTab tab = (AbstractCBuildPropertyTab) e.createExecutableExtension("class"); //$NON-NLS-1$
				tab.page = this;
				if (desc == null || !tab.canBeVisible()) {
					continue;
				}
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(e.getAttribute("name")); //$NON-NLS-1$
				Composite comp = new Composite(folder, SWT.NONE);
				comp.setLayout(new FillLayout());
				tab.createControls(comp);
				item.setControl(comp);
				// Each tab edits only the active configuration, with no way to choose another,
				// unlike CDT's page, which offers a configuration selector.
				tab.resDesc = desc.getActiveConfiguration();
				tab.updateData(tab.resDesc);
				tabs.add(tab);
			} catch (CoreException ex) {
				new Label(area, SWT.NONE).setText(ex.getMessage());
			}
		}
		if (tabs.isEmpty()) {
			new Label(area, SWT.NONE).setText("No build settings for this project."); //$NON-NLS-1$
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, DEFAULTS_ID, "Restore &Defaults", false); //$NON-NLS-1$
		createButton(parent, APPLY_ID, "&Apply", false); //$NON-NLS-1$
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == DEFAULTS_ID) {
			tabs.forEach(AbstractCBuildPropertyTab::performDefaults);
		} else if (buttonId == APPLY_ID) {
			tabs.forEach(t -> t.performApply(t.resDesc, t.resDesc));
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		tabs.forEach(AbstractCBuildPropertyTab::performOK);
		super.okPressed();
	}
}
