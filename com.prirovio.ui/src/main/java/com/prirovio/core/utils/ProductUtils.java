/*
 * Reads the version of the bundle that defines the running product; Platform.getProduct() is null
 * when no product is running.
 */
package com.prirovio.core.utils;

import org.eclipse.core.runtime.Platform;

public class ProductUtils {

	/**
	 * 当前运行产品的版本，即定义该产品的插件的版本。
	 */
	public static String getProductVersion() {
		return Platform.getProduct().getDefiningBundle().getVersion().toString();
	}
}
