/*
 * Preference page that lists toolchains and lets the user pick which one is stored as the default,
 * and install or uninstall toolchain units. createContents builds the table and buttons, then
 * calls loadUnits, loadDefaultToolchains and initListeners. loadUnits shows installed p2 units and
 * provider infos at once. It then starts a background job that fetches every available toolchain
 * unit and appends the ones not already listed. The state shared between the table, the handlers
 * and performOk is the viewer's array of ResolvedLocalIU rows, whose isDefault flags are changed
 * in place, and selectedDefaultToolchain, which performOk saves under two preference keys.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfoProvider;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.Activator;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Each table row is a ResolvedLocalIU, and the viewer input is an array of them. The page also
 * gives the preference registry default values for the two stored keys through initDefaults.
 */
@SuppressWarnings("restriction")
public class MCUToolchainManagerPreferencePage extends PreferencePage
	implements IWorkbenchPreferencePage, IMCUPreferencePageProvider {

	/**
	 * Returned by getPreferencePageId, one of the methods the preference page provider interface
	 * requires.
	 */
	public static final String PAGE_ID = "com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage"; //$NON-NLS-1$

	private Button installButton;
	private Button uninstallButton;
	private Button reloadButton;
	private TableViewer toolchainsViewer;
	private ProgressBar progressBar;
	private Label progressLabel;
	/**
	 * Greatest toolchain info, by compareTo, among those whose isDefault is true. It is found by
	 * the provider scan in loadDefaultToolchains and only replaced by a greater one. Its row gets
	 * the gray arrow while no row is marked by the user.
	 */
	private IToolChainInfo toolDefaultToolchain;
	/**
	 * Toolchain chosen by the user and not yet saved. performOk writes its id and version, or
	 * empty strings when it is null.
	 */
	private IToolChainInfo selectedDefaultToolchain;
	private Button setDefaultButton;

	/**
	 * One table row. It pairs a p2 installable unit with a registered toolchain info, and either
	 * of the two may be null. It also holds the install state, whether the product unit requires
	 * it, and the user-default flag.
	 */
	private static class ResolvedLocalIU {

		protected final IInstallableUnit iu;
		protected final State state;
		/**
		 * True when a requirement of the product unit matches iu. Such rows are drawn in italic
		 * dark gray and never get the uninstall button enabled.
		 */
		protected final boolean partOfRootIu;
		/**
		 * The only mutable field. The set-default handler clears it on every row before setting it
		 * on one, performDefaults clears it everywhere, and loadDefaultToolchains sets it on one
		 * matching row.
		 */
		protected boolean isDefault;
		protected final IToolChainInfo tcInfo;

		/**
		 * Install state; toString returns the localized text shown in the State column.
		 */
		protected enum State {

			INSTALLED(UiMessages.PreferencePage_Toolchain_State_Installed),
			NOT_INSTALLED(UiMessages.PreferencePage_Toolchain_State_Available);

			private String str;

			State(String string){
				str = string;
			}

			@Override
			public String toString() {
				return str;
			}
		}

		public ResolvedLocalIU(final IInstallableUnit iu, State state, boolean partOfRootIu, IToolChainInfo tcInfo) {
			this.iu = iu;
			this.tcInfo = tcInfo;
			this.state = state;
			this.partOfRootIu = partOfRootIu;
		}

		/**
		 * Takes the version from the toolchain info when there is one, otherwise from the unit's
		 * version property. The result is empty when both are null and null when the unit lacks
		 * the property.
		 */
		public String getVersion() {
			String version = ""; //$NON-NLS-1$
			if(tcInfo != null) {
				version = tcInfo.getVersion();
			}
			else if(iu != null) {
				version = iu.getProperty("stm32cubeide_toolchain_version", null); //$NON-NLS-1$
			}
			return version ;
		}

		/**
		 * Same lookup order as getVersion, applied to the name.
		 */
		public String getName(){
			String name = ""; //$NON-NLS-1$
			if(tcInfo != null) {
				name = tcInfo.getName();
			}
			else if(iu != null) {
				name = iu.getProperty("stm32cubeide_toolchain_name", null); //$NON-NLS-1$
			}
			return name ;
		}

		/**
		 * Compares units with equals but toolchain infos by identity, and includes the mutable
		 * isDefault flag. partOfRootIu is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj){
				return true;
			}
			else if (obj instanceof ResolvedLocalIU){
				ResolvedLocalIU other = (ResolvedLocalIU) obj;
				if((this.iu == other.iu || (this.iu != null && this.iu.equals(other.iu))) &&
						this.tcInfo == other.tcInfo &&
						this.state == other.state &&
						this.isDefault == other.isDefault){
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares identifier with the info's full qualified id, or else with the unit's toolchain
		 * id property. loadDefaultToolchains builds its identifier as id, a dot, then version, to
		 * match this value. With both fields null, only an empty identifier matches.
		 */
		public boolean is(String identifier) {
			String id="";
			if(tcInfo != null) {
				id = tcInfo.getFullQualifiedId();
			}
			else if(iu != null) {
				id = iu.getProperty("stm32cubeide_toolchain_id", null); //$NON-NLS-1$
			}
			return id.equals(identifier);
		}
	}

	public MCUToolchainManagerPreferencePage() {
		super(UiMessages.PreferencePage_Toolchain_PageDescription_Title);
		setDescription(UiMessages.PreferencePage_Toolchain_Desc_Text);
	}

	@Override
	public String getPrimaryCategoryHyperLinkLabelSuffix() {
		return UiMessages.PreferencePage_Toolchain_PageHyperLink_Label;
	}

	@Override
	public String getPreferencePageId() {
		return PAGE_ID;
	}

	/**
	 * Builds the list group, two note labels, four buttons that all start disabled, and a hidden
	 * progress area. The three calls at the end must run in this order: loadDefaultToolchains
	 * reads the input set by loadUnits, and initListeners needs the buttons.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Create the Page Area
		final Composite pageArea = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		pageArea.setLayout(mainLayout);
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Group toolchainListGroup = new Group(pageArea, SWT.NONE);{
			toolchainListGroup.setLayout(new GridLayout(1, false));
			toolchainListGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			toolchainListGroup.setText(UiMessages.PreferencePage_Toolchain_List_Group_Label);


			// Single selection, so each handler reads only getFirstElement.
			toolchainsViewer = new TableViewer(toolchainListGroup, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.FULL_SELECTION | SWT.BORDER);
			// Every setInput call in this class passes a ResolvedLocalIU array, which is why
			// several methods cast getInput() to that type.
			toolchainsViewer.setContentProvider(ArrayContentProvider.getInstance());
			Table toolchainsTable = toolchainsViewer.getTable();
			toolchainsTable.setHeaderVisible(true);
			toolchainsTable.setLinesVisible(true);

			toolchainsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// default
			final TableViewerColumn defaultColumn = new TableViewerColumn(toolchainsViewer, SWT.NONE);
			defaultColumn.getColumn().setWidth(50);
			defaultColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Default_Column);

			// This column shows no text, only the arrow image drawn by DefaultColumnLabelProvider.
			defaultColumn.setLabelProvider(new DefaultColumnLabelProvider(toolchainsViewer));

			// Name
			final TableViewerColumn nameColumn = new TableViewerColumn(toolchainsViewer, SWT.NONE);
			nameColumn.getColumn().setWidth(140);
			nameColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Name_Column);

			// Rows required by the product unit get italic dark gray text. Returning null keeps
			// the table's normal font and color.
			nameColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if(element instanceof ResolvedLocalIU){
						return ((ResolvedLocalIU)element).getName();
					}
					else {
						return ""; //$NON-NLS-1$
					}
				}

				@Override
				public Font getFont(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
					}
					else {
						return null;
					}
				}

				@Override
				public Color getForeground(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
					}
					else {
						return null;
					}
				}
			});

			// Version
			final TableViewerColumn versionColumn = new TableViewerColumn(toolchainsViewer, SWT.NONE);
			versionColumn.getColumn().setWidth(120);
			versionColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Version_Column);

			// Uses the same product-row styling as the name column.
			versionColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if(element instanceof ResolvedLocalIU){
						return ((ResolvedLocalIU)element).getVersion();
					}
					else {
						return ""; //$NON-NLS-1$
					}
				}
				@Override
				public Font getFont(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
					}
					else {
						return null;
					}
				}
				@Override
				public Color getForeground(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
					}
					else {
						return null;
					}
				}
			});

			// State
			final TableViewerColumn stateColumn = new TableViewerColumn(toolchainsViewer, SWT.NONE);
			stateColumn.getColumn().setWidth(160);
			stateColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_State_Column);

			// Uses the same product-row styling as the name and version columns.
			stateColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if(element instanceof ResolvedLocalIU){
						// An installed row required by the product shows the second
						// space-separated token of the eclipse.buildId system property. If that
						// property is missing or has no second token, the exception is swallowed
						// and the enum text is used instead.
						if(((ResolvedLocalIU)element).state == ResolvedLocalIU.State.INSTALLED &&
								((ResolvedLocalIU) element).partOfRootIu){
							try {
								return "installed with STM32CubeIDE "+System.getProperty("eclipse.buildId").split(" ")[1]; //$NON-NLS-1$
							} catch (Throwable e) {
								// Nothing to do
							}

						}
						return ((ResolvedLocalIU)element).state.toString();
					}
					else {
						return ""; //$NON-NLS-1$
					}
				}
				@Override
				public Font getFont(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
					}
					else {
						return null;
					}
				}

				@Override
				public Color getForeground(Object element) {
					if(element instanceof ResolvedLocalIU && ((ResolvedLocalIU) element).partOfRootIu){
						return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
					}
					else {
						return null;
					}
				}
			});

			// Both notes sit under the table in italics.
			Label noteDefaultLabel = new Label(toolchainListGroup, SWT.NONE);
			noteDefaultLabel.setText(UiMessages.PreferencePage_Toolchain_Note_Default);
			noteDefaultLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));


			Label noteLabel = new Label(toolchainListGroup, SWT.NONE);
			noteLabel.setText(UiMessages.PreferencePage_Toolchain_Note_Label);
			noteLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));

			final Composite toolchainButtonsComposite = new Composite(toolchainListGroup, SWT.NONE);{
				// Four columns keep all four buttons on one row. The set-default button grabs the
				// spare width and aligns left, which pushes the other three to the right.
				toolchainButtonsComposite.setLayout(new GridLayout(4, false));
				toolchainButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

				setDefaultButton = new Button(toolchainButtonsComposite, SWT.PUSH);
				setDefaultButton.setText(UiMessages.PreferencePage_Toolchain_SetDefault_Button);
				setDefaultButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
				// updateButtonsStates enables the row-dependent buttons on each selection change,
				// and the loader job enables reload once it finishes.
				setDefaultButton.setEnabled(false);

				reloadButton = new Button(toolchainButtonsComposite, SWT.PUSH);
				reloadButton.setText(UiMessages.PreferencePage_Toolchain_Reload_Button);
				reloadButton.setToolTipText(UiMessages.PreferencePage_Toolchain_Reload_Tooltip);
				reloadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
				reloadButton.setEnabled(false);

				installButton = new Button(toolchainButtonsComposite, SWT.PUSH);
				installButton.setText(UiMessages.PreferencePage_Toolchain_Install_Button);
				installButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
				installButton.setEnabled(false);

				uninstallButton = new Button(toolchainButtonsComposite, SWT.PUSH);
				uninstallButton.setText(UiMessages.PreferencePage_Toolchain_Uninstall_Button);
				uninstallButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
				uninstallButton.setEnabled(false);
			}

			// Holds the fetch label and bar. The reload handler makes this composite visible and
			// the loader job hides it again when it ends.
			Composite progressComp = new Composite(parent, SWT.NONE);{
				GridLayout gl = new GridLayout(1, false);
				gl.verticalSpacing = 1;
				progressComp.setLayout(gl);
				progressComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

				progressLabel = new Label(progressComp, SWT.NONE);
				progressLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				progressLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
				progressLabel.setForeground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				progressLabel.setText(UiMessages.PreferencePage_Toolchain_Fetching_Repo);
				// The label and bar stay hidden until the job's monitor begins a task.
				progressLabel.setVisible(false);
				progressBar = new ProgressBar(progressComp, SWT.SMOOTH);
				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
				// Thin bar with a range of 0 to 100, so the monitor wrapper can pass a percentage
				// straight to setSelection.
				gd.heightHint = 5;
				progressBar.setLayoutData(gd);
				progressBar.setBackground(progressLabel.getBackground());
				progressBar.setVisible(false);
				progressBar.setMinimum(0);
				progressBar.setMaximum(100);
			}

			loadUnits();
			loadDefaultToolchains();
			initListeners();
		}
		return pageArea;
	}

	/**
	 * Finds the row to mark as the user default. When selectedDefaultToolchain is null, it scans
	 * every provider: it keeps the greatest isDefault info as toolDefaultToolchain and takes the
	 * info whose id and version equal the stored keys. When a selection already exists, as on
	 * reload, the scan is skipped. It then marks the first installed row whose identifier is
	 * id.version. For example, stored type X and version 1.2 give X.1.2. The raw stored strings
	 * are used when no info matched.
	 */
	private void loadDefaultToolchains() {
		IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
		String prefTypeId = store.getString("user_defined_default_toolchain_type"); //$NON-NLS-1$
		String prefVersion = store.getString("user_defined_default_toolchain_version"); //$NON-NLS-1$

		IToolChainInfo userDefInfo = selectedDefaultToolchain;
		if(userDefInfo == null) {
			for (IToolChainInfoProvider provider : ToolChainHelper.getToolChainInfoProviders()) {
				IToolChainInfo tcInfo = provider.getToolChainInfo();
				if(tcInfo.isDefault() &&
						(toolDefaultToolchain == null || tcInfo.compareTo(toolDefaultToolchain) > 0)) {
					toolDefaultToolchain = tcInfo;
				}
				if(tcInfo.getId().equals(prefTypeId) &&
						tcInfo.getVersion().equals(prefVersion)) {
					userDefInfo = tcInfo;
				}
			}
		}
		// The lambdas below need an effectively final copy.
		final IToolChainInfo fUserDefInfo = userDefInfo;
		// The input here is the array of installed rows just set by loadUnits. The loader job
		// later copies these same row objects into its larger array, so the mark set here is kept.
		Arrays.stream((ResolvedLocalIU[])toolchainsViewer.getInput())
		.filter(item -> item.state == ResolvedLocalIU.State.INSTALLED && item.is(String.format("%s.%s", fUserDefInfo == null ? prefTypeId : fUserDefInfo.getId(), fUserDefInfo == null ? prefVersion : fUserDefInfo.getVersion()))) //$NON-NLS-1$
		.findFirst()
		.ifPresent(ui -> {
			ui.isDefault = true;
			// This stores fUserDefInfo, which is null when the row matched only through the raw
			// stored strings. In that case a later performOk writes empty strings.
			selectedDefaultToolchain = fUserDefInfo;
		});
	}

	/**
	 * Every button handler works on the first selected row of the table.
	 */
	private void initListeners() {
		toolchainsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonsStates();
			}
		});

		setDefaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Clears the flag on every row, flags the selected row, then maps it back to a
				// provider info by full qualified id. A row with no matching provider leaves
				// selectedDefaultToolchain null. updateButtonsStates enables this button only for
				// an installed, non-default selected row.
				ISelection sel = toolchainsViewer.getSelection();
				if(sel instanceof IStructuredSelection){
					Arrays.stream((ResolvedLocalIU[])toolchainsViewer.getInput())
					.forEach(e -> e.isDefault = false);

					((ResolvedLocalIU)((IStructuredSelection) sel).getFirstElement()).isDefault = true;
					// Repaints so the arrow column reflects the new flags.
					toolchainsViewer.refresh();

					ResolvedLocalIU iu = Arrays.stream((ResolvedLocalIU[])toolchainsViewer.getInput())
							.filter(e -> e.isDefault).findFirst().orElse(null);

					selectedDefaultToolchain = Arrays.stream(ToolChainHelper.getToolChainInfoProviders())
						.map(e -> e.getToolChainInfo())
						.filter(tcInfo -> iu.is(tcInfo.getFullQualifiedId()))
						.findFirst().orElse(null);


					// The selected row is now the default, so set-default and uninstall turn off.
					updateButtonsStates();
				}
			}
		});

		installButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ISelection sel = toolchainsViewer.getSelection();
				if(sel instanceof IStructuredSelection){
					// Installs the selected row's unit on the UI thread with a null monitor. A
					// ProvisionException is only logged.
					IInstallableUnit iu = ((ResolvedLocalIU)((IStructuredSelection) sel).getFirstElement()).iu;
					try {
						P2Utils.install(Arrays.asList(iu), true, true, false, new NullProgressMonitor());
					} catch (ProvisionException e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
					}
				}
			}
		});

		uninstallButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ISelection sel = toolchainsViewer.getSelection();
				if(sel instanceof IStructuredSelection){
					ResolvedLocalIU selection = ((ResolvedLocalIU)((IStructuredSelection) sel).getFirstElement());
					IInstallableUnit iu = selection.iu;
					// A row built only from a toolchain info has no unit. The unit is then found
					// through the compiler tool's bundle: the installed unit of its first
					// fragment, and then the first feature containing that unit. If any step finds
					// nothing, iu stays null and the error dialog below is shown.
					if(iu == null && selection.tcInfo != null){
						try {
							IMCUExternalTool t = MCUExternalToolsPlugin.getCompilerTool(selection.tcInfo.getFullQualifiedId());
							if(t != null){
								Set<IInstallableUnit> ius = null;
								Bundle[] fragments = Platform.getFragments(Platform.getBundle(t.getBundleId()));
								if(fragments != null && fragments.length > 0){
									ius = P2Utils.getInstalledIU(fragments[0].getSymbolicName(), null, new NullProgressMonitor());
								}
								if(ius != null && ius.size() > 0){
									ius = P2Utils.getFeatureFromIU(ius.stream().findFirst().get(), new NullProgressMonitor());
									iu = ius.stream().findFirst().orElse(null);
								}
							}
						} catch (IllegalArgumentException | InterruptedException | URISyntaxException | IOException e) {
							MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
						}
					}

					if (iu != null) {
						try {
							// A ProvisionException during uninstall is only logged.
							P2Utils.uninstall(Arrays.asList(iu), true, true, true, new NullProgressMonitor());
						} catch (ProvisionException e) {
							MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
						}
					}
					else {
						MessageDialog.openError(
								PlatformUI.getWorkbench().getDisplay().getActiveShell(),
								"Error...", //$NON-NLS-1$
								String.format("The toochain %s (%s) can't be uninstalled.", selection.getName(), selection.getVersion())); //$NON-NLS-1$
					}
				}
			}
		});

		reloadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reload stays disabled until the loader job turns it back on.
				// loadDefaultToolchains then reuses the current selection when there is one,
				// instead of reading the stored keys.
				progressBar.getParent().setVisible(true);
				reloadButton.setEnabled(false);
				loadUnits();
				loadDefaultToolchains();
			}
		});
	}

	/**
	 * Starts with the three row buttons disabled and enables them from the selected row. An
	 * installed row can become the default unless it already is, and can be uninstalled unless it
	 * is the default or required by the product. A row that is not installed can only be
	 * installed. For example, an installed product row that is not the default enables only
	 * set-default. The reload button is left unchanged.
	 */
	private void updateButtonsStates() {
		uninstallButton.setEnabled(false);
		setDefaultButton.setEnabled(false);
		installButton.setEnabled(false);

		ISelection sel = toolchainsViewer.getSelection();
		if(sel instanceof IStructuredSelection && !sel.isEmpty()){
			ResolvedLocalIU localIU = ((ResolvedLocalIU)((IStructuredSelection) sel).getFirstElement());
			if(localIU.state == ResolvedLocalIU.State.INSTALLED){
				if(!localIU.partOfRootIu && !localIU.isDefault){
					uninstallButton.setEnabled(true);
				}
				if(!localIU.isDefault){
					setDefaultButton.setEnabled(true);
				}
			}

			if(localIU.state == ResolvedLocalIU.State.NOT_INSTALLED){
				installButton.setEnabled(true);
			}
		}
	}

	/**
	 * Works in two phases. First it lists, synchronously, the installed units whose
	 * stm32cubeide_toolchain property is true together with every provider info, and shows them at
	 * once. Then a job queries all units with that property, drops those already represented by a
	 * row, and resolves the rest without infos. The table then shows the installed rows followed
	 * by the fetched ones.
	 */
	private void loadUnits() {
		Properties props = new Properties();
		props.setProperty("stm32cubeide_toolchain", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		Set<IInstallableUnit> localUnits = P2Utils.getInstalledIU(props, new NullProgressMonitor());
		Set<IToolChainInfo> tcInfos = Arrays.stream(ToolChainHelper.getToolChainInfoProviders())
			.map(IToolChainInfoProvider::getToolChainInfo)
			.collect(Collectors.toSet());

		ResolvedLocalIU[] localInput = resolveLocalIU(localUnits, tcInfos, new NullProgressMonitor());
		toolchainsViewer.setInput(localInput);

		//Fetch list of all available units (local + remote)
		Job loader = new Job("Fetch Toolchain List...") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Passes work on to the job's monitor and copies progress to the page's widgets
				// through syncExec, checking for disposal because the page may close while the job
				// runs.
				IProgressMonitor monitorWrapper = new ProgressMonitorWrapper(monitor) {
					private int totalWork;
					private int worked = 0;

					@Override
					public void beginTask(String name, int totalWork) {
						this.totalWork = totalWork;
						super.beginTask(name, totalWork);
						PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
							if(!progressLabel.isDisposed()){
								progressLabel.setVisible(true);
								progressBar.setVisible(true);
							}
						});
					}

					@Override
					public void worked(int work) {
						// Skips the update when totalWork is zero or negative, as with an unknown
						// amount, which avoids dividing by zero. For example, 30 units done out of
						// 120 give 25 percent.
						if(totalWork > 0){
							worked += work;
							final int percent = (int) (((double)worked/totalWork)*100);
							super.worked(work);
							PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
								if(!progressBar.isDisposed()){
									progressBar.setSelection(percent);
								}
							});
						}
					}
				};
				try {
					Set<IInstallableUnit> units = P2Utils.getInstallableUnits(props, monitorWrapper);
					// Drops units whose toolchain id property already matches a local row, so each
					// toolchain appears only once.
					Set<IInstallableUnit> filteredUnits = units.stream()
							.filter(iu -> !Arrays.stream(localInput)
									.anyMatch(r -> r.is(iu.getProperty("stm32cubeide_toolchain_id", null)))) //$NON-NLS-1$
							.collect(Collectors.toSet());

					// With an empty info set, fetched rows take their name and version from unit
					// properties.
					final ResolvedLocalIU[] fetchedInput = resolveLocalIU(filteredUnits, Collections.emptySet(), monitorWrapper);

					// Local rows come first, and the fetched rows are appended after them.
					final ResolvedLocalIU[] newInput = new ResolvedLocalIU[localInput.length + fetchedInput.length];
					System.arraycopy(localInput, 0, newInput, 0, localInput.length);
					System.arraycopy(fetchedInput, 0, newInput, localInput.length, fetchedInput.length);
					PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
						if(!toolchainsViewer.getTable().isDisposed()){
							progressBar.getParent().setVisible(false);
							reloadButton.setEnabled(true);
							toolchainsViewer.setInput(newInput);
							// An empty query result is reported as a network error, while the
							// table still shows the local rows.
							if(units.size() <= 0){
								MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
										UiMessages.PreferencePage_Toolchain_Network_Error_Title,
										UiMessages.PreferencePage_Toolchain_Network_Error);
							}
						}
					});

				} catch (ProvisionException e) {
					// On failure the error is logged, the progress area is hidden and reload is
					// enabled again, and the table keeps the local rows.
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
					PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
						if(!toolchainsViewer.getTable().isDisposed()){
							progressBar.getParent().setVisible(false);
							reloadButton.setEnabled(true);
						}
					});
				}
				// Returns OK on both paths; errors reach the user only through the log or the
				// dialog.
				return Status.OK_STATUS;
			}
		};
		// A system job, so the workbench progress views don't list it by default; the page shows
		// its own bar instead.
		loader.setSystem(true);
		loader.schedule();
	}

	/**
	 * Builds one row per unit, then one extra installed row for each info that no row's identifier
	 * matches. Each unit is checked against the product unit's requirements and against the
	 * installed units, and is paired with the info whose full qualified id equals its toolchain id
	 * property. For example, infos A and B with a unit only for A give two rows: A with both unit
	 * and info, and B with the info alone.
	 */
	protected ResolvedLocalIU[] resolveLocalIU(Set<IInstallableUnit> units, Set<IToolChainInfo> tcInfos, IProgressMonitor monitor) {

		ArrayList<ResolvedLocalIU> resolved = new ArrayList<>();
		IInstallableUnit productIu = P2Utils.getProductIU(monitor).stream().findFirst().orElse(null);
		for (IInstallableUnit iu : units) {
			// When there is no product unit, no row is marked as required by the product.
			final boolean isProductDep = productIu != null ? productIu.getRequirements().stream().anyMatch(req -> req.isMatch(iu)) : false;
			final boolean isInstalled = P2Utils.isIUInstalled(iu.getId(), iu.getVersion(), monitor);

			IToolChainInfo tcInfo = tcInfos.stream()
					.filter(i -> i.getFullQualifiedId().equals(iu.getProperty("stm32cubeide_toolchain_id", null))) //$NON-NLS-1$
					.findFirst().orElse(null);

			resolved.add(new ResolvedLocalIU(
						iu,
						isInstalled ? ResolvedLocalIU.State.INSTALLED : ResolvedLocalIU.State.NOT_INSTALLED,
						isProductDep,
						tcInfo));
		}
		// Rows made only from an info count as installed and not required by the product. This
		// lets them enable uninstall, which then goes through the bundle lookup.
		for (IToolChainInfo tcInfo : tcInfos) {
			if(!resolved.stream().anyMatch(r -> r.is(tcInfo.getFullQualifiedId()))) {
				resolved.add(new ResolvedLocalIU(
						null,
						ResolvedLocalIU.State.INSTALLED,
						false,
						tcInfo));
			}
		}
		return resolved.toArray(new ResolvedLocalIU[resolved.size()]);
	}

	/**
	 * Both keys default to empty strings, the same values performOk writes when no default is
	 * selected.
	 */
	@Override
	public void initDefaults(IPreferenceStore store) {
		store.setDefault("user_defined_default_toolchain_type", ""); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("user_defined_default_toolchain_version", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void init(IWorkbench workbench) {
		// Nothing to do
	}

	/**
	 * Clears the user's choice in memory only, which brings back the gray arrow on
	 * toolDefaultToolchain's row. The stored keys change only when performOk runs.
	 */
	@Override
	protected void performDefaults() {
		Arrays.stream((ResolvedLocalIU[])toolchainsViewer.getInput())
		.forEach(e -> e.isDefault = false);
		selectedDefaultToolchain = null;
		toolchainsViewer.refresh();
		updateButtonsStates();
		super.performDefaults();
	}

	/**
	 * Saves the chosen toolchain as separate type and version keys in the shared preferences
	 * store.
	 */
	@Override
	public boolean performOk() {
		if(selectedDefaultToolchain == null){
			MCUPreferencesPlugin.getDefault().getPreferenceStore()
				.setValue("user_defined_default_toolchain_type", ""); //$NON-NLS-1$ //$NON-NLS-2$
			MCUPreferencesPlugin.getDefault().getPreferenceStore()
				.setValue("user_defined_default_toolchain_version", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			MCUPreferencesPlugin.getDefault().getPreferenceStore()
				.setValue("user_defined_default_toolchain_type", selectedDefaultToolchain.getId()); //$NON-NLS-1$
			MCUPreferencesPlugin.getDefault().getPreferenceStore()
				.setValue("user_defined_default_toolchain_version", selectedDefaultToolchain.getVersion()); //$NON-NLS-1$
		}
		return super.performOk();
	}

	/**
	 * Draws the default marker. The user-marked row gets the green arrow; when no row is marked,
	 * the row matching toolDefaultToolchain gets the gray one. Both images are created here and
	 * released in dispose.
	 */
	private class DefaultColumnLabelProvider extends StyledCellLabelProvider {
		private Image userFixedDefault;
		private Image dynDefault;

		/**
		 * If an image fails to load, the error is logged and the field stays null, so paint draws
		 * nothing for that case.
		 */
		public DefaultColumnLabelProvider(ColumnViewer viewer) {
			try {
				userFixedDefault = ImageDescriptor.createFromURL(
						Activator.getDefault().getBundle().getResource("icons/green_arrow.gif")).createImage(); //$NON-NLS-1$
			} catch (Throwable e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
			}

			try {
				dynDefault = ImageDescriptor.createFromURL(
						Activator.getDefault().getBundle().getResource("icons/gray_arrow.gif")).createImage(); //$NON-NLS-1$
			} catch (Throwable e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
			}
		}

		@Override
		protected void measure(Event event, Object element) {
			// Nothing to do
		}

		@Override
		protected void paint(Event event, Object element) {
			// Centers the image in the cell. Half the cell width minus half the image width gives
			// the x offset; for example, a 50-pixel cell and a 16-pixel image give 25 - 8 = 17.
			// When the image is larger than the cell, the offset is not positive and the left or
			// top edge of the cell is used.
			Image image = getImage(element);
			if(image != null){
			Rectangle bounds = ((TableItem)event.item).getBounds(event.index);
			Rectangle imgBounds = image.getBounds();
			bounds.width /= 2;
			bounds.width -= imgBounds.width / 2;
			bounds.height /= 2;
			bounds.height -= imgBounds.height / 2;
			int x = bounds.width > 0 ? bounds.x + bounds.width : bounds.x;
			int y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;
			event.gc.drawImage(image, x, y);
			}
		}

		/**
		 * Scans the whole input for each cell to decide whether any row is marked by the user.
		 */
		private Image getImage(Object element) {
			if(element instanceof ResolvedLocalIU){
				if(((ResolvedLocalIU)element).isDefault){
					return userFixedDefault;
				}
				else if(!Arrays.stream((ResolvedLocalIU[])toolchainsViewer.getInput()).anyMatch(iu -> iu.isDefault) &&
						((ResolvedLocalIU)element).is(toolDefaultToolchain.getFullQualifiedId())){
					return dynDefault;
				}
			}
			return null;
		}

		@Override
		public void dispose() {
			if(userFixedDefault != null){
				userFixedDefault.dispose();
			}
			if(dynDefault != null){
				dynDefault.dispose();
			}
			super.dispose();
		}
	}
}
