// Stand-in for the Aptana notification popup (not available): hands on to org.eclipse.jface.notifications.
package com.aptana.ui.dialogs;

import org.eclipse.jface.notifications.AbstractNotificationPopup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GenericInfoPopupDialog extends AbstractNotificationPopup {

	private final String title;

	private final String message;

	private final Runnable clickAction;

	public GenericInfoPopupDialog(Shell parent, String title, String message, Runnable clickAction) {
		super(parent.getDisplay());
		this.title = title;
		this.message = message;
		this.clickAction = clickAction;
	}

	@Override
	protected String getPopupShellTitle() {
		return title;
	}

	@Override
	protected void createContentArea(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(message);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
				clickAction.run();
			}
		});
	}

	/** Opens the popup, which fades out and closes after the given milliseconds. */
	public void openWithFade(long delayClose) {
		setDelayClose(delayClose);
		setFadingEnabled(true);
		open();
	}
}
