/*
 * Drives the toolchain manager preference page through the host driver and checks what its table
 * lists, which buttons it enables, what it writes to the shared preference store and which default
 * toolchain the helper then reports. Each test starts a fresh host with its own workspace and
 * opens the page by running the "preferences" job. It then acts through steps that the driver runs
 * only once background jobs are idle or a message dialog waits. That is why every check after
 * Reload, Install or Uninstall sits in a later step. Private helpers read the table rows, the
 * default flag on each row's data object and the page's private fields by reflection.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import static host.HostDriver.button;
import static host.HostDriver.click;
import static host.HostDriver.controls;
import static host.HostDriver.run;
import static host.HostDriver.shell;
import static host.HostDriver.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class MCUToolchainManagerPreferencePageTest {

	/**
	 * Takes the first Table in the visible shells, in layout order, so the page is expected to
	 * hold just one table.
	 */
	private static TableItem[] items() {
		return controls(Table.class).get(0).getItems();
	}

	/** Rows as "name|version|state", with " (italic)" for product rows. */
	private static Set<String> rows() {
		// A TreeSet sorts the rows and folds duplicate rows into one, so the size checks below
		// also confirm that each toolchain is listed only once.
		Set<String> rows = new TreeSet<>();
		for (TableItem i : items()) {
			// Only column 1's font is tested: the italic bit of its first FontData is masked out,
			// and a set bit adds the " (italic)" suffix.
			boolean italic = (i.getFont(1).getFontData()[0].getStyle() & SWT.ITALIC) != 0;
			rows.add(i.getText(1) + "|" + i.getText(2) + "|" + i.getText(3) + (italic ? " (italic)" : ""));
		}
		return rows;
	}

	private static void selectRow(String version) {
		Table t = controls(Table.class).get(0);
		// Matches on the version column, index 2. If no row has that version, orElseThrow fails
		// the step instead of leaving the selection unchanged.
		TableItem item = Arrays.stream(t.getItems()).filter(i -> i.getText(2).equals(version)).findFirst().orElseThrow();
		t.setSelection(item);
		// setSelection fires no listener, so a Selection event carrying the item is sent by hand,
		// as a user's click would be, and the page can update its buttons.
		Event e = new Event();
		e.item = item;
		t.notifyListeners(SWT.Selection, e);
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField searches only the object's own runtime class, not its superclasses.
			// Any reflective failure becomes an AssertionError, so the test fails rather than
			// erroring.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The versions of the rows the user chose as default (green arrow). */
	private static Set<String> userDefaults() {
		Set<String> versions = new TreeSet<>();
		for (TableItem i : items()) {
			// Casting to Boolean unboxes the value, so a null isDefault field would throw a
			// NullPointerException here.
			if ((Boolean) field(i.getData(), "isDefault")) {
				versions.add(i.getText(2));
			}
		}
		return versions;
	}

	private static Object page() {
		// The Preferences shell carries its PreferenceDialog as data, and the selected page is the
		// one the job opened.
		return ((PreferenceDialog) shell("Preferences").getData()).getSelectedPage();
	}

	/** The tool default (gray arrow while no row is chosen). */
	private static IToolChainInfo toolDefault() {
		return (IToolChainInfo) field(page(), "toolDefaultToolchain");
	}

	private static IPreferenceStore store() {
		return MCUPreferencesPlugin.getDefault().getPreferenceStore();
	}

	private static boolean installed(String version) {
		// A version counts as installed when any registered toolchain info provider reports
		// exactly that version string.
		return Arrays.stream(ToolChainHelper.getToolChainInfoProviders()).anyMatch(p -> p.getToolChainInfo().getVersion().equals(version));
	}

	@Test
	void listsInstalledAndRepositoryToolchainsOnceEachAndReloads() throws Exception {
		start();
		run("preferences", () -> {
			Set<String> rows = rows();
			// The expected four rows are three installed toolchains and one that is only available
			// from the repository. The supplier prints the rows if the check fails.
			assertEquals(4, rows.size(), rows::toString);
			// The 12.3.rel1 row is the product row: its state names what it came with, ends in
			// 1.16.0 and is drawn in italic.
			assertTrue(rows.stream().anyMatch(r -> r.startsWith("GNU Tools for MCU|12.3.rel1|installed with ") && r.endsWith(" 1.16.0 (italic)")), rows::toString);
			assertTrue(rows.containsAll(Set.of("GNU Tools for MCU|11.3.rel1|installed", "Arm GNU Toolchain|10.3.2021|installed",
					"GNU Tools for MCU|13.3.rel1|available")), rows::toString);
			assertTrue(button("Reload").isEnabled());
			click("Reload");
		}, () -> {
			// Reload finishes in the background, so the count is read in the next step. Still four
			// rows means that reloading does not add duplicates.
			assertEquals(4, rows().size());
			shell("Preferences").close();
		});
	}

	@Test
	void setDefaultIsStoredOnOkShownAgainAndClearedByRestoreDefaults() throws Exception {
		start();
		run("preferences", () -> {
			assertEquals(Set.of(), userDefaults());
			// Before the user picks a row, the page's computed tool default is 12.3.rel1.
			assertEquals("12.3.rel1", toolDefault().getVersion());
			selectRow("11.3.rel1");
			click("Set Default");
			assertEquals(Set.of("11.3.rel1"), userDefaults());
			click("Apply and Close");
		});
		// Once Apply and Close ends the job, the store holds the chosen row's type id and version,
		// and the helper's default follows that choice.
		assertEquals("com.st.stm32cube.ide.mcu.externaltools.gnu-tools-for-stm32", store().getString("user_defined_default_toolchain_type"));
		assertEquals("11.3.rel1", store().getString("user_defined_default_toolchain_version"));
		assertEquals("11.3.rel1", ToolChainHelper.getDefaultToolChain().getVersion());
		run("preferences", () -> {
			assertEquals(Set.of("11.3.rel1"), userDefaults());
			click("Restore Defaults");
			assertEquals(Set.of(), userDefaults());
			click("Apply and Close");
		});
		// Restore Defaults clears the user choice, which is stored as an empty version, and the
		// default falls back to the tool default.
		assertEquals("", store().getString("user_defined_default_toolchain_version"));
		assertEquals("12.3.rel1", ToolChainHelper.getDefaultToolChain().getVersion());
	}

	@Test
	void installThenUninstallChangeTheInstalledToolchains() throws Exception {
		start();
		run("preferences", () -> {
			selectRow("13.3.rel1");
			click("Install");
			click("Reload");
		}, () -> {
			// After Install and Reload, 13.3.rel1 must show as installed both in the table and
			// among the registered providers.
			assertTrue(rows().contains("GNU Tools for MCU|13.3.rel1|installed"), rows()::toString);
			assertTrue(installed("13.3.rel1"));
			selectRow("11.3.rel1");
			click("Uninstall");
			click("Reload");
		}, () -> {
			assertTrue(rows().contains("GNU Tools for MCU|11.3.rel1|available"), rows()::toString);
			assertFalse(installed("11.3.rel1"));
			shell("Preferences").close();
		});
	}

	@Test
	void uninstallOfAToolchainWithoutUnitShowsTheError() throws Exception {
		start();
		run("preferences", () -> {
			selectRow("10.3.2021");
			click("Uninstall");
		}, () -> {
			// Uninstall of 10.3.2021 opens an error dialog. The driver runs this step while that
			// dialog waits, and the toolchain stays installed.
			assertNotNull(shell("Error..."));
			shell("Error...").close();
			assertTrue(installed("10.3.2021"));
			shell("Preferences").close();
		});
	}

	@Test
	void unreachableRepositoryShowsTheNetworkErrorAndKeepsInstalledRows() throws Exception {
		// Overrides one key of the host description. The network error dialog appears while the
		// page loads; once it is closed, only the three installed rows remain.
		start("repository.reachable=false");
		run("preferences", () -> {
			assertNotNull(shell("Network error"));
			shell("Network error").close();
		}, () -> {
			assertEquals(3, rows().size(), rows()::toString);
			assertTrue(rows().stream().noneMatch(r -> r.endsWith("available")));
			shell("Preferences").close();
		});
	}

	@Test
	void firstUseOfTheStoreRunsTheProviderDefaults() throws Exception {
		start();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The logger prints to System.err, so the stream is swapped for a buffer around the first
		// store access only. The finally block restores it even when an assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			// Both keys exist only because the first getPreferenceStore call ran each registered
			// provider's initDefaults, which also logs the page id and label suffix checked below.
			assertTrue(store().contains("user_defined_default_toolchain_type"));
			assertTrue(store().contains("user_defined_default_toolchain_version"));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains(MCUToolchainManagerPreferencePage.PAGE_ID + ": to manage the toolchains"), log::toString);
	}

	@Test
	void buttonsFollowTheSelectedRow() throws Exception {
		start();
		run("preferences", () -> {
			selectRow("12.3.rel1");
			// The product row can be made default but not uninstalled, the other installed row
			// allows both, and the available row can only be installed.
			assertEquals("default:true uninstall:false install:false", states());
			selectRow("11.3.rel1");
			assertEquals("default:true uninstall:true install:false", states());
			selectRow("13.3.rel1");
			assertEquals("default:false uninstall:false install:true", states());
			click("Reload");
		}, () -> {
			// After Reload no row is selected, so all three buttons are off. They are expected to
			// stay off after Set Default on 10.3.2021.
			assertEquals("default:false uninstall:false install:false", states());
			selectRow("10.3.2021");
			click("Set Default");
			assertEquals("default:false uninstall:false install:false", states());
			shell("Preferences").close();
		});
	}

	private static String states() {
		// Builds a single string so that one assertion compares all three enabled states, for
		// example "default:true uninstall:false install:false".
		return "default:" + button("Set Default").isEnabled() + " uninstall:" + button("Uninstall").isEnabled() + " install:" + button("Install").isEnabled();
	}

	@Test
	void defaultsResolveToTheHighestDeclaredDefaultUnlessAnInstalledChoiceIsStored() throws Exception {
		// Declaring gnu11 a default as well still leaves 12.3.rel1 as the tool default. The stored
		// 13.3.rel1 is not installed, so it yields no user default and a null
		// selectedDefaultToolchain, and the helper also reports 12.3.rel1.
		start("toolchain.gnu11.default=true");
		store().setValue("user_defined_default_toolchain_type", "com.st.stm32cube.ide.mcu.externaltools.gnu-tools-for-stm32");
		store().setValue("user_defined_default_toolchain_version", "13.3.rel1");
		run("preferences", () -> {
			assertEquals("12.3.rel1", toolDefault().getVersion());
			assertEquals(Set.of(), userDefaults());
			assertNull(field(page(), "selectedDefaultToolchain"));
			shell("Preferences").close();
		});
		assertEquals("12.3.rel1", ToolChainHelper.getDefaultToolChain().getVersion());
	}
}
