/*
 * Project property tab that picks the toolchain for a build configuration: either the workspace
 * default or a fixed name and version pair. createControls builds the widgets, fills both combos
 * from the registered toolchain info providers and attaches listeners. Each user change recomputes
 * the shared selectedToolchain field through updateSelectedToolchain. updateData loads the
 * configuration's current toolchain into the controls and into selectedToolchain. performApply,
 * performOK and performDefaults write the toolchain id, version, default flag and a build-path
 * variable reference into toolchain options, and offer a full rebuild when the id, version or path
 * changed.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.debug.MCUDebugPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfoProvider;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;
import com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ToolchainSelectionTab extends AbstractCBuildPropertyTab{
	private Group mainGroup;
	private Button fixedButton;
	private Button defaultButton;
	private Combo typeCombo;
	private Combo versionCombo;
	private Label typeLabel;
	private Label versionLabel;
	/**
	 * Shared by the listeners and the three write methods; while it is null, performApply,
	 * performOK and performDefaults write nothing.
	 */
	private IToolChainInfo selectedToolchain;
	private Button openManagerButton;

	@Override
	protected void createControls(Composite parent) {
		// The superclass creates usercomp, which is the parent of every control built below.
		super.createControls(parent);
		usercomp.setLayout(new GridLayout());

		mainGroup = new Group(usercomp, SWT.NONE);
		mainGroup.setText("Select what toolchain to use");
		mainGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mainGroup.setLayout(new GridLayout(2, false));

		/******************	Default/Fixed **********************/
		defaultButton = new Button(mainGroup, SWT.RADIO);
		defaultButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		defaultButton.setText(UiMessages.PreferencePage_Toolchain_WorkspaceCfg);
		fixedButton = new Button(mainGroup, SWT.RADIO);
		// Both radios get the same layout data, so each spans the two columns.
		fixedButton.setLayoutData(GridDataFactory.copyData((GridData) defaultButton.getLayoutData()));
		fixedButton.setText("Fixed");

		// Holds the type and version rows, indented 25 pixels under the Fixed radio and spanning
		// both columns of mainGroup.
		Composite fixedComp = new Composite(mainGroup, SWT.NONE);
		GridData gData = new GridData();
		gData.horizontalIndent = 25;
		gData.horizontalSpan = 2;
		fixedComp.setLayoutData(gData);
		fixedComp.setLayout(new GridLayout(2, false));
		typeLabel = new Label(fixedComp, SWT.NONE);
		typeLabel.setText(UiMessages.PreferencePage_Toolchain_Type);
		// Read-only, so only names that a provider supplies can be chosen; updateUI and
		// filterVersion select entries by their exact text.
		typeCombo = new Combo(fixedComp, SWT.READ_ONLY);
		gData = new GridData();
		gData.widthHint = 230;
		typeCombo.setLayoutData(gData);
		versionLabel = new Label(fixedComp, SWT.NONE);
		versionLabel.setText(UiMessages.PreferencePage_Toolchain_Version);
		versionCombo = new Combo(fixedComp, SWT.READ_ONLY);
		// Copies the width hint so both combos are 230 pixels wide and line up.
		versionCombo.setLayoutData(GridDataFactory.copyData(gData));

		/******************	Toolchain Manager **********************/
		Group managerGroup = new Group(usercomp, SWT.NONE);
		managerGroup.setText("Toolchain Manager");
		managerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		managerGroup.setLayout(new GridLayout(1, false));

		Label managerLabel = new Label(managerGroup, SWT.WRAP);
		managerLabel.setText(UiMessages.PreferencePage_Toolchain_Short_Desc_Text);
		managerLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, false));

		openManagerButton = new Button(managerGroup, SWT.PUSH);
		openManagerButton.setText(UiMessages.PreferencePage_Open_Toolchain_Manager);
		openManagerButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		
		/********************************************************/
		loadToolchains();
		initListeners();
	}

	/**
	 * Fill in the Combo fields
	 */
	private void loadToolchains() {
		// Adds each provider's name and version once, deduplicated by text. Providers (A, 1.0),
		// (A, 2.0) and (B, 1.0) give type items A and B and version items 1.0 and 2.0, so every
		// version is listed until filterVersion narrows the list.
		for(IToolChainInfoProvider provider : ToolChainHelper.getToolChainInfoProviders()) {
			IToolChainInfo tcInfo = provider.getToolChainInfo();
			String tcName = tcInfo.getName();
			String tcVersion = tcInfo.getVersion();

			if(!Arrays.stream(typeCombo.getItems()).anyMatch(s -> s.equals(tcName)))
				typeCombo.add(tcName);
			if(!Arrays.stream(versionCombo.getItems()).anyMatch(s -> s.equals(tcVersion)))
				versionCombo.add(tcVersion);
		}
	}

	private void initListeners() {
		// The Fixed radio has no listener of its own: SWT also sends a selection event to the
		// radio that loses its selection, so this handler runs for both radio changes.
		defaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterVersion();
				updateSelectedToolchain();
			}
		});

		typeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Order matters: filterVersion must refill and select a version before
				// updateSelectedToolchain reads the version combo.
				filterVersion();
				updateSelectedToolchain();
			}
		});
		
		versionCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSelectedToolchain();
			}
		});
		
		openManagerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the preference dialog on the toolchain manager page; if no dialog can be
				// created, an error message tells the user how to reach the page by hand.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						MCUToolchainManagerPreferencePage.PAGE_ID, null, null);
				if(dialog != null) {
					dialog.open();
				} else {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error...", 
							"An error uccured, unable to open the preferences...\n\n" +
									"Try access it manually through the menu: Windows > Preferences > STM32Cube > Toolchain Manager");
				}
			}
		});
	}

	/**
	 * When the Type value is changed (combo) this method updates the Version combo
	 * with the entries corresponding to that type 
	 */
	protected void filterVersion() {
		// Rebuilds the version list from the providers whose name equals the current type text.
		// With providers (A, 1.0), (A, 2.0) and (B, 1.0), choosing A leaves 1.0 and 2.0 with 1.0
		// selected. A type text that matches no provider leaves the list empty with nothing
		// selected.
		versionCombo.removeAll();

		List<IToolChainInfo> filteredList = Arrays.stream(ToolChainHelper.getToolChainInfoProviders())
				.map(p -> p.getToolChainInfo())
				.filter(tcInfo -> tcInfo.getName().equals(typeCombo.getText()))
				.collect(Collectors.toList());

		for(IToolChainInfo tcInfo : filteredList) {
			String tcVersion = tcInfo.getVersion();
			if(!Arrays.stream(versionCombo.getItems()).anyMatch(s -> s.equals(tcVersion)))
				versionCombo.add(tcVersion);
		}

		// Selecting the first entry gives updateSelectedToolchain a version to match, instead of
		// keeping the previous toolchain.
		if(versionCombo.getItemCount() > 0)
			versionCombo.select(0);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Updates 'selectedToolchain' with the UI parameters
	 */
	private void updateSelectedToolchain() {
		// Default mode takes ToolChainHelper's default toolchain and disables the type and version
		// controls through updateUI.
		if(defaultButton.getSelection()) {
			selectedToolchain = ToolChainHelper.getDefaultToolChain();
			updateUI(selectedToolchain, true);
		} else {
			// When either combo has no selection, selectedToolchain keeps its earlier value.
			if(typeCombo.getSelectionIndex() >= 0) {
				if(versionCombo.getSelectionIndex() >= 0) {
					// Picks the first provider whose name and version both match the combo texts,
					// or null when no pair matches; a null then makes the write methods do
					// nothing.
					selectedToolchain = Arrays.stream(ToolChainHelper.getToolChainInfoProviders())
							.map(p -> p.getToolChainInfo())
							.filter(tcInfo -> tcInfo.getVersion().equals(versionCombo.getText()) 
									&& tcInfo.getName().equals(typeCombo.getText()))
							.findFirst().orElse(null);
				}
			}
			updateUI(selectedToolchain, false);
		}
	}

	/**
	 * src must not be null; a null current option value counts as a change.
	 */
	private boolean isDiff(String src, String dst) {
		return !src.equals(dst);
	}

	/**
	 * This method add these options into the build configuration
	 */
	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		// Nothing is written unless updateData, a listener or performDefaults has set a toolchain.
		if(selectedToolchain == null)
			return;

		IConfiguration cfgDest = getCfg();
		boolean rebuildReq = false;
		try {
			IToolChain tcDst = cfgDest.getToolChain();

			String optSrc = selectedToolchain.getId();
			IOption optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.type");
			// rebuildReq collects changes to the id, version and build path; a change to the
			// default flag alone never prompts a rebuild.
			rebuildReq |= isDiff(optSrc, optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, optSrc);

			optSrc = selectedToolchain.getVersion();
			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.version");
			rebuildReq |= isDiff(optSrc, optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, optSrc);

			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.default");
			// Records whether the Default radio is selected, so updateData can later restore the
			// radio through BuildSetupUtilities.isFixedDefaultToolchain.
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, defaultButton.getSelection());

			// Stores a variable reference instead of a literal path: a dynamic variable named X
			// becomes "${X}", which is resolved when the variable is substituted.
			String var = String.format("${%s}", selectedToolchain.getDynamicVariableName());
			// Here the path option id is looked up through ToolChainHelper from the configuration,
			// whereas performOK and performDefaults take it from selectedToolchain.
			optDst = tcDst.getOptionBySuperClassId(ToolChainHelper.getToolChainInfo(cfgDest).getBuildOptionPathId());
			rebuildReq |= isDiff(var, optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, var);
		} catch (BuildException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
		}
		
		if(rebuildReq) {
			performRebuild();
		}
	}

	/**
	 * This method add these options into the build configuration of the current resource description.
	 */
	@Override
	protected void performOK() {
		if(selectedToolchain == null)
			return;

		boolean rebuildReq = false;

		try {
			// Writes into the configuration behind the tab's current resource description, in the
			// same order and with the same change checks as performApply.
			IConfiguration cfgDest = getCfg(getResDesc().getConfiguration());
			IToolChain tcDst = cfgDest.getToolChain();
			IOption optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.type");

			rebuildReq |= isDiff(selectedToolchain.getId(), optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, selectedToolchain.getId());

			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.version");
			rebuildReq |= isDiff(selectedToolchain.getVersion(), optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, selectedToolchain.getVersion());

			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.default");
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, defaultButton.getSelection());

			optDst = tcDst.getOptionBySuperClassId(selectedToolchain.getBuildOptionPathId());
			String var = String.format("${%s}", selectedToolchain.getDynamicVariableName());
			rebuildReq |= isDiff(var, optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, var);
		} catch (BuildException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
		}

		if(rebuildReq)
			performRebuild();
	}

	/**
	 * This method check if the tab is visible for the project selected at the 'Project Explorer'.
	 * It will be visible in case the project is open and has the MCU project nature.
	 */
	@Override
	public boolean canBeVisible() {
		// The tab shows only for an open project with the MCU project nature; a CoreException
		// while checking the nature is logged and hides the tab.
		IProject project = page.getProject();

		if(project != null && project.isOpen()) {
			try {
				if(!project.isNatureEnabled("com.st.stm32cube.ide.mcu.MCUProjectNature"))
					return false;

				return true;
			} catch (CoreException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
			}
		}
		return false;
	}

	/**
	 * Updates the UI control values with the build configuration parameters 
	 */
	@Override
	protected void updateData(ICResourceDescription cfg) {
		try {
			ICConfigurationDescription config = cfg.getConfiguration();
			IToolChainInfo tcInfo = ToolChainHelper.getToolChainInfo(config);

			// A configuration with no toolchain info disables every selection control, which keeps
			// the user from choosing a toolchain that cannot be written.
			setEnabled(tcInfo != null);

			if(tcInfo != null) {
				// The stored default flag decides which radio is shown as selected.
				boolean isFixedDef = BuildSetupUtilities.isFixedDefaultToolchain(config);
				updateUI(tcInfo, isFixedDef);
			}

			// Set even when it is null, so a configuration without toolchain info makes later
			// apply, OK and defaults calls write nothing. On an exception the previous value
			// stays.
			selectedToolchain = tcInfo;
		} catch (BuildException | CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
		}
	}

	/**
	 * Enable/Disable ALL controls
	 * @param enabled
	 */
	private void setEnabled(boolean enabled) {
		// The toolchain manager button is not part of this set and stays enabled in every case.
		mainGroup.setEnabled(enabled);
		fixedButton.setEnabled(enabled);
		defaultButton.setEnabled(enabled);
		typeCombo.setEnabled(enabled);
		versionCombo.setEnabled(enabled);
		typeLabel.setEnabled(enabled);
		versionLabel.setEnabled(enabled);
	}

	/**
	 * Updates the UI elements with the parameters
	 * @param tcInfo
	 */
	private void updateUI(IToolChainInfo tcInfo, boolean isFixedDefault) {
		// The two radios are always set as opposites. Type and version controls are enabled only
		// in Fixed mode.
		defaultButton.setSelection(isFixedDefault);
		fixedButton.setSelection(!isFixedDefault);
		typeCombo.setEnabled(!isFixedDefault);
		versionCombo.setEnabled(!isFixedDefault);
		typeLabel.setEnabled(!isFixedDefault);
		versionLabel.setEnabled(!isFixedDefault);

		if(tcInfo != null) {
			// Entries are matched by text; a name or version missing from a combo leaves that
			// combo's previous selection in place.
			int i = typeCombo.indexOf(tcInfo.getName());
			if(i >= 0) {
				typeCombo.select(i);
			}
			i = versionCombo.indexOf(tcInfo.getVersion());
			if(i >= 0) {
				versionCombo.select(i);
			}
		}
	}

	/**
	 * Ask the user for the rebuild in order to apply the new changes of the toolchain,
	 * in case of answer is OK then a full rebuild of the project's configuration is performed
	 */
	private void performRebuild() {
		// Runs on the UI thread, because it uses Display.getCurrent() to find the parent shell for
		// the question dialog.
		boolean doRebuild = MessageDialog.openQuestion(
				Display.getCurrent().getActiveShell(), 
				"Confirm rebuild ?", 
				"The toolchain settings have changed. A full rebuild is required for changes to take effect. Do the full build now?");

		if(doRebuild) {
			// The project to rebuild comes from MCUDebugPlugin.getProjectRef() and its
			// configuration from ProjectHelper. When either the project or its C model element is
			// missing, no build runs.
			IProject project = MCUDebugPlugin.getProjectRef();
			if(project != null) {
				IConfiguration config =ProjectHelper.getConfigFromProject(project);
				ICProject cproject = CoreModel.getDefault().create(project);
				if(config != null && cproject != null) {
					Job job = new Job(String.format("Building '%s'...", project.getName())) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							try {
								// The builder's build path can contain variables, so it is
								// substituted before it is checked on disk.
								File binFolder = new File(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(config.getBuilder().getBuildPath()));
								// When the resolved output folder exists and holds files, a build
								// with the clean flag runs before the full build. A missing or
								// empty folder goes straight to the full build.
								if(binFolder != null && binFolder.exists() && binFolder.list().length > 0) {
									ManagedBuildManager.buildConfigurations(new IConfiguration[] { config }, null, monitor, true, IncrementalProjectBuilder.CLEAN_BUILD | IncrementalProjectBuilder.INCREMENTAL_BUILD);
								}
								ManagedBuildManager.buildConfigurations(new IConfiguration[] { config }, null, monitor, true, IncrementalProjectBuilder.FULL_BUILD);
							} catch (CoreException e) {
								MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
							}
							// Returns OK even after a CoreException, so build failures appear only
							// in the log.
							return Status.OK_STATUS;
						}
					};
					
					// Runs as a system-initiated background job, so no progress dialog opens.
					job.setUser(false);
					job.schedule();
				}
			}
		}
	}

	/** Not needed */
	@Override
	protected void updateButtons() {}	
	
	/**
	 * Selects the default toolchain and writes it into the build configuration
	 * of the current resource description.
	 */
	@Override
	protected void performDefaults() {
		// Takes the first provider marked default. If none is, selectedToolchain and the radios
		// keep their previous state, and nothing is written while no toolchain is selected.
		for(IToolChainInfoProvider provider : ToolChainHelper.getToolChainInfoProviders()) {
			IToolChainInfo tcInfo = provider.getToolChainInfo();
			if(tcInfo.isDefault()) {
				selectedToolchain = tcInfo;
				updateUI(tcInfo, true);
				break;
			}
		}
		// Also reached with a value from updateData or a listener when no provider is marked
		// default; that earlier toolchain is then written again.
		if(selectedToolchain == null)
			return;
		
		boolean rebuildReq = false;

		try {
			// Same write sequence as performOK, applied to the configuration behind the tab's
			// current resource description.
			IConfiguration cfgDest = getCfg(getResDesc().getConfiguration());
			IToolChain tcDst = cfgDest.getToolChain();
			IOption optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.type");

			rebuildReq |= isDiff(selectedToolchain.getId(), optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, selectedToolchain.getId());

			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.version");
			rebuildReq |= isDiff(selectedToolchain.getVersion(), optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, selectedToolchain.getVersion());

			optDst = tcDst.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.option.internal.toolchain.default");
			// After a default provider is found, updateUI has selected the Default radio, so true
			// is written; otherwise the radio's previous state is written.
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, defaultButton.getSelection());

			optDst = tcDst.getOptionBySuperClassId(selectedToolchain.getBuildOptionPathId());
			String var = String.format("${%s}", selectedToolchain.getDynamicVariableName());
			rebuildReq |= isDiff(var, optDst.getStringValue());
			ManagedBuildManager.setOption(cfgDest, tcDst, optDst, var);
		} catch (BuildException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.build", e);
		}

		if(rebuildReq)
			performRebuild();
	}


	
}
