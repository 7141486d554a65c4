/*
 * Checks a project's MCU Toolchain properties tab: the projects it appears for, what its radio
 * buttons and its type and version combos show for the active configuration, and what Apply, OK
 * and Restore Defaults write and whether they offer a rebuild. Each "properties <project>" job
 * opens the dialog. Results are read from the workspace keys and from the project's
 * Debug/build.log.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import static host.HostDriver.button;
import static host.HostDriver.click;
import static host.HostDriver.controls;
import static host.HostDriver.run;
import static host.HostDriver.select;
import static host.HostDriver.shell;
import static host.HostDriver.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

import host.Workspace;

class ToolchainSelectionTabTest {

	private static Combo type() {
		// The type combo comes first in layout order and the version combo second.
		return controls(Combo.class).get(0);
	}

	private static Combo version() {
		return controls(Combo.class).get(1);
	}

	private static List<String> buildLog(String project) throws Exception {
		return Files.readAllLines(new File(Workspace.root(), project + "/Debug/build.log").toPath());
	}

	@Test
	void tabShowsOnlyForOpenMcuProjects() throws Exception {
		start("project.sensor.open=false");
		for (String project : new String[] { "library", "sensor" }) {
			run("properties " + project, () -> {
				// Neither the library project nor the closed sensor project gets any tab.
				assertEquals(0, controls(TabFolder.class).get(0).getItemCount());
				click("Cancel");
			});
		}
		run("properties blinky", () -> {
			assertEquals("MCU Toolchain", controls(TabFolder.class).get(0).getItem(0).getText());
			click("Cancel");
		});
	}

	@Test
	void tabShowsTheActiveConfigurationsToolchain() throws Exception {
		start();
		run("properties blinky", () -> {
			assertTrue(button("Fixed").getSelection());
			assertEquals("GNU Tools for MCU", type().getText());
			assertEquals("12.3.rel1", version().getText());
			select(type(), "Arm GNU Toolchain");
			// Switching the type refills the version combo with the installed versions of that
			// type only, so the uninstalled 13.3.rel1 is missing.
			assertArrayEquals(new String[] { "10.3.2021" }, version().getItems());
			select(type(), "GNU Tools for MCU");
			assertArrayEquals(new String[] { "11.3.rel1", "12.3.rel1" }, version().getItems());
			click("Cancel");
		});
		run("properties sensor", () -> {
			assertTrue(button("Workspace default").getSelection());
			// sensor uses the workspace default, which disables the type combo.
			assertFalse(type().isEnabled());
			click("Cancel");
		});
		// A second start gives a fresh host where blinky is fixed to the uninstalled 13.3.rel1.
		// Both the Workspace default radio and the version combo are disabled then.
		start("project.blinky.Debug.version=13.3.rel1");
		run("properties blinky", () -> {
			assertFalse(button("Workspace default").isEnabled());
			assertFalse(version().isEnabled());
			click("Cancel");
		});
	}

	@Test
	void applyAndOkWriteTheOptionsAndOfferARebuildOnlyWhenTheToolchainChanges() throws Exception {
		start();
		run("properties blinky", () -> {
			click("Workspace default");
			click("Apply");
		}, () -> {
			// Moving to the workspace default keeps the same toolchain, so no rebuild question
			// comes and only the default flag changes.
			assertNull(shell("Confirm rebuild ?"));
			assertEquals("true", Workspace.get("project.blinky.Debug.default"));
			click("Fixed");
			select(version(), "11.3.rel1");
			click("Apply");
		}, () -> click("Yes"), () -> {
			assertEquals("11.3.rel1", Workspace.get("project.blinky.Debug.version"));
			assertEquals("false", Workspace.get("project.blinky.Debug.default"));
			assertEquals("${gnu_tools_for_stm32_11_3_rel1_path}", Workspace.get("project.blinky.Debug.path"));
			select(version(), "12.3.rel1");
			click("OK");
		}, () -> click("Yes"));
		assertEquals("12.3.rel1", Workspace.get("project.blinky.Debug.version"));
		// The two accepted rebuilds leave these three lines, in this order.
		assertEquals(List.of("full build", "clean", "full build"), buildLog("blinky"));
	}

	@Test
	void restoreDefaultsWritesTheDefaultToolchain() throws Exception {
		start("project.blinky.Debug.version=11.3.rel1");
		run("properties blinky", () -> click("Restore Defaults"), () -> click("No"), () -> click("Cancel"));
		assertEquals("12.3.rel1", Workspace.get("project.blinky.Debug.version"));
		assertEquals("true", Workspace.get("project.blinky.Debug.default"));
		// Restore Defaults writes 12.3.rel1 with the default flag set. After the No answer, no
		// Debug build folder exists.
		assertFalse(new File(Workspace.root(), "blinky/Debug").exists());
		start("toolchain.gnu12.default=false", "project.blinky.Debug.version=13.3.rel1");
		// When 12.3.rel1 is not declared default, Restore Defaults keeps 13.3.rel1, and no rebuild
		// question comes between the two steps.
		run("properties blinky", () -> click("Restore Defaults"), () -> click("Cancel"));
		assertEquals("13.3.rel1", Workspace.get("project.blinky.Debug.version"));
	}

	@Test
	void openToolchainManagerOpensThePageOrShowsTheError() throws Exception {
		start();
		run("properties blinky", () -> click("Open Toolchain Manager..."), () -> {
			assertNotNull(shell("Preferences"));
			shell("Preferences").close();
			click("Cancel");
		});
		// Disabling the preference pages extension leaves the manager page unreachable, so the
		// button shows an error dialog instead.
		start("disabled=org.eclipse.ui.preferencePages");
		run("properties blinky", () -> click("Open Toolchain Manager..."), () -> {
			assertNotNull(shell("Error..."));
			shell("Error...").close();
			click("Cancel");
		});
	}
}
