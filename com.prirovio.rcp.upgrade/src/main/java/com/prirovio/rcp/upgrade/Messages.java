/*
 * NLS fills each public static String field with the value of the key of the same name in the
 * messages bundle of this package, when the class is first loaded; a field without a key gets a
 * text that names the missing message instead of staying null.
 */
package com.prirovio.rcp.upgrade;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.prirovio.rcp.upgrade.messages"; //$NON-NLS-1$
	public static String P2UpgradeUtils_AddingRepository;
	public static String P2UpgradeUtils_AddSit;
	public static String P2UpgradeUtils_CouldNotLoadArtifactRepositoryManager;
	public static String P2UpgradeUtils_CouldNotLoadMetadataRepositoryManager;
	public static String P2UpgradeUtils_DownPatch;
	public static String P2UpgradeUtils_InstallPatch;
	public static String P2UpgradeUtils_UpdateFindPatch;
	public static String StartupCheckUpadte_Release_Message;
	public static String StartupCheckUpadte_Release_Title;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
