/* Stand-in for the IDE vendor's logger plug-in: only the members this plug-in calls. */
package com.st.stm32cube.common.logger;

public class MCULoggerPlugin {

	public static void logInfoMessage(String plugin, String msg) {
		System.err.println("INFO " + plugin + ": " + msg);
	}

	public static void logWarningMessage(String plugin, String msg) {
		System.err.println("WARNING " + plugin + ": " + msg);
	}

	public static void logErrorMessage(String plugin, String msg) {
		System.err.println("ERROR " + plugin + ": " + msg);
	}

	public static void logException(String plugin, Throwable e) {
		System.err.println("EXCEPTION " + plugin + ": " + e);
	}
}
