/*
 * Records usage as INFO entries in this bundle's log, with the text stats, type, code and any
 * detail joined by spaces; exceptions go in as ERROR entries that carry the throwable.
 */
package com.prirovio.core.stats;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * 使用统计：每条记录写入平台日志（统计服务器不在此重建）。
 */
public class Stats {

	private static final String PLUGIN_ID = "com.prirovio.ui"; //$NON-NLS-1$

	private static ILog log() {
		return Platform.getLog(Stats.class);
	}

	public static void addOperateInfo(String type, String code, String detail) {
		// A null detail is dropped with its space: ("plugin", "PIIN", "io.hbuilder.www") gives
		// "stats plugin PIIN io.hbuilder.www", the text UpdateJobTest looks for.
		log().log(new Status(IStatus.INFO, PLUGIN_ID, "stats " + type + " " + code + (detail == null ? "" : " " + detail)));
	}

	public static void addExceptionInfo(Throwable throwable) {
		log().log(new Status(IStatus.ERROR, PLUGIN_ID, "stats exception " + throwable, throwable));
	}
}
