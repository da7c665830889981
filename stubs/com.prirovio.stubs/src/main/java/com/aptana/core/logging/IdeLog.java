// Stand-in for the Aptana logging class (not available): writes into the given plug-in's log.
package com.aptana.core.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class IdeLog {

	public static void log(Plugin plugin, IStatus status) {
		plugin.getLog().log(status);
	}

	public static void logTrace(Plugin plugin, String message) {
		// This stub always logs a trace as an INFO entry; Aptana logs traces only when tracing is
		// on.
		logInfo(plugin, message);
	}

	public static void logInfo(Plugin plugin, String message) {
		log(plugin, new Status(IStatus.INFO, plugin.getBundle().getSymbolicName(), message));
	}

	public static void logError(Plugin plugin, String message) {
		log(plugin, new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), message));
	}

	public static void logError(Plugin plugin, Throwable throwable) {
		log(plugin, new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), String.valueOf(throwable), throwable));
	}
}
