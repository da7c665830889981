package com.prirovio.rcp.upgrade;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Drives the running workbench from the test thread. */
public class Ui {

	/** Whether the platform log holds the text. */
	public static boolean logged(String text) throws Exception {
		return Files.readString(Platform.getLogFileLocation().toFile().toPath()).contains(text);
	}

	public static <T> T sync(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<T>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out; open shells: " + sync(() -> Arrays.stream(Display.getDefault().getShells()).filter(Shell::isVisible).map(Shell::getText).toList()));
	}

	/** Runs a command of the workbench as its menu item does, without waiting for it. */
	public static void runCommand(String commandId) {
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Waits for an open shell, not a workbench window, that shows the given text (its title, a label
	 * or a button).
	 */
	public static Shell shell(String text) throws Exception {
		AtomicReference<Shell> found = new AtomicReference<Shell>();
		waitUntil(() -> sync(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && !(shell.getData() instanceof IWorkbenchWindow)
						&& (text.equals(shell.getText()) || find(shell, text) != null)) {
					found.set(shell);
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	public static Control find(Control control, String text) {
		return find(control, c -> {
			String shown = c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : null;
			return shown != null && shown.replace("&", "").contains(text);
		});
	}

	/** The first control of the tree, depth first, that matches. */
	public static Control find(Control control, Predicate<Control> matches) {
		if (matches.test(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control match = find(child, matches);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks what shows the text, without waiting for what it opens: a button is selected, a label
	 * gets the mouse-up it listens for.
	 */
	public static void click(Shell shell, String text) {
		Display.getDefault().asyncExec(() -> {
			Control control = find(shell, text);
			control.notifyListeners(control instanceof Button ? SWT.Selection : SWT.MouseUp, new Event());
		});
	}

	public static void close(Shell shell) {
		sync(() -> {
			if (!shell.isDisposed()) {
				shell.close();
			}
			return null;
		});
	}
}
