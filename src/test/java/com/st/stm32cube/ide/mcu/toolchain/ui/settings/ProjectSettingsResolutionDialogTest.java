/*
 * Checks the dialog that the tests expect to open when a debug launch or a quick fix meets a
 * project configuration without an installed toolchain. The job "debug <project> [configuration]"
 * prints whether the launch may proceed, and "quickfix <project>" prints whether the toolchain
 * marker was deleted. Steps act on the dialog's tree of project and configuration rows, on the
 * combo of its cell editor and on its buttons. The chosen toolchains are then read back from the
 * workspace keys kept for each project configuration.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import static host.HostDriver.button;
import static host.HostDriver.click;
import static host.HostDriver.controls;
import static host.HostDriver.run;
import static host.HostDriver.shell;
import static host.HostDriver.shells;
import static host.HostDriver.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.ui.settings.ProjectSettingsResolutionDialog.UIElement;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import host.HostStart;
import host.Workspace;

class ProjectSettingsResolutionDialogTest {

	private static final String GNU = "com.st.stm32cube.ide.mcu.externaltools.gnu-tools-for-stm32";

	private static ProjectSettingsResolutionDialog dialog() {
		// Finds the open dialog through the data of a visible shell. orElseThrow fails the step
		// when no such dialog is shown.
		return (ProjectSettingsResolutionDialog) shells().stream().map(Shell::getData)
				.filter(ProjectSettingsResolutionDialog.class::isInstance).findFirst().orElseThrow();
	}

	private static TreeItem row(String configuration) {
		// The tree's first top-level item is the project row, and its children are the
		// configuration rows, matched on column 0.
		return Arrays.stream(controls(Tree.class).get(0).getItems()[0].getItems()).filter(i -> i.getText(0).equals(configuration)).findFirst().orElseThrow();
	}

	/** Picks a toolchain in the configuration's cell editor, as a click on the cell does. */
	private static void choose(String configuration, String toolchain) {
		Rectangle r = row(configuration).getBounds(1);
		Event e = new Event();
		// The press lands 5 pixels inside column 1, halfway down the row, so the tree's MouseDown
		// listener opens the cell editor on that cell.
		e.x = r.x + 5;
		e.y = r.y + r.height / 2;
		e.button = 1;
		controls(Tree.class).get(0).notifyListeners(SWT.MouseDown, e);
		// Pumps events until the queue is empty, so the editor's combo exists before it is looked
		// up.
		while (Display.getCurrent().readAndDispatch()) {
			// the cell editor opens its list
		}
		CCombo combo = controls(CCombo.class).get(0);
		combo.select(combo.indexOf(toolchain));
		// select fires no listener, so a Selection event is sent to make the editor take the
		// choice.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void launchOfAnInstalledToolchainIsValidAtOnce() throws Exception {
		start();
		// With no steps, the run passes only if no dialog appears and the launch answers true at
		// once.
		assertEquals("launch: true", run("debug blinky Debug"));
	}

	@Test
	void launchFallsBackToTheActiveConfigurationAndPassesProjectsWithoutCNature() throws Exception {
		// sensor gets Release and Debug configurations, and plain gets only a nature other than C,
		// so its launch is let through. An unknown configuration name falls back to the active
		// one, Release, which then shows in the dialog.
		start("project.sensor.configurations=Release,Debug", "project.plain.natures=com.st.stm32cube.ide.mcu.MCUProjectNature");
		assertEquals("launch: true", run("debug plain"));
		assertEquals("launch: true", run("debug sensor Debug"));
		assertEquals("launch: false", run("debug sensor Nope", () -> {
			assertEquals("Release", row("Release").getText(0));
			click("Cancel");
		}));
	}

	@Test
	void dialogListsTheInvalidConfigurationAndOkAppliesTheChosenToolchain() throws Exception {
		start();
		assertEquals("launch: true", run("debug sensor Release", () -> {
			TreeItem release = row("Release");
			assertEquals("sensor", release.getParentItem().getText(0));
			assertEquals("Toolchain not installed", release.getText(2));
			assertEquals("GNU Tools for MCU (13.3.rel1)", release.getText(1));
			assertTrue(button("Install").isEnabled());
			// Release asks for the missing 13.3.rel1. Install is offered, and OK stays off until
			// an installed toolchain is chosen.
			assertFalse(button("OK").isEnabled());
			choose("Release", "GNU Tools for MCU (11.3.rel1)");
			assertTrue(button("OK").isEnabled());
			click("OK");
		}));
		// OK writes the version, a false default flag and the version's path variable, and a
		// settings file is saved, so the next launch needs no dialog.
		assertEquals("11.3.rel1", Workspace.get("project.sensor.Release.version"));
		assertEquals("false", Workspace.get("project.sensor.Release.default"));
		assertEquals("${gnu_tools_for_stm32_11_3_rel1_path}", Workspace.get("project.sensor.Release.path"));
		assertTrue(new File(Workspace.root(), "sensor/.cproject.properties").isFile());
		assertEquals("launch: true", run("debug sensor Release"));
	}

	@Test
	void cancelAnswersFalseAndInstallInstallsTheMissingToolchain() throws Exception {
		start();
		assertEquals("launch: false", run("debug sensor Release", () -> click("Cancel")));
		// Both Cancel and Install end the launch with false. Install marks 13.3.rel1 installed, so
		// the following launch passes.
		assertEquals("launch: false", run("debug sensor Release", () -> click("Install")));
		assertEquals("true", Workspace.get("toolchain.gnu13.installed"));
		assertEquals("launch: true", run("debug sensor Release"));
	}

	@Test
	void unreachableRepositoryShowsTheNetworkError() throws Exception {
		start("repository.reachable=false");
		assertEquals("launch: false", run("debug sensor Release", () -> {
			assertNotNull(shell("Network error"));
			shell("Network error").close();
		}, () -> {
			// With the repository unreachable, Install stays disabled once the network error
			// dialog is closed.
			assertFalse(button("Install").isEnabled());
			click("Cancel");
		}));
	}

	@Test
	void quickFixDeletesTheMarkerOnlyOnceTheProjectIsValid() throws Exception {
		start();
		assertEquals("marker deleted", run("quickfix blinky"));
		assertFalse(com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper.validateProject(Workspace.project("sensor"), false, false));
		// blinky is already valid, so its marker goes at once. sensor keeps its marker on Cancel
		// and loses it only after the Workspace default choice has set the default flag.
		assertEquals("marker left", run("quickfix sensor", () -> click("Cancel")));
		assertEquals("marker deleted", run("quickfix sensor", () -> {
			choose("Release", "Workspace default");
			click("OK");
		}));
		assertEquals("true", Workspace.get("project.sensor.Release.default"));
		assertTrue(com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper.validateProject(Workspace.project("sensor"), false, false));
		IMarker toolchain = Workspace.project("blinky").createMarker(HostStart.TOOLCHAIN_MARKER);
		IMarker other = Workspace.project("blinky").createMarker("org.eclipse.core.resources.problemmarker");
		// findOtherMarkers keeps only markers of the toolchain type and drops the generic problem
		// marker.
		assertArrayEquals(new IMarker[] { toolchain }, new ToolchainMarkerResolution().findOtherMarkers(new IMarker[] { toolchain, other }));
	}

	@Test
	void projectIsValidOnlyWhenEveryConfigurationHasAToolchain() throws Exception {
		// Debug is fixed to 14.1.rel1, which no provider offers, so its cell shows the raw type id
		// and version.
		start("project.sensor.Debug.default=false", "project.sensor.Debug.type=" + GNU, "project.sensor.Debug.version=14.1.rel1");
		run("quickfix sensor", () -> {
			UIElement project = dialog().input[0];
			assertEquals(GNU + ".14.1.rel1", row("Debug").getText(1));
			assertEquals("GNU Tools for MCU (13.3.rel1)", row("Release").getText(1));
			assertFalse(project.isValid());
			choose("Debug", "GNU Tools for MCU (12.3.rel1)");
			// Choosing a toolchain for Debug alone is not enough, because Release is still
			// unresolved. getConfs lists only the configurations given a toolchain so far.
			assertFalse(project.isValid());
			assertEquals(List.of("Debug"), project.getConfs().stream().map(e -> e.name).collect(Collectors.toList()));
			assertFalse(button("OK").isEnabled());
			choose("Release", "Arm GNU Toolchain (10.3.2021)");
			// The project is valid, and OK is enabled, only once both configurations hold an
			// installed toolchain.
			assertTrue(project.isValid());
			assertEquals(2, project.getConfs().size());
			assertTrue(button("OK").isEnabled());
			click("Cancel");
		});
	}
}
