/* The host start: does the host IDE's part in starting this plug-in and running one of its jobs. */
package host;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.debug.MCUDebugPlugin;
import com.st.stm32cube.ide.mcu.toolchain.ui.Activator;
import com.st.stm32cube.ide.mcu.toolchain.ui.ToolChainHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.ui.properties.BuildPropertyPage;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMarkerResolutionGenerator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Usage: preferences | properties &lt;project&gt; | debug &lt;project&gt; [&lt;configuration id&gt;] |
 * quickfix &lt;project&gt;. The host description is stubs/host.properties unless the system property
 * host names another file.
 */
public final class HostStart {

	public static final String TOOLCHAIN_MARKER = "com.st.stm32cube.ide.mcu.toolchain.problem"; //$NON-NLS-1$

	private static final Object TOKEN = new Object();

	private static volatile IExtensionRegistry registry;

	private HostStart() {
	}

	public static void main(String[] args) throws Exception {
		start(System.getProperty("host")); //$NON-NLS-1$
		String result = run(args);
		if (result != null) {
			System.out.println(result);
		}
		waitForJobs();
		IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
		System.out.println("default toolchain: " + store.getString("user_defined_default_toolchain_type") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ store.getString("user_defined_default_toolchain_version")); //$NON-NLS-1$
		new java.util.TreeMap<>(Workspace.state()).forEach((k, v) -> {
			if (((String) k).matches("project\\.[^.]+\\.[^.]+\\.(type|version|default|path)")) { //$NON-NLS-1$
				System.out.println(k + " = " + v); //$NON-NLS-1$
			}
		});
		PlatformUI.getWorkbench().getDisplay().dispose();
	}

	/**
	 * Reads the host description (a file, or the default one when null), builds the extension
	 * registry from the host's and the plug-in's plugin.xml, and starts the plug-in.
	 */
	public static void start(String description) throws Exception {
		Properties props = new Properties();
		try (InputStream in = description == null ? HostStart.class.getResourceAsStream("host.properties") : new FileInputStream(description)) { //$NON-NLS-1$
			props.load(in);
		}
		Workspace.load(props);
		IExtensionRegistry r = RegistryFactory.createRegistry(null, TOKEN, null);
		r.addContribution(HostStart.class.getResourceAsStream("plugin.xml"), new RegistryContributor("1", "host", null, null), false, null, null, TOKEN); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.addContribution(Activator.class.getResourceAsStream("/plugin.xml"), new RegistryContributor("2", Activator.PLUGIN_ID, null, null), false, null, null, TOKEN); //$NON-NLS-1$ //$NON-NLS-2$
		for (String point : Workspace.list("disabled")) { //$NON-NLS-1$
			for (IExtension x : r.getExtensionPoint(point).getExtensions()) {
				r.removeExtension(x, TOKEN);
			}
		}
		if (registry == null) {
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		registry = r;
		System.setProperty("eclipse.buildId", "Version " + Workspace.get("version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MCUPreferencesPlugin.reset();
		new Activator().start(null);
	}

	/** Runs one job on the display's thread; returns what it prints, or null. */
	public static String run(String... args) throws Exception {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		IProject project = args.length > 1 ? Workspace.project(args[1]) : null;
		MCUDebugPlugin.projectRef = project;
		switch (args.length > 0 ? args[0] : "") { //$NON-NLS-1$
		case "preferences": //$NON-NLS-1$
			for (IConfigurationElement e : registry.getConfigurationElementsFor("org.eclipse.ui.preferencePages")) { //$NON-NLS-1$
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, e.getAttribute("id"), null, null); //$NON-NLS-1$
				dialog.open();
				return null;
			}
			return "No preference page is registered."; //$NON-NLS-1$
		case "properties": //$NON-NLS-1$
			new BuildPropertyPage(shell, project).open();
			return null;
		case "debug": //$NON-NLS-1$
			Map<String, String> attributes = Map.of("org.eclipse.cdt.launch.PROJECT_ATTR", args[1], //$NON-NLS-1$
					"org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", args.length > 2 ? args[2] : ""); //$NON-NLS-1$ //$NON-NLS-2$
			ILaunchConfiguration launch = (ILaunchConfiguration) Proxy.newProxyInstance(HostStart.class.getClassLoader(),
					new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, a) -> switch (method.getName()) {
						case "getAttribute" -> attributes.getOrDefault(a[0], (String) a[1]); //$NON-NLS-1$
						default -> throw new UnsupportedOperationException(method.getName());
					});
			return "launch: " + ToolChainHelper.validateDebugLaunch(launch, true, true); //$NON-NLS-1$
		case "quickfix": //$NON-NLS-1$
			IMarker marker = project.createMarker(TOOLCHAIN_MARKER);
			for (IConfigurationElement e : registry.getConfigurationElementsFor("org.eclipse.ui.ide.markerResolution")) { //$NON-NLS-1$
				if (TOOLCHAIN_MARKER.equals(e.getAttribute("markerType"))) { //$NON-NLS-1$
					((IMarkerResolutionGenerator) e.createExecutableExtension("class")).getResolutions(marker)[0].run(marker); //$NON-NLS-1$
				}
			}
			return "marker " + (marker.exists() ? "left" : "deleted"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		default:
			return "Usage: preferences | properties <project> | debug <project> [<configuration id>] | quickfix <project>"; //$NON-NLS-1$
		}
	}

	/** Runs the display until every background job has ended. */
	public static void waitForJobs() throws InterruptedException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		for (;;) {
			if (!display.readAndDispatch()) {
				if (Job.getJobManager().isIdle()) {
					return;
				}
				Thread.sleep(10);
			}
		}
	}
}
