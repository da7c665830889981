/*
 * Drives the favourite-plugins dialog 插件安装 from the Help menu of the running workbench. openDialog
 * activates the workbench window, sends the menu its Show event, selects the item and waits for
 * the shell; checkBoxes and tick read and set the check boxes on the UI thread. The tests install
 * two ticked features and check the restart prompt, the root features and the known repositories.
 * They make an install fail through a missing feature and then a moved site.xml to reach the retry
 * prompt, and check the border drawing, the empty-choice warning and closing by Esc. The tests
 * share one installation: the first expects the first two favourites to be installed already.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.aptana.editor.common.contentassist.ImageSelectWidget;
import com.aptana.portal.ui.eclipse36.dispatch.configurationProcessors.PluginsConfigurationProcessor;
import com.prirovio.rcp.upgrade.Ui;

@SuppressWarnings("restriction")
public class FavoritesTest {

	/** Opens the dialog from its item in the Help menu, with the workbench window active. */
	private static Shell openDialog() throws Exception {
		// The dialog centres itself on the active shell: the workbench window has the focus, as when its menu is used.
		Shell window = Ui.sync(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
		// Activation can arrive later than forceActive returns, so the wait below polls until some
		// shell is active.
		Ui.sync(() -> {
			window.forceActive();
			return null;
		});
		Ui.waitUntil(() -> Ui.sync(() -> Display.getDefault().getActiveShell() != null));
		MenuItem item = Ui.sync(() -> {
			// Menu texts are compared with their & mnemonics removed; the Show event lets
			// listeners that fill the menu on show run before its items are read.
			for (MenuItem top : window.getMenuBar().getItems()) {
				if ("Help".equals(top.getText().replace("&", ""))) {
					top.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem entry : top.getMenu().getItems()) {
						if ("插件安装".equals(entry.getText())) {
							return entry;
						}
					}
				}
			}
			return null;
		});
		// Selection opens the dialog modally, so it is sent by asyncExec and Ui.shell then waits
		// for the shell.
		Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
		return Ui.shell("插件安装");
	}

	/** The dialog's check boxes, one a favourite, in the order of config/favorites.json. */
	private static List<Button> checkBoxes(Shell dialog) {
		return Ui.sync(() -> {
			List<Button> boxes = new ArrayList<Button>();
			// Only direct children of the dialog's first composite that have the SWT.CHECK style
			// are kept, in the order the dialog created them.
			for (Control control : ((Composite) dialog.getChildren()[0]).getChildren()) {
				if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
					boxes.add((Button) control);
				}
			}
			return boxes;
		});
	}

	private static void tick(Button box) {
		Ui.sync(() -> {
			// setSelection sends no event itself, so a Selection event is sent to reach the
			// dialog's listener.
			box.setSelection(true);
			box.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	@Test
	public void tickedPluginsAreInstalledFromTheSiteThenRestartIsOffered() throws Exception {
		Shell dialog = openDialog();
		List<Button> boxes = checkBoxes(dialog);
		// Four favourites: the first two must show 已安装 and be disabled.
		assertEquals(4, boxes.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("已安装", Ui.sync(boxes.get(i)::getText));
			assertTrue(!Ui.sync(boxes.get(i)::getEnabled));
		}
		tick(boxes.get(2));
		tick(boxes.get(3));
		// Ui.find drops & before comparing, so a mnemonic in the button label does not stop the
		// match.
		Ui.click(dialog, "安装(I)");
		// Only the text after the first '}' of p2's restart message is searched, so whatever the
		// dialog puts in front of it does not matter.
		Shell prompt = Ui.shell(ProvUIMessages.PlatformRestartMessage.substring(ProvUIMessages.PlatformRestartMessage.indexOf('}') + 1));
		Ui.click(prompt, "No");
		assertTrue(new PluginsConfigurationProcessor().getInstalledRootFeatures().containsAll(
				List.of("com.prirovio.plugin.fullscreen.feature.group", "com.prirovio.plugin.svn.feature.group")));
		// The plug-ins come from the site over https.
		assertTrue(List.of(ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.class)
				.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).contains(URI.create("https://update.vendor.example/test/plugin/")));

		Shell reopened = openDialog();
		for (Button box : checkBoxes(reopened)) {
			assertEquals("已安装", Ui.sync(box::getText));
		}
		Ui.sync(() -> {
			// The close icon is the first ImageSelectWidget in the tree; a mouse-up closes the
			// dialog, which is disposed by the time sync returns.
			Control closeIcon = Ui.find(reopened, ImageSelectWidget.class::isInstance);
			closeIcon.notifyListeners(SWT.MouseUp, new Event());
			return null;
		});
		assertTrue(reopened.isDisposed());
	}

	/** A feature the site lacks, then a site whose site.xml is not found (moved aside): both end in the retry prompt. */
	@Test
	public void featureTheSiteLacksOrASiteNotFoundEndsInTheRetryPrompt() throws Exception {
		// The extra favourite names a feature that the site lacks and is appended to the shared
		// list, so it becomes the last check box; finally removes it so that other tests see four
		// boxes again.
		FavoriteBean missing = new FavoriteBean();
		missing.setName("缺失插件");
		missing.setDescription("站点上没有的插件");
		missing.setFeatureNames(List.of("com.prirovio.plugin.missing"));
		InstallJsonService.getInstallDetailsList().add(missing);
		// site.xml lies under www/test/plugin beside the file named by jdk.net.hosts.file; in
		// round 1 it is moved aside so that the site is not found.
		Path siteXml = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("www/test/plugin/site.xml");
		Path aside = siteXml.resolveSibling("site.xml.aside");
		try {
			for (int round = 0; round < 2; round++) {
				if (round == 1) {
					Files.move(siteXml, aside);
				}
				Shell dialog = openDialog();
				List<Button> boxes = checkBoxes(dialog);
				tick(boxes.get(boxes.size() - 1));
				Ui.click(dialog, "安装(I)");
				// The retry prompt lists the feature id and must ask 是否重新安装以上插件; No leaves it
				// without retrying.
				Shell prompt = Ui.shell("com.prirovio.plugin.missing");
				assertTrue(Ui.sync(() -> Ui.find(prompt, "是否重新安装以上插件") != null));
				Ui.click(prompt, "No");
			}
		} finally {
			// site.xml is moved back only if round 1 moved it.
			if (Files.exists(aside)) {
				Files.move(aside, siteXml);
			}
			InstallJsonService.getInstallDetailsList().remove(missing);
		}
	}

	@Test
	public void installWithNothingTickedAsksForAChoiceAndEscCloses() throws Exception {
		Shell dialog = openDialog();
		// The message area draws its left border on each paint, not on the first alone: after two repaints
		// (counted by a listener that runs after the dialog's) a print shows it in the first columns.
		Composite area = Ui.sync(() -> (Composite) dialog.getChildren()[0]);
		// The listener is added after the dialog's own, so a count of i means the dialog has
		// painted at least i times.
		AtomicInteger paints = new AtomicInteger();
		Ui.sync(() -> {
			area.addPaintListener(e -> paints.incrementAndGet());
			return null;
		});
		for (int i = 1; i <= 2; i++) {
			Ui.sync(() -> {
				area.redraw();
				return null;
			});
			// A final copy of i for the lambda.
			int painted = i;
			Ui.waitUntil(() -> paints.get() >= painted);
		}
		assertTrue(Ui.sync(() -> {
			// Prints the area into an image and scans rows 70 to 199 of the first three columns
			// for a pixel whose red is below 235 and equal to its blue: (200,200,200) counts,
			// white (255,255,255) does not.
			Image image = new Image(dialog.getDisplay(), area.getSize().x, area.getSize().y);
			GC gc = new GC(image);
			area.print(gc);
			gc.dispose();
			ImageData printed = image.getImageData();
			image.dispose();
			for (int y = 70; y < 200; y++) {
				for (int x = 0; x < 3; x++) {
					RGB rgb = printed.palette.getRGB(printed.getPixel(x, y));
					if (rgb.red < 235 && rgb.red == rgb.blue) {
						return true;
					}
				}
			}
			return false;
		}));
		// With nothing ticked, install opens the 请选择安装内容 warning instead.
		Ui.click(dialog, "安装(I)");
		Ui.close(Ui.shell("请选择安装内容"));
		Ui.sync(() -> {
			Event escape = new Event();
			escape.character = SWT.ESC;
			// A KeyUp carrying the ESC character must dispose the dialog at once.
			dialog.notifyListeners(SWT.KeyUp, escape);
			return null;
		});
		assertTrue(dialog.isDisposed());
	}
}
