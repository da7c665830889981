// Stand-in for the Aptana image widget (not available): a control that draws its image.
package com.aptana.editor.common.contentassist;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageSelectWidget extends Canvas {

	public ImageSelectWidget(Composite parent, final Image image) {
		super(parent, SWT.NONE);
		addPaintListener(e -> e.gc.drawImage(image, 0, 0));
	}
}
