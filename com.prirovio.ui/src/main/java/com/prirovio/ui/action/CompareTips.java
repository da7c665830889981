/*
 * Compares the bundles.info in the configuration area with the bundles now running and lists each
 * bundle whose version differs in a 升级内容 dialog on the UI thread.
 */
package com.prirovio.ui.action;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 升级提交后，对比升级写入的 bundles.info 与当前运行的插件，提示用户升级改变了哪些插件。
 */
public class CompareTips {

	public static void compareTips() throws IOException {
		File bundlesInfo;
		try {
			// FileLocator turns the configuration URL into a file URL; a URISyntaxException is
			// wrapped so callers handle only IOException.
			bundlesInfo = new File(FileLocator.toFileURL(Platform.getConfigurationLocation().getURL()).toURI().getPath(),
					"org.eclipse.equinox.simpleconfigurator/bundles.info");
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		// Maps symbolic name to running version; if two bundles share a name, the last one read
		// wins.
		Map<String, String> running = new HashMap<String, String>();
		for (Bundle bundle : FrameworkUtil.getBundle(CompareTips.class).getBundleContext().getBundles()) {
			running.put(bundle.getSymbolicName(), bundle.getVersion().toString());
		}
		final StringBuilder changes = new StringBuilder();
		for (String line : Files.readAllLines(bundlesInfo.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split(",");
			// Skips comments, lines with fewer than two fields and unchanged versions: with a.b
			// running at 1.0.0, the line a.b,1.0.1,... gives "a.b 1.0.0 -> 1.0.1", and a bundle
			// that is not running gives just "a.b 1.0.1".
			if (line.startsWith("#") || fields.length < 2 || fields[1].equals(running.get(fields[0]))) {
				continue;
			}
			changes.append(fields[0]).append(' ').append(running.containsKey(fields[0]) ? running.get(fields[0]) + " -> " : "")
					.append(fields[1]).append('\n');
		}
		// asyncExec lets this be called off the UI thread and returns without waiting for the
		// dialog.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "升级内容",
						changes.length() == 0 ? "本次升级没有插件变化。" : "本次升级更新了以下插件，重启后生效：\n" + changes);
			}
		});
	}
}
