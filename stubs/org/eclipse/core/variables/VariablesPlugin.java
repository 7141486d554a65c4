/* Stand-in for Eclipse's variables plug-in, which needs OSGi: only the members this plug-in calls. */
package org.eclipse.core.variables;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import host.Workspace;

/**
 * Knows one variable, workspace_loc, with an optional workspace path argument.
 */
public class VariablesPlugin {

	private static final VariablesPlugin PLUGIN = new VariablesPlugin();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}"); //$NON-NLS-1$

	public interface IStringVariableManager {
		String performStringSubstitution(String expression) throws CoreException;
	}

	public static VariablesPlugin getDefault() {
		return PLUGIN;
	}

	public IStringVariableManager getStringVariableManager() {
		return expression -> {
			Matcher m = VARIABLE.matcher(expression);
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				if (!"workspace_loc".equals(m.group(1))) { //$NON-NLS-1$
					throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.variables", //$NON-NLS-1$
							"Reference to undefined variable " + m.group(1))); //$NON-NLS-1$
				}
				File f = m.group(2) == null ? Workspace.root() : new File(Workspace.root(), m.group(2));
				m.appendReplacement(sb, Matcher.quoteReplacement(f.getPath()));
			}
			m.appendTail(sb);
			return sb.toString();
		};
	}
}
