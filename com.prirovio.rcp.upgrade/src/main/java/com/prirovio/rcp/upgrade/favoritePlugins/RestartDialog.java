/*
 * A MessageDialog with p2's update title whose buttons depend on mustRestart: Yes and No when a
 * restart is required, otherwise Restart, No and Apply Changes. buttonPressed maps the button
 * index to ApplyProfileChangesDialog codes: 0 is restart, 1 is ignore and any other index is apply
 * changes.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * p2 的重启对话框，提示内容由调用方给出；返回值同 ApplyProfileChangesDialog。
 */
@SuppressWarnings("restriction")
public class RestartDialog extends MessageDialog {

	/**
	 * Stays at ignore when the window is closed without a button, since buttonPressed is then
	 * never called.
	 */
	private int returnCode = ApplyProfileChangesDialog.PROFILE_IGNORE;

	private RestartDialog(Shell parent, String message, boolean mustRestart) {
		super(parent, ProvUIMessages.PlatformUpdateTitle, null, message, NONE, 0,
				mustRestart ? new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }
						: new String[] { ProvUIMessages.ApplyProfileChangesDialog_Restart, IDialogConstants.NO_LABEL,
								ProvUIMessages.ApplyProfileChangesDialog_ApplyChanges });
	}

	public static int promptForRestart(Shell parent, String message, boolean mustRestart) {
		RestartDialog dialog = new RestartDialog(parent, message, mustRestart);
		// open returns the index of the pressed button, so CANCEL (1) here is the No button, which
		// also gives ignore.
		if (dialog.open() == CANCEL) {
			return ApplyProfileChangesDialog.PROFILE_IGNORE;
		}
		return dialog.returnCode;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 0) {
			returnCode = ApplyProfileChangesDialog.PROFILE_RESTART;
		} else if (buttonId == 1) {
			returnCode = ApplyProfileChangesDialog.PROFILE_IGNORE;
		} else {
			returnCode = ApplyProfileChangesDialog.PROFILE_APPLYCHANGES;
		}
		super.buttonPressed(buttonId);
	}
}
