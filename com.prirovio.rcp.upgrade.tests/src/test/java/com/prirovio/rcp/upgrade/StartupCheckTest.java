package com.prirovio.rcp.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.junit.jupiter.api.Test;

public class StartupCheckTest {

	@Test
	public void startupCheckFindsNothingNewerOnTheCurrentSite() throws Exception {
		IStatus result = null;
		for (int i = 0; i < 600 && result == null; i++) {
			for (Job job : Job.getJobManager().find(null)) {
				if ("检查更新".equals(job.getName())) {
					job.join();
					result = job.getResult();
				}
			}
			Thread.sleep(100);
		}
		assertEquals(UpdateOperation.STATUS_NOTHING_TO_UPDATE, result.getCode());
	}
}
