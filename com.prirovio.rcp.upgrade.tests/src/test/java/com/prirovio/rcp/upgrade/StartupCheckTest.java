/*
 * Checks the upgrade plug-in inside the running product: the update check scheduled at startup,
 * the file transfer used for http and https, a malformed repository setting, the filter that keeps
 * only the product's own units, and the rewrite of the reconciler line in bundles.info. The tests
 * read and change live state of the IDE (a private static job, preferences, a configuration file),
 * and each test that changes a preference or a file puts it back in a finally block.
 */
package com.prirovio.rcp.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ecf.internal.provider.filetransfer.Activator;
import org.eclipse.ecf.provider.filetransfer.retrieve.UrlConnectionRetrieveFileTransfer;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

@SuppressWarnings("restriction")
public class StartupCheckTest {

	@Test
	public void startupCheckFindsNothingNewerOnTheCurrentSite() throws Exception {
		// The job is read by reflection from the private static field updateJob, hence get(null);
		// join waits at most 120000 ms and returns false if the job has not finished by then.
		Field scheduled = P2UpgradeUtils.class.getDeclaredField("updateJob");
		scheduled.setAccessible(true);
		Job startupJob = (Job) scheduled.get(null);
		assertTrue(startupJob.join(120000, null));
		assertEquals(UpdateOperation.STATUS_NOTHING_TO_UPDATE, startupJob.getResult().getCode());
		// Nothing running and nothing installed: the rest of the product may go on.
		assertTrue(P2UpgradeUtils.showUpdateJob());
	}

	@Test
	public void downloadsGoThroughTheOwnFactory() {
		for (String protocol : new String[] { "http", "https" }) {
			// For both protocols ECF must name this plug-in as the factory id and hand out a
			// UrlConnectionRetrieveFileTransfer, the type that
			// HttpClientRetrieveFileTransferFactory creates.
			assertEquals("com.prirovio.rcp.upgrade", Activator.getDefault().getRetrieveFileTransferFactoryId(protocol));
			assertInstanceOf(UrlConnectionRetrieveFileTransfer.class, Activator.getDefault().getFileTransfer(protocol));
		}
	}

	@Test
	public void malformedRepositorySettingEndsInError() {
		IPreferenceStore store = UpgradeActivator.getDefault().getPreferenceStore();
		// The space in the path makes the setting an invalid URL; finally resets the setting to
		// its default so that later tests use the normal site.
		store.setValue("REPOSITORIES", "http://update.vendor.example/bad path/");
		try {
			assertEquals(IStatus.ERROR, P2UpgradeUtils.addDefaultUpdateSite(null).getSeverity());
		} finally {
			store.setToDefault("REPOSITORIES");
		}
	}

	@Test
	public void onlyTheProductsOwnUnitsAreUpdated() {
		Update product = new Update(unit("io.hbuilder.www", "1.0.0"), unit("io.hbuilder.www", "1.0.1"));
		Update other = new Update(unit("org.eclipse.ui", "1.0.0"), unit("org.eclipse.ui", "1.0.1"));
		StringBuilder message = new StringBuilder();
		// Both updates go from 1.0.0 to 1.0.1, but only the one for io.hbuilder.www must survive;
		// the message gets 新版本, the description property every unit() gets, followed by CRLF.
		assertArrayEquals(new Update[] { product }, P2UpgradeUtils.filterUpdateUnit(new Update[] { other, product }, message));
		assertEquals("新版本\r\n", message.toString());
	}

	private static IInstallableUnit unit(String id, String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		description.setProperty("org.eclipse.equinox.p2.description", "新版本");
		return MetadataFactory.createInstallableUnit(description);
	}

	@Test
	public void bundlesInfoReconcilerLineIsSetToStartOnce() throws Exception {
		assertTrue(ConfigurationScope.INSTANCE.getNode("com.prirovio.rcp.upgrade").getBoolean("changeBundlesInfo", false));
		File info = new File(Platform.getInstallLocation().getURL().getPath(),
				"configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
		String original = Files.readString(info.toPath());
		String jar = "org.eclipse.equinox.p2.reconciler.dropins_1.1.100.v20110815-1419.jar";
		// Appends a reconciler line with start level 4 and false; the private setDropins2Start,
		// run by reflection, must turn it into true with a CRLF line end.
		Files.writeString(info.toPath(), original + "org.eclipse.equinox.p2.reconciler.dropins,1.1.100.v20110815-1419,plugins/" + jar + ",4,false\n");
		try {
			Method rewrite = StartupCheckUpadte.class.getDeclaredMethod("setDropins2Start");
			rewrite.setAccessible(true);
			rewrite.invoke(new StartupCheckUpadte());
			assertTrue(Files.readString(info.toPath()).endsWith(jar + ",4,true\r\n"));
		} finally {
			Files.writeString(info.toPath(), original);
		}
	}
}
