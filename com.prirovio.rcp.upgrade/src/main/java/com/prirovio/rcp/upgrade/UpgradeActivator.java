/*
 * Activator of the upgrade plug-in: start keeps the bundle context, publishes the shared instance
 * and then creates an InstallJsonService; stop clears the instance, so getDefault is null before
 * start and after stop.
 */
package com.prirovio.rcp.upgrade;

import com.prirovio.rcp.upgrade.favoritePlugins.InstallJsonService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UpgradeActivator extends AbstractUIPlugin {

	private static UpgradeActivator plugin;

	private BundleContext context;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		this.context = context;
		plugin = this;
		// 加载常用插件列表
		new InstallJsonService();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static UpgradeActivator getDefault() {
		return plugin;
	}

	public BundleContext getContext() {
		return context;
	}
}
