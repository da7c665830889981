/*
 * Command handler that, when run, opens a dialog on the default display with a fixed title and
 * message and then returns null.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

public class FavoritePluginsHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		AShellDialog dialog = new AShellDialog(Display.getDefault(),
				"插件安装","Hbuilder兼容eclipse插件，遇到问题可求助搜索引擎，比如可以搜索\"eclipse 全屏插件\"、\"eclipse svn用法\"", AShellDialog.DIALOG_TYPE_TEXT_INPUT, null,
				"Nothing");
		dialog.open(true);
		// AbstractHandler.execute returns null when the command produces no result.
		return null;

	}

}
