// Stand-in for the Aptana resource helpers (not available).
package com.aptana.core.util;

import java.io.File;
import java.net.URL;

public class ResourceUtil {

	/** The file-system path of a file: URL. */
	public static String resourcePathToString(URL url) {
		return new File(url.getPath()).getAbsolutePath();
	}
}
