/*
 * Follows one update from the test site through its stages, with the tests run in @Order and
 * sharing static state. @BeforeAll hooks a synchronous listener onto p2's event bus that blocks at
 * the first installable-unit event, points REPOSITORIES at the update site and starts the check,
 * download and install path. Test 1 inspects the UI while p2 is held and then releases it. Later
 * tests wait on the job found in test 1 and check the installed version, the log, the upgrade tips
 * and the restart prompt.
 */
package com.prirovio.rcp.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.SynchronousProvisioningListener;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One update from the stand-in server's newer product, followed step by step. */
@SuppressWarnings("restriction")
@TestMethodOrder(OrderAnnotation.class)
public class UpdateJobTest {

	/**
	 * Counted down by the listener when p2 reaches its first unit event; test 1 waits on it for at
	 * most 60 s.
	 */
	private static final CountDownLatch downloading = new CountDownLatch(1);

	private static final CountDownLatch resume = new CountDownLatch(1);

	private static Job updateJob;

	@BeforeAll
	public static void startUpdateFromTheNewerSite() {
		// Holds p2 at its first unit event, in the download phase, until the test resumes it.
		ProvUI.getProvisioningEventBus(ProvisioningUI.getDefaultUI().getSession()).addListener(new SynchronousProvisioningListener() {
			@Override
			public void notify(EventObject o) {
				// Any p2 thread that fires a unit event waits here until resume reaches zero; an
				// interrupt is swallowed and only lets p2 go on.
				if (o instanceof InstallableUnitEvent && resume.getCount() > 0) {
					downloading.countDown();
					try {
						resume.await();
					} catch (InterruptedException e) {
					}
				}
			}
		});
		UpgradeActivator.getDefault().getPreferenceStore().setValue("REPOSITORIES", "http://update.vendor.example/test/update/");
		// The work has to run on another thread: the listener would otherwise block this one
		// before any test could release it.
		P2UpgradeUtils.check2Download2InstallPath();
	}

	@AfterAll
	public static void restoreSetting() {
		resume.countDown();
		UpgradeActivator.getDefault().getPreferenceStore().setToDefault("REPOSITORIES");
	}

	@Test
	@Order(1)
	public void whileDownloadingProgressShowsAndClosingAsksFirst() throws Exception {
		try {
			assertTrue(downloading.await(60, TimeUnit.SECONDS));
			assertTrue(P2UpgradeUtils.isUpdating());
			updateJob = findUpdateJob();
			// The progress dialog is for users who turned off "Always run in background".
			WorkbenchPlugin.getDefault().getPreferenceStore().setValue("RUN_IN_BACKGROUND", false);
			// With background running off, showUpdateJob must open the progress dialog 检查更新 and
			// return false; it runs through Ui.sync because it creates UI.
			assertFalse(Ui.sync(P2UpgradeUtils::showUpdateJob));
			Ui.close(Ui.shell("检查更新"));
			WorkbenchPlugin.getDefault().getPreferenceStore().setToDefault("RUN_IN_BACKGROUND");

			// close() blocks in its modal 更新提示 prompt, so it runs by asyncExec and writes into a
			// one-element array; Cancel must make it return false.
			Boolean[] closed = new Boolean[1];
			Display.getDefault().asyncExec(() -> closed[0] = PlatformUI.getWorkbench().close());
			Ui.click(Ui.shell("更新提示"), "Cancel");
			Ui.waitUntil(() -> closed[0] != null);
			assertFalse(closed[0]);
		} finally {
			// Releases p2 even when an assertion failed, so the update can finish for the later
			// tests.
			resume.countDown();
		}
	}

	/**
	 * Returns the first job named 检查更新 that is RUNNING, or null; find(null) lists every job.
	 */
	private static Job findUpdateJob() {
		for (Job job : Job.getJobManager().find(null)) {
			if ("检查更新".equals(job.getName()) && job.getState() == Job.RUNNING) {
				return job;
			}
		}
		return null;
	}

	@Test
	@Order(2)
	public void updateIsInstalledAndTheRestartPopupShows() throws Exception {
		assertTrue(updateJob.join(120000, null));
		assertEquals(IStatus.OK, updateJob.getResult().getSeverity());
		// needRestart must be set once the update has been installed.
		assertTrue(P2UpgradeUtils.needRestart);
		Ui.shell(Messages.StartupCheckUpadte_Release_Title);
		// Reads io.hbuilder.www from the running (SELF) profile; its version must be 1.0.1
		// followed by a qualifier.
		IInstallableUnit product = ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent().getService(IProfileRegistry.class)
				.getProfile(IProfileRegistry.SELF).query(QueryUtil.createIUQuery("io.hbuilder.www"), null).iterator().next();
		assertTrue(product.getVersion().toString().startsWith("1.0.1."));
	}

	@Test
	@Order(3)
	public void installedUnitsAreRecorded() throws Exception {
		assertTrue(Ui.logged("stats plugin PIIN io.hbuilder.www"));
	}

	@Test
	@Order(4)
	public void committedUpgradeIsComparedForTheUser() throws Exception {
		// The 升级内容 dialog of CompareTips appears after the commit; OK closes it.
		Shell tips = Ui.shell("升级内容");
		Ui.click(tips, "OK");
	}

	@Test
	@Order(5)
	public void onceInstalledRestartIsPrompted() throws Exception {
		// With an update installed, showUpdateJob returns false and opens p2's restart prompt; No
		// dismisses it without restarting, and the wait makes sure it is gone before other tests
		// run.
		assertFalse(Ui.sync(P2UpgradeUtils::showUpdateJob));
		Shell prompt = Ui.shell(ProvUIMessages.PlatformUpdateTitle);
		Ui.click(prompt, "No");
		Ui.waitUntil(prompt::isDisposed);
	}
}
