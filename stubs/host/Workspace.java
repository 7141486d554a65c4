/* The host's state, read from the host description, that the stand-ins keep and change. */
package host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;

public final class Workspace {

	private static final Properties STATE = new Properties();

	private static final Map<String, IProject> PROJECTS = new ConcurrentHashMap<>();

	private static final AtomicInteger MARKER_IDS = new AtomicInteger();

	private Workspace() {
	}

	static void load(Properties description) {
		STATE.clear();
		STATE.putAll(description);
	}

	public static Properties state() {
		return STATE;
	}

	/** The value, or the empty string. */
	public static String get(String key) {
		return STATE.getProperty(key, ""); //$NON-NLS-1$
	}

	public static void set(String key, String value) {
		STATE.setProperty(key, value);
	}

	/** The comma separated values of a key. */
	public static List<String> list(String key) {
		return Arrays.stream(get(key).split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()); //$NON-NLS-1$
	}

	/** The sorted names n of the keys &lt;kind&gt;.n.&lt;field&gt;. */
	public static List<String> keys(String kind) {
		return new ArrayList<>(STATE.stringPropertyNames().stream().filter(k -> k.startsWith(kind + ".") && k.indexOf('.', kind.length() + 1) > 0) //$NON-NLS-1$
				.map(k -> k.substring(kind.length() + 1, k.indexOf('.', kind.length() + 1))).collect(Collectors.toCollection(TreeSet::new)));
	}

	public static File root() {
		return new File(STATE.getProperty("workspace", "target/workspace")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The project of that name: open unless project.&lt;name&gt;.open is false, with the natures
	 * and the markers (type#id) its keys list.
	 */
	public static IProject project(String name) {
		return PROJECTS.computeIfAbsent(name, n -> (IProject) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getName" -> n; //$NON-NLS-1$
					case "isOpen" -> !"false".equals(get("project." + n + ".open")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					case "isNatureEnabled", "hasNature" -> list("project." + n + ".natures").contains(args[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					case "createMarker" -> marker((IProject) proxy, (String) args[0]); //$NON-NLS-1$
					case "equals" -> proxy == args[0]; //$NON-NLS-1$
					case "hashCode" -> System.identityHashCode(proxy); //$NON-NLS-1$
					case "toString" -> "P/" + n; //$NON-NLS-1$ //$NON-NLS-2$
					default -> throw new UnsupportedOperationException(method.getName());
				}));
	}

	private static IMarker marker(IProject project, String type) {
		String key = "project." + project.getName() + ".markers"; //$NON-NLS-1$ //$NON-NLS-2$
		List<String> markers = list(key);
		String entry = type + "#" + MARKER_IDS.incrementAndGet(); //$NON-NLS-1$
		markers.add(entry);
		set(key, String.join(",", markers)); //$NON-NLS-1$
		return (IMarker) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] { IMarker.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getResource" -> project; //$NON-NLS-1$
					case "getType" -> type; //$NON-NLS-1$
					case "exists" -> list(key).contains(entry); //$NON-NLS-1$
					case "delete" -> { //$NON-NLS-1$
						List<String> left = list(key);
						left.remove(entry);
						set(key, String.join(",", left)); //$NON-NLS-1$
						yield null;
					}
					case "equals" -> proxy == args[0]; //$NON-NLS-1$
					case "hashCode" -> System.identityHashCode(proxy); //$NON-NLS-1$
					default -> throw new UnsupportedOperationException(method.getName());
				});
	}
}
