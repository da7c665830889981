/*
 * Opens the p2 install wizard and then the Marketplace wizard by command, waits for each one's
 * stats line in the platform log, and closes its shell.
 */
package com.prirovio.rcp.upgrade;

import org.junit.jupiter.api.Test;

public class StatsTest {

	@Test
	public void installAndMarketplaceCommandsAreRecorded() throws Exception {
		Ui.runCommand("org.eclipse.equinox.p2.ui.sdk.install");
		Ui.waitUntil(() -> Ui.logged("stats plugin PIUI"));
		Ui.close(Ui.shell("Install"));
		Ui.runCommand("org.eclipse.epp.mpc.ui.command.showMarketplaceWizard");
		Ui.waitUntil(() -> Ui.logged("stats plugin MPUI"));
		Ui.close(Ui.shell("Eclipse Marketplace"));
	}
}
