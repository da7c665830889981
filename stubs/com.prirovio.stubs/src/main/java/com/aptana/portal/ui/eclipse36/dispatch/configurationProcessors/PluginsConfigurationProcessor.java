// Stand-in for the Aptana plug-in installer (not available): lists and installs features through p2.
package com.aptana.portal.ui.eclipse36.dispatch.configurationProcessors;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

public class PluginsConfigurationProcessor {

	/** The ids of the running profile's root units. */
	public List<String> getInstalledRootFeatures() {
		ProvisioningSession session = ProvisioningUI.getDefaultUI().getSession();
		IProfileRegistry registry = session.getProvisioningAgent().getService(IProfileRegistry.class);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		List<String> ids = new ArrayList<String>();
		if (profile != null) {
			for (IInstallableUnit unit : profile.query(new UserVisibleRootQuery(), null)) {
				ids.add(unit.getId());
			}
		}
		return ids;
	}

	/**
	 * Installs the feature group of featureName (at version, or the newest when version is empty)
	 * from the p2 site; throws when it can't.
	 */
	public void installCommon(String site, String featureName, String version, IProgressMonitor monitor) throws Exception {
		ProvisioningSession session = ProvisioningUI.getDefaultUI().getSession();
		URI location = new URI(site);
		IQueryResult<IInstallableUnit> units = session.getProvisioningAgent().getService(IMetadataRepositoryManager.class)
				.loadRepository(location, monitor)
				.query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(featureName + ".feature.group",
						version.isEmpty() ? null : Version.create(version))), monitor);
		session.getProvisioningAgent().getService(IArtifactRepositoryManager.class).loadRepository(location, monitor);
		if (units.isEmpty()) {
			throw new CoreException(Status.error(featureName + " is not on " + site));
		}
		InstallOperation operation = new InstallOperation(session, units.toUnmodifiableSet());
		operation.getProvisioningContext().setMetadataRepositories(location);
		operation.getProvisioningContext().setArtifactRepositories(location);
		IStatus status = operation.resolveModal(monitor);
		if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
			throw new CoreException(status);
		}
		status = operation.getProvisioningJob(monitor).runModal(monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}
}
