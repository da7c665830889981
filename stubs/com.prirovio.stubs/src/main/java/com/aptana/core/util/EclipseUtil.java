// Stand-in for the Aptana Eclipse helpers (not available).
package com.aptana.core.util;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;

public class EclipseUtil {

	public static IScopeContext configurationScope() {
		return ConfigurationScope.INSTANCE;
	}
}
