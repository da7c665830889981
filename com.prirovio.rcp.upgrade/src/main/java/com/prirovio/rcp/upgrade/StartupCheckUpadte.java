/*
 * Runs at early workbench startup to set up update handling, then starts the update check. It
 * registers this plugin's HTTP client file-transfer factory for http and https, and records stats
 * when the install or marketplace UI commands run. It sets the p2 restart policy to prompt and
 * listens on the provisioning event bus for commits and completed installs. A shutdown hook asks
 * for confirmation while P2UpgradeUtils reports an update in progress. Last, it calls
 * check2Download2InstallPath and, once per configuration as tracked by a preference flag, rewrites
 * bundles.info so the dropins reconciler bundle starts.
 */
package com.prirovio.rcp.upgrade;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.EclipseUtil;
import com.aptana.core.util.ResourceUtil;
import com.prirovio.core.stats.Stats;
import com.prirovio.core.utils.ProductUtils;
import com.prirovio.rcp.upgrade.ecf.HttpClientRetrieveFileTransferFactory;
import com.prirovio.ui.action.CompareTips;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EventObject;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ecf.internal.provider.filetransfer.Activator;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.CommitOperationEvent;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.SynchronousProvisioningListener;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * check update on startup
 *
 */
@SuppressWarnings("restriction")
public class StartupCheckUpadte implements IStartup {

