/*
 * Runs a background update check: it makes sure a configured p2 repository is registered, resolves
 * updates for the running profile, keeps only those whose text contains one of three package
 * markers, downloads their artifacts, installs them and then offers a restart. Three static
 * volatile fields are the shared state. updateJob holds the last scheduled check job,
 * isCheckUpdating is true while updates are being resolved, and needRestart is set after a
 * successful install. showUpdateJob and isUpdating read this state from the UI side. Until
 * check2Download2InstallPath has scheduled a job, they report that nothing is in progress.
 */
package com.prirovio.rcp.upgrade;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.aptana.ui.dialogs.GenericInfoPopupDialog;
import com.prirovio.core.stats.Stats;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

@SuppressWarnings("restriction")
public class P2UpgradeUtils {
	/**
	 * An update is kept when its toString() contains any of these three markers; for example, text
	 * containing "com.aptana.editor" matches ".aptana.".
	 */
	private static final String PACKAGE_NAME_PANDORA = ".pandora.";
	private static final String PACKAGE_NAME_APTANA = ".aptana.";
	private static final String PACKAGE_NAME_HBUILDER = ".hbuilder.";
	/**
	 * Read by isUpdating and showUpdateJob on other threads, so it is volatile.
	 */
	private volatile static Job updateJob = null;
	/**
	 * Set only after the install job returns OK; showUpdateJob then queues a restart prompt
	 * instead of a progress dialog.
	 */
	static volatile boolean needRestart = false;
	/**
	 * While true, isUpdating reports false, so only downloading and installing count as an update
	 * in progress; it is cleared once resolution returns updates.
	 */
	static volatile boolean isCheckUpdating = false;

	
	/**
	 * Schedules the check as a Job and returns at once; every step below runs in the job thread,
	 * and the modal p2 calls block that thread.
	 */
	public static void check2Download2InstallPath() {
		Job job = new Job("检查更新") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				isCheckUpdating = true;
				IProvisioningAgent agent = ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
	    		// The result of registering the repository is only logged; the check goes on even
	    		// when it is an ERROR status.
	    		IStatus addStatus = addDefaultUpdateSite(agent);
	    		IdeLog.log(UpgradeActivator.getDefault(), addStatus);
				
				ProvisioningSession session = ProvisioningUI.getDefaultUI().getSession();
				UpdateOperation operation = new UpdateOperation(session);
				IStatus status = operation.resolveModal(monitor);
				StringBuilder message = new StringBuilder();
				// An OK status carrying STATUS_NOTHING_TO_UPDATE skips all the work, and the
				// resolution status is returned at the end.
				if (status.isOK() && status.getCode() != UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
					isCheckUpdating = false;
					Update[] toUpdate = filterUpdateUnit(operation.getSelectedUpdates(), message);
					// If the filter drops every update, nothing is downloaded and the resolution
					// status is returned.
					if (toUpdate != null && toUpdate.length > 0) {
						IdeLog.logTrace(UpgradeActivator.getDefault(), MessageFormat.format(Messages.P2UpgradeUtils_UpdateFindPatch, StringUtil.join(" ", toUpdate)));
						// Narrowing the selection makes both the collect plan and the later
						// install job cover only the filtered updates.
						operation.setSelectedUpdates(toUpdate);
						ProfileModificationJob job = new ProfileModificationJob(
								"检查更新", session, IProfileRegistry.SELF, operation  //$NON-NLS-1$
										.getProvisioningPlan(), new ProvisioningContext(session.getProvisioningAgent()));
						// With only the collect phase, artifacts are downloaded without changing
						// the profile; the full install happens in installJob below.
						job.setPhaseSet(PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_COLLECT }));
						status = job.runModal(monitor);

						IdeLog.logTrace(UpgradeActivator.getDefault(), MessageFormat.format(Messages.P2UpgradeUtils_DownPatch, StringUtil.join(" ", toUpdate), status.isOK()));
						if (status.isOK()) {
							try {
								// The install job comes from the same operation, so it applies the
								// plan whose artifacts were just collected.
								ProvisioningJob installJob = operation.getProvisioningJob(monitor);
								status = installJob.runModal(monitor);
								if (status.isOK()) {
									needRestart = true;
									IdeLog.logTrace(UpgradeActivator.getDefault(), MessageFormat.format(Messages.P2UpgradeUtils_InstallPatch, StringUtil.join(",", toUpdate), status.isOK()));
									
									// The popup must be built on the UI thread, so its creation is
									// handed to the display queue.
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											Shell shell = Display.getDefault().getActiveShell();
											// There is no active shell when no window has focus,
											// so the workbench window's shell is used instead.
											if (shell == null) {
												shell = PlatformUI.getWorkbench()
														.getActiveWorkbenchWindow().getShell();
											}
											GenericInfoPopupDialog dialog = new GenericInfoPopupDialog(
													shell,
													Messages.StartupCheckUpadte_Release_Title,
													Messages.StartupCheckUpadte_Release_Message, 
													new Runnable() {
														@Override
														public void run() {
															// Restart failures are logged rather than thrown out
															// of the popup's callback.
															try {
																PlatformUI
																		.getWorkbench()
																		.restart();
															} catch (Exception e) {
																IdeLog.logError(UpgradeActivator
																		.getDefault(),
																		e);
															}
														}
													});
											// The argument 30000L is 30,000 ms, that is 30
											// seconds.
											dialog.openWithFade(30000L);
										}
									});
								}
								// The install status is returned whether or not it is OK; the
								// finally block still runs first.
								return status;
							} catch (Exception e) {
								// A thrown exception becomes an ERROR status, so the finally block
								// records it like any failed step.
								status = new Status(IStatus.ERROR, "com.prirovio.rcp.upgrade", e.getMessage(), e);
								return status;
							} finally {
								// Any non-OK status is sent to Stats, using the attached exception
								// or, when there is none, a CoreException that wraps the status.
								if (status != null && !status.isOK()) {
									if (status.getException() != null) {
										Stats.addExceptionInfo(status.getException());
									} else {
										Stats.addExceptionInfo(new CoreException(status));
									}
								}
							}
						}
					}
				}
				// Reached when resolution fails or finds nothing, when no update passes the
				// filter, or when the download step fails.
				return status;
			}

		};
		// The job is stored before it is scheduled, so isUpdating can see it as soon as it starts
		// running.
		updateJob = job;
		job.schedule();
	}
	
	/**
	 * Returns true only when no restart is pending and no update job is active; otherwise it
	 * queues a UI action and returns false.
	 */
	public static boolean showUpdateJob() {
		if (needRestart) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			    public void run() {
			    	// Skips the prompt if the workbench is already closing by the time the queued
			    	// runnable runs.
			    	if (PlatformUI.getWorkbench().isClosing()) {
			    		return;
			    	}
			        int retCode = ApplyProfileChangesDialog.promptForRestart(ProvUI.getDefaultParentShell(), true);
			        // Only the restart answer restarts; any other answer leaves the workbench running.
			        if(retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
			    		PlatformUI.getWorkbench().restart();
			        }
			    }
			});
			return false;
		}
		if (isUpdating()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
			    	if (PlatformUI.getWorkbench().isClosing()) {
			    		return;
			    	}
					IProgressService progressService = PlatformUI
							.getWorkbench().getProgressService();
					// Opens a progress dialog for the running update job.
					progressService.showInDialog(ProvUI.getDefaultParentShell(), updateJob);
				}
			});
			return false;
		}
		return true;
	}
	public static boolean isUpdating() {
		// Job.NONE covers a job that has finished; for example, a job that is still resolving,
		// with isCheckUpdating true, gives false.
		if (updateJob != null && !isCheckUpdating && updateJob.getState() != Job.NONE) {
			return true;
		}
		return false;
	}
	
    /**
     * Registers the repository URI from the "REPOSITORIES" preference with both the metadata and
     * artifact managers, naming it from "REPOSITORIES_NAME". A null agent is replaced by a lookup
     * of the OSGi service. Failures are returned as ERROR statuses rather than thrown.
     */
    public static IStatus addDefaultUpdateSite(IProvisioningAgent provisioningAgent) {
        if(provisioningAgent == null) {
        	provisioningAgent = (IProvisioningAgent) ServiceHelper.getService(UpgradeActivator.getDefault().getContext(), IProvisioningAgent.SERVICE_NAME);
        }
        IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager)provisioningAgent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        if(metadataManager == null) {
            Throwable throwable = new Throwable(Messages.P2UpgradeUtils_CouldNotLoadMetadataRepositoryManager);
            return new Status(IStatus.ERROR, "com.prirovio.rcp.upgrade", throwable.getMessage(), throwable);
        }
        IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)provisioningAgent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        if(artifactManager == null) {
        	Throwable throwable = new Throwable(Messages.P2UpgradeUtils_CouldNotLoadArtifactRepositoryManager);
            return new Status(IStatus.ERROR, "com.prirovio.rcp.upgrade", throwable.getMessage(), throwable);
        }
        try {
            // A malformed preference value throws URISyntaxException, which the catch below turns
            // into an ERROR status.
            URI repoLocation = new URI(UpgradeActivator.getDefault().getPreferenceStore().getString("REPOSITORIES"));
            String repoLocationName = UpgradeActivator.getDefault().getPreferenceStore().getString("REPOSITORIES_NAME");
            IdeLog.logTrace(UpgradeActivator.getDefault(), repoLocation.toString());
            // Records whether either manager was changed; it only decides whether the trace line
            // is written.
            boolean add = false;
            // add meta repository
            if(!metadataManager.contains(repoLocation)) {
                metadataManager.addRepository(repoLocation);
                metadataManager.setRepositoryProperty(repoLocation, IRepository.PROP_NAME, repoLocationName);
                add = true;
            }
            // Each manager is checked on its own, so a repository known to only one of them is
            // added to the other.
            if(!artifactManager.contains(repoLocation)) {
                artifactManager.addRepository(repoLocation);
                artifactManager.setRepositoryProperty(repoLocation, IRepository.PROP_NAME, repoLocationName);
                add = true;
            }
            // OK is returned whether the repository was newly added or already present.
            Status status = new Status(IStatus.OK, "com.prirovio.rcp.upgrade", Messages.P2UpgradeUtils_AddingRepository + repoLocation);
            if (add) {
            	IdeLog.logTrace(UpgradeActivator.getDefault(), MessageFormat.format(Messages.P2UpgradeUtils_AddSit, repoLocation));
            }
            return status;
        } catch(Exception e) {
            return new Status(IStatus.ERROR, "com.prirovio.rcp.upgrade", e.getMessage(), e);
        }
    }

	/**
	 * Returns the matching updates in input order, or an empty array when none match. When message
	 * is not null, each non-empty p2 description of a replacement unit is appended to it, followed
	 * by CRLF. An update is added before its description is read, so a failed lookup is logged and
	 * the update still stays in the result.
	 */
	static Update[] filterUpdateUnit(Update[] updates, StringBuilder message) {
		List<Update> toUpdate = new ArrayList<Update>();
		for (Update u : updates) {
			if (u.toString().contains(PACKAGE_NAME_PANDORA)
					|| u.toString().contains(PACKAGE_NAME_APTANA)
					|| u.toString().contains(PACKAGE_NAME_HBUILDER)) {
				toUpdate.add(u);
				try  {
					String description = u.replacement.getProperty("org.eclipse.equinox.p2.description");
					if(message != null && !StringUtil.isEmpty(description))  {
						message.append(description + "\r\n");
					}
				}catch(Exception e) {
					IdeLog.logError(UpgradeActivator.getDefault(), e);
				}
			}
		}
		return toUpdate.toArray(new Update[0]);
	}
}
