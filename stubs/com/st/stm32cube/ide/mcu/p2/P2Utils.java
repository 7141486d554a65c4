/* Stand-in for the IDE vendor's p2 helper: only the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.p2;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.MatchQuery;

import host.Workspace;

/**
 * The repository offers one unit per toolchain of the host description that has one; a unit is
 * installed while its toolchain is. The product unit requires the product toolchains.
 */
@SuppressWarnings("deprecation")
public class P2Utils {

	/** Several values per key. */
	public static class P2Properties extends HashMap<String, Set<String>> {

		private static final long serialVersionUID = 1L;

		public void setProperty(String key, String value) {
			computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
		}

		public void addAll(P2Properties other) {
			other.forEach((k, values) -> values.forEach(v -> setProperty(k, v)));
		}
	}

	private static List<String> toolchains() {
		return Workspace.keys("toolchain").stream().filter(k -> !"false".equals(Workspace.get("toolchain." + k + ".unit"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.collect(Collectors.toList());
	}

	private static boolean installed(String key) {
		return Boolean.parseBoolean(Workspace.get("toolchain." + key + ".installed")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IInstallableUnit unit(String key) {
		String id = Workspace.get("toolchain." + key + ".id"); //$NON-NLS-1$ //$NON-NLS-2$
		String version = Workspace.get("toolchain." + key + ".version"); //$NON-NLS-1$ //$NON-NLS-2$
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(id + "." + version); //$NON-NLS-1$
		desc.setVersion(Version.parseVersion(version.replaceAll("[^0-9.]", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		desc.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), desc.getVersion()) });
		desc.setProperty("stm32cubeide_toolchain", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		desc.setProperty("stm32cubeide_toolchain_id", id + "." + version); //$NON-NLS-1$ //$NON-NLS-2$
		desc.setProperty("stm32cubeide_toolchain_name", Workspace.get("toolchain." + key + ".name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		desc.setProperty("stm32cubeide_toolchain_version", version); //$NON-NLS-1$
		return MetadataFactory.createInstallableUnit(desc);
	}

	private static Set<IInstallableUnit> units(boolean installedOnly) {
		return toolchains().stream().filter(k -> !installedOnly || installed(k)).map(P2Utils::unit).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static P2Properties toP2(Properties props) {
		P2Properties p2 = new P2Properties();
		props.forEach((k, v) -> p2.setProperty((String) k, (String) v));
		return p2;
	}

	/** Matches a unit holding, for every key (for any key unless matchAll), one of the key's values. */
	public static IQuery<IInstallableUnit> convertToQuery(P2Properties props, boolean matchAll) {
		return new MatchQuery<IInstallableUnit>() {
			@Override
			public boolean isMatch(IInstallableUnit iu) {
				return matchAll ? props.entrySet().stream().allMatch(e -> e.getValue().contains(iu.getProperty(e.getKey())))
						: props.entrySet().stream().anyMatch(e -> e.getValue().contains(iu.getProperty(e.getKey())));
			}
		};
	}

	public static Set<IInstallableUnit> getInstalledIU(Properties props, IProgressMonitor monitor) {
		return convertToQuery(toP2(props), true).perform(units(true).iterator()).toUnmodifiableSet();
	}

	public static Set<IInstallableUnit> getInstallableUnits(Properties props, IProgressMonitor monitor) throws ProvisionException {
		return getInstallableUnits(convertToQuery(toP2(props), true), monitor);
	}

	/** The repository's units the query matches; none when the repository can't be reached. */
	public static Set<IInstallableUnit> getInstallableUnits(IQuery<IInstallableUnit> query, IProgressMonitor monitor) throws ProvisionException {
		Set<IInstallableUnit> repository = "false".equals(Workspace.get("repository.reachable")) ? Set.of() : units(false); //$NON-NLS-1$ //$NON-NLS-2$
		monitor.beginTask("Fetching repository", repository.size()); //$NON-NLS-1$
		Set<IInstallableUnit> found = new LinkedHashSet<>();
		for (IInstallableUnit iu : repository) {
			found.addAll(query.perform(List.of(iu).iterator()).toUnmodifiableSet());
			monitor.worked(1);
		}
		monitor.done();
		return found;
	}

	public static boolean isIUInstalled(String id, Version version, IProgressMonitor monitor) {
		return units(true).stream().anyMatch(iu -> iu.getId().equals(id) && iu.getVersion().equals(version));
	}

	public static Set<IInstallableUnit> getProductIU(IProgressMonitor monitor) {
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId("ide.product"); //$NON-NLS-1$
		desc.setVersion(Version.parseVersion(Workspace.get("version"))); //$NON-NLS-1$
		desc.setRequirements(toolchains().stream().filter(k -> Boolean.parseBoolean(Workspace.get("toolchain." + k + ".product"))) //$NON-NLS-1$ //$NON-NLS-2$
				.map(P2Utils::unit)
				.map(iu -> MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, iu.getId(), new VersionRange(iu.getVersion(), true, iu.getVersion(), true), null, false, false))
				.toArray(IRequirement[]::new));
		return Set.of(MetadataFactory.createInstallableUnit(desc));
	}

	/** The flags stand for the host's install UI and are not used here. */
	public static void install(Collection<IInstallableUnit> ius, boolean showUi, boolean applyChanges, boolean restart, IProgressMonitor monitor) throws ProvisionException {
		setInstalled(ius, true);
	}

	public static void uninstall(Collection<IInstallableUnit> ius, boolean showUi, boolean applyChanges, boolean restart, IProgressMonitor monitor) throws ProvisionException {
		setInstalled(ius, false);
	}

	private static void setInstalled(Collection<IInstallableUnit> ius, boolean installed) throws ProvisionException {
		for (IInstallableUnit iu : ius) {
			String key = toolchains().stream().filter(k -> unit(k).equals(iu)).findFirst()
					.orElseThrow(() -> new ProvisionException("No toolchain has the unit " + iu)); //$NON-NLS-1$
			Workspace.set("toolchain." + key + ".installed", String.valueOf(installed)); //$NON-NLS-1$ //$NON-NLS-2$
			MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.p2", (installed ? "Installed " : "Uninstalled ") + iu); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public static Set<IInstallableUnit> getInstalledIU(String id, Version version, IProgressMonitor monitor) throws InterruptedException, URISyntaxException, IOException {
		return units(true).stream().filter(iu -> iu.getId().equals(id) && (version == null || iu.getVersion().equals(version))).collect(Collectors.toSet());
	}

	/** The units that require the given one. */
	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit iu, IProgressMonitor monitor) throws InterruptedException, URISyntaxException, IOException {
		return getProductIU(monitor).stream().filter(f -> f.getRequirements().stream().anyMatch(r -> r.isMatch(iu))).collect(Collectors.toSet());
	}
}