	@Override
	public void earlyStartup() {
		// Each scheme gets its own factory instance, both registered with priority 50.
		Activator.getDefault().setRetrieveFileTransferFactory("http", "com.prirovio.rcp.upgrade", new HttpClientRetrieveFileTransferFactory(), 50);
		Activator.getDefault().setRetrieveFileTransferFactory("https", "com.prirovio.rcp.upgrade", new HttpClientRetrieveFileTransferFactory(), 50);
		
		addOpenPluginUIStatsListener();
		
		Policy policy = (Policy) ServiceHelper.getService(
				ProvUIActivator.getContext(), Policy.class.getName());
		if (policy == null) {
			policy = new Policy();
		}
		policy.setRestartPolicy(Policy.RESTART_POLICY_PROMPT);
		// The event bus calls this listener synchronously, so the work done in notify runs inside
		// event delivery.
		ProvUI.getProvisioningEventBus(ProvisioningUI.getDefaultUI().getSession()).addListener(new SynchronousProvisioningListener() {

			@Override
			public void notify(EventObject o) {
				if (o instanceof CommitOperationEvent) {
					// For an Engine commit, the committed profile is queried for the given unit id
					// and each version is compared with the running product version.
					if (o.getSource() instanceof Engine) {
						
						CommitOperationEvent event = (CommitOperationEvent) o;
						IQueryResult<IInstallableUnit> rs = event.getProfile().query(QueryUtil.createIUQuery("io.hbuilder.www"), null);
						for (IInstallableUnit r : rs.toSet()) {
							// For example, a committed 3.1.0 against a running 3.0.0 gives
							// compareTo > 0 and runs the tips once, because of the break; an equal
							// version does nothing.
							if (r.getVersion().compareTo(Version.parseVersion(ProductUtils.getProductVersion())) > 0) {
								IdeLog.logInfo(UpgradeActivator.getDefault(), "升级结束，开始升级的附属操作");
								try {
									// 对比升级包含的差异内容，并于启动时进行提示。
									CompareTips.compareTips();
								} catch (IOException e) {
									IdeLog.logError(UpgradeActivator.getDefault(), e);
								}
								break;
							}
						}
					}
				} else if (o instanceof InstallableUnitEvent) {
					if (((InstallableUnitEvent) o).isInstall()) {
						// Only post-install events are counted, so each installed unit id is
						// recorded once, after it is installed.
						if (((InstallableUnitEvent) o).isPost()) {
							Stats.addOperateInfo("plugin", "PIIN", ((InstallableUnitEvent) o).getInstallableUnit().getId());
						}
					}
				}
			}
		});
		
		PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
			@Override
			public boolean preShutdown(final IWorkbench workbench, boolean forced) {
				// A one-element array lets the inner Runnable write the answer; the default true
				// lets shutdown proceed when no update is running.
				final boolean[] exit = new boolean[]{true};
				if (P2UpgradeUtils.isUpdating()) {
					// syncExec waits for the user's answer, and returning false from preShutdown
					// cancels the shutdown.
					workbench.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							exit[0] = MessageDialog.openConfirm(workbench.getDisplay().getActiveShell(), "更新提示", "正在下载HBuilder更新包，此时关闭将无法完成更新。是否仍要退出HBuilder？");
						}
					});
				}
				return exit[0];
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
			}
		}); 
		
		// The check is scheduled after the listeners are in place, so the shutdown guard already
		// covers it.
		P2UpgradeUtils.check2Download2InstallPath();
		try {
			IEclipsePreferences prefs = EclipseUtil.configurationScope().getNode("com.prirovio.rcp.upgrade");
			// The flag is set only after setDropins2Start returns; if it throws, the flag stays
			// false and the next startup tries again. It is also set when bundles.info does not
			// exist.
			if (!prefs.getBoolean("changeBundlesInfo", false)) {
				setDropins2Start();
				prefs.putBoolean("changeBundlesInfo", true);
				prefs.flush();
			}
		} catch (Exception e) {
			IdeLog.logError(UpgradeActivator.getDefault(), e);
		}
	}

	private void addOpenPluginUIStatsListener() {
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		// Without a command service, no stats listener is added.
		if(service != null) {
			service.addExecutionListener(new IExecutionListener() {
				@Override
				public void preExecute(final String commandId, ExecutionEvent event) {
					if ("org.eclipse.equinox.p2.ui.sdk.install".equals(commandId) 
						|| "org.eclipse.epp.mpc.ui.command.showMarketplaceWizard".equals(commandId)) {
						// Stats are recorded on a new thread so the command is not held up while
						// they are sent.
						new Thread() {
							public void run() {
								if ("org.eclipse.equinox.p2.ui.sdk.install".equals(commandId)) {
									Stats.addOperateInfo("plugin", "PIUI", null);
								} else if ("org.eclipse.epp.mpc.ui.command.showMarketplaceWizard".equals(commandId)) {
									Stats.addOperateInfo("plugin", "MPUI", null);
								}
								
							};
						}.start();
					}
				}
				
				@Override
				public void postExecuteSuccess(String commandId, Object returnValue) {
					
				}
				
				@Override
				public void postExecuteFailure(String commandId,
						ExecutionException exception) {
				}
				
				@Override
				public void notHandled(String commandId, NotHandledException exception) {
					
				}
			}); 
		}
	}

	/**
	 * Copies bundles.info under the install location into a temp file, line by line. The first
	 * line holding that exact dropins jar entry has its trailing ",4,false" (start level 4, not
	 * auto-started) changed to ",4,true". Nothing happens when the file is missing.
	 */
	private void setDropins2Start() throws IOException {
		String installLocation = ResourceUtil.resourcePathToString(FileLocator.toFileURL(Platform.getInstallLocation().getURL()));
		File bundlesInfoFile = new File(installLocation, "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
		if (bundlesInfoFile.exists()) {
			File tmp = new File(bundlesInfoFile.getParent(), "bundles.info.temp");
			FileReader in = new FileReader(bundlesInfoFile);
			FileWriter out = null;
			boolean hasReplace = false;
			boolean written = false;
			try {
				out = new FileWriter(tmp);
				BufferedReader reader = new BufferedReader(in);
				BufferedWriter writer = new BufferedWriter(out);
				String line = null;
				while((line = reader.readLine()) != null) {
					// The match is on one exact jar version, so any other version leaves the file
					// unchanged.
					if (!hasReplace && line.contains("org.eclipse.equinox.p2.reconciler.dropins_1.1.100.v20110815-1419.jar,4,false")) {
						line = line.replace(",4,false", ",4,true");
						IdeLog.logInfo(UpgradeActivator.getDefault(), "修改bundles.info中的org.eclipse.equinox.p2.reconciler.dropins 为启动时运行");
						hasReplace = true;
					}
					// Every line is written with CRLF endings, whatever the original line endings
					// were.
					writer.write(line + "\r\n");
				}
				writer.flush();
				written = true;
			}finally {
				// Close errors on both streams are ignored, so the replace step below still runs.
				if(in != null) {
					try {
						in.close();
					}catch(IOException e) {

					}
				}
				if(out != null) {
					try {
						out.close();
					}catch(IOException e) {

					}
				}
				// The original is replaced, in one move, only when a line changed and the whole file
				// was written; else the temp file is removed.
				if (tmp.exists()) {
					if (hasReplace && written) {
						Files.move(tmp.toPath(), bundlesInfoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					tmp.delete();
				}
			}

		}
	}
}
