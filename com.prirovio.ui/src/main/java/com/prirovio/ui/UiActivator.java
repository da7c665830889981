/*
 * Activator of com.prirovio.ui, which holds the shared instance between start and stop. getImage
 * registers an image of this bundle under its path on the first request and returns the registry's
 * Image on later ones; the registry owns these images, so callers must not dispose them.
 */
package com.prirovio.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UiActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.prirovio.ui"; //$NON-NLS-1$

	private static UiActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static UiActivator getDefault() {
		return plugin;
	}

	/**
	 * 本插件中的图片，按路径缓存在图片注册表中。
	 */
	public static Image getImage(String path) {
		Image image = getDefault().getImageRegistry().get(path);
		if (image == null) {
			// On a miss, the descriptor is registered under the path and read back, so the
			// registry creates the image and keeps it.
			getDefault().getImageRegistry().put(path, ImageDescriptor.createFromURL(getDefault().getBundle().getEntry(path)));
			image = getDefault().getImageRegistry().get(path);
		}
		return image;
	}
}
