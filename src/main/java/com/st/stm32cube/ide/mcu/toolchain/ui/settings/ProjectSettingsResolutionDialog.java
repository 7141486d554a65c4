/*
 * Shows a dialog that lists projects and their build configurations whose toolchain is unusable,
 * and lets the user pick a replacement per configuration or install the missing ones. The
 * constructor builds a two-level tree of UIElement rows from the given map, with project rows over
 * configuration rows. It fills the shared toolchains map with installed toolchains plus the
 * workspace-default entry, then schedules a background job that queries p2 repositories for
 * installable units matching each configuration's toolchain id. The job's results are applied on
 * the UI thread, where names are resolved, the combo items are refreshed and the install button is
 * enabled. On OK, each configuration that has a chosen toolchain gets it applied, and each
 * project's build info is saved.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mcu.projectnatures.MCUProjectNaturesPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfoProvider;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ProjectSettingsResolutionDialog extends TitleAreaDialog {
	
	/**
	 * Project rows have a null conf and a childs list; configuration rows have a conf and a null
	 * childs; a null tcInfo on a configuration row marks it as unresolved.
	 */
	class UIElement {
		final String name;
		public final IConfiguration conf;
		/**
		 * Toolchain chosen for the configuration through the combo; it stays null until the user
		 * picks an entry whose map value is not null.
		 */
		public IToolChainInfo tcInfo;
		List <UIElement> childs;
		final UIElement parent;
		String tcVersion;
		String tcType;
		/**
		 * Installable unit matched by the resolver job; the install button gathers these from all
		 * rows.
		 */
		public IInstallableUnit iu;
		/**
		 * Fallback display and combo text, starting as "type.version" and replaced by "name
		 * (version)" once a unit is found.
		 */
		public String resolvedName;
		/**
		 * True when the workspace-default entry was picked; it is passed on to setToolchain on OK.
		 */
		public boolean isDefault;
		final IProject project;
		
		/**
		 * For configuration rows, reads the toolchain type and version, e.g. type "T" and version
		 * "7.3" give resolvedName "T.7.3". On BuildException the error is logged and all three
		 * fields stay null.
		 */
		public UIElement(IProject project, String name, IConfiguration conf, UIElement parent) {
			this.project = project;
			this.name = name;
			this.conf = conf;
			this.parent = parent;
			if (conf != null) {
				try {
					tcType = ToolChainHelper.getToolChainType(conf);
					tcVersion = ToolChainHelper.getToolChainVersion(conf);
					resolvedName = String.format("%s.%s", tcType, tcVersion);
				} catch (BuildException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
				}
			}
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * A configuration row is valid only with a tcInfo; a project row is valid only when every
		 * child is, so a project with one unresolved configuration is invalid.
		 */
		boolean isValid() {
			if (childs != null) {
				if (!childs.stream().allMatch(UIElement::isValid)) {
					return false;
				}
			}
			if (tcInfo == null && conf != null) {
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Collects this row and its descendants that have both a conf and a tcInfo, so okPressed
		 * skips configurations left unresolved.
		 */
		List<UIElement> getConfs() {
			List <UIElement> ret = new ArrayList<>();
			if (conf != null && tcInfo != null) {
				ret.add(this);
			}
			if (childs != null) {
				childs.forEach(c -> ret.addAll(c.getConfs()));
			}
			return ret;
		}
	}
	
	/**
	 * The viewer input is the UIElement[] of project rows, and the tree is walked through the
	 * childs and parent links.
	 */
	class ContentProvider implements ITreeContentProvider {

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			
		}

		@Override
		public void dispose() {
			
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return (UIElement []) inputElement;
		}

		@Override
		public Object[] getChildren(Object parent) {
			return ((UIElement) parent).childs.toArray();
		}

		@Override
		public Object getParent(Object element) {
			return ((UIElement) element).parent;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Configuration rows have a null childs list, and a project with no configurations has
			// an empty one; neither is expandable.
			if (((UIElement) element).childs != null && ((UIElement) element).childs.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	final UIElement[]  input;
	private TreeViewer viewer;
	
	class NameColumnLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		@Override
		public StyledString getStyledText(Object element) {
			StyledString ss = new StyledString(((UIElement) element).name);
			// Only configuration rows without a toolchain get a red name; project rows also have a
			// null tcInfo but are excluded by their null conf.
			if (((UIElement) element).tcInfo == null && ((UIElement) element).conf != null) {
				ss.setStyle(0, ((UIElement) element).name.length(), new StyledString.Styler() {
					
					@Override
					public void applyStyles(TextStyle textStyle) {
						textStyle.foreground = PlatformUI.getWorkbench().getDisplay().
								getSystemColor(SWT.COLOR_RED);
					}
				});
			}
			return ss;
		}

		@Override
		public Image getImage(Object element) {
			// Project rows get the IDE icon, unresolved configuration rows the edit-config icon,
			// and the rest the config icon; an icon that failed to load is returned as null.
			if (((UIElement) element).parent == null) {
				return imageIde;
			} else if (((UIElement) element).conf != null &&
					((UIElement) element).tcInfo == null) {
				return imageConfEdit;
			} else {
				return imageConf;
			}
		}
	}

	class ToolchainColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			// Project rows are not editable and show no toolchain text.
			if (!(element instanceof UIElement) || ((UIElement) element).childs != null) {
				return "";
			}
			// Finds the map key whose value is the very same tcInfo object, or the workspace key
			// when isDefault is set. The workspace key is skipped otherwise, so a row chosen
			// explicitly is never labelled with it. Null values are skipped so that a null tcInfo
			// doesn't match the resolved-name entries. With no match, resolvedName is shown, e.g.
			// "T.7.3".
			return toolchains.entrySet().stream().
					filter(e -> {
				if (((UIElement) element).isDefault) {
					return e.getKey().equals(UiMessages.PreferencePage_Toolchain_WorkspaceCfg);
				} else if (!e.getKey().equals(UiMessages.PreferencePage_Toolchain_WorkspaceCfg) && e.getValue() != null &&
						e.getValue() == ((UIElement) element).tcInfo) {
					return true;
				}
				return false;
			}).findFirst().map(e -> e.getKey()).
			orElse(((UIElement) element).resolvedName);
		}

		@Override
		public Color getForeground(Object element) {
			if (element instanceof UIElement) {
				// Project rows also land here, but their text is empty.
				if (((UIElement) element).tcInfo == null) {
					return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_RED);
				} else {
					return super.getForeground(element);
				}
			} else {
				return super.getForeground(element);
			}
		}
		
	}
	
	class CommentColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (((UIElement) element).conf != null &&
					((UIElement) element).tcInfo == null) {
				return "Toolchain not installed";
			} else {
				return "";
			}
		}
	}
	
	/**
	 * A single read-only ComboBoxCellEditor is shared by all configuration rows, and its items are
	 * the keys of the toolchains map.
	 */
	class ToolchainEditingSupport extends EditingSupport {

		private ComboBoxCellEditor cellEditor;
		public ToolchainEditingSupport(ColumnViewer viewer) {
			super(viewer);
			cellEditor = new ComboBoxCellEditor(((TreeViewer) viewer).getTree(), 
					toolchains.keySet().stream().toArray(i -> new String [i]), SWT.READ_ONLY);
			// The list drops down as soon as the cell is activated, so one click shows the
			// choices.
			cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION| ComboBoxCellEditor.DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION);
			refreshComboItems();
			final CCombo combo = (CCombo) cellEditor.getControl();
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Applying on selection commits the choice at once, so updateDialog sees
					// the new tcInfo when it re-checks the OK button.
					viewer.applyEditorValue();
					updateDialog();
				}
			});
		}
	
		/**
		 * Called again after resolution, because the resolver adds keys to toolchains. setData
		 * stores each label's toolchain on the combo, with null for names of toolchains that are
		 * not installed.
		 */
		void refreshComboItems() {
			cellEditor.setItems(toolchains.keySet().stream().toArray(i -> new String [i]));
			CCombo combo = (CCombo) cellEditor.getControl();
			for (Map.Entry<String, IToolChainInfo> entry : toolchains.entrySet()) {
				combo.setData(entry.getKey(), entry.getValue());
			}
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) {
			if (element instanceof UIElement) {
				return cellEditor;
			} else {
				return null;
			}
		}

		@Override
		protected boolean canEdit(Object element) {
			if (((UIElement) element).childs != null) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Returns the combo index to preselect. An unresolved row looks up its resolvedName, which
		 * the resolver added as an item. A resolved row looks up its key the same way the label
		 * provider does. If nothing is found, for example before resolution adds the name, index 0
		 * is returned.
		 */
		@Override
		protected Object getValue(Object element) {
			CCombo c = (CCombo) cellEditor.getControl();
			String str;
			if (((UIElement) element).tcInfo == null) {
				str = ((UIElement) element).resolvedName;
			} else {
				str = toolchains.entrySet().stream().
						filter(e -> {
					if (((UIElement) element).isDefault) {
						return e.getKey().equals(UiMessages.PreferencePage_Toolchain_WorkspaceCfg);
					} else if (!e.getKey().equals(UiMessages.PreferencePage_Toolchain_WorkspaceCfg) && 
							e.getValue() == ((UIElement) element).tcInfo) {
						return true;
					}
					return false;
				}).map(e -> e.getKey()).findFirst().orElse(null);
			}
			if (str != null) {
				int i = c.indexOf(str);
				if (i >= 0) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * The choice is read from the combo's current selection rather than from the value
		 * argument. Picking a resolved-name entry sets tcInfo to null, keeping the row unresolved,
		 * while picking the workspace key stores the default toolchain and sets isDefault.
		 */
		@Override
		protected void setValue(Object element, Object value) {
			CCombo c = (CCombo) cellEditor.getControl();
			String str = c.getItem(c.getSelectionIndex());
			((UIElement) element).tcInfo = toolchains.get(str);
			((UIElement) element).isDefault = str.equals(UiMessages.PreferencePage_Toolchain_WorkspaceCfg);
			viewer.refresh();
		}
		
	}
	
	/**
	 * Maps each combo label to a toolchain: "name (version)" for installed ones, the workspace key
	 * for the default, and resolved names of missing toolchains mapped to null. Since this is a
	 * HashMap, combo order follows hash order, and equal labels overwrite each other.
	 */
	private HashMap<String, IToolChainInfo> toolchains = new HashMap<>();
	
	/**
	 * These stay null if loading fails, and are disposed together with the tree.
	 */
	private Image imageIde;
	private Image imageConfEdit;
	private Image imageConf;
	private ToolchainEditingSupport toolchainCellsEditionSupport;
	
	public ProjectSettingsResolutionDialog(Shell shell, HashMap <IProject, ArrayList<IConfiguration>>invalidConfigurations) {
		super(shell);
		// The input must exist before the resolver job starts, because the job reads it.
		input = getInput(invalidConfigurations);
		resolveInputIdentifiers();
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		for (IToolChainInfo tcInfo : Arrays
				.stream(ToolChainHelper.getToolChainInfoProviders())
				.map(IToolChainInfoProvider::getToolChainInfo).collect(Collectors.toList())) {
			toolchains.put(String.format("%s (%s)", tcInfo.getName(), tcInfo.getVersion()), tcInfo);
		}
		// The workspace entry maps to the default toolchain object, which setValue stores on rows
		// that pick it.
		toolchains.put(UiMessages.PreferencePage_Toolchain_WorkspaceCfg, ToolChainHelper.getDefaultToolChain());
		try {
			// Any failure here only logs and leaves the image null, and the dialog still opens.
			imageIde = ImageDescriptor.createFromURL(
					MCUProjectNaturesPlugin.getDefault().getBundle().getResource(
							"icons/STM32CubeIDE_icon_16px.png")
					).createImage();
		} catch (Throwable e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
		}
		try {
			imageConfEdit = ImageDescriptor.createFromURL(
					CUIPlugin.getDefault().getBundle().getResource(
							"icons/etool16/action-editconfig.gif")
					).createImage();
		} catch (Throwable e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
		}		
		try {
			imageConf = ImageDescriptor.createFromURL(
					CUIPlugin.getDefault().getBundle().getResource(
							"icons/obj16/config.gif")
					).createImage();
		} catch (Throwable e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
		}		
	}
	
	private void resolveInputIdentifiers() {
			// Runs the p2 query off the UI thread, and then hands the results to the UI thread.
			Job resolver = new Job("Fetching Toolchains IDs...") {
				   @Override
				   protected IStatus run(IProgressMonitor monitor) {
					   // Mirrors the job's progress onto the dialog's own bar as a percentage;
					   // syncExec blocks the job until the widgets are updated.
					   ProgressMonitorWrapper monitorWrapper = new ProgressMonitorWrapper(monitor) {
						private int totalWork;
						private int worked = 0;
						
						@Override
						public void beginTask(String name, int work) {
							this.totalWork = work;
							super.beginTask(name, work);
							PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
								progressLabel.setVisible(true);
								progressBar.setVisible(true);
							});
						}
						
						@Override
						public void worked(int work) {
							// Skips the update when totalWork is not positive, such as
							// IProgressMonitor.UNKNOWN (-1), which also avoids dividing by zero.
							// Example: totalWork 40 and worked 10 give a selection of 25.
							if (totalWork > 0) {
								this.worked += work;
								int percent = (int) ((double) this.worked / totalWork * 100);
								super.worked(work);
								PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
									if (!progressBar.isDisposed()) {
										progressBar.setSelection(percent);
									}
								});
							}
						}
					};
					// Collects toolchain ids from every configuration row, recursing into project
					// rows.
					P2Utils.P2Properties props = getMissingIUProperties(input);					
					try {
						Set<IInstallableUnit> units = 
								P2Utils.getInstallableUnits(P2Utils.convertToQuery(props, false), monitorWrapper); 
						ThreadHelper.runInUiThreadAsync(() -> {
							// The dialog may have been closed while the query ran, so nothing is
							// touched once the tree is disposed.
							if (viewer.getTree().isDisposed()) {
								return;
							}
							// Resolved here, on the thread that reads toolchains and the elements.
							resolveIdentifierImpl(input, units);
							progressBar.setVisible(false);
							progressLabel.setVisible(false);
							// An empty result is reported as a network error and the install
							// button stays disabled.
							if (units.size() <= 0) {
								MessageDialog.openError(PlatformUI.getWorkbench().
										getDisplay().getActiveShell(), 
										UiMessages.PreferencePage_Toolchain_Network_Error_Title,
										UiMessages.PreferencePage_Toolchain_Network_Error);
							} else {
								installButton.setEnabled(true);
							}			
							// The rows are refreshed before the combo items, and
							// resolveIdentifierImpl has already added the new names to toolchains.
							viewer.refresh();
							toolchainCellsEditionSupport.refreshComboItems();
						});
					} catch (ProvisionException e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
						// On a query failure, the error is logged and shown, and the install
						// button stays disabled.
						ThreadHelper.runInUiThreadAsync(() -> {
							if (!viewer.getTree().isDisposed()) {
								progressBar.setVisible(false);
								progressLabel.setVisible(false);
								MessageDialog.openError(getShell(), UiMessages.PreferencePage_Toolchain_Network_Error_Title, UiMessages.PreferencePage_Toolchain_Network_Error);
							}
						});
					}
					// OK is returned even after a failure, so the platform reports no job error of
					// its own; errors reach the user through the dialogs above.
					return Status.OK_STATUS;
				   }
			};
			   // As a user job, it is shown in the platform's progress UI.
			   resolver.setUser(true);
			   resolver.schedule();
	}
	
	/**
	 * Recursively matches each configuration to the unit whose toolchain id property equals
	 * "type.version". A match gives a name such as "Name (7.3)" from the unit's name property and
	 * the version; otherwise the name stays "T.7.3" and an error is logged.
	 */
	private void resolveIdentifierImpl(UIElement [] input, Set <IInstallableUnit> units) {
		for (UIElement e : input) {
			if (e.conf != null) {				
				IInstallableUnit iu = units.stream().filter(unit -> {
					return unit.getProperty("stm32cubeide_toolchain_id", null).equals(
							String.format("%s.%s", e.tcType, e.tcVersion));
				}).findFirst().orElse(null);
				e.iu = iu;
				if (iu != null) {
					e.resolvedName = String.format("%s (%s)", 
							iu.getProperty("stm32cubeide_toolchain_name", null),
							e.tcVersion);
				} else {
					e.resolvedName = String.format("%s.%s", e.tcType, e.tcVersion);
					MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.toolchain.ui", 
							String.format("The toolchain id '%s' couldn't be resolved from defined repositories", e.resolvedName));
				}
				// Adds the name as a combo choice with a null toolchain, so the label and getValue
				// lookups can find it, but choosing it leaves the row unresolved.
				toolchains.put(e.resolvedName, null);
			}
			if (e.childs != null && e.childs.size() > 0) {
				resolveIdentifierImpl(e.childs.stream().toArray(i -> new UIElement [i]), units);
			}
		}
	}
	
	private P2Utils.P2Properties getMissingIUProperties(UIElement [] input) {
		P2Utils.P2Properties props = new P2Utils.P2Properties();
		for (UIElement e : input) {
			if (e.conf != null) {				
				props.setProperty("stm32cubeide_toolchain_id", String.format("%s.%s", e.tcType, e.tcVersion));
			} else {
				// Project rows always have a childs list, set by getInput, which may be empty.
				props.addAll(getMissingIUProperties(e.childs.stream().toArray(i -> new UIElement [i])));
			}
		}
		return props;		
	}

	/**
	 * Builds one project row per map entry, each with one child per configuration. All rows share
	 * the project, and the order follows the map's iteration.
	 */
	private UIElement [] getInput(HashMap<IProject, ArrayList<IConfiguration>> invalidProjects) {
		ArrayList<UIElement> input = new ArrayList<>();
		for (Map.Entry<IProject, ArrayList<IConfiguration>> entry : invalidProjects.entrySet()) {
			UIElement parent = new UIElement(entry.getKey(), entry.getKey().getName(), null, null);
			List <UIElement> childs = entry.getValue().stream().
				map(c -> new UIElement(entry.getKey(), c.getName(), c, parent)).collect(Collectors.toList());
			parent.childs = childs;
			input.add(parent);
		}
		return input.toArray(new UIElement [input.size()]);
	}
	
	/**
	 * Needs the OK button to exist, so it is only called after createContents and on each combo
	 * selection.
	 */
	protected void updateDialog() {
		getButton(IDialogConstants.OK_ID).setEnabled(isValid());
	}

	/**
	 * Enables OK when at least one project row has every configuration resolved. Example: with two
	 * projects, one fully chosen and one not, OK is enabled and okPressed applies only the
	 * configurations that have a tcInfo.
	 */
	protected boolean isValid() {
		setMessage(null);
		if (!Arrays.stream((UIElement []) viewer.getInput()).anyMatch(UIElement::isValid)) {
			setMessage(UiMessages.SettingsResolutionDialog_Error_Msg, IMessageProvider.ERROR);
			return false;
		}
		return true;
 	}
	
    @Override
    protected Control createContents(Composite parent) {
        // The super call creates both the dialog area and the buttons; before it, getButton would
        // return null.
        Control c = super.createContents(parent);
        updateDialog();
        return c;
    }
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainComp = (Composite) super.createDialogArea(parent);
		setTitle(UiMessages.SettingsResolutionDialog_Title);
		mainComp.setLayout(new GridLayout(1, false));
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer = new TreeViewer(mainComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ContentProvider());
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTree().setHeaderVisible(true);
		// The images live as long as the tree that shows them.
		viewer.getTree().addDisposeListener(e -> Arrays.stream(new Image[] { imageIde, imageConfEdit, imageConf }).filter(i -> i != null).forEach(Image::dispose));
		TreeViewerColumn nameColumn = new TreeViewerColumn(viewer, SWT.LEFT);
		nameColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Name);
		nameColumn.getColumn().setWidth(130);
		nameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new NameColumnLabelProvider()));
		TreeViewerColumn toolchainColumn = new TreeViewerColumn(viewer, SWT.LEFT);
		toolchainColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Toolchain);
		toolchainColumn.getColumn().setWidth(250);
		toolchainColumn.setLabelProvider(new ToolchainColumnLabelProvider());
		// Created after the constructor has filled toolchains, because the combo takes its items
		// from that map.
		toolchainCellsEditionSupport = new ToolchainEditingSupport(toolchainColumn.getViewer());
		toolchainColumn.setEditingSupport(toolchainCellsEditionSupport);
		TreeViewerColumn commentColumn = new TreeViewerColumn(viewer, SWT.LEFT);
		commentColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Reason);
		commentColumn.getColumn().setWidth(150);
		commentColumn.setLabelProvider(new CommentColumnLabelProvider());
		Composite progressComp = new Composite(mainComp, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 1;
		progressComp.setLayout(gl);
		progressComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		progressLabel = new Label(progressComp, SWT.NONE);
		progressLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		progressLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
		progressLabel.setForeground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		progressLabel.setText(UiMessages.PreferencePage_Toolchain_Fetching_Repo);
		progressLabel.setVisible(false);
		installButton = new Button(progressComp, SWT.PUSH);
		installButton.setText(UiMessages.PreferencePage_Toolchain_Install_Button);
		installButton.setToolTipText(UiMessages.PreferencePage_Toolchain_Install_Tooltip);
		// The button spans both rows of the progress area, to the right of the label and the bar.
		installButton.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false, 1, 2));
		installButton.setEnabled(false);
		// Installs the distinct units gathered from all rows, then closes through cancelPressed,
		// so no toolchain settings are applied. On failure, the exception message is shown.
		installButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Collection<IInstallableUnit> toInstall = getIUs(input);
				try {
					P2Utils.install(toInstall, true, true, false, new NullProgressMonitor());
					cancelPressed();
				} catch (ProvisionException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
					MessageDialog.openError(getShell(), "Error...", e.getMessage()); //$NON-NLS-1$
				}
			}
		});
		progressBar = new ProgressBar(progressComp, SWT.SMOOTH);
		final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.heightHint = 5;
		progressBar.setLayoutData(gd);
		progressBar.setBackground(progressLabel.getBackground());
		progressBar.setVisible(false);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		// The input is set only after the columns and editing support exist; expandAll reveals
		// every configuration row.
		viewer.setInput(input);
		viewer.expandAll();
		return mainComp;
	}
	
	private ProgressBar progressBar;
	private Button installButton;

	private Label progressLabel;
	/**
	 * Recursively gathers matched units into a set, so a unit shared by several configurations is
	 * installed only once; a null input gives an empty set.
	 */
	private Collection<IInstallableUnit> getIUs(UIElement[] input) {
		Set <IInstallableUnit> set = new HashSet<>();
		if (input != null) {
			for (UIElement e : input) {
				if (e.iu != null) {
					set.add(e.iu);
				}
				if (e.childs != null) {
					set.addAll(getIUs(e.childs.stream().toArray(i -> new UIElement [i])));
				}
			}
		}
		return set;
	}

	@Override
	protected void okPressed() {
		// Applies each resolved configuration's toolchain. A CoreException is logged and the
		// remaining configurations are still processed.
		Arrays.stream((UIElement []) viewer.getInput()).map(UIElement::getConfs).flatMap(Collection::stream).forEach(e -> {
			try {
				BuildSetupUtilities.setToolchain(e.conf, e.tcInfo, e.isDefault);
			} catch (CoreException ex) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", ex);
			}
		});
		// Saves build info for every project row, including projects whose configurations were
		// left unresolved, before the dialog closes.
		Arrays.stream((UIElement []) viewer.getInput()).forEach(e -> ManagedBuildManager.saveBuildInfo(e.project, true));
		super.okPressed();
	}	
}
