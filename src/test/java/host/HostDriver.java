package host;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the host as the host start does and runs its jobs, performing steps in the job's event
 * loop as a user would.
 */
public final class HostDriver {

	private HostDriver() {
	}

	/** Starts on the default host description, with these key=value changes and a new workspace. */
	public static void start(String... changes) throws Exception {
		Properties p = new Properties();
		try (InputStream in = HostStart.class.getResourceAsStream("host.properties")) {
			p.load(in);
		}
		p.setProperty("workspace", Files.createTempDirectory("workspace").toString());
		for (String c : changes) {
			p.setProperty(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		}
		Path file = Files.createTempFile("host", ".properties");
		try (Writer w = Files.newBufferedWriter(file)) {
			p.store(w, null);
		}
		HostStart.start(file.toString());
	}

	/**
	 * Runs the job; each step runs once no background job is busy or while a message dialog waits
	 * for an answer, after the UI updates already posted. Returns what the job prints.
	 */
	public static String run(String job, Runnable... steps) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		AtomicInteger next = new AtomicInteger();
		AtomicBoolean done = new AtomicBoolean();
		AtomicBoolean queued = new AtomicBoolean();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		long end = System.currentTimeMillis() + 30000;
		Runnable[] tick = new Runnable[1];
		tick[0] = () -> {
			if (done.get()) {
				return;
			}
			display.timerExec(20, tick[0]);
			if (System.currentTimeMillis() > end) {
				failure.compareAndSet(null, new AssertionError("timed out at step " + next.get()));
			}
			if (failure.get() != null) {
				shells().forEach(Shell::close);
			} else if (next.get() < steps.length && !queued.get() && (Job.getJobManager().isIdle() || shells().stream().anyMatch(s -> s.getData() instanceof MessageDialog))) {
				// queued behind the UI updates that the finished jobs posted
				queued.set(true);
				display.asyncExec(() -> {
					queued.set(false);
					try {
						steps[next.getAndIncrement()].run();
					} catch (Throwable t) {
						failure.compareAndSet(null, t);
					}
				});
			}
		};
		display.timerExec(20, tick[0]);
		String out;
		try {
			out = HostStart.run(job.split(" "));
			HostStart.waitForJobs();
		} finally {
			done.set(true);
		}
		if (failure.get() instanceof Error e) {
			throw e;
		} else if (failure.get() != null) {
			throw new AssertionError(failure.get());
		} else if (next.get() < steps.length) {
			throw new AssertionError("the window closed before step " + next.get());
		}
		return out;
	}

	public static List<Shell> shells() {
		List<Shell> shells = new ArrayList<>();
		for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells()) {
			if (s.isVisible()) {
				shells.add(s);
			}
		}
		return shells;
	}

	/** The visible shell with that title, or null. */
	public static Shell shell(String title) {
		return shells().stream().filter(s -> title.equals(s.getText())).findFirst().orElse(null);
	}

	/** The controls of that type in the visible shells, in layout order. */
	public static <T extends Control> List<T> controls(Class<T> type) {
		List<T> found = new ArrayList<>();
		shells().forEach(s -> collect(s, type, found));
		return found;
	}

	private static <T extends Control> void collect(Control c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Composite comp) {
			for (Control child : comp.getChildren()) {
				collect(child, type, found);
			}
		}
	}

	public static Button button(String text) {
		return controls(Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).reduce((a, b) -> b)
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** Clicks the button; a radio button is selected in its group first. */
	public static void click(String text) {
		Button b = button(text);
		if ((b.getStyle() & SWT.RADIO) != 0) {
			for (Control c : b.getParent().getChildren()) {
				if (c instanceof Button other && (other.getStyle() & SWT.RADIO) != 0 && other != b && other.getSelection()) {
					other.setSelection(false);
					other.notifyListeners(SWT.Selection, new Event());
				}
			}
			b.setSelection(true);
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	public static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}
}
